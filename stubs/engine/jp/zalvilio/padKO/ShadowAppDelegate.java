/*
 * Supplies AppDelegate's native methods under Robolectric. Surface, pause, install, URL, ringer
 * and terminate calls are only recorded in public fields. Text checks, the text field and
 * izCrcCalc answer by fixed rules the tests depend on: two blocked words, a 12-character limit and
 * java.util.zip's CRC32 cast to int.
 */
package jp.zalvilio.padKO;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the native game engine: a Robolectric shadow that supplies AppDelegate's native
 * methods on the JVM. It answers plainly and records what it was given, so a run can show it.
 */
@Implements(AppDelegate.class)
public class ShadowAppDelegate extends ShadowActivity {
    /** Words the vulgarity check masks. */
    public static final String[] BLOCKED_WORDS = {"damn", "crap"};
    /** Longest text the game's text field keeps. */
    public static final int TEXT_LIMIT = 12;

    /** What isInstallEnd answers: 0 keeps waiting, 1 installed. */
    public int installEnd = 1;
    public AssetManager assets;
    public int[] surfaceSize;
    public float[] surfaceLayout;
    public int framesDrawn;
    public int pauses;
    public int securePauses;
    public String installPath;
    public String urlScheme;
    public String urlQuery;
    public int textureReloads;
    public List<Integer> ringerModes = new ArrayList<>();
    public Boolean terminated;

    @Implementation
    protected void onSurfaceCreated(AssetManager assets) {
        this.assets = assets;
    }

    @Implementation
    protected void onSurfaceChanged(int screenWidth, int screenHeight, int contentWidth, int contentHeight,
                                    float offsetX, float offsetY, float viewWidth, float viewHeight) {
        surfaceSize = new int[] {screenWidth, screenHeight, contentWidth, contentHeight};
        surfaceLayout = new float[] {offsetX, offsetY, viewWidth, viewHeight};
    }

    @Implementation
    protected void onDrawFrame() {
        framesDrawn++;
    }

    @Implementation
    protected void onSurfacePause() {
        pauses++;
    }

    @Implementation
    protected void onSurfacePauseWithSecure() {
        securePauses++;
    }

    @Implementation
    protected boolean viewDidLoad() {
        return assets != null;
    }

    @Implementation
    protected int isInstallEnd() {
        return installEnd;
    }

    @Implementation
    protected void saveDataInstallUpdate(String installPath) {
        this.installPath = installPath;
    }

    @Implementation
    protected void handleOpenURL(String scheme, String query) {
        urlScheme = scheme;
        urlQuery = query;
    }

    @Implementation
    protected void texReloadAll() {
        textureReloads++;
    }

    @Implementation
    protected void ringerModeChanged(int ringerMode) {
        ringerModes.add(ringerMode);
    }

    @Implementation
    protected void applicationWillTerminate(boolean terminate) {
        terminated = terminate;
    }

    /** Masks each blocked word with '*'; null when the text holds none. */
    @Implementation
    protected String padVulgarityCheck(String text) {
        String masked = text;
        for (String word : BLOCKED_WORDS) {
            masked = masked.replace(word, "*".repeat(word.length()));
        }
        return masked.equals(text) ? null : masked;
    }

    /** The text without the characters outside UCS-2. */
    @Implementation
    protected String izUtf8GetUcs2Code(String text) {
        StringBuilder ucs2 = new StringBuilder();
        text.codePoints().filter(c -> c <= 0xFFFF).forEach(ucs2::appendCodePoint);
        return ucs2.toString();
    }

    /** Refuses a replacement that holds a line break. */
    @Implementation
    protected boolean textFieldShouldChangeCharactersInRange(int start, int count, String replacement, String previousText) {
        return !replacement.contains("\n");
    }

    /** Writes the text cut to TEXT_LIMIT and returns the cursor shift that the cut causes. */
    @Implementation
    protected int textFieldDidChange(String text, StringBuffer result) {
        result.append(text, 0, Math.min(text.length(), TEXT_LIMIT));
        return result.length() - text.length();
    }

    @Implementation
    protected int izCrcCalc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return (int) crc.getValue();
    }
}
