/*
 * Robolectric tests that drive the sign-in screen and dashboard against the backend set up by
 * AppTestCase, asserting on dialog texts, field errors, the local database, the stored user and
 * files under the app directory. Each test either stores a user through the REST client with
 * signIn or goes through the screen with submit, then waits on the main looper for the
 * asynchronous results.
 */
package com.peltalor.o2obooks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.SigninActivity;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.rest.ConnectSocMedTask;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.MD5;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 to J4: open the app, sign in, register, reset the password. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void openRoutesToSignInWithoutUserAndToDashboardOffline() throws Exception {
        // With no stored user the launcher must open SigninActivity; follow asserts the started
        // class.
        launch(SigninActivity.class);
        signIn();
        // The active network is cleared before the second launch, so the dashboard opens without
        // it.
        shadowOf((ConnectivityManager) GlobalApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(MainActivity.class);
    }

    @Test
    public void openWithUserSyncsBooksHelpTagsAndSocialAccounts() throws Exception {
        MstUser user = signIn();
        // Facebook and Path were linked on another device
        RestServiceV1.getClient().postSocmed(user.getUserAuth(), user.getUserId(), "facebook", "token").execute();
        // getPathURL returns a URL whose code parameter is sent back below as the path token.
        String pathUrl = RestServiceV1.getClient().getPathURL(user.getUserAuth(), user.getUserId(), "path").execute().body();
        // (?s) lets . cross line breaks, so the whole body is replaced by the hex digits after
        // code=.
        RestServiceV1.getClient().postSocmed(user.getUserAuth(), user.getUserId(), "path", pathUrl.replaceAll("(?s).*code=([0-9a-f]+).*", "$1")).execute();
        launch(MainActivity.class);
        final String dir = ClassFile.GetAppDirectory();
        final File covers = new File(dir + "/cover/" + user.getUserId());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Holds once there are 2 library books with 2 cover files, 3 help rows with 3 help
                // files, one tag entry for id 3 with 3 tag covers, and both linked accounts on the
                // stored user.
                return mDataBase.getAllLibraryBook().size() == 2 && count(covers) == 2
                        && mDataBase.getHelp().size() == 3 && count(new File(dir, "Help")) == 3
                        && mDataBase.getTagbyID("3").size() == 1 && count(new File(dir, "cover/Tag")) == 3
                        && "facebook,path".equals(new ObjUser().getUserSosmed());
            }
        });
        // A one-element array lets the anonymous Runnable set a flag the test can read.
        final boolean[] checked = new boolean[1];
        ConnectSocMedTask.onCheckSocMed(new Runnable() { // as the next open does
            public void run() {
                checked[0] = true;
            }
        }, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return checked[0];
            }
        });
        assertEquals("facebook,path", new ObjUser().getUserSosmed());
        // Each downloaded cover must pass MD5.checkMD5 with its own file name.
        for (File cover : covers.listFiles()) {
            assertTrue(MD5.checkMD5(cover.getName(), cover));
        }
    }

    @Test
    public void signInStoresUserFetchesProfileAndBooks() throws Exception {
        SigninActivity signin = launch(SigninActivity.class);
        submit(signin, EMAIL, PASSWORD);
        allowPermissions(signin);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Demo Reader".equals(new ObjUser().getUserName());
            }
        });
        follow(signin, MainActivity.class);
        // Gives later dashboard requests time to finish before the profile is read back.
        settle(1500);
        // the dashboard's own status fetch must keep the fetched profile
        ObjUser user = new ObjUser();
        assertEquals("Demo Reader", user.getUserName());
        assertEquals(EMAIL, user.getUserEmail());
        assertEquals("R", user.getUserState());
        assertEquals(2, mDataBase.getAllLibraryBook().size());
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsServerCodes() throws Exception {
        SigninActivity signin = launch(SigninActivity.class);
        submit(signin, "", "");
        assertEquals(signin.getString(R.string.msg_email_empty), field(signin, R.id.input_user).getError().toString());
        assertEquals(signin.getString(R.string.msg_password_empty), field(signin, R.id.input_password).getError().toString());
        // Empty fields only set field errors; no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        submit(signin, EMAIL, "wrong-password");
        // A wrong password and an unknown email give the same E11001 message.
        assertEquals(signin.getString(R.string.E11001), closeDialog());
        submit(signin, "nobody@o2obooks.test", PASSWORD);
        assertEquals(signin.getString(R.string.E11001), closeDialog());
        // Failed logins store no user row.
        assertEquals(0, mDataBase.getAllUser().size());
    }

    @Test
    public void registerThenSignInWithNewAccount() throws Exception {
        // nanoTime makes the address unique, so registration isn't refused as an existing account.
        String email = "reader" + System.nanoTime() + "@o2obooks.test";
        SigninActivity signin = launch(SigninActivity.class);
        signin.findViewById(R.id.txtview_create).performClick();
        submit(signin, email, "secret1");
        assertEquals(signin.getString(R.string.msg_reg_success, email), closeDialog());

        // back in login mode with both fields kept
        signin.findViewById(R.id.btn_login).performClick();
        // Logging in with the kept fields passes the permission prompt before the dashboard opens.
        allowPermissions(signin);
        follow(signin, MainActivity.class);
        assertEquals(email, mDataBase.getAllUser().get(0).getUserEmail());
    }

    @Test
    public void takenEmailIsFlaggedOnEnterAndRefused() throws Exception {
        SigninActivity signin = launch(SigninActivity.class);
        signin.findViewById(R.id.txtview_create).performClick();
        final EditText email = field(signin, R.id.input_user);
        email.setText(EMAIL);
        // Enter on the email field starts the availability check, whose error arrives
        // asynchronously.
        email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return email.getError() != null;
            }
        });
        assertEquals(signin.getString(R.string.msg_email_already), email.getError().toString());

        submit(signin, EMAIL, "other1");
        // Registering the taken address anyway is refused with E11002.
        assertEquals(signin.getString(R.string.E11002), closeDialog());
    }

    @Test
    public void resetPasswordOfKnownAndUnknownEmail() throws Exception {
        SigninActivity signin = launch(SigninActivity.class);
        signin.findViewById(R.id.txtview_forgot).performClick();
        submit(signin, "nobody@o2obooks.test", "");
        assertEquals(signin.getString(R.string.E11003), closeDialog());

        submit(signin, EMAIL, "");
        assertEquals(signin.getString(R.string.msg_reset_password), closeDialog());
        // After a successful reset the screen is back in login mode: the password row is visible
        // and the button reads login.
        assertEquals(View.VISIBLE, signin.findViewById(R.id.support_password).getVisibility());
        assertEquals(signin.getString(R.string.button_login), ((TextView) signin.findViewById(R.id.btn_login)).getText().toString());
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * The same button submits in login, register and reset modes.
     */
    private static void submit(Activity activity, String email, String password) {
        field(activity, R.id.input_user).setText(email);
        field(activity, R.id.input_password).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** The user allows every permission the prompt asks for. */
    private static void allowPermissions(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // PERMISSION_GRANTED is 0, so a new int array of the right length reports every permission
        // as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    private static int count(File folder) {
        // list gives null when the folder doesn't exist, which counts as 0.
        String[] names = folder.list();
        return names == null ? 0 : names.length;
    }
}
