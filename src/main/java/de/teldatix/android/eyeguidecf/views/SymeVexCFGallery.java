/*
 * A gallery of attached images in which a long press opens a dialog to delete or share the
 * selected image. Each item view's tag carries the image file path. Deletion maps the file name
 * back to the catalogue entry or favourite item it belongs to, removes the file and its attachment
 * record, and installs an adapter over the remaining images. Every setAdapter call, including the
 * one made after a deletion, notifies the registered OnDataChangedListener.
 */
package de.teldatix.android.eyeguidecf.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import app.api.ExhibitorSync;
import app.database2.AppDatabase;
import app.lookup.RequestFactory;
import app.model2.FlaggedItem;
import app.model3.BaseEntry;
import app.ui.ImageGalleryAdapter;
import app.util.FileIntents;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SymeVexCFGallery extends Gallery {

	public interface OnDataChangedListener {
		void onDataChanged();
	}

	/**
	 * The values are positions in the galleryLongClickOptions list shown by onLongPress, so their
	 * order has to match that array.
	 */
	private enum GalleryAction {
		DELETE(0),
		SEND1(1);

		private int value;

		GalleryAction(int value){
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private OnDataChangedListener dataChangedListener = null;

	public SymeVexCFGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void deleteItem(View selectedView) {

		// Only views tagged with a String path can be deleted; anything else is ignored.
		if (selectedView.getTag() == null || !(selectedView.getTag() instanceof String)) {
			return;
		}

		String imagePath = (String)selectedView.getTag();
		File imageFile = new File(imagePath);

		String fileName = imageFile.getName();

		// The name is read as type, then title parts, then a last part that is dropped, all
		// separated by underscores; the title itself may contain underscores.
		String[] fileNameParts = fileName.split("_");

		String type = fileNameParts[0];
		String title = getTitleFromParts(fileNameParts);

		// Look up the entry the image belongs to

		BaseEntry exhibitor = null;
		FlaggedItem group = null;

		// The type part is matched by suffix against the app's URI hosts in this order, and the
		// first match decides the lookup. Catalogue records come from AppDatabase; talks,
		// appointments and jobs come from RequestFactory.
		if (type.endsWith(SymeVexCFApp.getInstance().uriHostCompanies)) {
			exhibitor = AppDatabase.INSTANCE.findCompany(title);
		}
		else if (type.endsWith(SymeVexCFApp.getInstance().uriHostTalks)) {
			group = RequestFactory.fetchTalk(title);
		}
		else if (type.endsWith(SymeVexCFApp.getInstance().uriHostCompanyAppointment)) {
			group = RequestFactory.fetchTalkEntry(title);
		}
		else if (type.endsWith(SymeVexCFApp.getInstance().uriHostProducts)) {
			exhibitor = AppDatabase.INSTANCE.findProduct(title);
		}
		else if (type.endsWith(SymeVexCFApp.getInstance().uriHostVehicles)) {
			exhibitor = AppDatabase.INSTANCE.findVehicle(title);
		}
		else if (type.endsWith(SymeVexCFApp.getInstance().uriHostJobs)) {
			group = RequestFactory.fetchJob(title);
		}
		else if (type.endsWith(SymeVexCFApp.getInstance().uriHostBrand)) {
			exhibitor = AppDatabase.INSTANCE.findBrand(title);
		}
		else if (type.endsWith(SymeVexCFApp.getInstance().uriHostInfo)) {
			exhibitor = AppDatabase.INSTANCE.findPressInfo(title);
		}

		// If the type is unknown or no entry is found, the file stays on disk and the gallery is
		// unchanged.
		if (exhibitor == null && group == null) {
			return;
		}

		imageFile.delete();

		String[] existingImages = null;

		if (exhibitor != null) {
			existingImages = ExhibitorSync.getInstance().deleteAttachments(exhibitor.getCatalogKey(), exhibitor.getType().getEntityClass(), exhibitor.getTitle(), imagePath);
		}
		else {
			existingImages = ExhibitorSync.getInstance().deleteAttachments(group.getFavouriteKey(), group.getItemClass(), group.getTitle(), imagePath);
		}

		// deleteAttachments returns the remaining image paths. Null hides the gallery; otherwise
		// the new adapter goes through setAdapter and so also fires notifyDataChanged.
		if (existingImages != null) {
			setAdapter(new ImageGalleryAdapter(existingImages));
			setVisibility(View.VISIBLE);
		}
		else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Joins every part between the first and the last with underscores; e.g. x_Acme_Corp_1.jpg
	 * gives Acme_Corp, and a name with fewer than three parts gives an empty title.
	 */
	private String getTitleFromParts(String[] fileNameParts) {

		String title = "";
		if (fileNameParts.length == 3) {
			title = fileNameParts[1];
		}
		else {
			List<String> titleList = new ArrayList<String>();
			for (int i=1; i<fileNameParts.length-1; i++) {
				titleList.add(fileNameParts[i]);
			}
			title = TextUtils.join("_", titleList);
		}

		return title;
	}

	private void notifyDataChanged() {
		if (dataChangedListener != null) {
			dataChangedListener.onDataChanged();
		}
	}

	private void shareItem(View selectedView) {

		if (selectedView.getTag() == null) {
			return;
		}

		String imagePath = (String)selectedView.getTag();
		File imagefile = new File(imagePath);
		// The file is attached as EXTRA_STREAM with a read grant so that the receiving app can
		// open it, and the target app is picked through a chooser.
		Intent shareIntent = new Intent((Intent.ACTION_SEND));
		shareIntent.setType("image/*");
		FileIntents.putFileExtra(
				shareIntent,
				this.getContext(),
				Intent.EXTRA_STREAM,
				imagefile,
				Intent.FLAG_GRANT_READ_URI_PERMISSION
		);
		this.getContext().startActivity(Intent.createChooser(shareIntent, this.getContext().getString(R.string.notes_share_image)));
	}

	@Override
	public void onLongPress(MotionEvent e) {

		super.onLongPress(e);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.choose_general);
		builder.setItems(R.array.galleryLongClickOptions, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (GalleryAction.DELETE.getValue() == which) {
					// The selected view is read when the option is chosen, not when the long press
					// happened.
					deleteItem(getSelectedView());
				}
				else if (GalleryAction.SEND1.getValue() == which) {
					shareItem(getSelectedView());
				}

				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);

		// Notifies only after the superclass has swapped the adapter, so the listener sees the new
		// data.
		this.notifyDataChanged();
	}

	/**
	 * Holds a single listener: a new call replaces the previous one, and null removes it.
	 */
	public void setOnDataChangedListener(OnDataChangedListener listener) {
		this.dataChangedListener = listener;
	}

}
