/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, driven by styled attributes
 * read once in the constructor. onMeasure first takes the content area from the incoming measure
 * specs. It may shrink that area to a fraction of a chosen ancestor's size. It then scales one or
 * both dimensions from the drawable's intrinsic size and hands exact specs to ImageView.onMeasure.
 * When there is no drawable, no match flag, or no usable intrinsic size, the original specs are
 * passed through unchanged.
 */
package com.bramedex.lampong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that matches width and/or height aspect ratio to drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int targetViewId;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // matchDimension is a bit mask: 1 matches width, 2 matches height and 3 matches both, so
        // each flag tests its own bit of the same value.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;
        // A value of -1 means no target ancestor, which skips the ancestor lookup in onMeasure
        // entirely.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingRight() + getPaddingLeft();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are content sizes with padding removed; padding is added back when the final specs
        // are built.
        double actualWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double actualHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        /*
         * Match instance dimensions against dimensions of View identified by targetViewId ...
         * ... if targetViewId set and any int'y-ratios != 1.
         */
        if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Climbs the parent chain until it finds the view whose id equals targetViewId; only
            // the first match is used.
            ViewParent parent = this.getParent();
            while (parent != null) {
                // The chain ends at a parent that is not a View, such as the view root, so the
                // lookup stops there without a match.
                if (!(parent instanceof View)) {
                    break;
                }
                View view = (View) parent;
                if (view.getId() == this.targetViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        double targetWidth;
                        double targetHeight;
                        // A positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the ancestor's
                        // last measured width.
                        if (lp.width > 0) {
                            targetWidth = lp.width;
                        }
                        else {
                            targetWidth = view.getMeasuredWidth();
                        }
                        // Example: a target width of 400 with widthRatio 0.5 and padding 20 gives
                        // 400*0.5-20 = 180 content pixels.
                        targetWidth = targetWidth*widthRatio - paddingWidth;
                        if (lp.height > 0) {
                            targetHeight = lp.height;
                        }
                        else {
                            targetHeight = view.getMeasuredHeight();
                        }
                        targetHeight = targetHeight*heightRatio - paddingHeight;
                        // The target only ever lowers the available size; a non-positive target or
                        // a larger one leaves the spec size in place.
                        if (targetWidth > 0 && actualWidth > targetWidth) {
                            actualWidth = targetWidth;
                        }
                        if (targetHeight > 0 && actualHeight > targetHeight) {
                            actualHeight = targetHeight;
                        }
                    }
                    // we did it; now break and perform any actual layout
                    // adjustments using the hints we gathered here
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable d = this.getDrawable();
        if ( null != d) {
            if (matchWidth && matchHeight) {
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicW > 0 && intrinsicH > 0) {
                    // Uses the smaller scale so the drawable fits both bounds; e.g. 200x300
                    // available for a 100x50 drawable gives min(2, 6) = 2, so 200x100 plus
                    // padding, both EXACTLY.
                    final double ratio = Math.min(Math.abs(actualWidth / intrinsicW), Math.abs(actualHeight / intrinsicH));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicW*ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(intrinsicH*ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
                // else, nothing to do; just call super-duper and be finished
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (matchWidth) {
                double intrinsicW = d.getIntrinsicWidth();
                if (intrinsicW > 0) {
                    // Height is derived from width and forced EXACTLY, while width keeps its
                    // original mode; e.g. width 200 with a 100x50 drawable gives height 100 plus
                    // padding.
                    heightMode = MeasureSpec.EXACTLY;
                    heightSize = (int)(0.5 + actualWidth*d.getIntrinsicHeight()/intrinsicW) + paddingHeight;
                    widthSize = (int)(0.5 + actualWidth) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                    return;
                }
                // else, nothing to do; just call super-duper and be finished
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (matchHeight) {
                double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicH > 0) {
                    // Mirror of the width case: width becomes EXACTLY and is derived from height
                    // times the drawable's width-to-height ratio.
                    widthMode = MeasureSpec.EXACTLY;
                    widthSize = (int)(0.5 + actualHeight*d.getIntrinsicWidth()/intrinsicH) + paddingWidth;
                    heightSize = (int)(0.5 + actualHeight) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                    return;
                }
                // else, nothing to do; just call super-duper and be finished
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // else, nothing to do; just call super-duper and be finished
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            // else, nothing to do; just call super-duper and be finished
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
