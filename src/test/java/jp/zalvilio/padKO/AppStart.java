package jp.zalvilio.padKO;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The start example: launches AppDelegate as Android would, then does the GL thread's part,
 * printing each boot state, the layout and what the engine stand-in received, and saves a picture
 * of the window to target/start.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The engine should later report scheme "padko" and query "event=start".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("padko://open?event=start"));
        ActivityController<AppDelegate> controller = Robolectric.buildActivity(AppDelegate.class, intent).setup();
        controller.windowFocusChanged(true);
        AppDelegate app = controller.get();
        ShadowAppDelegate engine = Shadow.extract(app);
        GameSurfaceView view = app.surfaceView;
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "renderer");

        // Prints 0 here and 1 after the size change.
        System.out.println("state " + view.getState());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        System.out.println("state " + view.getState());
        // With nothing saved the layout is chosen automatically. On this display the layout tests
        // expect mode 2: 1080 × 1849.5, side margin 0 and top margin 23.25.
        System.out.printf("layout mode %d, view %.1f x %.1f, side margin %.2f, top margin %.2f, status bar %d%n",
                view.getLayoutMode(), view.getViewWidth(), view.getViewHeight(), view.getOffsetX(),
                view.getOffsetY(), app.getStatusBarHeight());
        // Up to 20 frames; a line is printed only when a frame changes the state.
        for (int frame = 0; frame < 20 && view.getState() != 6; frame++) {
            int before = view.getState();
            renderer.onDrawFrame(null);
            if (view.getState() != before) {
                System.out.println("state " + view.getState());
            }
        }
        System.out.println("engine: surface " + java.util.Arrays.toString(engine.surfaceSize)
                + ", layout " + java.util.Arrays.toString(engine.surfaceLayout)
                + ", URL scheme " + engine.urlScheme + ", query " + engine.urlQuery
                + ", frames drawn " + engine.framesDrawn);

        View window = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view needs the NATIVE graphics mode set on the class, or the bitmap
        // holds no real pixels.
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must exist there; PNG is
        // lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: target/start.png");
    }
}
