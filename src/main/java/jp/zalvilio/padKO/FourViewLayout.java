package jp.zalvilio.padKO;

class FourViewLayout {
    TiledBackgroundView leftView, topView, rightView, bottomView;

    FourViewLayout(TiledBackgroundView left, TiledBackgroundView top,
                   TiledBackgroundView right, TiledBackgroundView bottom) {
        leftView = left;
        topView = top;
        rightView = right;
        bottomView = bottom;
    }

    public void layoutViews(int whole_width, int whole_height, int view_width, int view_height, int width_gap, int height_gap) {
        leftView.setScrollAndBounds(-1, whole_height, 0, 0,
                view_width, whole_height);

        topView.setScrollAndBounds(-1, whole_height, view_width + width_gap, 0,
                whole_width, whole_height);

        rightView.setScrollAndBounds(whole_width, -1, view_width, 0,
                whole_width, view_height);

        bottomView.setScrollAndBounds(whole_width, -1, view_width, view_height + height_gap,
                whole_width, whole_height);
    }

    public void invalidateViews() {
        leftView.invalidate();
        topView.invalidate();
        rightView.invalidate();
        bottomView.invalidate();
    }
}
