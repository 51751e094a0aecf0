/*
 * Builds the game's screen as one full-size FrameLayout stack and bridges the native engine and
 * Android. The native methods carry surface, frame, URL and text events into the engine. The
 * public Java methods answer the engine's questions about the device, window, preferences and
 * files. onCreate adds the children bottom to top, so the GL surface sits under the four margin
 * views, the black splash image and the mail layout. The ringer receiver only raises a flag, which
 * callers poll and clear through getBroadcastReceiver and setBroadcastReceive. Methods that touch
 * views or window flags post their work with runOnUiThread, so they can be called from any thread.
 */
package jp.zalvilio.padKO;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launcher activity hosting the native game engine. The engine draws on the GameSurfaceView's GL
 * thread and calls back into the Java members below; the native methods are its entry points.
 */
public class AppDelegate extends Activity {
    // File times are counted in seconds from 2001-01-01 00:00:00 UTC, as DownloadManager does.
    private static final long FILE_TIME_EPOCH_SECONDS = 978307200L;

    /**
     * Child order is drawing order: index 0 is the surface and index 6 the mail layout, until
     * imgViewClose removes the image view.
     */
    FrameLayout rootView;
    GameSurfaceView surfaceView;
    /**
     * Holds the four margin views; the surface view gets it at construction, and
     * setRefreshScreenSpace invalidates all four together.
     */
    FourViewLayout fourViewLayout;
    FocusImageView imageView;
    MailWriteView mailWriteView;
    /**
     * Set only by updateStatusBarHeight; it stays 0 until that runs.
     */
    private int statusBarHeight;
    /**
     * Set only by updateViewHeight; while it is still 0, getNavibar answers true on any display.
     */
    private int viewHeight;
    /**
     * Raised by ringerModeReceiver and lowered only when a caller passes false to
     * setBroadcastReceive.
     */
    private boolean ringerModeChanged;

