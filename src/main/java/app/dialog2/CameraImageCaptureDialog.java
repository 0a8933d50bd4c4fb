/*
 * Shows a three-button choice (save, share, save and upload) for a captured camera image and
 * reports the choice to a CameraCaptureListener. Callers set the listener, an optional Executor
 * and the upload-button flag before the dialog is created. Each button first dismisses the dialog
 * and then notifies the listener, either directly or on the executor. Cancelling by back press or
 * an outside touch reports onCancelled instead.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.concurrent.Executor;

public class CameraImageCaptureDialog extends DialogFragment {

    /**
     * Optional. When null, listener callbacks run synchronously on the click thread.
     */
    private Executor executor;
    private CameraCaptureListener listener;
    /**
     * Read only in onCreateDialog, so setSaveUploadVisible has no effect on a dialog that has
     * already been built.
     */
    private boolean saveUploadVisible;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_camera_image_capture, null);
        final View saveButton = view.findViewById(R.id.dialog_camera_save);
        final View shareButton = view.findViewById(R.id.dialog_camera_share);
        final View saveUploadButton = view.findViewById(R.id.dialog_camera_save_upload);
        // Only VISIBLE is ever set here. When the flag is false, the button keeps whatever
        // visibility the layout gives it.
        if (saveUploadVisible) {
            saveUploadButton.setVisibility(View.VISIBLE);
        }
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        saveButton.setOnClickListener(this::onSaveClicked);
        shareButton.setOnClickListener(this::onShareClicked);
        saveUploadButton.setOnClickListener(this::onSaveUploadClicked);
        // An outside touch cancels the dialog, which reaches onCancel and so onCancelled.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Runs for back press or an outside touch. A button click calls dismiss() rather than cancel,
     * so it never reports onCancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * With an executor set, the listener runs on that executor. Without one, it runs at once on
     * the click thread. Without a listener, only dismiss() runs.
     */
    private void onSaveClicked(View view) {
        // The dialog is closed before the listener runs, so the listener's work never happens with
        // the dialog still on screen.
        dismiss();
        if (listener != null) {
            if (executor != null) {
                executor.execute(this::notifySave);
            } else {
                listener.onSave();
            }
        }
    }

    private void onShareClicked(View view) {
        dismiss();
        if (listener != null) {
            if (executor != null) {
                executor.execute(this::notifyShare);
            } else {
                listener.onShare();
            }
        }
    }

    private void onSaveUploadClicked(View view) {
        dismiss();
        if (listener != null) {
            if (executor != null) {
                executor.execute(this::notifySaveUpload);
            } else {
                listener.onSaveAndUpload();
            }
        }
    }

    /**
     * Used as executor tasks. They read the listener field when they run, not when they were
     * queued.
     */
    private void notifySave() {
        listener.onSave();
    }

    private void notifyShare() {
        listener.onShare();
    }

    private void notifySaveUpload() {
        listener.onSaveAndUpload();
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setListener(CameraCaptureListener listener) {
        this.listener = listener;
    }

    public void setSaveUploadVisible(boolean visible) {
        saveUploadVisible = visible;
    }

    /**
     * Exactly one of these callbacks fires per dialog interaction: cancel, or one of the three
     * buttons.
     */
    public interface CameraCaptureListener {
        void onCancelled();

        void onSave();

        void onSaveAndUpload();

        void onShare();
    }
}
