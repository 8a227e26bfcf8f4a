package com.peltalor.o2obooks;

import android.view.View;
import android.view.ViewGroup;

import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.rest.GetStatusTask;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** J27 for a premium user (state "P"): the dashboard shows no banner. */
public class PremiumUserTest extends AppTestCase {

    @Test
    public void premiumUserSeesNoBanner() throws Exception {
        signIn("premium@o2obooks.test", "premium1234");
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
