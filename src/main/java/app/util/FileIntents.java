/*
 * Builds Intents that hand a local file to another app. Below Android N the file is passed as a
 * file URI. From N on, a content URI from the app's FileProvider is used and the caller's flags
 * are added, only in that branch. attachUri sets the data, the type and EXTRA_STREAM together,
 * deriving the MIME type from the URI's extension.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.io.File;

public class FileIntents {

    private static String getMimeType(Uri uri) {
        String mineType = "";
        int cutPoint = uri.toString().lastIndexOf(".");
        String fileType = uri.toString().substring(cutPoint + 1).toLowerCase();
        switch (fileType) {
            case "doc":
                mineType = "application/msword";
                break;
            case "docx":
                mineType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            case "pptx":
                mineType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                break;
            case "ppt":
                mineType = "application/vnd.ms-powerpoint";
                break;
            case "xls":
                mineType = "application/vnd.ms-excel";
                break;
            case "xlsx":
                mineType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
        }
        return mineType;
    }

    public static void putFileExtra(Intent intent, Context context, String key, File file, int flags) {
        // Flags are applied only on the content-URI branch; file URIs get none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(key, Uri.fromFile(file));
        } else {
            intent.putExtra(key, getUriForFile(context, file));
            intent.addFlags(flags);
        }
    }

    public static void setFileDataAndType(Intent intent, Context context, String type, File file, int flags) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(file), type);
        } else {
            intent.setDataAndType(getUriForFile(context, file), type);
            intent.addFlags(flags);
        }
    }

    public static void attachFile(Intent intent, Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = getUriForFile(context, file);
        }
        attachUri(intent, uri);
    }

    public static void attachUri(Intent intent, Uri uri) {
        String mineType = getMimeType(uri);
        intent.setDataAndType(uri, mineType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static Uri getUriForFile(Context context, File file) {
        // The authority is the package name plus ".provider" and must match the provider declared
        // for the app; FileProvider.getUriForFile throws IllegalArgumentException for a file
        // outside the paths that provider exposes.
        return FileProvider.getUriForFile(context, SymeVexCFApp.getInstance().appPackageName + ".provider", file);
    }
}
