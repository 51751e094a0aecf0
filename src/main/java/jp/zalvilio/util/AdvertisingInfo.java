/*
 * Fetches the device's advertising ID and limit-ad-tracking flag from Google Play services on an
 * AsyncTask and caches them in static volatile fields. Any thread can read them through the
 * getters. isLoaded separates fetched values from the initial defaults.
 */
package jp.zalvilio.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * 广告追踪管理类
 */
public class AdvertisingInfo {

    private static volatile String advertisingId = "";
    /**
     * 1 means tracking is limited, so until a fetch succeeds getLimitAdTracking reports limited
     * tracking.
     */
    private static volatile int limitAdTracking = 1;
    private static volatile boolean loaded = false;


    private static class FetchAdInfoTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        FetchAdInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Blocking call, hence the background task; any of the caught failures leaves all
                // three fields at their previous values.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = adInfo.getId();
                limitAdTracking = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                // Written last, so a reader that sees true also sees the fetched ID and flag
                // through volatile ordering.
                loaded = true;
            } catch (GooglePlayServicesNotAvailableException e) {
            } catch (GooglePlayServicesRepairableException e) {
            } catch (IOException e) {
            }

            return null;
        }

    }

    public static void fetchAdvertisingInfo(Context context) {
        new FetchAdInfoTask(context).execute();
    }

    public static int getLimitAdTracking() {
        return limitAdTracking;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLoaded() {
        return loaded;
    }

}
