/*
 * Resolves the app's on-device storage paths and performs file I/O on them from one shared
 * instance. Paths are built from a base directory chosen by the storage location setting (the
 * app's internal files directory or its external files directory), a top-level folder such as
 * data, pics or web, a numeric content id taken from the stored sync version of a cache target,
 * and optionally a language subfolder. Reads and writes go through readAllBytes and writeStream,
 * which copy streams in small chunks and close them. copyFile, copyDirectoryWithProgress and unzip
 * are built on top of these. Path lookups go through getBaseDir or getStorageDir, which read the
 * location field at call time, while the external directory is cached on first use.
 */
package de.teldatix.android.eyeguidecf;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.settings.AppLogger;

import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;

import app.api.IndexChangeListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.feed.CacheTarget;

import app.util.OperationCallback;

/**
 * A single-constant enum serves as the process-wide instance, so its mutable fields are shared by
 * every caller of INSTANCE.
 */
public enum StorageManager {

	INSTANCE;

	/**
	 * Tags the kind of progress reported to an OperationCallback; copyDirectoryWithProgress
	 * reports COPY.
	 */
	public enum FileOperation {
		COPY, EXTRACT
	}

	/**
	 * SL_ALL_INTERNAL puts everything under the app's internal files directory. SL_DATA_INTERNAL
	 * moves only the data folder there and leaves the rest external (see getStorageDir).
	 * SL_ALL_EXTERNAL, the default, keeps everything under the external files directory.
	 */
	public enum StorageLocation {
		SL_ALL_INTERNAL, SL_DATA_INTERNAL, SL_ALL_EXTERNAL
	}

	private StorageLocation storageLocation = StorageLocation.SL_ALL_EXTERNAL;
	/**
	 * Cached result of getExternalDir; it stays null until a non-null directory is resolved and is
	 * then reused.
	 */
	private File externalDir = null;

