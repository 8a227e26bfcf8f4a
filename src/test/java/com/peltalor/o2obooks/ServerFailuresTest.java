/*
 * Runs the app's sign-in, dashboard and request tasks against an HTTP server that gives one fixed
 * reply, and checks how each task handles failure. Before each test the server takes the backend's
 * place on the port of the app's base URL. Its reply is reset to HTTP 500 with an empty body, and
 * a test may set sStatus and sBody to another reply. The first test to run stops the backend and
 * starts the replacement, and later tests reuse it through the static field. The handler records
 * each request's Authorization header in sTokens, which the token test reads once it has waited
 * for the count it expects.
 */
package com.peltalor.o2obooks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.widget.EditText;

import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.SigninActivity;
import com.peltalor.o2obooks.activity.SplashScreenActivity;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.rest.BookActionTask;
import com.peltalor.o2obooks.rest.BookTask;
import com.peltalor.o2obooks.rest.GetImageFile;
import com.peltalor.o2obooks.rest.GetInfoTask;
import com.peltalor.o2obooks.rest.GetLibraryTask;
import com.peltalor.o2obooks.rest.GetStatusTask;
import com.peltalor.o2obooks.rest.GetTermsTask;
import com.peltalor.o2obooks.rest.PageTask;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The jobs on a failing server: a server in the backend's place answers every request with one
 * reply (an HTTP error status with no body, or an error code that names no message).
 */
public class ServerFailuresTest extends AppTestCase {

    private static HttpServer sServer;
    /**
     * The server's handler thread reads these and the test thread writes them, hence volatile;
     * each reply uses whatever values are current when the request arrives.
     */
    private static volatile int sStatus = 500;
    private static volatile String sBody = "";
    /** The Authorization header of each request, in order. */
    private static final List<String> sTokens = new CopyOnWriteArrayList<String>();

