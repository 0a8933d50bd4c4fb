/*
 * Shares the user's exported favourites either as plain text or as a file built by ZipExportTask.
 * loadInBackground reads the export path into shareText and totals the size and count of the
 * existing files. refreshUi uses that total to decide whether to fade in the downscale choices,
 * each labelled with an estimated size. onClick blocks both share buttons while shareText is
 * empty; the zip path reuses the last exported file while the downscale choice is unchanged, and
 * otherwise starts a new ZipExportTask whose result is stored and shared. createContentView
 * deletes any earlier export and resets the remembered choice, so a new view never reuses an old
 * file.
 */
package app.favourites2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.ExhibitorSync;
import app.api.IndexChangeListener;

import app.ui2.BaseWebFragment;

import app.util.AppUtils;
import app.util.ContactIntents;

import java.io.File;
import java.util.List;

public class FavouritesExportFragment extends BaseWebFragment
        implements View.OnClickListener
{
    /**
     * Hidden until refreshUi finds a total above 1,000,000 bytes.
     */
    private View downscaleContainer;
    /**
     * Its checked id picks the scale factor and is compared with selectedDownscale to decide
     * whether shareFile can be reused.
     */
    private RadioGroup downscaleGroup;
    /**
     * Byte total of all existing export files, set in loadInBackground and read by refreshUi for
     * the threshold and the size labels.
     */
    private long totalSize;
    /**
     * Export path from ExhibitorSync, sent as the text body in both share paths; when empty,
     * onClick shows a toast instead of sharing.
     */
    private String shareText;

    /**
     * Last file produced by ZipExportTask, or null after deleteCachedShareFile.
     */
    private File shareFile;
    /**
     * Radio button id that was checked when shareFile was built; -1 after createContentView, so
     * the first zip tap in a view always exports.
     */
    private int selectedDownscale;

    /**
     * Count of existing files from loadInBackground, handed to each new ZipExportTask before it
     * runs.
     */
    private int fileCount;

    // Removes a previously exported file so the next share builds a fresh one.
    private void deleteCachedShareFile()
    {
        // The field is borrowed only to locate the file, then set back to null so shareZip cannot
        // take the reuse branch.
        shareFile = ExhibitorSync.getInstance().getIcsFile();
        if (shareFile.exists())
            shareFile.delete();

        shareFile = null;
    }

    private void shareZip()
    {
        // Reuse needs a file that still exists and either a hidden choice group or an unchanged
        // checked button; for example, a file built with medium and a later tap with small checked
        // gives different ids, so a new export runs with factor 4.
        if ((null != shareFile) && (shareFile.exists()) &&
                ((downscaleGroup.getVisibility() != View.VISIBLE) ||
                (selectedDownscale == downscaleGroup.getCheckedRadioButtonId())))
        {
            shareFileWithChooser(shareFile);
        }
        else if (AppUtils.ensureSdCardAvailable())
        {
            // Stored before the task starts so the next tap can compare against the choice this
            // file is built with.
            selectedDownscale = downscaleGroup.getCheckedRadioButtonId();
            ZipExportTask task = new ZipExportTask(getContext(), selectedScaleFactor());
            task.onIndexMoved(fileCount);
            task.setMessage(getString(R.string.share_zip_scaling));
            task.execute();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Fills the resource's format string with the byte size already formatted by AppUtils.
     */
    private String formatSize(int resId, long size)
    {
        return String.format(SymeVexCFApp.getInstance().getString(resId),
                             AppUtils.formatByteSize(size));
    }

    /**
     * Text-only share: shareText as body and a subject made from the export subject format filled
     * with the app name.
     */
    private Intent buildShareIntent()
    {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                String.format(SymeVexCFApp.getInstance().getString(R.string.favourites_export_subject),
                        SymeVexCFApp.getInstance().getString(R.string.app_name)));
        return sendIntent;
    }

    /**
     * Maps the checked button to a factor: medium gives 2, small gives 4, and large, no selection
     * or a hidden group give 0. The refreshUi labels match this, showing medium as a quarter and
     * small as a sixteenth of the total.
     */
    private int selectedScaleFactor()
    {
        int scaleFactor = 0;
        if (downscaleGroup.getVisibility() == View.VISIBLE)
        {
            if (downscaleGroup.getCheckedRadioButtonId() == R.id.fragment_favourites_export_downscale_medium)
                scaleFactor = 2;
            else if (downscaleGroup.getCheckedRadioButtonId() == R.id.fragment_favourites_export_downscale_small)
                scaleFactor = 4;
        }

        return scaleFactor;
    }

    /**
     * A null file, such as a failed export, gets a toast; otherwise the file goes out with
     * shareText as body and the same subject as the text share.
     */
    private void shareFileWithChooser(File shareFile)
    {
         if (null == shareFile)
             Toast.makeText(getActivity(),
                     getString(R.string.favourites_export_zip_no_data),
                     Toast.LENGTH_SHORT).show();
        else
        {
            String subject = String.format(
                    SymeVexCFApp.getInstance().getString(R.string.favourites_export_subject),
                    SymeVexCFApp.getInstance().getString(R.string.app_name));

            ContactIntents.sendFile(FavouritesExportFragment.this,
                                    shareFile, shareText, subject);
        }
    }

    @Override
    protected boolean requiresLogin()
    {
        return true;
    }

    @Override
    protected boolean isReady()
    {
        return true;
    }

    @Override
    protected void refreshUi()
    {
        // Example: a total of 8,000,000 bytes labels large with 8,000,000, medium with 2,000,000
        // and small with 500,000. At 1,000,000 or below nothing here runs, the group stays hidden
        // and the scale factor is 0. Each call restarts the 500 ms fade from full transparency.
        if (totalSize > 1000000)
        {
            ((RadioButton)downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_large))
                    .setText(formatSize(R.string.downscale_large_text, totalSize));

            ((RadioButton)downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_medium))
                    .setText(formatSize(R.string.downscale_medium_text, totalSize / 4));

            ((RadioButton)downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_small))
                    .setText(formatSize(R.string.downscale_small_text, totalSize / 16));

            downscaleContainer.setVisibility(View.VISIBLE);
            downscaleContainer.setAlpha(0.0f);
            downscaleContainer.animate().setDuration(500).alpha(1.0f);
        }

    }

    @Override
    protected void loadInBackground()
    {
        // Fills shareText, totalSize and fileCount, which refreshUi and onClick read later; an
        // empty list leaves the total at 0, so the downscale choices stay hidden.
        shareText = ExhibitorSync.getInstance().getExportPath();
        List<File> files = ExhibitorSync.getInstance().getExistingFiles();
        totalSize = 0;
        for (File file : files)
            totalSize += file.length();

        fileCount = files.size();
    }

    @Override
    public void onClick(View v)
    {
        // The empty-text check comes first, so neither share branch below runs without export
        // data.
        if (((v.getId() == R.id.fragment_favourites_export_share_text_button) ||
             (v.getId() == R.id.fragment_favourites_export_share_zip_button)) &&
             (TextUtils.isEmpty(shareText)))
        {
            Toast.makeText(getActivity(),
                           getString(R.string.favourites_export_no_data),
                           Toast.LENGTH_SHORT).show();
        }
        else if (v.getId() == R.id.fragment_favourites_export_share_text_button)
        {
            getActivity().startActivity(
                    Intent.createChooser(buildShareIntent(),
                            SymeVexCFApp.getInstance().getString(R.string.menu_share_export)));
        }
        else if (v.getId() == R.id.fragment_favourites_export_share_zip_button)
            shareZip();
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState)
    {
        // Clears any earlier export and the remembered choice before the views exist, so shareZip
        // starts from a fresh file.
        deleteCachedShareFile();
        selectedDownscale = -1;

        View view = inflater.inflate(
                R.layout.fragment_favourites_export, container, false);

        // Without photos, the hint and the zip button switch to their no-picture texts.
        if (!SymeVexCFApp.getInstance().isPhotoEnabled())
        {
            ((TextView)view.findViewById(R.id.fragment_favourites_export_hint_text))
                    .setText(getString(R.string.favourites_export_hint_text_no_pics));

            ((Button)view.findViewById(R.id.fragment_favourites_export_share_zip_button))
                    .setText(getString(R.string.share_zip_text_no_pics));
        }

        downscaleContainer = view.findViewById(R.id.fragment_favourites_export_downscale_container);
        downscaleGroup = (RadioGroup)view.findViewById(R.id.fragment_favourites_export_downscale_group);
        // A non-empty text query parameter replaces the hint, including the no-picture hint set
        // above.
        String text = uri.getQueryParameter("text");
        if (!TextUtils.isEmpty(text))
            ((TextView)view.findViewById(R.id.fragment_favourites_export_hint_text)).setText(text);

        view.findViewById(R.id.fragment_favourites_export_share_text_button)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_favourites_export_share_zip_button)
                .setOnClickListener(this);

        return view;
    }

    @Override
    public int getLayoutId()
    {
        return 0;
    }

    @Override
    public boolean allowsShow()
    {
        return false;
    }

    @Override
    public void buildMenu(Menu menu)
    {

    }

    //==========================================================================

    private final class ZipExportTask extends ExportTask
    {
        /**
         * Scale chosen when the task is created; later radio changes do not affect a running
         * export.
         */
        private final int scaleFactor;

        ZipExportTask(Context context, int scaleFactor)
        {
            super(context);
            // Read on the main thread when the button is tapped.
            this.scaleFactor = scaleFactor;
        }

        @Override
        File createFile(IndexChangeListener listener)
        {
            // Builds the export file at the captured scale, reporting progress through the
            // listener.
            return ExhibitorSync.getInstance().exportToFile(scaleFactor, listener);
        }

        @Override
        void onFileReady(File file)
        {
            // Kept so a second tap with the same downscale choice shares it again. A null result
            // reaches shareFileWithChooser, which reports it with a toast.
            shareFile = file;
            shareFileWithChooser(file);
        }
    }

}
