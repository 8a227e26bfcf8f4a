/*
 * Robolectric tests that drive the dashboard's menu pages (help, profile, settings, terms), the
 * Facebook and Path account links, and a few public calls against the test backend. Most tests go
 * through open(), which signs in and launches MainActivity once through main(), clicks a menu item
 * and returns the fragment view in main_container. Asynchronous results are awaited with waitFor
 * polling a condition, and connectivity is faked on the shadow ConnectivityManager through
 * network(). Linking tests chain a switch tap, facebookLogin or the Path bridge, and then
 * backendLinks, which checks that the settings page rereads the link state from the backend.
 */
package com.peltalor.o2obooks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.ProfileUpdateActivity;
import com.peltalor.o2obooks.activity.SplashScreenActivity;
import com.peltalor.o2obooks.object.ObjTokenEmail;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.rest.GetImageFile;
import com.peltalor.o2obooks.rest.GetLibraryTask;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.view.EmailCompletionView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31 to J38: help, profile, settings, Facebook and Path, terms, and the public calls with no caller. */
public class OtherScreensJobsTest extends AppTestCase {

    /**
     * Expected text of the dialog the app shows when it treats the device as offline; tests
     * compare it with dialogText().
     */
    private static final String OFFLINE = "No internet connection. Please check it and try again.";

    /**
     * Cached dashboard; JUnit builds a new test instance per test, so each test starts with null
     * here.
     */
    private MainActivity mMain;

    /**
     * Signs in and launches MainActivity only on the first call; open() and later helpers read
     * mMain directly, so main() must run first, which open() ensures.
     */
    private MainActivity main() throws Exception {
        if (mMain == null) {
            signIn();
            mMain = launch(MainActivity.class);
        }
        return mMain;
    }

