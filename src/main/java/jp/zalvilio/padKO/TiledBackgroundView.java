/*
 * Draws a repeated background bitmap inside the rectangle set by setScrollAndBounds. A positive
 * scrollY tiles the bitmap downward, otherwise a positive scrollX tiles it rightward; with
 * neither, nothing is tiled.
 */
package jp.zalvilio.padKO;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

class TiledBackgroundView extends ImageView {
    private int scrollX, scrollY, left, top, right, bottom;

    TiledBackgroundView(Context context) {
        super(context);
    }

    public void setScrollAndBounds(int x, int y, int l, int t, int r, int b) {
        scrollX = x;
        scrollY = y;
        left = l;
        top = t;
        right = r;
        bottom = b;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hasWidth = right - left > 0;
        boolean hasHeight = bottom - top > 0;
        // An empty or inverted rectangle draws nothing.
        if (!(hasWidth && hasHeight)) return;
        canvas.clipRect(left, top, right, bottom);
        Paint paint = new Paint();
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.screenspacebg);
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        // Scale the background to fill the strip, then tile it along the strip
        if (scrollY > 0) {
            // Only enlarges: a strip 200 wide and a 100x50 bitmap give ratio 2 and a 200x100 tile;
            // a narrower strip keeps the original size.
            if (right - left > bmp.getWidth()) {
                float ratio = (right - left) * 1.0f / bmp.getWidth();
                bmpHeight = (int) (ratio * bmpHeight);
                bmp = Bitmap.createScaledBitmap(bmp, (int) (ratio * bmpWidth), bmpHeight, false);
            }
            // Tiles start at y 0 and clipping hides what lies outside the rectangle; scrollY 1000
            // with 300-high tiles draws 1000/300+1 = 4, covering 1200.
            for (int i = 0, max = scrollY / bmpHeight + 1; i < max; ++i)
                canvas.drawBitmap(bmp, left, i * bmpHeight, paint);
        } else if (scrollX > 0) {
            if (bottom - top > bmp.getHeight()) {
                float ratio = (bottom - top) * 1.0f / bmp.getHeight();
                bmpWidth = (int) (ratio * bmpWidth);
                bmp = Bitmap.createScaledBitmap(bmp, bmpWidth, (int) (ratio * bmpHeight), false);
            }
            for (int i = 0, max = scrollX / bmpWidth + 1; i < max; ++i)
                canvas.drawBitmap(bmp, i * bmpWidth, top, paint);
        }
    }
}
