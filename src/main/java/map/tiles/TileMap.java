/*
 * Holds one map's tile files with its name, GeoMapper source and rotation, and at construction
 * sums the pixel size of the tile grid by opening a BitmapRegionDecoder on each tile. Scale,
 * offsets and the ready flag are set later through setters. The scaled size getters multiply the
 * summed size by the current scale.
 */
package map.tiles;

import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tile files indexed [column][row], as StorageManager.getMapTileGrid builds them. The total size is computed once at construction from each
 * tile's bounds.
 */
public class TileMap {
	private final map.model.GeoMapper source;
	private final String name;
	private File[][] tiles;
	private float scaleX;
	private float scaleY;
	private int[][] tileStates;
	private float offsetX;
	private float offsetY;
	private boolean ready;
	private final float rotation;
	private float scaledWidth;
	private float scaledHeight;
	private int totalWidth;
	private int totalHeight;

	/**
	 * load runs inside the constructor; an IOException is printed and swallowed, so the totals
	 * keep whatever was summed before the failing tile.
	 */
	public TileMap(String name, File[][] tiles, map.model.GeoMapper source, float rotation) {
		this.name = name;
		this.tiles = tiles;
		this.source = source;
		this.rotation = rotation;

		try {
			this.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void load() throws IOException {
		/* Collect metadata for map */
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		this.totalWidth = 0;
		this.totalHeight = 0;

		// Width sums the widths of tiles[i][0] and height sums the heights of tiles[0][j]; a 3 by
		// 2 array of 256-pixel tiles gives 768 by 512.
		for (int row = 0; row < tiles.length; row++) {
			for (int column = 0; column < tiles[row].length; column++) {

				InputStream data = new FileInputStream(tiles[row][column]);
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, false);

				if (column == 0) {
					this.totalWidth += decoder.getWidth();
				}

				if (row == 0) {
					this.totalHeight += decoder.getHeight();
				}
				// Every tile is opened, although only those with a zero index contribute to the
				// totals.
				data.close();
			}
		}
	}

	public float getScaledHeight() {
		// The product is kept once it is nonzero, so setScaleY must come before the first call
		// that yields a nonzero height, and later scale changes no longer affect it.
		if (scaledHeight == 0) {
			scaledHeight = totalHeight * scaleY;
		}
		return scaledHeight;
	}

	public float getScaledWidth() {
		// Same caching as the height: setScaleX must come first.
		if (scaledWidth == 0) {
			scaledWidth = totalWidth * scaleX;
		}
		return scaledWidth;
	}

	public map.model.GeoMapper getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public int[][] getTileStates() {
		return tileStates;
	}

	public File[][] getTiles() {
		return tiles;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public boolean isReady() {
		return ready;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
}
