package com.peltalor.o2obooks;

import android.view.View;
import android.view.ViewGroup;

import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.rest.GetStatusTask;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J27 for a premium user (state "P"): the dashboard shows no banner. */
public class PremiumUserTest extends AppTestCase {

    @Test
    public void premiumUserSeesNoBanner() throws Exception {
        // The backend never grants "P" (billing is not rebuilt): the test sets it on its own backend.
        assertNotNull("needs the backend started by this test", sBackend);
        Object user = ReflectionHelpers.callInstanceMethod(sBackend, "userByEmail", ReflectionHelpers.ClassParameter.from(String.class, EMAIL));
        ReflectionHelpers.setField(user, "state", "P");
        signIn();
        MainActivity main = launch(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GetStatusTask.status.equals("P");
            }
        });
        View banner = ((ViewGroup) main.findViewById(R.id.flip_ads)).getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
