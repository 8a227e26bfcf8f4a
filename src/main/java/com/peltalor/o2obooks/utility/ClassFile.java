package com.peltalor.o2obooks.utility;

import android.graphics.Typeface;
import android.os.Environment;

import com.peltalor.o2obooks.GlobalApplication;

import java.io.File;

/**
 * The app's folder on external storage and small file helpers. Under the folder live
 * cover/<user>/, cover/Tag/, content/<user>/books/<book>/, content/<user>/books/attach/ and Help/.
 */
public class ClassFile {

    // <external storage>/Android/data/<package>, created when missing.
    public static String GetAppDirectory() {
        String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + GlobalApplication.getContext().getPackageName();
        new File(path).mkdirs();
        return path;
    }

    public static Typeface GetNormalFont() {
        return Typeface.createFromAsset(GlobalApplication.getContext().getAssets(), "fonts/regular.ttf");
    }

    // Deletes a file, or a folder with everything in it.
    public static void deleteFiles(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child.getPath());
            }
        }
        file.delete();
    }

    public int getFileCount(String folder) {
        File[] files = new File(folder).listFiles();
        return files == null ? 0 : files.length;
    }
}
