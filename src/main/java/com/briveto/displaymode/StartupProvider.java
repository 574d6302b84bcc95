/*
 * Asks the system to run the app's foreground activity at the display mode nearest 60 Hz, starting
 * before any activity exists. As a content provider it is created at app startup. It then
 * registers itself for activity lifecycle and display callbacks and keeps the latest pre-created
 * or resumed activity in a weak reference. Each of those events, and each change to that
 * activity's display, leads to applyPref. applyPref picks a mode id with chooseModeId and writes
 * it into the window's layout attributes only when it differs. The provider's data methods are
 * stubs returning null or zero.
 */
package com.briveto.displaymode;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class StartupProvider extends ContentProvider
        implements Application.ActivityLifecycleCallbacks, DisplayManager.DisplayListener {

    private static final String TAG = "DfAndroidDisplayMode";
    /**
     * TARGET_HZ is the rate aimed for; EPS is the tolerance in Hz within which a mode counts as
     * exact, so both 59.94 and 60.5 qualify.
     */
    private static final float TARGET_HZ = 60f;
    private static final float EPS = 1f;

    /**
     * Passing this handler at registration delivers display callbacks on the main thread, and
     * deferred re-application is posted to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Application app;
    private DisplayManager displayManager;
    /**
     * Weak so a finished activity is not kept alive. It starts empty, so display events before the
     * first activity do nothing.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    @Override
    public boolean onCreate() {
        // Lifecycle callbacks must be registered on the Application; returning true reports the
        // provider as loaded.
        app = (Application) getContext().getApplicationContext();
        app.registerActivityLifecycleCallbacks(this);
        displayManager = app.getSystemService(DisplayManager.class);

        if (displayManager != null) {
            displayManager.registerDisplayListener(this, main);
        }

        return true;
    }

    @Override
    public void onActivityPreCreated(Activity a, Bundle saved) {
        // The platform calls this only on API 29 and later, before the activity's own onCreate, so
        // the mode is requested early. onActivityResumed repeats the request each time the
        // activity returns.
        currentActivity = new WeakReference<>(a);
        applyPref(a);
    }

    @Override
    public void onActivityResumed(Activity a) { currentActivity = new WeakReference<>(a); applyPref(a); }

    @Override
    public void onDisplayChanged(int displayId) { maybeApplyForDisplay(displayId); }
    @Override
    public void onDisplayAdded(int displayId)   { maybeApplyForDisplay(displayId); }
    @Override
    public void onDisplayRemoved(int displayId) { }

    private static Display getActivityDisplayCompat(Activity a) {
        if (a == null) return null;
        // From API 30 the activity's own display is used; earlier the window manager's default
        // display stands in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return a.getDisplay(); // API 30+
        WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        return wm != null ? wm.getDefaultDisplay() : null;
    }

    private void maybeApplyForDisplay(int displayId) {
        Activity a = currentActivity.get();
        Display d = getActivityDisplayCompat(a);
        // Events for other displays, or when no activity is tracked, are dropped. For example, a
        // change on display 2 while the activity is on display 0 does nothing.
        if (d != null && d.getDisplayId() == displayId) {
            // Posting moves the work to a later turn of the main loop instead of running it inside
            // the listener callback.
            main.post(new Runnable() {
                @Override public void run() { applyPref(a); }
            });
        }
    }

    private void applyPref(Activity a) {
        if (a == null) return;
        Display d = getActivityDisplayCompat(a);
        Window w = a.getWindow();
        // Without an activity, display or window there is nothing to set, so the call returns
        // silently.
        if (d == null || w == null) return;

        // Prefer the display mode closest to 60 Hz
        int bestId = chooseModeId(d, TARGET_HZ);
        // 0 is chooseModeId's "nothing chosen" result, returned when the display lists no modes;
        // the window's preference is then left untouched.
        if (bestId == 0) return;
        WindowManager.LayoutParams lp = w.getAttributes();
        // Writing only on change avoids a redundant setAttributes call on every resume or display
        // event.
        if (lp.preferredDisplayModeId != bestId) {
            lp.preferredDisplayModeId = bestId;
            w.setAttributes(lp);
        }
        Log.i(TAG, "Set Prefered Mode Id:" + bestId + " Current Mode Id: " + (d.getMode() != null ? d.getMode().getModeId() : -1));
    }

    /**
     * Modes within EPS of the target are exact, and among them the one with the most pixels wins.
     * Any exact mode beats every near one. Otherwise the smallest distance wins. For example, with
     * 1080x2400@60, 720x1600@60 and 1080x2400@120, both 60 Hz modes are exact and the 1080x2400
     * one is returned.
     */
    private static int chooseModeId(Display d, float targetHz) {
        Display.Mode[] modes = d.getSupportedModes();
        // The pixel trackers start at -1 so the first candidate of either kind always wins its
        // comparison.
        int exactBest = 0, anyBestId = 0, exactBestPixels = -1;
        float anyBestDelta = Float.MAX_VALUE;
        int anyBestPixels = -1;
        StringBuilder modeString = new StringBuilder("Choose Display Mode Id:\n");
        for (Display.Mode m : modes) {
            modeString.append("  id=").append(m.getModeId())
                    .append("  ").append(m.getPhysicalWidth()).append("x").append(m.getPhysicalHeight())
                    .append(" @ ").append(String.format(Locale.US, "%.2f", m.getRefreshRate())).append("Hz\n");
            float hz = m.getRefreshRate();
            int pixelCount = m.getPhysicalWidth() * m.getPhysicalHeight();
            float delta = hz - targetHz;
            if (Math.abs(delta) <= EPS) { // exact display mode
                if (pixelCount > exactBestPixels) {
                    exactBest = m.getModeId();
                    exactBestPixels = pixelCount;
                }
            } else {
                float abs = Math.abs(delta);
                // Equal distances go to the larger resolution. For example, 50 Hz and 70 Hz are
                // both 10 away, so the bigger mode is kept; with equal pixels the earlier mode
                // stays.
                if (abs < anyBestDelta || (abs == anyBestDelta && pixelCount > anyBestPixels)) {
                    anyBestDelta = abs; anyBestId = m.getModeId(); anyBestPixels = pixelCount;
                }
            }
        }

        modeString.append("Best exact display mode: ").append(exactBest).append("\n");
        modeString.append("Best near display mode: ").append(anyBestId).append("\n");
        Log.i(TAG, modeString.toString());
        return exactBest != 0 ? exactBest : anyBestId;
    }

    @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }

    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity a) { }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String so){return null;}
    @Override public String getType(Uri u){return null;}
    @Override public Uri insert(Uri u, ContentValues v){return null;}
    @Override public int delete(Uri u, String s, String[] a){return 0;}
    @Override public int update(Uri u, ContentValues v, String s, String[] a){return 0;}
}
