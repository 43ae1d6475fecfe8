package ge.lemondo.myphone.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one analytics tracker per target. initialize must run once, from the application, before
 * getInstance.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static final String APP_TRACKING_ID = "UA-00000000-1";

    private static AnalyticsTrackers sInstance;

    private final Context mContext;
    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    private AnalyticsTrackers(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers(context);
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return sInstance;
    }

    /**
     * The tracker of a target is made on first use.
     */
    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(APP_TRACKING_ID));
        }
        return mTrackers.get(target);
    }
}
