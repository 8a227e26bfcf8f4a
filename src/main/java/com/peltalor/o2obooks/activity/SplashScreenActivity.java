/*
 * Shows the splash layout in portrait, opens the local database and reads the stored users, then
 * starts a background thread that waits one second, resets the "UPDATE" flag in the "PREFS_BOOK"
 * preferences and picks the next screen. With no stored user it opens SigninActivity. With a
 * stored user and no connection it opens MainActivity. With both, it hands onCheckAuthSuccess to
 * the auth request, and that Runnable opens the dashboard and then starts the book, help, tag and
 * social-media fetches. mGetCountryFunction separately syncs the country table, using an MD5 hash
 * stored under id "0" to skip unchanged data.
 */
package com.peltalor.o2obooks.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.gson.Gson;
import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.GlobalApplication;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstCountry;
import com.peltalor.o2obooks.database.MstHash;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjCountry;
import com.peltalor.o2obooks.response.CountryResponse;
import com.peltalor.o2obooks.rest.BookTask;
import com.peltalor.o2obooks.rest.ConnectSocMedTask;
import com.peltalor.o2obooks.rest.GetHelpTask;
import com.peltalor.o2obooks.rest.GetInfoTask;
import com.peltalor.o2obooks.rest.GetTagTask;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.utility.Utility;