	/**
	 * Matches case-insensitively because both the prefix and each name are lowercased, so prefix
	 * "Ad" matches "ad_1.png" and "AD2.jpg". Returns null when dir is missing or not a directory,
	 * so callers must handle null.
	 */
	private File[] listFilesWithPrefix(File dir, String filePrefix) {
		final String prefix = filePrefix.toLowerCase();
		if (dir.exists() && dir.isDirectory()) {
			return dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String name = filename.toLowerCase();
					return name.startsWith(prefix);
				}
			});
		}
		return null;
	}

	/**
	 * Picks the language subfolder under root and falls back to "en". If neither exists it still
	 * returns the language folder, so the result may not exist. For a German locale with only
	 * root/en present, it returns root/en.
	 */
	private File resolveLocalizedDir(File root) {
		File localized = new File(root, StorageManager.INSTANCE.getLanguage());
		if (!localized.exists()) {
			localized = new File(root, "en");
			if (!localized.exists()) {
				localized = new File(root,
						StorageManager.INSTANCE.getLanguage());
			}
		}
		return localized;
	}

	/**
	 * True only when the base directory exists and lists at least one entry of any kind.
	 */
	public boolean hasFiles() {
		File dir = getBaseDir();
		if (dir.exists() && dir.isDirectory()) {
			return dir.list() != null && dir.list().length > 0;
		} else {
			return false;
		}
	}

	/**
	 * Reads the whole file into memory; readAllBytes closes the stream once it reaches end of
	 * file.
	 */
	public synchronized byte[] readBytes(final File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		return readAllBytes(fis);

	}

	/**
	 * Although named a file, this is a directory: data/<stored database version>, plus the
	 * subfolder chosen by resolveLocalizedDir when localized is set. For version 42 and locale fr,
	 * that is data/42/fr if it exists, otherwise data/42/en.
	 */
	public File getDatabaseFile(boolean localized) {
		File root = new File(getDataDir(),
				resolveContentId(CacheTarget.DATABASE));
		return localized ? resolveLocalizedDir(root) : root;
	}

	public File getPicturesDir() {
		return new File(getPicsDir(), resolveContentId(CacheTarget.PICTURES));
	}

	/**
	 * Copies the stream in 255-byte chunks until read returns -1, then closes the input. The whole
	 * content is held in memory.
	 */
	public synchronized byte[] readAllBytes(final InputStream stream)
			throws IOException {

		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] bytes = new byte[255];
		int read;

		while ((read = stream.read(bytes)) != -1) {
			buffer.write(bytes, 0, read);
		}

		// close
		stream.close();

		// Flush buffer and store bytes
		buffer.flush();
		buffer.close();
		return buffer.toByteArray();
	}

	/**
	 * Looks for the file first in the localized database directory and then in the unlocalized
	 * one. Returns null when neither exists or when reading fails; the error is logged, not
	 * thrown.
	 */
	public String readStoredText(String filename) {
		File candidate = new File(getDatabaseFile(true), filename);
		if (!candidate.exists()) {
			candidate = new File(getDatabaseFile(false), filename);
		}
		if (candidate.exists()) {
			try {
				return readText(candidate);
			} catch (Exception e) {
				AppLogger.error(e);
			}
		}
		return null;
	}

	/**
	 * Same layout as getDatabaseFile, but rooted at the web folder and keyed by the stored web
	 * content version.
	 */
	public File getWebDir(boolean localized) {
		File root = new File(getWebStorageDir(),
				resolveContentId(CacheTarget.WEB));
		return localized ? resolveLocalizedDir(root) : root;
	}

	/**
	 * encode is a charset name; an unknown name raises UnsupportedEncodingException, which is an
	 * IOException.
	 */
	public synchronized String readString(File file, String encode)
			throws IOException {
		byte[] data = readBytes(file);
		return new String(data, encode);
	}

	/**
	 * With create set, the parent directory and an empty file are made when missing. Without it,
	 * the path is returned as is.
	 */
	public File getFile(final String file, boolean create, boolean localized)
			throws IOException {
		File dir = getDatabaseFile(localized);
		File targetFile = new File(dir, file);
		if (create) {

			if (!dir.exists()) {
				dir.mkdirs();
			}

			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}
		}
		return targetFile;
	}

	/**
	 * Created on demand under the base directory.
	 */
	public File getUpdateDir() {
		File updatesDir = new File(getBaseDir(), "update");
		if (!updatesDir.exists()) {
			updatesDir.mkdirs();
		}
		return updatesDir;
	}

	/**
	 * Extracts each entry below toDir, creating folders as needed and truncating existing files.
	 * Directory and file entries alike are checked by comparing canonical paths with a trailing
	 * separator, so an entry such as ../x is rejected with SecurityException. An archive with no
	 * entries raises RuntimeException. The finally block closes the given stream.
	 */
	public void unzip(InputStream stream, File toDir) throws IOException {

		BufferedOutputStream dest = null;
		ZipInputStream in = null;
		if (toDir.isFile()) {
			throw new IOException("Can't unzip to a file");
		}
		// One size serves as both the read chunk and the BufferedOutputStream buffer.
		int BUFFER = 2048;
		 in = new ZipInputStream(stream);
		// Checked before any entry is read; in SL_ALL_INTERNAL mode isStorageAvailable returns
		// true.
		if (!StorageManager.INSTANCE.isStorageAvailable()) {
			throw new IOException("SD card not accessible during unzip");
		}
		try {
			ZipEntry entry;
			boolean hadData = false;
			while ((entry = in.getNextEntry()) != null) {
				hadData = true;
				File zipFile = null;
				if (entry.isDirectory()) {
					zipFile = new File(toDir, entry.getName());
					// Appending the separator to both sides stops /a/dir2 from passing as a prefix
					// match for /a/dir.
					if (!(zipFile.getCanonicalPath() + File.separator).startsWith(toDir.getCanonicalPath() + File.separator)) {
						throw new SecurityException("zip file with path traversal characters found");
					}
					if (!zipFile.exists()) {
						ensureDirectory(zipFile);
						}
					in.closeEntry();
					continue;
					}

				int count;
				byte data[] = new byte[BUFFER];
				zipFile = new File(toDir, entry.getName());
				if (!(zipFile.getCanonicalPath() + File.separator).startsWith(toDir.getCanonicalPath() + File.separator)) {
					throw new SecurityException("zip file with path traversal characters found");
				}

				// If ensureDirectory cannot create the parent, it only logs and returns false, and
				// the missing folder then surfaces as FileNotFoundException from the open below.
				File dirName = zipFile.getParentFile();
				// if parent folder not exists (should happen if the zip file contains folders as files only without create them first)
				if (dirName != null && !dirName.exists()) {
					ensureDirectory(dirName);
				}
				// write into file
				try {
					// A FileNotFoundException leads to one logged retry of the same open; if that
					// also fails, the exception propagates out of unzip.
					FileOutputStream fos = new FileOutputStream(zipFile, false);
					dest = new BufferedOutputStream(fos, BUFFER);
				} catch (FileNotFoundException e) {
					AppLogger.logFilePermissions(zipFile);

					FileOutputStream fos = new FileOutputStream(zipFile, false);
					dest = new BufferedOutputStream(fos, BUFFER);

					AppLogger.warn("reopening file helped: "
							+ zipFile.getAbsolutePath());
				}
				// ZipInputStream returns -1 at the end of the current entry, not at the end of the
				// archive.
				while ((count = in.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
				// Nulling dest after closing keeps the finally block from closing it a second
				// time.
				dest = null;
				in.closeEntry();
				}
				// Set by the first entry read, so only an archive with zero entries reaches this
				// throw.
				if (!hadData) {
					throw new RuntimeException("zip file is not valid while trying to unzip to "+toDir.getAbsolutePath());
				}
		} finally {
			if (null != stream) {
					stream.close();
			}
			 if (null != dest) {
				 dest.flush();
				 dest.close();
				 dest=null;
			 }

		}
	}

	/**
	 * Creates missing parent folders, then copies the stream in 256-byte chunks, appending or
	 * truncating according to append, and closes both streams. The other write helpers and
	 * copyFile rely on this method to close the input they pass in.
	 */
	public synchronized void writeStream(File filename, InputStream stream,
			boolean append) throws IOException {

		// ensure the folder is created
		if (!filename.getParentFile().exists()) {
			filename.getParentFile().mkdirs();
		}

		FileOutputStream out;
		try {
			out = new FileOutputStream(filename, append);
		} catch (FileNotFoundException e) {
			AppLogger.logFilePermissions(filename);
			out = new FileOutputStream(filename, append);
			AppLogger.warn("recreating file helped: "
					+ filename.getAbsolutePath());
		}

		final byte[] bytes = new byte[256];
		int read;
		while ((read = stream.read(bytes)) != -1) {
			out.write(bytes, 0, read);
		}

		// close
		stream.close();

		// Flush buffer and store bytes
		out.flush();
		out.close();

	}

	/**
	 * Always under the external files directory, whatever the storage location setting is.
	 */
	public File getDownloadsDir() {
		File downloadsDir = new File(getExternalDir(),
				Environment.DIRECTORY_DOWNLOADS);
		if (!downloadsDir.exists()) {
			downloadsDir.mkdirs();
		}
		return downloadsDir;
	}

	/**
	 * Wraps the array in a stream so that writing shares writeStream's folder creation and retry.
	 */
	public synchronized void writeBytes(File filename, byte[] data,
			boolean append) throws IOException {

		// write the bytes to output stream
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		writeStream(filename, stream, append);
	}

	/**
	 * Encodes with the named charset and writes through writeStream. Any failure, including the
	 * checked IOException or UnsupportedEncodingException, is rethrown unchanged through
	 * sneakyThrow, although the method declares no checked exceptions.
	 */
	public synchronized void writeStringWithCharset(File file, String string,
			String charset, boolean append) {

		try {
			InputStream in = new ByteArrayInputStream(string.getBytes(charset));
			writeStream(file, in, append);
			in.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public synchronized void writeString(File file, String string,
			boolean append) {
		writeStringWithCharset(file, string, "UTF-8", append);
	}

	/**
	 * First flattens the tree into a list of regular files, then writes each file as an entry.
	 * Reports the status string through onIndexChanged, the file count through onIndexMoved, and
	 * the 1-based index after each file through onIndexRemoved, so progress must not be null.
	 * Empty folders produce no entries. Failures are rethrown unchanged through sneakyThrow.
	 */
	public void zipDirectory(File dest, File sourceDir, IndexChangeListener progress) {

		try {
			// create byte buffer
			byte[] buffer = new byte[1024];

			// create object of FileOutputStream
			FileOutputStream fout = new FileOutputStream(dest);

			// create object of ZipOutputStream from FileOutputStream
			ZipOutputStream zout = new ZipOutputStream(fout);

			ArrayList<File> files = new ArrayList<File>(
					Arrays.asList(sourceDir.listFiles()));
			// A directory is replaced in place: its children are appended and the directory is
			// removed, and i advances only past files. For example, [a.txt, sub] becomes [a.txt,
			// sub/b.txt], and the loop ends with i at 2.
			for (int i = 0; i < files.size();) {
				File file = files.get(i);
				if (file.isDirectory()) {
					files.addAll(Arrays.asList(file.listFiles()));
					files.remove(i);
				} else {
					i++;
				}
			}

			progress.onIndexChanged(R.string.share_zip_zipping);
			progress.onIndexMoved(files.size());
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// Entry names drop sourceDir and one separator, so /x/src/sub/b.txt under /x/src
				// becomes sub/b.txt.
				ZipEntry ze = new ZipEntry(file.getAbsolutePath().substring(
						sourceDir.getAbsolutePath().length() + 1));
				zout.putNextEntry(ze);

				FileInputStream fin = new FileInputStream(file);
				int length;
				while ((length = fin.read(buffer)) > 0) {
					zout.write(buffer, 0, length);
				}
				// close the InputStream
				fin.close();

				progress.onIndexRemoved(i + 1);
			}

			// close the ZipOutputStream
			zout.closeEntry();
			zout.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Removes each listed character, then cuts names of 64 or more characters to 61 characters
	 * plus "...", which is exactly 64. A 70-character name becomes its first 61 characters and
	 * three dots; a 63-character name is returned whole.
	 */
	public String sanitizeFileName(String filename) {
		String invalidcharacters = "|\\?*<\":>+[]/'";
		for (int i = 0; i < invalidcharacters.length(); i++) {
			filename = filename.replace(
					String.valueOf(invalidcharacters.charAt(i)), "");
		}
		int max = 64;
		if (filename.length() >= max) {
			return filename.substring(0, max - 3) + "...";
		}
		return filename;
	}

	/**
	 * Uses the text after the last dot only when that dot lies after the last slash or backslash.
	 * So "dir.v2/file" gives "" and "a/b.tar.gz" gives "gz". With no dot, the index is -1, which
	 * is never greater than the maximum, so the result is "".
	 */
	public String getFileExtension(String file) {
		int index = file.lastIndexOf('.');
		int pathlen = file.lastIndexOf('/');
		int pathlen2 = file.lastIndexOf('\\');
		if (index > Math.max(pathlen, pathlen2)) {
			return file.substring(index + 1);
		}
		return "";
	}

	/**
	 * Created on demand under external storage regardless of the storage location setting.
	 */
	public File getLogsDir() {
		File logsDir = new File(getExternalDir(), "logs");
		if (!logsDir.exists()) {
			logsDir.mkdirs();
		}
		return logsDir;
	}

	/**
	 * Splits the image into 1024-pixel tiles, rounding up, and maps column x and row y to
	 * MapTiles/<mapfile>-1000-x-y.png. A 2500 by 1000 image gives 3 columns and 1 row, so
	 * grid[2][0] is mapfile-1000-2-0.png. File existence is not checked.
	 */
	public File[][] getMapTileGrid(String mapfile, float imgWidth,
			float imgHeight) {
		int tiewidth = 1024;
		int countX = (int) Math.ceil(imgWidth / tiewidth);
		int countY = (int) Math.ceil(imgHeight / tiewidth);
		File[][] grid = new File[countX][countY];
		for (int x = 0; x < countX; x++) {
			for (int y = 0; y < countY; y++) {
				grid[x][y] = getMapTileFile(mapfile + "-1000-" + x
						+ "-" + y + ".png");
			}
		}
		return grid;
	}

	/**
	 * Walks breadth-first: the list starts with dir, each visited folder appends its subfolders,
	 * and files are deleted along the way. Folders are then deleted in reverse order of discovery,
	 * so children go before parents and dir itself goes last. A folder that cannot be listed is
	 * logged and skipped, so its delete leaves it in place if it still holds entries.
	 */
	public void cleanDirectory(File dir, boolean top) {
		if (dir.isDirectory() && dir.exists()) {
			ArrayList<File> files = new ArrayList<File>();
			files.add(dir);
			for (int i = 0; i < files.size(); i++) {
				File[] childern = files.get(i).listFiles();
				if (childern == null) {
					AppLogger.info("cleanDirectory: cannot list files in "
							+ files.get(i).getAbsolutePath());
					continue;
				}
				for (File file : childern) {
					if (file.isDirectory()) {
						files.add(file);
					} else {
						file.delete();
					}
				}
			}
			for (int i = files.size() - 1; i >= 0; i--) {
				files.get(i).delete();
			}
		}
	}

	/**
	 * With create set, createNewFile makes only the file; getMediaDir has already made the .media
	 * folder.
	 */
	public File getMediaFile(String file, boolean create) throws IOException {
		File mediaFile = new File(getMediaDir(), file);
		if (create) {
			mediaFile.createNewFile();
		}
		return mediaFile;
	}

	/**
	 * The app-private files directory, created with a log line when missing.
	 */
	public File getInternalFilesDir() {
		File localDir = SymeVexCFApp.getInstance().getFilesDir();
		if (!localDir.exists()) {
			AppLogger.info("Creating local dir: "
					+ localDir.getAbsolutePath());
			localDir.mkdirs();
		}
		return localDir;
	}

	/**
	 * SL_DATA_INTERNAL falls through to the default branch and uses external storage;
	 * getStorageDir redirects only the data folder.
	 */
	public File getBaseDir() {
		switch (getStorageLocation()) {
		case SL_ALL_INTERNAL:
			return getInternalDir();
		case SL_ALL_EXTERNAL:
		default:
			return getExternalDir();
		}
	}

	/**
	 * Copies breadth-first with two parallel lists, where destFolders[i] is the target for
	 * sourceFolders[i]; each subfolder found appends one entry to both lists, so the pairs stay
	 * aligned. Existing files are skipped unless overwrite is set, and skipped files are not
	 * counted, so currentFile can end below totalFiles. The total is computed up front only when a
	 * callback is given.
	 */
	public void copyDirectoryWithProgress(File source, File dest,
			boolean overwrite, OperationCallback<FileOperation> progress)
			throws IOException {
		if (!source.exists() || !source.isDirectory()) {
			throw new IOException("Source does not exists, or not an directory: "+ source.getAbsolutePath());
		} else if (dest.exists() && !dest.isDirectory()) {
			throw new IOException("Target exists, but is not an directory: "+ dest.getAbsolutePath());
		}

		ArrayList<File> sourceFolders = new ArrayList<File>();
		sourceFolders.add(source);

		ArrayList<File> destFolders = new ArrayList<File>();
		destFolders.add(dest);

		if (!dest.exists()) {
			dest.mkdirs();
		}

		int totalFiles = 0;
		int currentFile = 0;
		if (progress != null) {
			totalFiles = countFiles(source);
		}

		for (int index = 0; index < sourceFolders.size(); index++) {
			// The parameters are reused as loop variables; their original values are already held
			// at index 0.
			source = sourceFolders.get(index);
			dest = destFolders.get(index);

			for (File file : source.listFiles()) {
				if (file.isFile()) {
					File destFile = new File(dest, file.getName());
					if (destFile.exists() && !overwrite) {
						// do nothing, exists and not overwrite
					} else {
						copyFile(file, destFile);
						if (progress != null) {
							progress.onOperationResult(
									FileOperation.COPY, ++currentFile,
									totalFiles);
						}
					}
				} else if (file.isDirectory()) {
					File destFolder = new File(dest, file.getName());
					// A file occupying a folder's name aborts the copy, and files already copied
					// stay in place.
					if (destFolder.exists() && !destFolder.isDirectory()) {
						throw new IOException(
								"Target exists, but is not an directory.\r\n"
										+ destFolder.getAbsolutePath());
					} else if (!destFolder.exists()) {
						destFolder.mkdir();
					}
					destFolders.add(destFolder);
					sourceFolders.add(file);
				}
			}
		}
	}

	/**
	 * A non-file source is only logged, and opening it then fails. The input stream is handed to
	 * writeStream, which closes it. Errors propagate unchanged through sneakyThrow.
	 */
	public void copyFile(File source, File target) {
		try {
			if (!source.isFile()) {
				AppLogger.info("source is not an file: "+ source.getAbsolutePath());
			}
			if (target.exists() && !target.isFile()) {
				throw new IOException("target exists but is not an file: "+ target.getAbsolutePath());
			}

			FileInputStream in;
			try {
				in = new FileInputStream(source);
			} catch (FileNotFoundException e) {
				AppLogger.logFilePermissions(source);

				in = new FileInputStream(source);

				AppLogger.info("reopening file helped: "
						+ source.getAbsolutePath());
			}

			writeStream(target, in, false);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns "" rather than null when the file is missing.
	 */
	public String getPicturesPath(String relpath) {
		File file = new File(getPicturesDir(), relpath);
		if (file.exists()) {
			return file.getAbsolutePath();
		} else {
			return "";
		}
	}

	/**
	 * Created on demand under external storage regardless of the storage location setting.
	 */
	public File getTempDir() {
		File tempDir = new File(getExternalDir(), "temp");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		return tempDir;
	}

	/**
	 * Resolves against the localized web directory and returns "" when the file is missing.
	 */
	public String getWebPath(String path) {
		File file = new File(getWebDirectory(), path);
		if (file.exists()) {
			return file.getAbsolutePath();
		} else {
			return "";
		}
	}

	/**
	 * Counts regular files in the whole tree using the same breadth-first list walk. Returns -1
	 * when dir is not a directory, so 0 means an existing tree that holds no files.
	 */
	public int countFiles(File dir) {
		if (!dir.isDirectory()) {
			return -1;
		}
		int count = 0;
		ArrayList<File> files = new ArrayList<File>();
		files.add(dir);
		for (int index = 0; index < files.size(); index++) {
			for (File file : files.get(index).listFiles()) {
				if (file.isFile()) {
					count++;
				} else {
					files.add(file);
				}
			}
		}
		return count;
	}

	/**
	 * Checks only the exact language folder, without the "en" fallback that getDatabaseFile(true)
	 * applies.
	 */
	public boolean hasDatabase() {
		File databaseDir = new File(new File(getDataDir(),
				resolveContentId(CacheTarget.DATABASE)),
				StorageManager.INSTANCE.getLanguage());
		return databaseDir.exists();
	}

	/**
	 * Unlike getLogsDir, this is under the internal files directory.
	 */
	public File getInternalLogsDir() {
		File logsDir = new File(getInternalDir(), "logs");
		if (!logsDir.exists()) {
			logsDir.mkdirs();
		}
		return logsDir;
	}

	/**
	 * Under SL_DATA_INTERNAL only the folder named "data" moves to internal storage. So getDataDir
	 * gives <filesDir>/data, while getPicsDir stays <external>/pics.
	 */
	private File getStorageDir(String dir, boolean create) {
		File result;
		if (getStorageLocation() == StorageLocation.SL_DATA_INTERNAL
				&& "data".equals(dir)) {
			result = new File(getInternalFilesDir(), dir);
		} else {
			result = new File(getBaseDir(), dir);
		}

		if (create && !result.exists()) {
			result.mkdirs();
		}
		return result;
	}

	/**
	 * Internal-only mode needs no external medium. Otherwise the state must be MEDIA_MOUNTED, so
	 * read-only or removed media count as unavailable.
	 */
	public boolean isStorageAvailable() {
		if (getStorageLocation() == StorageLocation.SL_ALL_INTERNAL)
			return true;

		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) ? true : false;
	}

	/**
	 * Accepts null and returns the same File it was given.
	 */
	private File ensureExists(File dir) {
		if (dir != null) {
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	 * Tries mkdirs twice, logging access details between attempts, and returns false only when
	 * both attempts fail. mkdirs also returns false for an existing folder, so callers check
	 * existence first.
	 */
	private boolean ensureDirectory(File dir) {
		if (!dir.mkdirs()) {
			AppLogger.info("couldn't create directory "
					+ dir.getAbsolutePath());
			AppLogger.logFileAccess(dir, false);
			if (!dir.mkdirs()) {
				AppLogger.info("still couldn't create directory "
						+ dir.getAbsolutePath());
				return false;
			} else {
				AppLogger.info("retrying to create directory helped "
						+ dir.getAbsolutePath());
			}
		}
		return true;
	}

	private File getInternalDir() {
		return ensureExists(SymeVexCFApp.getInstance().getFilesDir());
	}

	/**
	 * Resolved once and cached. From Android N on, the first entry of getExternalFilesDirs is
	 * compared case-insensitively with getExternalFilesDir; if they differ, that first entry is
	 * used and the device is logged. An exception during this check keeps the single-directory
	 * result. A null result is not cached, so the lookup repeats on the next call.
	 */
	private File getExternalDir() {
		if (externalDir == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				// use simple call
				externalDir = SymeVexCFApp.getInstance().getExternalFilesDir(
						null);
			} else {
				externalDir = SymeVexCFApp.getInstance().getExternalFilesDir(
						null);

				// check if this behaves like the old implementation
				try {
					File[] externalDirs = SymeVexCFApp.getInstance()
							.getExternalFilesDirs(null);
					if (externalDirs.length > 0) {
						if (!externalDirs[0].getAbsolutePath()
								.equalsIgnoreCase(externalDir.getAbsolutePath())) {
							AppLogger.info("WARNING: detected getExternalFilesDir() mismatch: -"
									+ externalDir.getAbsolutePath()
									+ "- != -"
									+ externalDirs[0].getAbsolutePath() + "-");
							AppLogger.info("Device: " + Build.MANUFACTURER
									+ " " + Build.MODEL);
							// NOTE: In doubt prefer the new call!
							externalDir = externalDirs[0];
						}
					}
				} catch (Exception e) {
					// ignore here
				}
			}
		}
		return externalDir;
	}

	/**
	 * Uses mkdir, not mkdirs, so the folder is created only when the external directory already
	 * exists.
	 */
	private File getMediaDir() {
		File mediaDir = new File(getExternalDir(), ".media");
		if (!mediaDir.exists()) {
			mediaDir.mkdir();
		}
		return mediaDir;
	}

	/**
	 * The content id is the decimal form of the stored sync version for the target, so a new
	 * version resolves to a different folder name.
	 */
	private String resolveContentId(CacheTarget key) {
		return Long.toString(ContentSyncManager.getStoredVersion(key));
	}


	/**
	 * True when the platform reports an external files directory for the app.
	 */
	public static boolean hasExternalStorage() {
		return SymeVexCFApp.getInstance().getExternalFilesDir(null) != null;
	}

	/**
	 * Returns null for an empty name or a file that does not exist, so each category getter gives
	 * either an existing file or null.
	 */
	private File getCategoryFile(final String subdir, final String pictureName) {
		if (TextUtils.isEmpty(pictureName)) {
			return null;
		}
		File file = new File(getPicturesDir(), subdir + File.separator
				+ pictureName);
		return file.exists() ? file : null;
	}

	public File getBackgroundDir() {
		return new File(getPicturesDir(), "bg");
	}

	public File getBrandFile(final String pictureName) {
		return getCategoryFile("brands", pictureName);
	}

	public File getAdsDir() {
		return new File(getPicturesDir(), "ads");
	}

	public File getWebDirectory() {
		return getWebDir(true);
	}

	public synchronized String readText(File file) throws IOException {
		return readString(file, "UTF-8");
	}

	public File getDataDir() {
		return getStorageDir("data", false);
	}

	public void setStorageLocation(StorageLocation storageLocation) {
		this.storageLocation = storageLocation;
	}

	public void unzipFile(File src, File dest) throws IOException {
		unzip(new FileInputStream(src), dest);
	}

	/**
	 * Stored in the localized database directory, so it follows resolveLocalizedDir's language
	 * fallback.
	 */
	public File getConfigFile() {
		return new File(getDatabaseFile(true), "eyec.bin");
	}

	public File getEventFile(final String pictureName) {
		return getCategoryFile("events", pictureName);
	}

	public File getExhibitorFile(final String pictureName) {
		return getCategoryFile("exhibitors", pictureName);
	}

	public String getFileExtension(File file) {
		return getFileExtension(file.getAbsolutePath());
	}

	public File getJobFile(final String pictureName) {
		return getCategoryFile("jobs", pictureName);
	}

	public File getKeyVisualFile(final String pictureName) {
		return getCategoryFile("keyvisuals", pictureName);
	}

	public File getLicenseFile(final String pictureName) {
		return getCategoryFile("licenses", pictureName);
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public File getLogoFile(final String pictureName) {
		return getCategoryFile("logos", pictureName);
	}

	/**
	 * Delegates to cleanDirectory, which removes dir itself as well as its contents.
	 */
	public void deleteDirectory(File dir) {
		cleanDirectory(dir, true);
	}

	/**
	 * The file name's extension without the dot ("gif" for "a.b.gif"), "" when it has none.
	 */
	public String getExtension(File file) {
		String name = file.getName();
		// Only the name is examined, so dots in parent folders never matter; a leading-dot name
		// such as ".nomedia" gives "nomedia".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The same MapTiles location that getMapTileGrid fills its grid from.
	 */
	public File getMapTileFile(String fileName) {
		return new File(getPicturesDir(), "MapTiles" + File.separator + fileName);
	}

	public void copyDirectory(File source, File dest, boolean overwrite)
			throws IOException {
		copyDirectoryWithProgress(source, dest, overwrite, null);
	}

	public File getPersonFile(final String pictureName) {
		return getCategoryFile("persons", pictureName);
	}

	public File getPicsDir() {
		return getStorageDir("pics", false);
	}

	public File getPressFile(final String pictureName) {
		return getCategoryFile("press", pictureName);
	}

	public File getProductFile(final String pictureName) {
		return getCategoryFile("products", pictureName);
	}

	public File getSelfieFile(String fileName) {
		return new File(getPicturesDir(), "selfie" + File.separator + fileName);
	}

	public StorageLocation getStorageLocation() {
		return storageLocation;
	}

	public File getThemeFile(final String pictureName) {
		return getCategoryFile("themes", pictureName);
	}

	public File getThumbnailFile(String fileName) {
		return new File(getPicturesDir(), "thumbnails"
				+ File.separator + fileName);
	}

	/**
	 * Checks data/<version>/<language> with no fallback, the same path hasDatabase tests.
	 */
	public boolean hasLocalizedDatabase() {
		return new File(getDatabaseFile(false),
				StorageManager.INSTANCE.getLanguage()).exists();
	}

	public File getVehicleFile(final String pictureName) {
		return getCategoryFile("vehicles", pictureName);
	}

	public File getWebStorageDir() {
		return getStorageDir("web", false);
	}

	public File getWebFile(String fileName) {
		return new File(getWebDirectory(), fileName);
	}

	public File[] listAdFiles(final String filePrefix) {
		return listFilesWithPrefix(getAdsDir(), filePrefix);
	}

	public File getBackgroundFile(final String fileName) {
		return new File(getPicturesDir(), "bg" + File.separator + fileName);
	}

	/**
	 * A plain string prefix test against the current base directory, whether that is internal or
	 * external storage.
	 */
	public boolean isInternalPath(String path) {
		return path.startsWith(getBaseDir().getAbsolutePath());
	}

	public File[] listBackgroundFiles(final String filePrefix) {
		return listFilesWithPrefix(new File(getPicturesDir(), "bg"), filePrefix);
	}

	// Rethrows any throwable unchanged, checked ones included, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original throwable is thrown unchanged.
		// The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
