/*
 * Describes one tile region to decode: its decoder, rectangle, grid column and row, and a
 * sample-size exponent. The key "column,row,exponent" names the decoded bitmap, and equality
 * compares keys only. RegionDecodeThread decodes with 1 << exponent as inSampleSize.
 */
package map.tiles;

import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

class TileRequest {
    private final BitmapRegionDecoder decoder;
    private final Rect region;
    private final int column;
    private final int row;

    private int sampleSize;
    private String key;

    private final int width;
    private final int height;

    public TileRequest(BitmapRegionDecoder decoder,
                       Rect region, int column,
                       int row, float scale) {
        this.column = column;
        this.row = row;

        this.decoder = decoder;
        this.region = region;

        // Width and height are those of the decoder's whole image, not of the region.
        this.width = decoder.getWidth();
        this.height = decoder.getHeight();

        // The exponent is log2 of 1/scale, bounded by clampInt to 0 through 5; scale 0.25 gives
        // log2 of 4.
        int exponent = map.util.MathUtils.log2(1 / scale);

        this.sampleSize = map.util.MathUtils.clampInt(exponent, 0, 5);
        this.key = column + "," + row + "," + sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        // The key is rebuilt whenever the exponent changes, because equals and cache lookups rely
        // on it matching sampleSize.
        if (this.sampleSize != sampleSize) {
            key = column + "," + row + "," + sampleSize;
        }
        this.sampleSize = sampleSize;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public BitmapRegionDecoder getDecoder() {
        return decoder;
    }

    public int getHeight() {
        return height;
    }

    public String getKey() {
        return key;
    }

    public String getSmallerKey() {
        // Key of the same tile one exponent lower; at exponent 0 it ends in -1.
        return column + "," + row + "," + (sampleSize - 1);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof TileRequest)
                && getKey().equals(((TileRequest) other).getKey());
    }

    public String getLargerKey() {
        // Key of the same tile one exponent higher.
        return column + "," + row + "," + (sampleSize + 1);
    }

    public Rect getRegion() {
        return region;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "(" + column + ", " + row + "): Sample Size:" + sampleSize;
    }
}
