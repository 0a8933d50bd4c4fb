/*
 * Builds the favourites export text, the favourites zip and the downloads zip. getPath queries
 * each type of TEXT_TYPES for favourites in state 4 or 8 and turns them into headed text sections.
 * exportTyped writes that text and every existing photo note into the given folder, either scaled
 * or copied, and zips it. export copies each downloaded file of the downloads list into the folder
 * and zips it. Both zip paths end in zip, which replaces the file ExhibitorSync.getIcsFile names
 * and reports progress through the same IndexChangeListener.
 */
package app.api;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.database.CursorHelper;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.favourites.EntityType;
import app.favourites.FavouritesDb;
import app.model2.Item;
import app.model2.LoadMode;
import app.resource.EntityResource;
import app.resource.EntityResourceQuery;
import app.settings.AppLogger;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes the favourites export: the plain text (one section per type with the marked items and
 * their notes), and the zip files of the export screen (text + photo notes, optionally
 * downscaled) and of the downloads list (the downloaded files).
 */
public class ExportWriter {

    /** Types listed in the text export, in this order. */
    static final EntityType[] TEXT_TYPES = {EntityType.COMPANY, EntityType.TALK, EntityType.PRODUCT,
            EntityType.VEHICLE, EntityType.THEME, EntityType.BRAND, EntityType.PRESSINFO, EntityType.JOB,
            EntityType.LICENSE, EntityType.PERSON, EntityType.HTML};

    /**
     * The export text and the photo subfolder live inside the folder handed to exportTyped, so
     * they become entries of the zip.
     */
    static final String TEXT_FILE = "favourites.txt";
    static final String PICTURES_DIR = "pictures";

    /**
     * Heading string of a type's section. Any type without its own case, such as HTML among
     * TEXT_TYPES, falls back to the bookmark heading.
     */
    private static int sectionTitle(EntityType type) {
        switch (type) {
            case COMPANY: return R.string.export_section_company;
            case TALK: return R.string.export_section_talk;
            case PRODUCT: return R.string.export_section_product;
            case VEHICLE: return R.string.export_section_vehicle;
            case THEME: return R.string.export_section_theme;
            case BRAND: return R.string.export_section_brand;
            case PRESSINFO: return R.string.export_section_pressinfo;
            case JOB: return R.string.export_section_job;
            case LICENSE: return R.string.export_section_license;
            case PERSON: return R.string.export_section_person;
            default: return R.string.export_section_bookmark;
        }
    }

    /**
     * The export text: per type a heading and one line per marked (4) or completed (8) favourite
     * with its title (the id when no title is stored) and, indented, its note. Empty when there
     * are no favourites.
     */
    public String getPath() {
        StringBuilder text = new StringBuilder();
        SqlDatabase db = SqlDatabase.getInstance();
        for (EntityType type : TEXT_TYPES) {
            // One query runs per type. Its cursor is closed in the finally below even when reading
            // a row throws.
            SqlStatement st = FavouritesDb.FavouriteQueries.selectFavouritesByStates(type.getEntityClass(),
                    new Integer[]{4, 8});
            Cursor c = db.rawQuery(st.getSql(), st.getArgs());
            // A null cursor skips the type entirely, so it gets no heading.
            if (c == null) {
                continue;
            }
            StringBuilder section = new StringBuilder();
            try {
                while (c.moveToNext()) {
                    String id = CursorHelper.getString(c, "ENTITY_ID", "");
                    String title = CursorHelper.getString(c, "TITLE", null);
                    section.append("- ").append(title == null || title.isEmpty() ? id : title);
                    // STATE is read as bits. A row with state 12 gives 12 & 8 = 8 and gets the
                    // completed suffix; state 4 gives 0 and gets none.
                    if ((CursorHelper.getInteger(c, "STATE", 0) & 8) != 0) {
                        section.append(" (").append(SymeVexCFApp.getInstance().getString(R.string.export_completed))
                                .append(')');
                    }
                    section.append('\n');
                    String note = ExhibitorSync.getInstance().getNoteText(id, type.getEntityClass());
                    if (note != null && !note.trim().isEmpty()) {
                        // A multi-line note keeps its indent on every line: a note of two lines a
                        // and b is written as two lines, each led by two spaces.
                        section.append("  ").append(note.trim().replace("\n", "\n  ")).append('\n');
                    }
                }
            } finally {
                c.close();
            }
            // A type with no rows adds nothing, not even its heading.
            if (section.length() > 0) {
                text.append(SymeVexCFApp.getInstance().getString(sectionTitle(type))).append('\n')
                        .append(section).append('\n');
            }
        }
        // The trim drops the blank line after the last section, so no favourites yields the empty
        // string that exportTyped checks.
        return text.toString().trim();
    }

