package com.peltalor.o2obooks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.SplashScreenActivity;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.fragment.HomeFragment;
import com.peltalor.o2obooks.response.LoginResponse;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.utility.Utility;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the replacement backend on the port of the app's base_url setting (started
 * in this process unless one already runs there, as after the README's start command), and the
 * steps a user takes: open the launcher, follow the screen it opens, wait for the backend's answer.
 * Each test class runs in its own JVM (the app keeps the signed-in user in static fields), so all
 * tests of a class sign in as the same user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "demo@o2obooks.test";
    protected static final String PASSWORD = "demo1234";

    private static boolean sBackendUp;

    /** The backend this process started, or null when one already ran on the port. */
    protected static BackendServer sBackend;

    protected final DatabaseHandler mDataBase = new DatabaseHandler();

    @Before
    public void startBackend() throws Exception {
        if (!sBackendUp) {
            int port = Uri.parse(RestServiceV1.getBaseUrl()).getPort();
            try {
                new Socket("localhost", port).close();
            } catch (Exception e) {
                sBackend = BackendServer.start(port, null);
            }
            sBackendUp = true;
        }
    }

    /** A device has the framework package, whose locale SigninActivity reads. */
    @Before
    public void installFrameworkPackage() {
        PackageInfo framework = new PackageInfo();
        framework.packageName = "android";
        framework.applicationInfo = new ApplicationInfo();
        framework.applicationInfo.packageName = "android";
        shadowOf(GlobalApplication.getContext().getPackageManager()).installPackage(framework);
    }

    /** Stores the user row that SigninActivity stores after a successful login. */
    protected MstUser signIn(String email, String password) throws Exception {
        LoginResponse.mObjLogin login = RestServiceV1.getClient().postLogin(email, password).execute().body().getResultData();
        MstUser user = new MstUser(login.getmUserId(), login.getmAuth(), login.getmState(), "", "", "", email, "", "", "", "", "", "", "");
        mDataBase.addUser(user);
        return user;
    }

    protected MstUser signIn() throws Exception {
        return signIn(EMAIL, PASSWORD);
    }

    /** Runs the main looper (where the REST callbacks arrive) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Lets pending work (REST calls, timers) run for a while without a condition. */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the activity to start another one and opens that one as the system would. A
     * permission prompt on the way is the system's dialog, not a screen of the app.
     */
    protected static <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(from).peekNextStartedActivity();
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    shadowOf(from).getNextStartedActivity();
                    return false;
                }
                return next != null;
            }
        });
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(next.toString(), expected.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Opens the app from its launcher and follows it to the screen it opens. Online, the dashboard
     * counts as open once the market's answer has added the library tab (the seed market has items).
     */
    protected static <T extends Activity> T launch(Class<T> expected) throws Exception {
        T screen = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), expected);
        if (screen instanceof MainActivity && Utility.isNetworkConnected()) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return HomeFragment.viewPager.getAdapter().getCount() == 3;
                }
            });
        }
        return screen;
    }

    /** The text of the dialog on screen (CustomDialog shows its message in dialog_message). */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for the message dialog, closes it and gives its text. */
    protected static String closeDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogText() != null;
            }
        });
        String text = dialogText();
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }
}