    @Before
    public void replaceBackend() throws Exception {
        if (sServer == null) {
            assertNotNull("needs the backend started by this test", sBackend);
            sBackend.stop();
            // Binds to the port of the app's base URL, so the app's requests arrive here with no
            // change to the app; stopping the backend first lets this server take its place on
            // that port.
            sServer = HttpServer.create(new InetSocketAddress(Uri.parse(RestServiceV1.getBaseUrl()).getPort()), 0);
            sServer.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    // String.valueOf stores a missing header as the text "null", so a request sent
                    // without a token is still counted and then fails the "new" check.
                    sTokens.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
                    byte[] body = sBody.getBytes("UTF-8");
                    ex.getResponseHeaders().set("Content-Type", "application/json");
                    // A length of -1 tells the JDK server that no body follows, while 0 would
                    // start a chunked body of any length; so the empty default reply is sent as
                    // -1.
                    ex.sendResponseHeaders(sStatus, body.length == 0 ? -1 : body.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            sServer.start();
        }
        // Reset before every test, so a test that switched to a 200 reply does not carry it into
        // the next one.
        sStatus = 500;
        sBody = "";
    }

    /**
     * Stores a user with state "R" and the given token in the app's database; that token is what
     * the app's requests later carry in Authorization.
     */
    private MstUser storeUser(String token) {
        MstUser user = new MstUser("u1", token, "R", "", "", "", EMAIL, "", "", "", "", "", "", "");
        mDataBase.addUser(user);
        return user;
    }

    @Test
    public void signInRegisterAndResetShowTheConnectionMessage() throws Exception {
        SigninActivity signin = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), SigninActivity.class);
        ((EditText) signin.findViewById(R.id.input_user)).setText(EMAIL);
        ((EditText) signin.findViewById(R.id.input_password)).setText(PASSWORD);
        signin.findViewById(R.id.btn_login).performClick();
        // Sign-in, register and reset each meet HTTP 500 with no body and must show the G00004
        // message; the create and forgot text views switch the form before the same button is
        // pressed again.
        assertEquals(signin.getString(R.string.G00004), closeDialog());
        signin.findViewById(R.id.txtview_create).performClick();
        signin.findViewById(R.id.btn_login).performClick();
        assertEquals(signin.getString(R.string.G00004), closeDialog());
        signin.findViewById(R.id.txtview_forgot).performClick();
        signin.findViewById(R.id.btn_login).performClick();
        assertEquals(signin.getString(R.string.G00004), closeDialog());
    }

    /** The expired-auth check goes on to the dashboard, whose syncs all fail quietly. */
    @Test
    public void openWithStoredUserReachesTheDashboard() throws Exception {
        storeUser("t1");
        MainActivity main = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainActivity.class);
        // Gives the dashboard's startup syncs time to reach the failing server and end before the
        // test sends its own requests.
        settle(1500);
        BookActionTask.onCreateBook(main, "NOTE1ABCDE00001", "Notes", null, null);
        assertEquals(main.getString(R.string.G00004), closeDialog());
        BookTask.onGetBookList(main, true, null, null, null);
        assertEquals(main.getString(R.string.G00004), closeDialog());
        // No ProgressDialog may still be showing, so each failed request must have dismissed its
        // own.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** A code with no message of its name shows the general one; the page list's request ends. */
    @Test
    public void errorCodesEndTheirRequests() throws Exception {
        storeUser("t1");
        MainActivity main = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainActivity.class);
        settle(1500);
        sStatus = 200;
        // HTTP 200 whose envelope carries STATUS 400 and a code with no string resource of that
        // name; both tasks that follow must fall back to the G00001 message.
        sBody = "{\"STATUS\":400,\"DATA\":{\"ERROR_CODE\":\"E99999\"}}";
        BookTask.onGetBookList(main, true, null, null, null);
        assertEquals(main.getString(R.string.G00001), closeDialog());
        BookActionTask.onCreateBook(main, "NOTE1ABCDE00001", "Notes", null, null);
        assertEquals(main.getString(R.string.G00001), closeDialog());
        // A one-element array lets the anonymous Runnable set the flag, since a captured local
        // must be effectively final.
        final boolean[] done = new boolean[1];
        PageTask.onGetPageList(main, true, "NOTE1ABCDE00001", "private", new Runnable() {
            public void run() {
                done[0] = true;
            }
        }, null);
        // Passes only once the callback has run and the latest dialog has closed, so the page
        // list's request must both report its end and dismiss its dialog.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0] && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Tasks whose class loaded for an earlier user send the token of the user signed in now. */
    @Test
    public void requestsCarryTheCurrentToken() throws Exception {
        storeUser("old");
        // First batch, sent while the stored token is "old", so each task class has already run
        // once for the earlier user.
        GetStatusTask.onGetStatus(null, null);
        GetTermsTask.onGetTerms("en", null, null);
        GetInfoTask.onGetStorageInfo();
        GetLibraryTask.onGetMarketList(GlobalApplication.getContext(), null);
        GetImageFile.onGetCoverImage("NOTE1ABCDE00001", "private", "c", new File(GlobalApplication.getContext().getCacheDir(), "c"));
        // Lets the first batch's requests arrive before sTokens is cleared; a late one would add
        // an "old" header to the second count.
        settle(500);
        mDataBase.UpdateUser(new MstUser("u1", "new", "R", "", "", "", EMAIL, "", "", "", "", "", "", ""));
        sTokens.clear();
        GetStatusTask.onGetStatus(null, null);
        GetTermsTask.onGetTerms("en", null, null);
        GetInfoTask.onGetStorageInfo();
        GetInfoTask.onRequestAuth(null);
        GetLibraryTask.onGetMarketList(GlobalApplication.getContext(), null);
        GetImageFile.onGetCoverImage("NOTE1ABCDE00001", "private", "c", new File(GlobalApplication.getContext().getCacheDir(), "c"));
        // Six calls follow the clear and each sends one request, so the wait ends when six headers
        // are in; every one of them must be "new".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sTokens.size() == 6;
            }
        });
        for (String token : sTokens) {
            assertEquals("new", token);
        }
    }
}