    /**
     * Zip of the favourites: the export text and the photo notes (divided in size by scale when
     * scale > 1). Returns null when there is nothing to export.
     */
    public File exportTyped(File dir, int scale, IndexChangeListener callback) {
        String text = getPath();
        List<File> pictures = ExhibitorSync.getInstance().getExistingFiles();
        // There is no zip only when both text and photos are empty; either one alone still
        // produces a zip.
        if (text.isEmpty() && pictures.isEmpty()) {
            return null;
        }
        try {
            StorageManager.INSTANCE.writeString(new File(dir, TEXT_FILE), text, false);
            File pictureDir = new File(dir, PICTURES_DIR);
            pictureDir.mkdirs();
            for (File picture : pictures) {
                File target = new File(pictureDir, picture.getName());
                // A scale of 0 or 1 copies the photo unchanged.
                if (scale > 1) {
                    writeScaled(picture, target, scale);
                } else {
                    StorageManager.INSTANCE.copyFile(picture, target);
                }
                // Progress is reported once per photo, before zip reports its own steps on the
                // same listener.
                callback.onIndexAdded(1);
            }
        } catch (IOException e) {
            AppLogger.error(e);
            return null;
        }
        return zip(dir, callback);
    }

    /**
     * Zip of the downloaded files of the downloads list. Returns null when none is on disk.
     */
    public File export(File dir, IndexChangeListener callback) {
        // Each list item is cast to EntityResource. Items without a file on disk are skipped, so a
        // list with nothing downloaded returns null without zipping.
        List<Item> items = new EntityResourceQuery().loadItems(LoadMode.LIST);
        int count = 0;
        if (items != null) {
            for (Item item : items) {
                File file = DownloadsDatabase.getInstance().findDownloadFile((EntityResource) item);
                if (file != null) {
                    StorageManager.INSTANCE.copyFile(file, new File(dir, file.getName()));
                    count++;
                }
            }
        }
        return count == 0 ? null : zip(dir, callback);
    }

    private static File zip(File dir, IndexChangeListener callback) {
        // The zip always goes to the same file, so an earlier export is deleted first and the new
        // zip takes its place.
        File zip = ExhibitorSync.getInstance().getIcsFile();
        if (zip.exists()) {
            zip.delete();
        }
        StorageManager.INSTANCE.zipDirectory(zip, dir, callback);
        return zip;
    }

    private static void writeScaled(File source, File target, int scale) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder keeps only every scale-th pixel in each direction. For example, scale 2
        // turns a 4000 x 3000 photo into 2000 x 1500.
        options.inSampleSize = scale;
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // A file the decoder cannot read is copied as is instead of failing the export.
        if (bitmap == null) {
            StorageManager.INSTANCE.copyFile(source, target);
            return;
        }
        try (OutputStream out = new FileOutputStream(target)) {
            // Scaled photos are always re-encoded as JPEG at quality 85, under the original file
            // name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            // The bitmap is recycled in the finally, so its pixel memory is freed even when
            // writing fails.
            bitmap.recycle();
        }
    }
}
