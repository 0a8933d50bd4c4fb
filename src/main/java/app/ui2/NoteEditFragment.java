/*
 * Lets the user edit, save or delete the note attached to one catalog entry, picked by the
 * fragment uri's id and its type query parameter. createContentView resolves that entry into
 * either bookmarkItem or lessonItem and loads its stored note as originalText. Every later method
 * branches on bookmarkItem being non-null and otherwise uses lessonItem, so exactly one of the two
 * must be set before anything else runs. Leaving through the back key or closeFragment compares
 * the edited text with originalText and, if they differ, goes through the save dialog, whose
 * buttons save or discard and then leave. Menu items save, cancel or ask to delete directly.
 */
package app.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.ExhibitorSync;
import app.database2.AppDatabase;
import app.dialog.DialogFactory;
import app.lookup.RequestFactory;
import app.model2.FlaggedItem;
import app.model3.BookmarkItem;
import app.util.FragmentRouter;

public class NoteEditFragment extends BaseWebFragment implements KeyDownListener {

    /**
     * Dialog ids passed to requestShow/requestShowId and matched again in onCreateDialog to decide
     * which dialog to build.
     */
    private static final int DIALOG_TYPE_DELETE_NOTE_CONFIRM = 27;
    private static final int DIALOG_TYPE_SAVE_NOTE = 28;

    private EditText noteEditText;
    /**
     * originalText is the stored note as read in createContentView and is the baseline for the
     * changed check; nothing here updates it after a save.
     */
    private String originalText, itemId, itemType;
    private BookmarkItem bookmarkItem;
    private FlaggedItem lessonItem;
    private TextView titleView;

    @Override
    protected boolean isReady() {
        return false;
    }

    protected void onPrepareExit() {

    }

    @Override
    protected void loadInBackground() {

    }

    @Override
    public void buildMenu(Menu menu) {

    }

    /**
     * Clears the note by writing empty text for whichever item was resolved; the else branch
     * relies on lessonItem being set whenever bookmarkItem is null.
     */
    private void deleteNote() {
        if (bookmarkItem != null) {
            ExhibitorSync.getInstance().setNote(bookmarkItem.getCatalogKey(), bookmarkItem.getType().getEntityClass(),
                    bookmarkItem.getTitle(), "");
        }
        else {
            ExhibitorSync.getInstance().setNote(lessonItem.getFavouriteKey(), lessonItem.getItemClass(),
                    lessonItem.getTitle(), "");
        }
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Writes the current text, then calls setStateAndNotify only if the item is selectable or
     * editable, the text is non-empty and the returned flags have neither bit 4 nor bit 8 set. For
     * example, ret 2 passes both bit tests and notifies, while ret 12 skips it.
     */
    private void saveNote() {
        String currentText = noteEditText.getText().toString();
        if (bookmarkItem != null) {
            Integer ret = ExhibitorSync.getInstance().setNote(bookmarkItem.getCatalogKey(),
                    bookmarkItem.getType().getEntityClass(), bookmarkItem.getTitle(), currentText);
            if (bookmarkItem.isSelectable() && !TextUtils.isEmpty(currentText) &&
                    (ret & 4) == 0 && (ret & 8) == 0) {
                ExhibitorSync.getInstance().setStateAndNotify(bookmarkItem.getCatalogKey(), bookmarkItem.getType().getEntityClass(), bookmarkItem.getTitle());
            }
        }
        else {
            Integer ret = ExhibitorSync.getInstance().setNote(lessonItem.getFavouriteKey(), lessonItem.getItemClass(),
                    lessonItem.getTitle(), currentText);
            if (lessonItem.isEditable() && !TextUtils.isEmpty(currentText) &&
                    (ret & 4) == 0 && (ret & 8) == 0) {
                // Unlike the bookmark branch, this passes getDisplayTitle rather than getTitle for
                // the notification.
                ExhibitorSync.getInstance().setStateAndNotify(lessonItem.getFavouriteKey(), lessonItem.getItemClass(), lessonItem.getDisplayTitle());
            }
        }
    }

    /**
     * The soft keyboard is only requested when the editor actually took focus, because
     * showSoftInput targets the focused view.
     */
    private void showKeyboard(View view) {
        if (view.requestFocus()) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        }
    }

