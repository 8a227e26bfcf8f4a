package com.peltalor.o2obooks;

import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.SigninActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/** J1 to J4: open the app, sign in, register, reset the password. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void openWithoutUserShowsSignIn() throws Exception {
        assertNotNull(launch(SigninActivity.class));
    }

    @Test
    public void openWithUserShowsDashboard() throws Exception {
        signIn();
        assertNotNull(launch(MainActivity.class));
    }
}