    /** Picks the dashboard's menu item (1 help, 2 profile, 3 settings, 4 terms); the page's view. */
    private View open(int item) throws Exception {
        shadowOf(main()).clickMenuItem(item);
        // Runs the work posted by the menu click, such as the fragment change, before the
        // container is looked up; the lookup comes after it.
        shadowOf(Looper.getMainLooper()).idle();
        return mMain.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the view's text begins with the prefix, so pages filled asynchronously can be
     * checked, and extra trailing text still matches.
     */
    private static void waitText(final View root, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(root, id).startsWith(text);
            }
        });
    }

    /** Waits until the three help images of the locale are stored (or gone). */
    private static void waitHelp(String locale, final boolean stored) throws Exception {
        // Each locale has three images named like "Help/in_ID-H1" to "Help/in_ID-H3"; with stored
        // false the loop instead waits for each to be deleted.
        for (int i = 1; i <= 3; i++) {
            final File image = new File(ClassFile.GetAppDirectory(), "Help/" + locale + "-H" + i);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return image.exists() == stored;
                }
            });
        }
    }

    private static void tap(View view) {
        // Sends a raw down/up pair at (0, 0) so the view's own touch handling reacts, as a finger
        // would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Opens the spinner's list and taps the item at pos. */
    private static void choose(View root, int spinner, int pos) {
        // The click opens the spinner's popup list; the latest ListPopupWindow is that list, and
        // its item click selects position pos.
        root.findViewById(spinner).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(pos);
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    private static void network(int type) {
        // A negative type clears the active network, which reads as offline; otherwise a connected
        // NetworkInfo of that type, subtype 0, is installed.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Waits for the app to store whether the account is linked, stores the opposite and reopens the
     * settings, which read the links from the backend; returns that page once they agree again.
     */
    private View backendLinks(String account, boolean linked) throws Exception {
        // The first wait makes sure the app has stored its own view of the link before it is
        // overwritten.
        waitLinked(account, linked);
        // Writes the opposite state locally: with linked true the row becomes "" and no longer
        // contains, for example, "facebook"; so the second wait passes only after the reopened
        // settings reload the links from the backend.
        mDataBase.UpdateSosmed(new ObjUser().getUserId(), linked ? "" : account);
        View root = open(3);
        waitLinked(account, linked);
        return root;
    }

    private static void waitLinked(final String account, final boolean linked) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A fresh ObjUser is built on each poll so the latest stored value is read.
                return new ObjUser().getUserSosmed().contains(account) == linked;
            }
        });
    }

    /**
     * The Facebook switch was tapped: runs the SDK's LoginActivity that MainActivity started, plays
     * the browser of its login page (which ends at the redirect) and hands the result back.
     */
    private void facebookLogin(String redirect) throws Exception {
        // The intent MainActivity started for a result when the Facebook switch was tapped; it
        // both builds LoginActivity and keys the result handed back below.
        ShadowActivity.IntentForResult login = shadowOf(mMain).getNextStartedActivityForResult();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent);
        // Gives the LoginActivity a calling package equal to the app's own package.
        shadowOf(controller.get()).setCallingPackage(mMain.getPackageName());
        LoginActivity activity = controller.setup().get();
        // The login page lives in a WebView inside the latest dialog, so it is found by searching
        // the dialog's view tree.
        WebView web = findWeb(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Calling the client with the redirect URL plays the browser arriving there, which ends
        // the login and sets the activity's result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        shadowOf(mMain).receiveResult(login.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /**
     * Depth-first search returning the first WebView met, or null; non-group views have no
     * children, so the loop condition skips them.
     */
    private static WebView findWeb(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = findWeb(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    /** J31: the help images of the device locale, synced at start, show with their dots. */
    @Test
    @Config(qualifiers = "in-rID")
    public void helpPagesOfTheLocaleShowWithDots() throws Exception {
        // Launching the dashboard starts the help sync; the in-rID qualifier makes the locale
        // in_ID, hence the "in_ID" image names.
        main();
        waitHelp("in_ID", true);
        View root = open(1);
        ViewPager pager = (ViewPager) root.findViewById(R.id.help_pager);
        LinearLayout dots = (LinearLayout) root.findViewById(R.id.help_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        assertEquals(3, dots.getChildCount());
        // The first dot is selected on opening; moving the pager to item 2 moves the selection to
        // the third dot and clears the first.
        assertTrue(dots.getChildAt(0).isSelected());
        pager.setCurrentItem(2);
        assertTrue(dots.getChildAt(2).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
    }

    @Test
    public void helpOfflineWithNoneStoredShowsTheConnectionMessage() throws Exception {
        // The network is dropped before open() first launches the dashboard, so no help images get
        // stored before the page asks for them.
        network(-1);
        open(1);
        assertEquals(OFFLINE, dialogText());
    }

    /** Another locale replaces the stored help rows and images. */
    @Test
    public void helpFollowsALocaleChange() throws Exception {
        main();
        waitHelp("en_US", true);
        // Switching qualifiers and launching again runs the sync under in_ID; the en_US files must
        // disappear and three in_ID rows replace the help table.
        RuntimeEnvironment.setQualifiers("in-rID");
        launch(MainActivity.class);
        waitHelp("en_US", false);
        waitHelp("in_ID", true);
        assertEquals(3, mDataBase.getHelp().size());
    }

    /** J32: the signed-in row has no name; the profile shows the backend's. */
    @Test
    public void profileShowsTheBackendsProfile() throws Exception {
        View root = open(2);
        // The name comes only from the backend, so the test waits for it rather than reading it at
        // once.
        waitText(root, R.id.viewAccountName, "Demo Reader");
        assertEquals(EMAIL, text(root, R.id.viewAccountEmail));
    }

    /** J33: the profile shown after saving is read back from the backend. */
    @Test
    public void profileUpdateSavesChangedFields() throws Exception {
        View root = open(2);
        waitText(root, R.id.viewAccountName, "Demo Reader");
        root.findViewById(R.id.viewUserEdit).performClick();
        ProfileUpdateActivity form = follow(mMain, ProfileUpdateActivity.class);
        ((EditText) form.findViewById(R.id.input_profile_address)).setText("Jalan Merdeka 5");
        ((EditText) form.findViewById(R.id.input_profile_birth)).setText("1990-04-12");
        form.findViewById(R.id.radio_gender_female).performClick();
        form.findViewById(R.id.btn_profile_save).performClick();
        // Saving leads back to a MainActivity; its profile fragment is read again and waited on
        // until the saved address appears.
        root = follow(form, MainActivity.class).getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        waitText(root, R.id.viewAccountAddress, "Jalan Merdeka 5");
        // The typed birth date "1990-04-12" is shown formatted as "April 12, 1990".
        assertEquals("April 12, 1990", text(root, R.id.viewAccountBirthDate));
        assertEquals("Female", text(root, R.id.viewAccountGender));
    }

    /** J34. */
    @Test
    public void settingsStoreFlashAndSyncWithTheCameraRowHidden() throws Exception {
        // With the flash feature present, the flash icon is expected at full alpha 255, while the
        // camera row stays hidden.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        View root = open(3);
        assertEquals(View.GONE, root.findViewById(R.id.layoutCamera).getVisibility());
        assertEquals(255, ((ImageView) root.findViewById(R.id.iconFlash)).getImageAlpha());
        // Flash position 2 displays "On" and is stored as the setting value "F"; sync position 1
        // is "Wi-Fi only".
        choose(root, R.id.flash_spinner, 2);
        choose(root, R.id.sync_spinner, 1);
        // Reopening the page proves the choices were persisted and read back, not just left on the
        // old views.
        root = open(3);
        assertEquals("On", text(root, R.id.flash_spinner));
        assertEquals("Wi-Fi only", text(root, R.id.sync_spinner));
        assertEquals("F", mDataBase.getSetting("FLASH").get(0).getSettingValue());
    }

    /** Robolectric's default network is mobile data. */
    @Test
    public void wifiOnlySyncTreatsMobileDataAsOffline() throws Exception {
        // With Wi-Fi-only sync, the default mobile-data network makes the terms page show the
        // offline dialog; once Wi-Fi is active the terms load.
        choose(open(3), R.id.sync_spinner, 1);
        open(4);
        assertEquals(OFFLINE, dialogText());
        network(ConnectivityManager.TYPE_WIFI);
        waitText(open(4), R.id.tvTermsConditions, "Terms and Conditions");
    }

    /** J35, with the served SDK: its session opens with the token the login page returns. */
    @Test
    public void facebookConnectsWithTheSdksSessionAndDisconnects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        tap(open(3).findViewById(R.id.switch_facebook));
        // The redirect's fragment carries the access token and an expiry of 3600 seconds.
        facebookLogin("fbconnect://success#access_token=FBTOKEN1&expires_in=3600");
        View root = backendLinks("facebook", true);
        assertTrue(((CompoundButton) root.findViewById(R.id.switch_facebook)).isChecked());
        // A second tap on the now-checked switch disconnects, and the backend must then report the
        // account unlinked.
        tap(root.findViewById(R.id.switch_facebook));
        backendLinks("facebook", false);
    }

    /** A login the page answers with an error shows it, and links nothing. */
    @Test
    public void failedFacebookLoginShowsItsError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        tap(open(3).findViewById(R.id.switch_facebook));
        facebookLogin("fbconnect://success?error=server_error&error_code=2&error_description=Service+unavailable");
        // Runs posted work so the error toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text starts with the exception's class name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FacebookAuthorizationException"));
        // Confirms the failed login left the account unlinked.
        backendLinks("facebook", false);
    }

    /** J36; on a 16:10 tablet the Path page takes 90% of the width (75% is for 4:3 screens). */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port")
    public void pathConnectsThroughItsPageAndDisconnects() throws Exception {
        View root = open(3);
        tap(root.findViewById(R.id.switch_path));
        // The Path dialog appears asynchronously after the tap, so its arrival is awaited.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.viewSosmed);
        // The 800dp-wide screen gives 800 × 0.9 = 720 for the page; the 4:3 share of 75% would
        // have given 600.
        assertEquals(720, web.getLayoutParams().width);
        ShadowWebView browser = shadowOf(web);
        // Fetches the loaded page directly to read the code it carries for the bridge call below.
        String page = new String(new URL(browser.getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        browser.performSuccessfulPageLoadClientCallbacks();
        // A true return means the WebView does not load that site.
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/")); // other sites stay closed
        final Object droid = browser.getJavascriptInterface("droid");
        final Method print = droid.getClass().getMethod("print", String.class);
        // Lets the reflective call succeed even if the bridge's class is not public.
        print.setAccessible(true);
        // The code is the text between the tags; 8 is the length of "<p_code>".
        final String code = page.substring(page.indexOf("<p_code>") + 8, page.indexOf("</p_code>"));
        // A one-element array lets the thread hand any failure back to the test thread, which
        // checks it after join().
        final Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread() { // the page calls the bridge on a thread of its own
            public void run() {
                try {
                    print.invoke(droid, code);
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        };
        bridge.start();
        bridge.join();
        assertNull(thrown[0]);
        root = backendLinks("path", true);
        assertTrue(((CompoundButton) root.findViewById(R.id.switch_path)).isChecked());
        tap(root.findViewById(R.id.switch_path));
        backendLinks("path", false);
    }

    /** J37. */
    @Test
    @Config(qualifiers = "in-rID")
    public void termsOfTheLocaleShow() throws Exception {
        // Under the in-rID qualifier the terms page opens with the Indonesian title.
        waitText(open(4), R.id.tvTermsConditions, "Syarat dan Ketentuan");
    }

    /** J38: the public calls with no caller. */
    @Test
    public void countryListFillsTheCountryTable() throws Exception {
        signIn();
        // Calls the splash screen's country fetch directly, then waits until the five countries
        // are in the table, with id "1" as Indonesia.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().get().mGetCountryFunction();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mDataBase.getCountry().size() == 5;
            }
        });
        assertEquals("Indonesia", mDataBase.getCountrybyId("1").get(0).getmCountryName());
    }

    @Test
    public void libraryCallsAnswerFromTheBackend() throws Exception {
        // One flag per callback; both calls run concurrently and the wait passes only when both
        // have answered.
        final boolean[] done = new boolean[2];
        GetLibraryTask.onFreeLibrary(main(), "LIBR1ABCDE00001", new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        GetLibraryTask.getSampleLibrary(mMain, "LIBR3ABCDE00003", new Runnable() {
            public void run() {
                done[1] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0] && done[1];
            }
        });
        // A library code whose sample the backend lacks, with no callback, must show the
        // sample-not-exist message.
        GetLibraryTask.getSampleLibrary(mMain, "LIBR1ABCDE00001", null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogText() != null;
            }
        });
        assertEquals(mMain.getString(R.string.msg_librarysample_notexist), dialogText());

        final File cover = new File(ClassFile.GetAppDirectory(), "cover/Market/LIBR2ABCDE00002");
        GetImageFile.onGetCoverMarketImage("child", "LIBR2ABCDE00002");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a non-empty file rather than its mere existence; the decode then
                // proves it holds a readable image.
                return cover.length() > 0;
            }
        });
        assertNotNull(BitmapFactory.decodeFile(cover.getPath()));
    }

    @Test
    public void emailCompletionViewMakesTokensOfTypedText() throws Exception {
        // The view is added to the content view so it is attached to a window before typing into
        // it.
        EmailCompletionView view = new EmailCompletionView(main(), Robolectric.buildAttributeSet().build());
        ((ViewGroup) mMain.findViewById(android.R.id.content)).addView(view);
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        for (char typed : "friend,anne@example.org,".toCharArray()) {
            // Each character is committed separately, as typing would; the commas end each token.
            keyboard.commitText(String.valueOf(typed), 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<ObjTokenEmail> tokens = view.getObjects();
        // The bare name "friend" is completed with "@example.com", while the full address is kept
        // as typed.
        assertEquals("friend@example.com", tokens.get(0).getEmail());
        assertEquals("anne@example.org", tokens.get(1).getEmail());
    }
}
