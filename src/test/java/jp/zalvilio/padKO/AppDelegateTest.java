package jp.zalvilio.padKO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J1 start, J2 boot and frame loop, J3 layout. The display is 1080x1920, its status bar 24 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDelegateTest {
    /**
     * The colour every margin pixel must have, compared as a whole ARGB int.
     */
    private static final int SCREEN_SPACE_BG = 0xFF4B3A78;

    private ActivityController<AppDelegate> controller;
    private AppDelegate app;
    private ShadowAppDelegate engine;
    private GameSurfaceView view;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("padko://open?event=7"));
        controller = Robolectric.buildActivity(AppDelegate.class, intent).setup();
        controller.windowFocusChanged(true);
        app = controller.get();
        engine = Shadow.extract(app);
        view = app.surfaceView;
        // The renderer is read from the view's private "renderer" field so frames can be drawn one
        // at a time without a GL thread.
        renderer = ReflectionHelpers.getField(view, "renderer");
    }

    private void boot() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // At most ten frames, stopping as soon as state 6 is reached.
        for (int frame = 0; frame < 10 && view.getState() != 6; frame++) {
            renderer.onDrawFrame(null);
        }
    }

    @Test
    public void startBuildsTheScreen() {
        // Surface, four margin views, splash image and mail layout.
        assertEquals(7, app.rootView.getChildCount());
        assertTrue(app.rootView.getChildAt(0) == view);
        for (int i = 1; i <= 4; i++) {
            assertTrue(app.rootView.getChildAt(i) instanceof TiledBackgroundView);
        }
        assertTrue(app.rootView.getChildAt(5) == app.imageView);
        assertTrue(app.rootView.getChildAt(6) == app.mailWriteView.rootLayout);
        assertEquals(View.INVISIBLE, app.mailWriteView.rootLayout.getVisibility());
        assertTrue(app.isImgViewDrew());
    }

    @Test
    public void bootsToRunningAndHandsOnTheUrl() {
        List<Integer> states = new ArrayList<>();
        states.add(view.getState());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        states.add(view.getState());
        while (view.getState() != 6 && states.size() < 10) {
            renderer.onDrawFrame(null);
            states.add(view.getState());
        }
        // 0 before the surface, 1 after the size change, then one step per frame: 2, 3, 5, 6.
        // Install wait 4 is skipped on this path.
        assertEquals(List.of(0, 1, 2, 3, 5, 6), states);
        assertEquals("padko", engine.urlScheme);
        assertEquals("event=7", engine.urlQuery);
        // The engine draws only once boot has reached state 6.
        assertEquals(1, engine.framesDrawn);
        // The splash was removed via imgViewClose, and "bootcheck" was saved as "boot".
        assertEquals(6, app.rootView.getChildCount()); // the splash is closed
        assertEquals("boot", app.getSharedPreferences("data076", 0).getString("bootcheck", null));
    }

    @Test
    public void pausedOrTerminatingHoldsTheWaitForTheEngine() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);
        // State 2 holds while the activity is paused and again while a terminate is pending, and
        // applicationWillTerminate is not called.
        assertEquals(2, view.getState());
        controller.pause();
        renderer.onDrawFrame(null);
        assertEquals(2, view.getState());
        controller.resume();
        view.requestTerminate();
        renderer.onDrawFrame(null);
        assertEquals(2, view.getState());
        assertNull(engine.terminated);
    }

    @Test
    public void installWaitGoesOnOnlyWhenTheEngineIsDone() {
        boot();
        // Install wait: code 0 stays in 4, code 1 goes to 3 after saveDataInstallUpdate gets the
        // install path, and code 2 goes to 3 without that call.
        view.setState(4);
        engine.installEnd = 0;
        renderer.onDrawFrame(null);
        assertEquals(4, view.getState());
        engine.installEnd = 1;
        renderer.onDrawFrame(null);
        assertEquals(3, view.getState());
        assertEquals(app.getFilesDir().getPath() + "/", engine.installPath);

        engine.installPath = null;
        view.setState(4);
        engine.installEnd = 2;
        renderer.onDrawFrame(null);
        assertEquals(3, view.getState());
        assertNull(engine.installPath);
    }

    @Test
    public void restartRelaunchesOnce() {
        boot();
        view.requestRestart();
        renderer.onDrawFrame(null);
        assertEquals(8, view.getState());
        assertTrue(app.isFinishing());
        assertEquals(AppDelegate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        renderer.onDrawFrame(null);
        // The second frame in state 8 starts nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void textureReloadAndTerminate() {
        boot();
        // State 9 reloads textures once and returns to 6. A terminate from 6 calls
        // applicationWillTerminate(true), resets the state to 0 and finishes the activity.
        view.setState(9);
        renderer.onDrawFrame(null);
        assertEquals(1, engine.textureReloads);
        assertEquals(6, view.getState());

        view.requestTerminate();
        renderer.onDrawFrame(null);
        assertEquals(Boolean.TRUE, engine.terminated);
        assertEquals(0, view.getState());
        assertTrue(app.isFinishing());
    }

    @Test
    public void ringerChangeReachesTheEngineBeforeTheFrame() {
        boot();
        // The broadcast is delivered only when the main looper idles. The next frame passes the
        // current ringer mode once, still draws, and clears the flag.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getBroadcastReceiver());
        int frames = engine.framesDrawn;
        renderer.onDrawFrame(null);
        assertEquals(List.of(app._izDevGetRingerMode()), engine.ringerModes);
        assertEquals(frames + 1, engine.framesDrawn);
        assertFalse(app.getBroadcastReceiver());
    }

    @Test
    public void pauseAndSecureRunsOnTheGlThread() throws Exception {
        boot();
        view.pauseAndSecure();
        int secure = 0;
        // Polls for up to 100 × 20 ms = 2 s; each idle runs the UI work that setSecure posted from
        // the GL thread.
        for (int wait = 0; wait < 100 && secure == 0; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle(); // runs what the GL thread posts to the UI thread
            secure = app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
        }
        assertNotEquals(0, secure);
        assertEquals(1, engine.securePauses);
    }

    @Test
    public void modeTwoFitsWidthOrHeight() {
        // Usable height is 1920 - 24 = 1896. Fitting the width scales the 640x1096 content by 1080
        // / 640 = 1.6875, so it is 1849.5 high and centred with 23.25 px above.
        view.applyLayout(1080, 1920, 2); // 1896 high once the status bar is taken off
        assertEquals(2, view.getLayoutMode());
        assertEquals(1080f, view.getViewWidth(), 0.01f);
        assertEquals(1849.5f, view.getViewHeight(), 0.01f);
        assertEquals((1896 - 1849.5f) / 2, view.getOffsetY(), 0.01f);
        assertEquals(0f, view.getOffsetX(), 0.01f);

        view.applyLayout(1080, 1600, 2);
        // At 1080x1600 the usable height is 1576, so the height fits instead: the width is 1576 ×
        // 640 / 1096 ≈ 920.3 and each side margin ≈ 79.85.
        assertEquals(1576f / 1096 * 640, view.getViewWidth(), 0.01f);
        assertEquals(1576f, view.getViewHeight(), 0.01f);
        assertEquals((1080 - 1576f / 1096 * 640) / 2, view.getOffsetX(), 0.01f);
        assertEquals(0f, view.getOffsetY(), 0.01f);
    }

    @Test
    public void modeThreeAndTheAutomaticChoice() {
        view.applyLayout(1080, 1920, 3);
        assertEquals(3, view.getLayoutMode());
        // 640x1251 content fitted to the 1896 px height gives 1896 × 640 / 1251 ≈ 969.98 px of
        // width.
        assertEquals(1896f / 1251 * 640, view.getViewWidth(), 0.01f);
        assertEquals(1251f, view.getContentHeight(), 0f);

        // These match the full 1920 px height: 1080 × (1920 - 1849.5) = 76140 and 1920 × (1080 -
        // 1920 × 640 / 1251) ≈ 187680. Mode 0 takes the smaller, mode 2. At 1080x2400 mode 2
        // leaves 594540 and mode 3 about 312052, so mode 3 wins.
        assertEquals(76140, view.computeUnusedArea(1080, 1920, 2));
        assertEquals(187680, view.computeUnusedArea(1080, 1920, 3), 10);
        view.applyLayout(1080, 1920, 0);
        assertEquals(2, view.getLayoutMode());
        view.applyLayout(1080, 2400, 0); // a tall screen leaves less unused with 640x1251
        assertEquals(3, view.getLayoutMode());
    }

    @Test
    public void savedDisplayTypeChoosesTheFirstLayoutOnly() {
        app.saveSharedPreferencesString("data076", "disptype", "3");
        // The saved type is applied on the first size change only. The later change keeps mode 3
        // even though "2" is now saved, and the engine still gets width 1080 and content height
        // 1251.
        renderer.onSurfaceChanged(null, 1080, 1920);
        assertEquals(3, view.getLayoutMode());
        assertEquals(1, view.getState());
        app.saveSharedPreferencesString("data076", "disptype", "2");
        renderer.onSurfaceChanged(null, 1080, 1920);
        assertEquals(3, view.getLayoutMode());
        assertEquals(1080, engine.surfaceSize[0]);
        assertEquals(1251, engine.surfaceSize[3]);
    }

    @Test
    public void marginsArePaintedWithTheTiledBackground() {
        boot();
        // At 1080x1600 the side margins are about 79.85 px. The samples at half a margin in from
        // each edge must show the background, while the centre and a point just inside the content
        // must not.
        renderer.onSurfaceChanged(null, 1080, 1600);
        View window = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        int margin = (int) view.getOffsetX();
        assertEquals(SCREEN_SPACE_BG, picture.getPixel(margin / 2, 800));
        assertEquals(SCREEN_SPACE_BG, picture.getPixel(1080 - margin / 2, 800));
        assertNotEquals(SCREEN_SPACE_BG, picture.getPixel(540, 800));
        assertNotEquals(SCREEN_SPACE_BG, picture.getPixel(margin + 2, 800));
    }
}
