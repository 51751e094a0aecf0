/*
 * Provides a GLSurfaceView whose inner renderer drives the app's start-up and run cycle through
 * the integer state, and fits fixed 640-wide content into the surface. The first onSurfaceChanged
 * moves state 0 to 1. Frames then move it to 2 when the image view has drawn, to 3 when
 * viewDidLoad succeeds, to 5 after the pending URL is handled, and to 6 after the first frame
 * drawn without an exception; states 4, 7, 8 and 9 are entered from outside. onSurfaceChanged
 * chooses a layout mode, applyLayout computes the view size, margins and scale, and those values
 * are passed to fourViewLayout and the delegate. state, paused and terminating are read on the GL
 * thread and set from other threads without locks.
 */
package jp.zalvilio.padKO;

import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameSurfaceView extends GLSurfaceView {
    private AppDelegate delegate;
    private FourViewLayout fourViewLayout;
    /**
     * Stage of the cycle run by onDrawFrame; 0 means no surface has been laid out yet.
     */
    private int state;
    /**
     * Surface width divided by height; the initial 0.6666667 is 640/960.
     */
    private float scaleRatio;
    /**
     * Content aspect for the current mode: 640/1096 for mode 2 and 640/1251 for mode 3.
     */
    private float layoutThreshold;
    private float scaleX;
    private float scaleY;
    private float offsetY;
    private float offsetX;
    private float contentWidth;
    private float contentHeight;
    private float viewWidth;
    private float viewHeight;
    private float screenWidth;
    private float screenHeight;
    private float lastOffset;
    private float navigationBarHeight;
    private float statusOffset;
    private int layoutMode;
    private AssetManager assets;
    private boolean paused;
    private boolean terminating;
    private GameRenderer renderer;

    public GameSurfaceView(AppDelegate activity, FourViewLayout fourViewLayout) {
        super(activity.getApplication());
        this.state = 0;
        this.scaleRatio = 0.6666667f;
        this.layoutThreshold = 0.6666667f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
        this.contentWidth = 640.0f;
        this.contentHeight = 960.0f;
        this.viewWidth = 640.0f;
        this.viewHeight = 960.0f;
        this.screenWidth = 0.0f;
        this.screenHeight = 0.0f;
        this.lastOffset = 0.0f;
        this.navigationBarHeight = 0.0f;
        this.statusOffset = 0.0f;
        this.paused = false;
        this.terminating = false;
        this.delegate = activity;
        this.renderer = new GameRenderer();
        this.fourViewLayout = fourViewLayout;
        // setRenderer starts the GL thread, so delegate, fourViewLayout and renderer must be
        // assigned before this call. The 640x960 sizes hold only until the first applyLayout.
        super.setRenderer(this.renderer);
    }

    public void requestRestart() {
        // onDrawFrame calls appRestart on every frame while the state stays 7; the renderer itself
        // never leaves this state.
        this.state = 7;
    }

    public void requestTerminate() {
        // Stops the 2-to-3 step and makes the next frame in a drawing state end the app. It also
        // keeps onSurfaceChanged from moving 0 to 1.
        this.terminating = true;
    }

    public void onPause() {
        // In state 6 only, the pause callback is queued to the GL thread rather than run on the
        // caller's thread.
        if (this.state == 6) {
            queueEvent(new Runnable() {
                public final void run() {
                    GameSurfaceView.this.delegate.onSurfacePause();
                }
            });
        }
        this.paused = true;
        super.onPause();
    }

    public void onResume() {
        // In states 3 to 5 the delegate's pause callback runs directly on the calling thread.
        if (this.state >= 3 && this.state <= 5) {
            this.delegate.onSurfacePause();
        }
        this.paused = false;
        super.onResume();
    }

    public boolean isReady() {
        // True for every state from 3 up, including 7, 8 and 9.
        return this.state >= 3;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int newState) {
        this.state = newState;
    }

    public void pauseAndSecure() {
        // Both calls run in this order on the GL thread.
        queueEvent(new Runnable() {
            public final void run() {
                GameSurfaceView.this.delegate.onSurfacePauseWithSecure();
                GameSurfaceView.this.delegate.setSecure();
            }
        });
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getViewWidth() {
        return this.viewWidth;
    }

    public float getContentScaleX() {
        return this.scaleX;
    }

    public float getContentScaleY() {
        return this.scaleY;
    }

    public float getViewHeight() {
        return this.viewHeight;
    }

    public float getScreenWidth() {
        return this.screenWidth;
    }

    public float getScreenHeight() {
        return this.screenHeight;
    }

    public float getContentWidth() {
        return this.contentWidth;
    }

    public float getContentHeight() {
        return this.contentHeight;
    }

    public float getStatusOffset() {
        return this.statusOffset;
    }

    public int getLayoutMode() {
        return this.layoutMode;
    }

    /**
     * Fits the content into the surface and stores the view size, margins and scale. offsetX holds
     * the horizontal margin and offsetY the vertical one. Mode 2 is
     * 640x1096 and mode 3 is 640x1251. Any other mode picks one of those two, so layoutMode always
     * ends as 2 or 3.
     */
    public void applyLayout(int surfWidth, int surfHeight, int mode) {
        // Nothing in this method sets statusOffset to anything but 0, so the subtractions from
        // offsetY below have no effect here.
        this.statusOffset = 0.0f;
        Rect appRect = new Rect();
        Point screenSize = new Point();
        this.delegate.getWindowManager().getDefaultDisplay().getSize(screenSize);
        this.delegate.updateStatusBarHeight();
        // Modes 2 and 3 remove the status bar from the height. The default branch passes mode 0
        // and then recurses with 2 or 3, so the subtraction happens exactly once; onSurfaceChanged
        // adds the height back.
        if (mode > 0) {
            surfHeight -= this.delegate.getStatusBarHeight();
        }
        if (surfHeight > screenSize.y) {
            // Stored only when the surface is taller than the display size reported for the
            // window.
            this.navigationBarHeight = this.delegate.getNavigationBarHeight();
        } else {
            this.statusOffset = 0.0f;
        }
        this.screenHeight = surfHeight;
        this.screenWidth = surfWidth;
        this.scaleRatio = this.screenWidth / this.screenHeight;
        // Non-negative when the screen is at least as tall as 640x1096 content scaled to the full
        // width.
        float diffHeight = (this.screenHeight - ((this.screenWidth / 640.0f) * 1096.0f)) * this.screenWidth;
        switch (mode) {
            case 2:
                this.layoutThreshold = 0.5839416f;
                this.contentWidth = 640.0f;
                this.contentHeight = 1096.0f;
                this.layoutMode = 2;
                // Fits by height unless the screen is tall enough. Example: 1200x1600 has a ratio
                // of 0.75, so the view is 1600/1096*640 ≈ 934.3 wide, offsetX ≈ 132.8 and the
                // scale ≈ 1.46.
                if (!(diffHeight >= 0.0f && this.scaleRatio < this.layoutThreshold)) {
                    this.viewWidth = (this.screenHeight / 1096.0f) * 640.0f;
                    this.viewHeight = this.screenHeight;
                    this.offsetY = 0.0f - this.statusOffset;
                    this.offsetX = (this.screenWidth - this.viewWidth) / 2.0f;
                    this.scaleX = this.viewWidth / 640.0f;
                    this.scaleY = this.viewHeight / 1096.0f;
                    return;
                }
                // Fits by width. Example: 1080x2000 has a ratio of 0.54, so the view is
                // 1080x1849.5, offsetY is 75.25 and both scales are 1.6875.
                this.viewWidth = this.screenWidth;
                this.viewHeight = (this.screenWidth / 640.0f) * 1096.0f;
                this.offsetY = ((this.screenHeight - this.viewHeight) / 2.0f) - this.statusOffset;
                this.offsetX = 0.0f;
                this.scaleX = this.viewWidth / 640.0f;
                this.scaleY = this.viewHeight / 1096.0f;
                return;
            case 3:
                this.layoutThreshold = 0.5115907f;
                this.contentWidth = 640.0f;
                this.contentHeight = 1251.0f;
                this.layoutMode = 3;
                // Unlike mode 2, only the aspect ratio decides here.
                if (this.scaleRatio < this.layoutThreshold) {
                    this.viewWidth = this.screenWidth;
                    this.viewHeight = (this.screenWidth / 640.0f) * 1251.0f;
                    this.offsetY = ((this.screenHeight - this.viewHeight) / 2.0f) - this.statusOffset;
                    this.offsetX = 0.0f;
                    this.scaleX = this.viewWidth / 640.0f;
                    this.scaleY = this.viewHeight / 1251.0f;
                    return;
                }
                this.viewWidth = (this.screenHeight / 1251.0f) * 640.0f;
                this.viewHeight = this.screenHeight;
                this.offsetY = 0.0f - this.statusOffset;
                this.offsetX = (this.screenWidth - this.viewWidth) / 2.0f;
                this.scaleX = this.viewWidth / 640.0f;
                this.scaleY = this.viewHeight / 1251.0f;
                return;
            default:
                // Set to 0 only briefly, since the recursive call sets 2 or 3.
                this.layoutMode = 0;
                computeUnusedArea(this.screenWidth, this.screenHeight, 1);
                int unusedArea1096 = computeUnusedArea(this.screenWidth, this.screenHeight, 2);
                int unusedArea1251 = computeUnusedArea(this.screenWidth, this.screenHeight, 3);
                int sdkVersion = this.delegate._izDevGetBuild_SDK_INT();
                // Mode 3 wins only with strictly less unused area and an SDK level of N or higher.
                // Example: 1080x2000 leaves about 162540 unused for 1096 and about 113640 for
                // 1251, so mode 3 is chosen.
                if (unusedArea1251 < unusedArea1096 && sdkVersion >= Build.VERSION_CODES.N) {
                    applyLayout(surfWidth, surfHeight, 3);
                    return;
                } else {
                    applyLayout(surfWidth, surfHeight, 2);
                    return;
                }
        }
    }

    public void setImmersive(final boolean isGame) {
        // System UI flags are applied on the UI thread, since the decor view belongs to it.
        this.delegate.runOnUiThread(new Runnable() {
            public void run() {
                // true hides the navigation bar in sticky immersive mode; false keeps only the
                // full-screen layout flags, so the navigation bar stays visible.
                GameSurfaceView.this.delegate.getWindow().getDecorView().setSystemUiVisibility(isGame
                        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        });
    }

    // Unused screen area left when the layout of the given mode is fitted into the surface.
    int computeUnusedArea(float surfWidth, float surfHeight, int mode) {
        // Mode 3 uses 1251, and every other mode, including 1, uses 1096.
        float refHeight = mode != 3 ? 1096.0f : 1251.0f;
        float fittedHeight;
        float fittedWidth;
        if (surfWidth <= surfHeight) {
            // Content narrower than the surface fits by width; otherwise it fits by height.
            if (640.0f / refHeight > surfWidth / surfHeight) {
                fittedHeight = refHeight * surfWidth / 640.0f;
                fittedWidth = surfWidth;
            } else {
                fittedWidth = 640.0f * surfHeight / refHeight;
                fittedHeight = surfHeight;
            }
        } else if (refHeight / 640.0f < surfHeight / surfWidth) {
            fittedHeight = refHeight * surfWidth / 640.0f;
            fittedWidth = surfWidth;
        } else {
            fittedWidth = 640.0f * surfHeight / refHeight;
            fittedHeight = surfHeight;
        }
        // One term is always 0 because one side matches the surface. For 1080x2000 in mode 2 the
        // fit is 1080x1849.5, giving 0 + 150.5 * 1080 = 162540.
        return (int) (((surfWidth - fittedWidth) * fittedHeight) + ((surfHeight - fittedHeight) * fittedWidth));
    }

    public class GameRenderer implements Renderer {
        public long lastFrameTime = 0;
        public short frameCount = 0;
        public long frameEndTime = 0;
        public long fpsWindowStart = 0;
        public long lastFpsTime = 0;
        /**
         * Frames counted in the last complete window of at least one second.
         */
        public float framesPerSecond = 0.0f;

        public GameRenderer() {
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GameSurfaceView.this.assets = GameSurfaceView.this.delegate.getResources().getAssets();
            GameSurfaceView.this.delegate.onSurfaceCreated(GameSurfaceView.this.assets);
        }

        public void onDrawFrame(GL10 gl) {
            this.lastFrameTime = SystemClock.uptimeMillis();
            // Once 1000 ms have passed since the last window, the frames counted during it become
            // framesPerSecond and the counter restarts.
            if (this.lastFrameTime >= this.lastFpsTime + 1000.0f) {
                this.lastFpsTime = this.lastFrameTime;
                this.framesPerSecond = 0.0f;
                this.framesPerSecond += this.frameCount;
                this.frameCount = 0;
            }
            this.frameCount++;
            // State 0 draws nothing until onSurfaceChanged moves it to 1.
            if (GameSurfaceView.this.state != 0) {
                if (GameSurfaceView.this.state == 1) {
                    // Stays in state 1 until the image view reports it has drawn, then stores a
                    // preference value and moves to 2.
                    if (GameSurfaceView.this.delegate.isImgViewDrew()) {
                        GameSurfaceView.this.delegate.updateViewHeight();
                        GameSurfaceView.this.state = 2;
                        GameSurfaceView.this.delegate.setRefreshScreenSpace();
                        GameSurfaceView.this.delegate.saveSharedPreferencesString("data076", "bootcheck", "boot");
                    }
                } else if (GameSurfaceView.this.state == 2) {
                    // Waits while terminating or paused, and until viewDidLoad returns true.
                    if (!GameSurfaceView.this.terminating && !GameSurfaceView.this.paused && GameSurfaceView.this.delegate.viewDidLoad()) {
                        GameSurfaceView.this.state = 3;
                    }
                } else if (GameSurfaceView.this.state == 4) {
                    // 0 keeps waiting, 1 saves the install update before returning to 3, and any
                    // other result returns to 3 without saving.
                    switch (GameSurfaceView.this.delegate.isInstallEnd()) {
                        case 0:
                            break;
                        case 1:
                            GameSurfaceView.this.delegate.saveDataInstallUpdate(GameSurfaceView.this.delegate.getInstallPath());
                            GameSurfaceView.this.state = 3;
                            break;
                        default:
                            GameSurfaceView.this.state = 3;
                            break;
                    }
                } else if (GameSurfaceView.this.state == 3) {
                    // Runs once: it closes the image view, forwards a pending URL, and moves to 5
                    // so the next frames draw.
                    GameSurfaceView.this.delegate.imgViewClose();
                    if (GameSurfaceView.this.delegate.getUrlScheme() != null) {
                        GameSurfaceView.this.delegate.handleOpenURL(GameSurfaceView.this.delegate.getUrlScheme(), GameSurfaceView.this.delegate.getUrlQuery());
                    }
                    GameSurfaceView.this.state = 5;
                } else if (GameSurfaceView.this.state == 7) {
                    GameSurfaceView.this.delegate.appRestart();
                } else if (GameSurfaceView.this.state != 8) {
                    if (GameSurfaceView.this.state == 9) {
                        // Reloads every texture in one frame, then resumes drawing as state 6.
                        GameSurfaceView.this.delegate.texReloadAll();
                        GameSurfaceView.this.state = 6;
                    } else if (!GameSurfaceView.this.terminating) {
                        if (!GameSurfaceView.this.paused) {
                            try {
                                // The flag is cleared after forwarding, so each reported change is
                                // handled in one frame only.
                                if (GameSurfaceView.this.delegate.getBroadcastReceiver()) {
                                    GameSurfaceView.this.delegate.ringerModeChanged(GameSurfaceView.this.delegate._izDevGetRingerMode());
                                    GameSurfaceView.this.delegate.setBroadcastReceive(false);
                                }
                                GameSurfaceView.this.delegate.onDrawFrame();
                                // An exception from onDrawFrame skips this step, so state 5 moves
                                // to 6 only after a frame that drew without one.
                                if (GameSurfaceView.this.state == 5) {
                                    GameSurfaceView.this.state = 6;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Setting state 0 first means later frames do nothing while the activity
                        // finishes.
                        GameSurfaceView.this.state = 0;
                        GameSurfaceView.this.delegate.applicationWillTerminate(true);
                        GameSurfaceView.this.delegate.finish();
                    }
                }
            }
            this.frameEndTime = SystemClock.uptimeMillis();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            int surfMode;
            if (GameSurfaceView.this.state == 0) {
                // Before the first layout, the mode comes from the low 4 bits of the stored
                // display type, 0 to 15. Later calls reuse layoutMode, which applyLayout leaves as
                // 2 or 3, so the chosen mode persists.
                surfMode = GameSurfaceView.this.delegate.loadDispType() & 15;
            } else {
                surfMode = GameSurfaceView.this.getLayoutMode();
            }
            // 1 is treated like 0, so applyLayout picks the mode by unused area.
            if (surfMode == 1) {
                surfMode = 0;
            }
            GameSurfaceView.this.applyLayout(width, height, surfMode);
            GameSurfaceView.this.delegate.updateStatusBarHeight();
            // The status bar height is added back to the height and top margin because applyLayout
            // subtracted it.
            GameSurfaceView.this.fourViewLayout.layoutViews((int) GameSurfaceView.this.getScreenWidth(), (int) (GameSurfaceView.this.getScreenHeight() + GameSurfaceView.this.delegate.getStatusBarHeight()), (int) GameSurfaceView.this.getOffsetX(), (int) (GameSurfaceView.this.getOffsetY() + GameSurfaceView.this.delegate.getStatusBarHeight()), (int) GameSurfaceView.this.getViewWidth(), (int) GameSurfaceView.this.getViewHeight());
            GameSurfaceView.this.delegate.setRefreshScreenSpace();
            GameSurfaceView.this.delegate.onSurfaceChanged((int) GameSurfaceView.this.getScreenWidth(), (int) GameSurfaceView.this.getScreenHeight(), (int) GameSurfaceView.this.getContentWidth(), (int) GameSurfaceView.this.getContentHeight(), GameSurfaceView.this.getOffsetX(), GameSurfaceView.this.getOffsetY(), GameSurfaceView.this.getViewWidth(), GameSurfaceView.this.getViewHeight());
            GameSurfaceView.this.delegate.resetWebView();
            // Only the first surface change starts the cycle; later changes keep the current
            // state.
            if (GameSurfaceView.this.state == 0 && !GameSurfaceView.this.terminating) {
                GameSurfaceView.this.state = 1;
            }
        }
    }

    public float getDefaultOffset() {
        return 0.0f;
    }
}
