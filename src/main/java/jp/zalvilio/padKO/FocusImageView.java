/*
 * Latches focused to true the first time its window gains focus; losing focus never resets it
 * here.
 */
package jp.zalvilio.padKO;

import android.content.Context;
import android.widget.ImageView;

class FocusImageView extends ImageView {
    public boolean focused = false;

    FocusImageView(Context context) {
        super(context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) focused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }
}
