package com.fennelio.musik1;

/**
 * The attribute sets that the app's own views read.
 */
public final class ViewResources {
    private ViewResources() {
    }

    public static final class Styleable {
        /** aspectAdjust, aspectHeightRatio, aspectParent, aspectWidthRatio, in this order */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
