/*
 * Builds MainActivity under Robolectric to check its navigation drawer and its billing setup. The
 * drawer test reads the labels straight from the list adapter, then opens the drawer, clicks the
 * fourth row and idles the main looper so the drawer closes and the title changes. The billing
 * test finds the log line written once purchases are queried, then checks that Utils.isPremium
 * stays false with no purchase and with one whose signature fails verification.
 */
package com.obtelin.photogallery;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerListsFourSectionsAndChoosingOneSetsTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView list = activity.findViewById(R.id.left_drawer);
        // The list is measured and laid out by hand so that getChildAt(3) can return a row view
        // for the click further down.
        list.measure(0, 0);
        list.layout(0, 0, 240, 800);
        String[] shown = new String[list.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            // Each label comes from a view made fresh by the adapter, so all entries are read
            // whatever the list's height.
            shown[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString();
        }
        assertEquals("[Albums, Favourites, Hidden Albums, Settings]", java.util.Arrays.toString(shown));

        drawer.openDrawer(Gravity.START);
        // Idling runs the drawer's posted work before the click, and again before the assertions
        // that follow it.
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(3), 3, 3);
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void billingConnectsAndStaysUnpaid() throws Exception {
        // The log is cleared first, so the match below can only come from this activity's startup.
        ShadowLog.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowLog.getLogsForTag("MainAct_Cycle").stream()
                .anyMatch(log -> log.msg.equals("Purchases queried, premium: false")));

        // Before any purchase is added, starting the purchase flow must leave premium off.
        activity.mBillingManager.initiatePurchaseFlow();
        assertFalse(Utils.isPremium);

        // A purchase with a signature that the app's key cannot verify
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"premium_ver\"}", "c2lnbmF0dXJl"));
        // The product id alone must not unlock premium when its signature does not verify.
        activity.mBillingManager.initiatePurchaseFlow();
        assertFalse(Utils.isPremium);
    }
}
