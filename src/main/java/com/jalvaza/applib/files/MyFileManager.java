/*
 * Picks a folder to save files in. If external storage is mounted, it returns a public shared
 * folder for documents, pictures or movies on KitKat and later, or the app's first external files
 * folder on older releases, and creates that folder if it is missing. Otherwise it returns the
 * app's internal files folder.
 */
package com.jalvaza.applib.files;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class MyFileManager {
    public static final int DOCUMENTS = 0;
    public static final int PICTURES = 1;
    public static final int MOVIES = 2;


    /**
     * The type must be DOCUMENTS, PICTURES or MOVIES. The internal folder is used whenever
     * isExternalStorageWritable reports false.
     */
    public static File getExternalPublicDirectory(int type, Context c) {
        File file;
        if (!isExternalStorageWritable()) {
            file = c.getFilesDir();
        } else {
            // The public folder is chosen only from KitKat on; older devices ignore type and get
            // an app-specific folder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                switch (type) {
                    case DOCUMENTS:
                        file = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS);
                        break;
                    case PICTURES:
                        file = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        break;
                    case MOVIES:
                        file = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES);
                        break;
                    default:
                        file = null;
                        break;
                }
            } else {
                // With an empty subfolder name, index 0 is the primary external files folder of
                // this app.
                file = ContextCompat.getExternalFilesDirs(c, "")[0];
            }
            // This covers both external branches, so a freshly mounted card or a first run still
            // gets an existing folder.
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; read-only, unmounted and removed states all
        // return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
