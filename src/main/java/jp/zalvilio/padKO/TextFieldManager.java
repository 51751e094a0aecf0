/*
 * Holds text for an EditText that may not exist yet and, once it exists, filters every edit
 * through AppDelegate. Text set before createEditText is kept in pendingText and copied into the
 * field on creation; afterwards getText reads the field. attachWatcher must follow createEditText,
 * and its listener path casts the context to AppDelegate.
 */
package jp.zalvilio.padKO;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class TextFieldManager {

    public EditText editText = null;
    private TextChangeWatcher watcher;
    private String pendingText = "";
    private Context context;

    public TextFieldManager(Context context) {
        this.context = context;
    }

    /**
     * Starts with pendingText, empty unless setPendingText ran, places the cursor at its end, then
     * clears pendingText so the field becomes the only source.
     */
    public void createEditText() {
        editText = new EditText(context);
        if (null != pendingText) {
            editText.setText(pendingText);
            editText.setSelection(0, editText.length());          // 全選択
            editText.setSelection(pendingText.length());
            pendingText = null;
        }

    }

    public void attachWatcher(boolean _useListener) {
        if (_useListener) {
            watcher = new TextChangeWatcher((AppDelegate)context);
            editText.addTextChangedListener(watcher);
        }
    }

    /**
     * Ignored once the EditText exists.
     */
    public void setPendingText(String _txt) {
        if (editText == null) {
            pendingText = new String(_txt);
        }
    }

    public String getText()
    {
        String rc = pendingText;
        if (null != editText) {
            rc = editText.getText().toString();
        }
        return rc;
    }

    @Override
    public void finalize() {
        editText = null;
    }


    /**
     * Per edit: beforeTextChanged saves the old text, onTextChanged asks the delegate whether the
     * inserted characters are allowed, and afterTextChanged either applies the delegate's rewrite
     * or restores the old text.
     */
    class TextChangeWatcher implements TextWatcher {
        boolean shouldChange;
        String previousText;
        AppDelegate delegate;

        public TextChangeWatcher(AppDelegate delegate){
            this.delegate = delegate;
            this.previousText = null;
            shouldChange = false;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            previousText = s.toString();
            shouldChange = false;
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            shouldChange = delegate.textFieldShouldChangeCharactersInRange(start, count, s.toString().substring(start, start + count), previousText);

        }

        public void afterTextChanged(Editable s) {
            if (shouldChange) {
                StringBuffer strBuff = new StringBuffer();
                String strSrc = s.toString();

                // The delegate writes the wanted text into strBuff and returns how far the cursor
                // should move; if that text equals the current one nothing is set.
                int cursorShift = delegate.textFieldDidChange(strSrc, strBuff);

                String strOut = strBuff.toString();
                if (!strSrc.equals(strOut)) {

                    if (editText.getVisibility() != View.VISIBLE) {
                        editText.setVisibility(View.VISIBLE);
                    }

                    // Example: cursor at 5 with shift -2 gives 3; results outside 0 to the new
                    // length are clamped below.
                    int sel_pos = cursorShift + editText.getSelectionStart();

                    editText.setText(strOut);

                    if (sel_pos > strOut.length())
                        sel_pos = strOut.length();
                    else if (sel_pos < 0)
                        sel_pos = 0;

                    editText.setSelection(0, strOut.length());          // 全選択
                    editText.setSelection(sel_pos);
                }
            } else {
                // A rejected edit puts back the saved text, keeping the cursor where it was when
                // it still fits.
                int sel_pos = editText.getSelectionStart();
                // setText runs this watcher again, which clears previousText.
                String restored = previousText;

                editText.setText(restored);

                if (!TextUtils.isEmpty(restored)) {
                    if (sel_pos > restored.length())
                        sel_pos = restored.length();
                    editText.setSelection(0, restored.length());          // 全選択
                    editText.setSelection(sel_pos);
                }
            }
            // Reset so the next edit starts without stale state.
            previousText = null;
            shouldChange = false;
        }

    }

}
