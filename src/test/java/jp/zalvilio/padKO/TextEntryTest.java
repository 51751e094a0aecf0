/*
 * Tests the mail compose screen, the game's text field and AutoResizeTextView. Text checks and
 * edits go through the engine's native methods, which the ShadowAppDelegate shadow answers under
 * Robolectric. The screen is 1080 × 1920 dp at mdpi, so dp equal pixels. Native graphics mode
 * gives real text measurement, which AutoResizeTextView needs to fit its text.
 */
package jp.zalvilio.padKO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J4 mail compose screen, J5 the game's text field, J13 the auto-resizing text view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEntryTest {
    private AppDelegate app;
    private MailWriteView mail;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(AppDelegate.class).setup().get();
        mail = app.mailWriteView;
    }

    /**
     * reset() comes first so each open starts with an empty editor; the screen is laid out at 1080
     * × 1280 before it is shown.
     */
    private void open() {
        mail.reset();
        mail.setContent("guild@padko", "Careful", "Write to your guild", "Some words were replaced.");
        mail.resizeLayout(0, 0, 1080, 1280);
        mail.show();
    }

    @Test
    public void cleanMailIsSubmitted() {
        open();
        assertTrue(mail.isOpened());
        assertEquals(View.VISIBLE, mail.rootLayout.getVisibility());
        assertEquals("guild@padko", mail.recipientView.getText().toString());
        mail.editText.setText("see you at ten");
        mail.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A clean text closes the screen and marks it submitted, with the typed text kept for
        // getInputText.
        assertEquals(View.GONE, mail.rootLayout.getVisibility());
        assertFalse(mail.isOpened());
        assertTrue(mail.isSubmitted());
        assertEquals("see you at ten", mail.getInputText());
        assertEquals(5378, app.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void listedWordIsMaskedAndTheScreenStaysOpen() {
        open();
        // The blocked word "damn" is masked with four stars, and the emoji, a surrogate pair
        // outside UCS-2, is dropped, leaving "**** boss ". Because the text changed, the alert
        // opens and nothing is submitted.
        mail.editText.setText("damn boss \uD83D\uDE00");
        mail.doneButton.performClick();
        assertEquals("**** boss ", mail.editText.getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Careful", shadowOf(alert).getTitle().toString());
        assertEquals("Some words were replaced.", shadowOf(alert).getMessage().toString());
        assertTrue(mail.isOpened());
        assertFalse(mail.isSubmitted());
        assertEquals(View.VISIBLE, mail.rootLayout.getVisibility());
    }

    @Test
    public void cancelAndCloseLeaveTheSubmittedFlag() {
        open();
        mail.editText.setText("hi");
        // Submits first, so the cancel below is shown to keep the submitted flag, while close()
        // clears it and the recipient.
        mail.doneButton.performClick();
        mail.show();
        mail.cancelButton.performClick();
        assertFalse(mail.isOpened());
        assertTrue(mail.isSubmitted());
        mail.close();
        assertFalse(mail.isOpened());
        assertFalse(mail.isSubmitted());
        assertNull(mail.recipientText);
    }

    @Test
    public void resizeScalesTheFontUpTo20() {
        open();
        // The font scales with layout height against 960: 1280 / 960 × 14 ≈ 18.67 px.
        assertEquals(1280f / 960 * 14, mail.titleView.getTextSize(), 0.01f);
        assertEquals(24, mail.titleView.getPaddingTop());
        mail.editText.setText("half a line");
        mail.resizeLayout(0, 0, 1080, 1920);
        // At a height of 1920 the scale would give 1920 / 960 × 14 = 28, which is capped at 20.
        // The typed text survives the resize, and only open() clears it.
        assertEquals(20f, mail.doneButton.getTextSize(), 0.01f);
        assertEquals("half a line", mail.editText.getText().toString());
        open();
        assertEquals("", mail.editText.getText().toString());
    }

    @Test
    public void textFieldAsksTheEngineForEachEdit() {
        // Each edit goes to textFieldShouldChangeCharactersInRange and then textFieldDidChange.
        // The shadow refuses line breaks and cuts text to 12 characters.
        TextFieldManager field = new TextFieldManager(app);
        assertEquals("", field.getText());
        field.setPendingText("abc");
        assertEquals("abc", field.getText());
        field.createEditText();
        // Text set before the EditText existed is copied in, with the cursor at its end (3).
        field.attachWatcher(true);
        assertEquals("abc", field.editText.getText().toString());
        assertEquals(3, field.editText.getSelectionStart());

        field.editText.getText().append("d");
        assertEquals("abcd", field.getText());
        field.editText.getText().append("\n");
        assertEquals("abcd", field.getText()); // refused: the text before the edit is back
        assertEquals(4, field.editText.getSelectionStart());
        field.editText.setSelection(4);
        // "abcd" plus 12 letters is 16 characters; the engine keeps 12 and the cursor moves to 12.
        field.editText.getText().append("efghijklmnop");
        assertEquals("abcdefghijkl", field.getText()); // cut to the engine's limit of 12
        assertEquals(12, field.editText.getSelectionStart());
    }

    @Test
    public void autoResizeShrinksToFitButNotBelow24() {
        // Starting at 60 px in a 300 × 80 box, the view shrinks its text until a Paint of the same
        // size measures it within 300 px. It never goes below 24, which the longer sentence hits
        // even though it still overflows at that size.
        AutoResizeTextView text = new AutoResizeTextView(app);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
        text.setText("Stamina is full");
        text.layout(0, 0, 300, 80);
        float size = text.getTextSize();
        assertTrue(size < 60 && size > 24);
        Paint paint = new Paint();
        paint.setTextSize(size);
        assertTrue(paint.measureText("Stamina is full") <= 300);

        text.setText("Your stamina is full again, come back and play");
        text.layout(0, 0, 301, 80);
        assertEquals(24f, text.getTextSize(), 0f);
    }
}
