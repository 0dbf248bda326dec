/*
 * Checks page tracking end to end. Activities are named by the page name provider and fragments by
 * class name. Pages are uploaded when the app goes to the background, and a return after 30 s in
 * the background reports a code start again. A report's logs hold each step of the activity's
 * lifecycle.
 */
package com.mm.rifle;

import android.app.Activity;
import android.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.read;
import static com.mm.rifle.RifleTestSupport.logs;
import static com.mm.rifle.RifleTestSupport.reportAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageTrackingTest {

    public static class ShopActivity extends Activity {
    }

    public static class CartFragment extends Fragment {
    }

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void pagesAreTrackedAndSent() throws Exception {
        CrashService service = services.start();
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false)
            .pageNameProvider(new IPageNameProvider() {
                @Override
                public String getPageName(Activity activity) {
                    return "Shop";
                }
            }).build());

        // setup() runs create, start and resume. commitNow adds the fragment at once, so it is
        // tracked before the activity is paused.
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        shop.get().getFragmentManager().beginTransaction().add(new CartFragment(), "cart").commitNow();
        shop.pause().stop();
        drainBackground();
        String pages = read(new File(service.dir, "uploadEnterBusinessInfo.jsonl"));
        assertTrue(pages, pages.contains("Shop") && pages.contains(CartFragment.class.getName()));

        // back in the foreground after 30 s in the background: code start again
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // restart and resume bring the app back after the looper was advanced 30 s. The second
        // code start record appears once the background work finishes.
        shop.restart().resume().pause().stop().destroy();
        drainBackground();
        assertEquals(2, read(new File(service.dir, "uploadCodeStart.jsonl")).trim().split("\n").length);

        String history = logs(reportAndWait(() -> Rifle.reportException(new IllegalStateException("x"))));
        // Log lines name the activity by its provider name and hashCode in parentheses, then two
        // spaces and the lifecycle step.
        int hash = shop.get().hashCode();
        for (String step : new String[] {"Created", "Resumed", "Paused", "Destroyed"}) {
            assertTrue(step, history.contains("Shop(" + hash + ")  " + step));
        }
        assertTrue(history.contains(CartFragment.class.getName() + "("));
    }
}
