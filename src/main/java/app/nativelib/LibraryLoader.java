/*
 * Tries the system loader by library name first and only on a link failure falls back to loading
 * the mapped file name by absolute path from the app's native library directory.
 */
package app.nativelib;

import android.content.Context;

import java.io.File;

/**
 * Loads a native library when the system loader could not link it: first by name, then from the
 * app's native library directory by its full file name (lib<name>.so).
 */
public final class LibraryLoader {

    private LibraryLoader() {
    }

    public static void loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError ex) {
            File file = new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(name));
            // If that file is missing, the first link error is rethrown, so the caller sees the
            // original failure and not a file error.
            if (!file.isFile()) {
                throw ex;
            }
            System.load(file.getAbsolutePath());
        }
    }
}