    /**
     * Records only that the mode changed; the mode itself is read on demand through
     * _izDevGetRingerMode.
     */
    private final BroadcastReceiver ringerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBroadcastReceive(true);
        }
    };

    public native void onSurfaceCreated(AssetManager assets);

    /**
     * In the tests, mode 3 on a 1080x1920 screen hands the engine screenWidth 1080 and
     * contentHeight 1251.
     */
    public native void onSurfaceChanged(int screenWidth, int screenHeight, int contentWidth, int contentHeight,
                                        float offsetX, float offsetY, float viewWidth, float viewHeight);

    public native void onDrawFrame();

    public native void onSurfacePause();

    public native void onSurfacePauseWithSecure();

    public native boolean viewDidLoad();

    /**
     * As the tests drive it, 0 keeps the surface view in its install wait (state 4). 1 moves it on
     * to state 3 after passing getInstallPath to saveDataInstallUpdate, and 2 moves it on without
     * that call.
     */
    public native int isInstallEnd();

    public native void saveDataInstallUpdate(String installPath);

    public native void handleOpenURL(String scheme, String query);

    public native void texReloadAll();

    public native void ringerModeChanged(int ringerMode);

    public native void applicationWillTerminate(boolean terminate);

    public native String padVulgarityCheck(String text);

    public native String izUtf8GetUcs2Code(String text);

    public native boolean textFieldShouldChangeCharactersInRange(int start, int count, String replacement, String previousText);

    public native int textFieldDidChange(String text, StringBuffer result);

    public native int izCrcCalc(byte[] data, int length);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMainWindowDisplayMode();
        rootView = new FrameLayout(this);
        TiledBackgroundView left = new TiledBackgroundView(this);
        TiledBackgroundView top = new TiledBackgroundView(this);
        TiledBackgroundView right = new TiledBackgroundView(this);
        TiledBackgroundView bottom = new TiledBackgroundView(this);
        // The constructor takes left, right, top, bottom, which is not the order the views are
        // added to rootView below.
        fourViewLayout = new FourViewLayout(left, right, top, bottom);
        surfaceView = new GameSurfaceView(this, fourViewLayout);
        rootView.addView(surfaceView, fullSize());
        rootView.addView(left, fullSize());
        rootView.addView(top, fullSize());
        rootView.addView(right, fullSize());
        rootView.addView(bottom, fullSize());
        imageView = new FocusImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        rootView.addView(imageView, fullSize());
        mailWriteView = new MailWriteView(this);
        // Only the mail view's rootLayout joins the stack; the tests find it INVISIBLE right after
        // start.
        rootView.addView(mailWriteView.rootLayout, fullSize());
        setContentView(rootView);
        // Must stay paired with unregisterReceiver in onDestroy; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        registerReceiver(ringerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    private static FrameLayout.LayoutParams fullSize() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(ringerModeReceiver);
        super.onDestroy();
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public void updateStatusBarHeight() {
        // On the 1080x1920 test display this is 24 px, leaving 1896 px of height for the game
        // layout.
        statusBarHeight = getSystemDimension("status_bar_height");
    }

    public int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a missing resource yields 0 instead of
     * throwing Resources.NotFoundException.
     */
    private int getSystemDimension(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public int _izDevGetBuild_SDK_INT() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * One of AudioManager's RINGER_MODE constants: 0 silent, 1 vibrate, 2 normal.
     */
    public int _izDevGetRingerMode() {
        return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    public boolean getBroadcastReceiver() {
        return ringerModeChanged;
    }

    public void setBroadcastReceive(boolean changed) {
        ringerModeChanged = changed;
    }

    public boolean isImgViewDrew() {
        return imageView.focused;
    }

    public void imgViewClose() {
        // View hierarchy changes must run on the UI thread; once this runs, the tests count six
        // children in rootView.
        runOnUiThread(new Runnable() {
            public void run() {
                rootView.removeView(imageView);
            }
        });
    }

    public void updateViewHeight() {
        // getHeight is 0 before the first layout pass, so this has to run after layout for
        // getNavibar to mean anything.
        viewHeight = rootView.getHeight();
    }

    // True when a navigation bar takes room, leaving the root view below the display's height.
    public boolean getNavibar() {
        Point realSize = new Point();
        // getRealSize includes the system bars; for example, a 1920 px display with an 1896 px
        // root view gives true.
        getWindowManager().getDefaultDisplay().getRealSize(realSize);
        return viewHeight < realSize.y;
    }

    public void setupMainWindowDisplayMode() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void resumeScreenMode() {
        surfaceView.setImmersive(true);
    }

    public void setSecure() {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. In the tests it
        // appears after the GL thread's pauseAndSecure once the main looper idles.
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    public void setRefreshScreenSpace() {
        runOnUiThread(new Runnable() {
            public void run() {
                fourViewLayout.invalidateViews();
            }
        });
    }

    /**
     * apply() writes to disk in the background but updates the in-memory values at once, so
     * loadDispType sees the new value straight away.
     */
    public void saveSharedPreferencesString(String file, String key, String value) {
        getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    // The display type saved under "disptype"; 0, automatic, when none is saved.
    public int loadDispType() {
        String dispType = getSharedPreferences("data076", Context.MODE_PRIVATE).getString("disptype", null);
        // Integer.parseInt throws NumberFormatException on non-numeric text; a saved "3" gives 3.
        return dispType == null ? 0 : Integer.parseInt(dispType);
    }

    public String getInstallPath() {
        // The trailing slash lets file names be appended directly; the tests see this exact string
        // reach saveDataInstallUpdate.
        return getFilesDir().getPath() + "/";
    }

    public String getUrlScheme() {
        Uri data = getIntent().getData();
        return data == null ? null : data.getScheme();
    }

    public String getUrlQuery() {
        Uri data = getIntent().getData();
        return data == null ? null : data.getQuery();
    }

    public void appRestart() {
        // State 8 stops the frames from calling this again.
        surfaceView.setState(8);
        // The new instance is started before this one finishes; the tests see exactly one started
        // activity even after a further frame.
        startActivity(new Intent(this, AppDelegate.class));
        finish();
    }

    public void resetWebView() {
        // This client holds no web view, so there is nothing to reset.
    }

    public String getExtFilePath() {
        return getExternalFilesDir(null).getPath() + "/";
    }

    public boolean saveExtDownload(String path, byte[] data, int length) {
        return _izFileWrite(path, data, length);
    }

    // Writes the first length bytes, making the parent folders; false when the write fails.
    public boolean _izFileWrite(String path, byte[] data, int length) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file. try-with-resources closes the stream even
        // when write throws, and a length beyond data.length lands in the catch and returns false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean _izFileDelete(String path) {
        // Returns false both when the file is missing and when it cannot be removed.
        return new File(path).delete();
    }

    public boolean _izFileSetFileTime(String path, double seconds) {
        // Example: seconds 86400 gives (86400 + 978307200) × 1000 = 978393600000 ms; the cast
        // drops any part below a millisecond.
        return new File(path).setLastModified((long) ((seconds + FILE_TIME_EPOCH_SECONDS) * 1000.0d));
    }

    public String getUserAgent() {
        // Yields "<package> (Android <release>; <model>)", built fresh on each call.
        return getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
