/*
 * Static helpers shared by the list holders. They choose the favourite icon for an item's state
 * index, show text or hide its view when the text is empty, and put a cached bitmap into an image
 * view. The bitmap helper reports whether a bitmap was found, so callers know to start an async
 * load.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ExhibitorSync;
import app.lecture.Talk;
import app.model2.FlaggedItem;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

final class ListItemUtils {
	
	public static int getFavoriteIconRes(FlaggedItem entity, Integer index, boolean isLarge) {
		int res;

		// The switch unboxes the index, so a null index throws NullPointerException. An index with
		// no case falls to the default.
		switch(index){
			case 4:
				res = R.drawable.list_fav_checked;
				break;

			case 8:
				// For talks, the complete states depend on the reminder setting. With reminders on
				// they use the talk drawables; with reminders off they use the checked drawable of
				// the same case, e.g. index 8 gives list_fav_checked.
				if (entity instanceof Talk) {
						boolean isTalkRemindersOn = ExhibitorSync.getInstance().isTalkRemindersOn();

						if (isTalkRemindersOn) {
							res = R.drawable.list_talk_fav_complete;
						} else {
							res = R.drawable.list_fav_checked;
						}
				} else {
					res = R.drawable.list_fav_complete;
				}
				break;

			case 18:
				res = R.drawable.list_note;
				break;

			case 20:
				res = R.drawable.list_fav_checked_note;
				break;

			case 24:
				if (entity instanceof Talk) {
					boolean isTalkRemindersOn = ExhibitorSync.getInstance().isTalkRemindersOn();

					if (isTalkRemindersOn) {
						res = R.drawable.list_talk_fav_complete_note;
					} else {
						res = R.drawable.list_fav_checked_note;
					}
				} else {
					res = R.drawable.list_fav_complete_note;
				}
				break;

			case 34:
				res = R.drawable.list_picture;
				break;

			case 36:
				res = R.drawable.list_fav_checked_picture;
				break;

			case 40:
				if (entity instanceof Talk) {
					boolean isTalkRemindersOn = ExhibitorSync.getInstance().isTalkRemindersOn();

					if (isTalkRemindersOn) {
						res = R.drawable.list_talk_fav_complete_picture;
					} else {
						res = R.drawable.list_fav_checked_picture;
					}
				} else {
					res = R.drawable.list_fav_complete_picture;
				}
				break;

			case 50:
				res = R.drawable.list_note_picture;
				break;

			case 52:
				res = R.drawable.list_fav_checked_note_picture;
				break;

			case 56:
				if (entity instanceof Talk) {
					boolean isTalkRemindersOn = ExhibitorSync.getInstance().isTalkRemindersOn();

					if (isTalkRemindersOn) {
						res = R.drawable.list_talk_fav_complete_note_picture;
					} else {
						res = R.drawable.list_fav_checked_note_picture;
					}
				} else {
					res = R.drawable.list_fav_complete_note_picture;
				}
				break;

			default:
				// Unlisted indexes give the fff drawable in large mode and -1 otherwise.
				// bindFavoriteIcon hides the view for -1 because it only shows values above 0.
				res = isLarge ? R.drawable.fff : -1;
				break;
		}

		return res;
	}
	
	public static void bindFavoriteIcon(ImageView view, FlaggedItem item, boolean isLarge) {
		int res = getIconRes(item, isLarge);
		
		if (res > 0) {
			view.setVisibility(View.VISIBLE);
			view.setImageResource(res);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	public static void setTextOrHide(CharSequence text, TextView view) {
		if (!TextUtils.isEmpty(text)) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	private static boolean setBitmapOrHide(Bitmap bitmap, ImageView view) {
		// A recycled bitmap is treated like a missing one and hides the view. The false result
		// tells the holders to call loadImage.
		if (bitmap == null || bitmap.isRecycled()) {
			view.setImageBitmap(null);
			view.setVisibility(View.GONE);
			return false;
		} else {
			view.setImageBitmap(null);
			view.setVisibility(View.VISIBLE);
			view.setImageBitmap(bitmap);
		}
		
		return true;
	}
	
	public static boolean loadBitmapInto(File imageFile, ImageView view) {
		Bitmap bitmap = SymeVexCFApp.getInstance().getBitmapCache().getBitmap(imageFile);
		
		return setBitmapOrHide(bitmap, view);
	}
	
	public static int getIconRes(FlaggedItem entity, boolean isLarge) {
		// Uses the item's own state index; bindFavoriteIcon goes through here.
		return getFavoriteIconRes(entity, entity.getIndex(), isLarge);
	}
}
