/*
 * fetchAdvertisingInfo loads the id and the limit-tracking flag off the calling thread. The test
 * polls isLoaded for up to 250 × 20 ms = 5 s, then compares the id with a direct
 * AdvertisingIdClient call and expects the flag 0.
 */
package jp.zalvilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9 the advertising id, fetched on a worker thread. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingInfoTest {

    @Test
    public void fetchLoadsTheIdAndLimitFlag() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdvertisingInfo.fetchAdvertisingInfo(activity);
        for (int wait = 0; wait < 250 && !AdvertisingInfo.isLoaded(); wait++) {
            Thread.sleep(20);
        }
        assertTrue(AdvertisingInfo.isLoaded());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), AdvertisingInfo.getAdvertisingId());
        assertEquals(0, AdvertisingInfo.getLimitAdTracking());
    }
}
