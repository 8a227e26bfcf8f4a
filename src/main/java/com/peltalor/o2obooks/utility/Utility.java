package com.peltalor.o2obooks.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.peltalor.o2obooks.GlobalApplication;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstSetting;
import com.peltalor.o2obooks.object.ObjShare;
import com.peltalor.o2obooks.object.ObjUser;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: connectivity (honouring the "sync on Wi-Fi only" setting), screen size,
 * e-mail checks, localized dates and decoding a stored page.
 */
public class Utility {

    private static DatabaseHandler mDataBase = new DatabaseHandler();

    // Connected, and on Wi-Fi when the SYNC setting is "W".
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) GlobalApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return !isWifiOnly() || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiOnly() {
        List<MstSetting> sync = mDataBase.getSetting("SYNC");
        return sync.size() > 0 && "W".equals(sync.get(0).getSettingValue());
    }

    public static boolean isTabletDevice(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth() {
        return GlobalApplication.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return GlobalApplication.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * GlobalApplication.getContext().getResources().getDisplayMetrics().density);
    }

    // The string resource that a server error code names, or G00001 for a code with none.
    public static String errorMessage(Context context, String code) {
        int id = context.getResources().getIdentifier(code, "string", context.getPackageName());
        return context.getString(id != 0 ? id : R.string.G00001);
    }

    public static boolean EmailValidation(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean CheckEmailExist(List<ObjShare> list, String email) {
        for (ObjShare share : list) {
            if (share.getEmail().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    // A "yyyy-MM-dd" date as the locale writes it; text that is no such date comes back as is.
    public static String localizeDateYYMMDD(String date, Locale locale) {
        try {
            return DateFormat.getDateInstance(DateFormat.LONG, locale).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // A "yyyy-MM-dd HH:mm:ss" time as the locale writes it; other text comes back as is.
    public static String localizeTime(String dateTime, Locale locale) {
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }

    // The stored page of the signed-in user's book, decoded; null when it cannot be read.
    public static Bitmap mDecodeOneFile(String bookCode, String pageHash) {
        File file = new File(ClassFile.GetAppDirectory() + "/content/" + new ObjUser().getUserId() + "/books/" + bookCode, pageHash);
        try {
            byte[] data = MD5.FileDecoding(ClassImage.getDataFromFile(file));
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }
}
