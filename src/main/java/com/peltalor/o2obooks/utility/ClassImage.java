package com.peltalor.o2obooks.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.peltalor.o2obooks.GlobalApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image and image-file helpers: reading and writing files, decoding stored pages and
 * attachments, watermarks, rounded corners, camera files and downloads.
 */
public class ClassImage {

    public static byte[] getDataFromFile(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    // Size of the file in KB, 0 when it is missing.
    public static long getFileSize(String path) {
        return new File(path).length() / 1024;
    }

    // Decodes an encoded (MD5.SaveImageEncrypt) file; null when it cannot be read.
    public static Bitmap DecodeImage(String folder, String hash) {
        try {
            byte[] data = MD5.FileDecoding(getDataFromFile(new File(folder, hash)));
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap setPageWaterMark(Bitmap source, String text) {
        return drawText(source, text, Color.GRAY, source.getWidth() / 10f);
    }

    public Bitmap setWaterMark(Bitmap source, String text) {
        return drawText(source, text, Color.argb(160, 0, 0, 0), source.getWidth() / 2f);
    }

    private static Bitmap drawText(Bitmap source, String text, int color, float size) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, result.getWidth() / 2f, (result.getHeight() + size) / 2f, paint);
        return result;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap source, int radius) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    public Bitmap getBitmapfromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    // Puts the bitmap into the shared image store and returns its content Uri.
    public Uri getImageUri(Context context, Bitmap bitmap) {
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "page", null);
        return path == null ? null : Uri.parse(path);
    }

    // The file a camera photo of that name is written to, in the app folder.
    public static Uri getPhotoFileCamera(String fileName) {
        return Uri.fromFile(new File(ClassFile.GetAppDirectory(), fileName));
    }

    // Decodes a photo and turns it upright as its EXIF orientation says.
    public static Bitmap rotateBitmapOrientation(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
        } catch (IOException e) {
            /* no orientation: keep as decoded */
        }
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Writes the bytes to a cache file of that name, for uploading.
    public static File createFileFromBitmap(byte[] data, String fileName) {
        File file = new File(GlobalApplication.getContext().getCacheDir(), fileName);
        SaveOriginalImageStream(data, fileName, file.getParentFile());
        return file;
    }

    // Stores the bytes unchanged as folder/fileName.
    public static void SaveOriginalImageStream(byte[] data, String fileName, File folder) {
        try {
            OutputStream out = new FileOutputStream(new File(folder, fileName));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The body of a GET on the url, or null when the request fails.
    public static byte[] getByteGetMethods(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                return code >= 200 && code < 300 ? read(connection.getInputStream()) : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