import java.util.List;
import java.util.Locale;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class SplashScreenActivity extends Activity {

    /**
     * Static reference to this activity, set in onCreate; the help-list and dashboard Runnables
     * read it instead of the outer instance.
     */
    private static Context mContext;
    /**
     * One handler per activity instance; it is opened in onCreate and opened again inside the
     * country callback before use.
     */
    private DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * Static flag written only by the hash comparison in mGetCountryFunction; true means the
     * stored country hash was missing or differed from the server's.
     */
    private static boolean isDifferent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_splashscreen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        mContext = this;
        mDataBase.open();

        // Read once on the main thread before the welcome thread starts; in the finally block its
        // size alone decides between sign-in and the signed-in paths.
        final List<MstUser> mUserData = mDataBase.getAllUser();

        Thread welcomeThread = new Thread() {

            @Override
            public void run() {
                try {
                    super.run();
                    // Keeps the splash visible for one second before any preference write or
                    // navigation happens.
                    sleep(1000);

                    // Reset the book update flag
                    SharedPreferences BookPreferences = GlobalApplication.getContext().getSharedPreferences("PREFS_BOOK", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mBookEditor = BookPreferences.edit();
                    mBookEditor.putString("UPDATE", "0");
                    mBookEditor.commit();
                    // This editor opens the same "PREFS_BOOK" file and key as the one above, so
                    // after both commits "UPDATE" holds "0".
                    SharedPreferences LibraryPreferences = GlobalApplication.getContext().getSharedPreferences("PREFS_BOOK", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mLibraryEditor = LibraryPreferences.edit();
                    mLibraryEditor.putString("UPDATE", "0");
                    mLibraryEditor.commit();

                } catch (Exception e) {
                    // navigation still happens in finally
                } finally {
                    // Routing sits in finally, so it runs whether or not the sleep and the
                    // preference writes complete.
                    if (mUserData.size() > 0) {
                        if (Utility.isNetworkConnected()) {
                            // Navigation on this path is left to onCheckAuthSuccess, which is
                            // passed to the auth request.
                            GetInfoTask.onRequestAuth(onCheckAuthSuccess);
                        } else {
                            // Offline with a stored user, the app goes straight to MainActivity
                            // without authenticating.
                            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            ActivityTransitionLauncher.with(SplashScreenActivity.this).from(findViewById(R.id.splashScreen)).launch(intent);
                        }
                    } else {
                        Intent intent = new Intent(SplashScreenActivity.this, SigninActivity.class);
                        ActivityTransitionLauncher.with(SplashScreenActivity.this).from(findViewById(R.id.splashScreen)).launch(intent);
                    }
                }
            }
        };
        welcomeThread.start();
    }

    /**
     * Fetches the country list as a raw string, parses it with Gson into CountryResponse, and acts
     * only on result state 200; other states fall to the default case and do not navigate.
     */
    public void mGetCountryFunction() {
        //getdata
        RestServiceV1.GitApiInterface service = RestServiceV1.getClient();

        Call<String> ServiceCall = service.getCountry();
        ServiceCall.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Response<String> mResponse) {
                String StrResponse = mResponse.body();
                // A null body is routed to onFailure and returns before Gson parsing.
                if (StrResponse == null) {
                    onFailure(null);
                    return;
                }
                Gson mGsonBookResponse = new Gson();
                CountryResponse Result = mGsonBookResponse.fromJson(StrResponse, CountryResponse.class);
                int ResultCode = Result.getResultState();

                switch (ResultCode) {
                    case 200:
                        //Open Database SQLLITE
                        mDataBase.open();
                        // FIND HASH THE LIST
                        //region Membandingkan HASH MD5
                        String HashServerCountry = MD5.MD5Hash(Result.toString());
                        // Hash rows with id "0" belong to the country list.
                        List<MstHash> dataAllHash = mDataBase.getHash("0");
                        if (dataAllHash.size() > 0) {
                            // Each stored row is compared, so the flag reflects the last row
                            // checked; a mismatch overwrites row "0" with the server hash.
                            // Example: one matching row gives false; no rows adds a row and gives
                            // true.
                            for (MstHash hash : dataAllHash) {
                                String HashLocal = hash.gethashcontent();
                                if (HashLocal.contentEquals(HashServerCountry)) {
                                    isDifferent = false;
                                } else {
                                    mDataBase.UpdateHash(new MstHash("0", HashServerCountry));
                                    isDifferent = true;
                                }
                            }
                        } else {
                            mDataBase.addHash(new MstHash("0", HashServerCountry));
                            isDifferent = true;
                        }
                        //endregion

                        if (isDifferent) {
                            List<ObjCountry> CountryList = Result.getResultData();
                            int Count = CountryList.size();
                            for (int i = 0; i < Count; i++) {
                                ObjCountry mCountry = CountryList.get(i);
                                // Upsert by country id: an existing id is updated and a new id is
                                // inserted; rows the server no longer returns are left in place.
                                if (mDataBase.getCountrybyId(mCountry.getmCountryID()).size() > 0) {
                                    mDataBase.UpdateCountry(new MstCountry(mCountry.getmCountryID(), mCountry.getmCountryCode(), mCountry.getmCountryName()));
                                } else {
                                    mDataBase.addCountry(new MstCountry(mCountry.getmCountryID(), mCountry.getmCountryCode(), mCountry.getmCountryName()));
                                }
                            }
                        }
                        // Reached for every state-200 response, changed or not, so a successful
                        // sync always ends on SigninActivity.
                        Intent intent = new Intent(SplashScreenActivity.this, SigninActivity.class);
                        ActivityTransitionLauncher.with(SplashScreenActivity.this).from(findViewById(R.id.splashScreen)).launch(intent);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Opens the dashboard first and then starts the four fetches in this order, each called
     * directly on the thread that runs this Runnable.
     */
    private Runnable onCheckAuthSuccess = new Runnable() {
        @Override
        public void run() {
            mGotoDashboard.run();
            onGetBookList.run();
            onGetHelpList.run();
            onGetTagList.run();
            onProgressCheckSosmedServer.run();
        }
    };

    private Runnable onGetBookList = new Runnable() {
        @Override
        public void run() {
            // The book task receives this same Runnable as its last argument.
            BookTask.onGetBookList(SplashScreenActivity.this, false, null, null, onGetBookList);
        }
    };

    private Runnable onGetHelpList = new Runnable() {
        @Override
        public void run() {

            // The device locale's string form, for example "en_US", is sent with the type "H" to
            // select the help list.
            Locale mLocale = mContext.getResources().getConfiguration().locale;
            String Locale = mLocale.toString();
            GetHelpTask.onGetHelpList(mContext, false, Locale, "H", null, onGetHelpList);
        }
    };

    private Runnable mGotoDashboard = new Runnable() {
        @Override
        public void run() {
            // Built from the static mContext; FLAG_ACTIVITY_NEW_TASK is added before the
            // transition launch.
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityTransitionLauncher.with(SplashScreenActivity.this).from(findViewById(R.id.splashScreen)).launch(intent);

        }
    };

    private Runnable onGetTagList = new Runnable() {
        @Override
        public void run() {
            // The tag request also receives this same Runnable as its last argument.
            GetTagTask.onGetTagList(null, null, onGetTagList);
        }
    };

    private Runnable onProgressCheckSosmedServer = new Runnable() {
        @Override
        public void run() {
            // The social-media check receives this same Runnable, following the same pattern as
            // the other fetches.
            ConnectSocMedTask.onCheckSocMed(null,onProgressCheckSosmedServer);
        }
    };

}
