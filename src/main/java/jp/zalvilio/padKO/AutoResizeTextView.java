/*
 * Shrinks its text size one pixel at a time after each layout until the text fits the view's
 * width, stopping at a floor of 24 pixels.
 */
package jp.zalvilio.padKO;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

//フォントサイズの自動リサイズ TextView
class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context) {
        super(context);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitTextToWidth();
    }

    private void fitTextToWidth() {
        Paint myPaint = new Paint();
        int viewWidth = this.getWidth();
        float defaultSize = this.getTextSize();
        myPaint.setTextSize(defaultSize);
        float realSize = myPaint.measureText(this.getText().toString());

        while (viewWidth < realSize) {
            // Example: a 30px text still too wide at 25px steps down to 24, then this check sets
            // 24 and stops; a view already at 20px keeps 20, since no size below its own is
            // forced.
            if (24 >= defaultSize) { // 24 は最小フォントサイズ
                defaultSize = Math.min(24, this.getTextSize());
                break;
            }
            defaultSize--;
            myPaint.setTextSize(defaultSize);
            realSize = myPaint.measureText(this.getText().toString());
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
    }

}
