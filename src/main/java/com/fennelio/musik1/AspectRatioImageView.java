/*
 * Measures an image view so its size follows the drawable's aspect ratio. The constructor reads
 * the adjustment flags, an optional ancestor id and two ratios from the XML attributes. onMeasure
 * first takes the space offered minus padding. It can then cap that space by the anchor ancestor's
 * size times the ratios. Last, it derives one or both dimensions from the drawable's intrinsic
 * size and passes exact specs to ImageView.
 */
package com.fennelio.musik1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This class extends the normal ImageView to override onMeasure so the view is
 * measured according to the image aspect ratio, optionally limited by the size
 * of an anchor parent view.
 *
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int     anchorViewId;
    private final double  widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so theme styles can supply these
        // attributes too.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectAdjust holds flags: 0x1 derives the height from the width, 0x2 the width from the height
        heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x1) == 0x1;

        widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x2) == 0x2;


        // The anchor is only searched for when this id is set and at least one ratio differs from
        // 1; with both ratios at 1 it is ignored.
        anchorViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Ancestors are walked upward until one has the anchor id; if none matches, the loop ends
        // at a null parent and the offered sizes stay as they are.
        if (anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // See if we can find the view for the anchorId as a parent
            View anchorView = (View) this.getParent();
            ViewGroup.LayoutParams layoutParams;
            double temp;
            while (anchorView != null) {
                if (anchorView.getId() == anchorViewId) {
                    layoutParams = anchorView.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width means a fixed size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used for them. For
                        // example, width 400, ratio 0.5 and padding 20 give 180, which replaces
                        // maxWidth only if it is positive and smaller.
                        temp = layoutParams.width > 0 ? (layoutParams.width * widthRatio) - paddingWidth :
                               (anchorView.getMeasuredWidth() * widthRatio) - paddingWidth;
                        maxWidth = (temp > 0 && maxWidth > temp) ? temp : maxWidth;

                        temp = layoutParams.height > 0 ? (layoutParams.height * heightRatio) - paddingHeight :
                               (anchorView.getMeasuredHeight() * heightRatio) - paddingHeight;
                        maxHeight = (temp > 0 && maxHeight > temp) ? temp : maxHeight;
                    }
                    break;
                }
                anchorView = (View) anchorView.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // With both flags set, the image is fitted inside both limits by taking the
                    // smaller scale. For example, a 300x300 limit and a 600x400 drawable give
                    // scales 0.5 and 0.75, so the result is 300x200 plus padding.
                    double widthScale = Math.abs(maxWidth / width);
                    double heightScale = Math.abs(maxHeight / height);
                    double scale = widthScale < heightScale ? widthScale : heightScale;

                    // Adding .5 rounds to the nearest pixel before the int cast. Padding is added
                    // back because measure specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scale * width + .5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (scale * height + .5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without a positive intrinsic size cannot give a ratio, so the
                    // default measurement is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    // Only the height is forced, and the width spec passes through unchanged. For
                    // example, a 200 limit on a 100x50 drawable gives scale 2 and a height of 100
                    // plus padding.
                    double scale = maxWidth / width;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (scale * drawable.getIntrinsicHeight() + .5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    double scale = maxHeight / height;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scale * drawable.getIntrinsicWidth() + .5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