    /**
     * Closes directly only when the text is unchanged. For example, original "abc" and current
     * "abc" gives changed false and calls super.closeFragment. Original "abc" and current "abd"
     * opens the save dialog instead.
     */
    @Override
    protected void closeFragment() {
        String currentText = noteEditText.getText().toString();
        final boolean changed = ((TextUtils.isEmpty(originalText) && !TextUtils.isEmpty(currentText)) || !originalText.equals(currentText));

        if (changed) {
            Bundle bundle = new Bundle();
            // This marker makes the save dialog's buttons finish with super.closeFragment instead
            // of listener.navigateBack.
            bundle.putString("saveChangesDialogAfterSave", "navigationup");
            requestShow(DIALOG_TYPE_SAVE_NOTE, bundle);
        }
        else {
            super.closeFragment();
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning to the fragment always refocuses the editor and
        // raises the keyboard.
        super.onResume();
        showKeyboard(noteEditText);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The edited text is kept under inputNoteText so that createContentView restores it
        // instead of the stored note after recreation.
        bundle.putString("inputNoteText", noteEditText.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(int currentDialogType, final Bundle args) {
        // On Yes it dismisses, deletes, hides the keyboard and navigates back; on No it only
        // dismisses, leaving the text untouched.
        if (currentDialogType == DIALOG_TYPE_DELETE_NOTE_CONFIRM) {
            return DialogFactory.createSimpleDialogFromResources(getActivity(), R.string.delete_note_confirm_text, R.string.delete_note_text, R.string.yes_text, R.string.no_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NoteEditFragment.this.dismissRequest();
                    deleteNote();
                    hideKeyboard(noteEditText);

                    listener.navigateBack();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NoteEditFragment.this.dismissRequest();
                }
            });
        }
        // Offers three choices: save and leave, leave without saving, or cancel and stay in the
        // editor.
        if(currentDialogType == DIALOG_TYPE_SAVE_NOTE) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.save_note_dialog_title);
            builder.setMessage(R.string.save_note_dialog_message);
            builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveNote();
                    NoteEditFragment.this.dismissRequest();

                    if (args != null && args.getString("saveChangesDialogAfterSave", "").equals("navigationup")) {
                        // Calling super bypasses this class's closeFragment, whose changed check
                        // would otherwise reopen this same dialog.
                        NoteEditFragment.super.closeFragment();
                    }
                    else {
                    listener.navigateBack();
                    }
                }
            });
            builder.setNegativeButton(R.string.do_not_save_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NoteEditFragment.this.dismissRequest();

                    if (args != null && args.getString("saveChangesDialogAfterSave", "").equals("navigationup")) {
                        NoteEditFragment.super.closeFragment();
                    }
                    else {
                    listener.navigateBack();
                    }
                }
            });
            builder.setNeutralButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NoteEditFragment.this.dismissRequest();
                }
            });
            return builder.create();
        }
        // Any other dialog id is left to the base class.
        return super.onCreateDialog(currentDialogType, args);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when the text changed; returning false lets normal back
        // handling leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String currentText = noteEditText.getText().toString();
            final boolean changed = ((TextUtils.isEmpty(originalText) && !TextUtils.isEmpty(currentText)) || !originalText.equals(currentText));
            if (changed) {
                // Shown without the marker bundle, so the dialog buttons take the navigateBack
                // branch.
                requestShowId(DIALOG_TYPE_SAVE_NOTE);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_delete_note) {
            requestShowId(DIALOG_TYPE_DELETE_NOTE_CONFIRM);
            return true;
        }
        else if (item.getItemId() == R.id.default_menu_save_note) {
            // Save leaves without asking, because the text is written immediately; cancel also
            // leaves without a prompt and discards edits.
            saveNote();
            listener.navigateBack();
            hideKeyboard(noteEditText);
            return true;
        }
        else if (item.getItemId() == R.id.default_menu_cancel_note) {
            hideKeyboard(noteEditText);
            listener.navigateBack();
            return true;
        }

        return false;
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);

        // The entry id comes from the uri via FragmentRouter, and the type is read from the uri's
        // type query parameter.
        itemId = FragmentRouter.getId(uri);
        itemType = uri.getQueryParameter("type");

        noteEditText = (EditText) view.findViewById(R.id.notes_text_note_edit);
        titleView = (TextView) view.findViewById(R.id.notes_title_tv);
        titleView.setVisibility(View.GONE);

        // The type is compared against the app's uri host names. Companies, products, vehicles,
        // info and brand load a bookmarkItem from AppDatabase, while talks, company appointments,
        // matchmaking and jobs load a lessonItem through RequestFactory.
        if (SymeVexCFApp.getInstance().uriHostCompanies.equals(itemType)) {
            bookmarkItem = AppDatabase.INSTANCE.findCompany(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostTalks.equals(itemType)) {
            lessonItem = RequestFactory.fetchTalk(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostCompanyAppointment.equals(itemType)) {
            lessonItem = RequestFactory.fetchTalkEntry(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostMatchmaking.equals(itemType)) {
            lessonItem = RequestFactory.fetchTag(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostProducts.equals(itemType)) {
            bookmarkItem = AppDatabase.INSTANCE.findProduct(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostVehicles.equals(itemType)) {
            bookmarkItem = AppDatabase.INSTANCE.findVehicle(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostJobs.equals(itemType)) {
            lessonItem = RequestFactory.fetchJob(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostInfo.equals(itemType)) {
            bookmarkItem = AppDatabase.INSTANCE.findPressInfo(itemId);
        } else if (SymeVexCFApp.getInstance().uriHostBrand.equals(itemType)) {
            bookmarkItem = AppDatabase.INSTANCE.findBrand(itemId);
        }

        // originalText always comes from the store, even when edited text is restored, so restored
        // edits still count as changed when the user leaves.
        if (bookmarkItem != null) {
            originalText = ExhibitorSync.getInstance().getNoteText(bookmarkItem.getCatalogKey(), bookmarkItem.getType().getEntityClass());
        }
        else {
            originalText = ExhibitorSync.getInstance().getNoteText(lessonItem.getFavouriteKey(), lessonItem.getItemClass());
        }

        // Text saved in onSaveInstanceState wins over the stored note.
        String currentText = (savedInstanceState != null && savedInstanceState.containsKey("inputNoteText")) ? savedInstanceState.getString("inputNoteText") : originalText;
        noteEditText.setText(currentText);

        if (bookmarkItem != null) {
            // The title combines the notes_edit_title prefix with the item's title.
            title = getString(R.string.notes_edit_title) + " " + bookmarkItem.getTitle();
        }
        else {
            title = getString(R.string.notes_edit_title) + " " + lessonItem.getTitle();
        }

        setTitle(title);

        return view;
    }

    @Override
    public int getLayoutId() {
        // This returns a menu resource rather than a layout; the menu's delete, save and cancel
        // ids are handled in onMenuItem.
        return R.menu.menu_note_fragment;
    }
}
