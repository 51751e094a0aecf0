/*
 * Positions four tiled strips around a content area of view_width by view_height, offset by
 * margin_x and margin_y inside the whole screen.
 */
package jp.zalvilio.padKO;

class FourViewLayout {
    TiledBackgroundView leftView, rightView, topView, bottomView;

    FourViewLayout(TiledBackgroundView left, TiledBackgroundView right,
                   TiledBackgroundView top, TiledBackgroundView bottom) {
        leftView = left;
        rightView = right;
        topView = top;
        bottomView = bottom;
    }

    /**
     * Left and right strips span the full height and tile vertically; top and bottom run from
     * margin_x to the right edge and tile horizontally, the -1 switching off the other axis in
     * TiledBackgroundView.
     */
    public void layoutViews(int whole_width, int whole_height, int margin_x, int margin_y, int view_width, int view_height) {
        leftView.setScrollAndBounds(-1, whole_height, 0, 0,
                margin_x, whole_height);

        rightView.setScrollAndBounds(-1, whole_height, margin_x + view_width, 0,
                whole_width, whole_height);

        topView.setScrollAndBounds(whole_width, -1, margin_x, 0,
                whole_width, margin_y);

        bottomView.setScrollAndBounds(whole_width, -1, margin_x, margin_y + view_height,
                whole_width, whole_height);
    }

    public void invalidateViews() {
        leftView.invalidate();
        rightView.invalidate();
        topView.invalidate();
        bottomView.invalidate();
    }
}
