/*
 * Measures an image view so its drawable keeps its aspect ratio, with flags that choose whether
 * the width, the height or both are fitted. It can also shrink the space it works in to a fraction
 * of a named ancestor's size. onMeasure first works out the content space: the spec sizes minus
 * padding, clamped by the ancestor when one is set. It then scales the drawable's intrinsic size
 * into that space and hands ImageView EXACTLY specs.
 */
package com.cymelin.Hussain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can scale itself by width, height or both in order to
 * maintain an image's aspect ratio. Also, if you want this ImageView to scale
 * within the dimensions of its parent, you can specify a ratio and the
 * parent's id.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit value 1 of the adjust attribute; when it is set alone, the width spec is kept and the
     * height is computed from the available width.
     */
    private final boolean adjustWidth;
    /**
     * Bit value 2 of adjust; when it is set alone, the height spec is kept and the width is
     * computed; with both bits set (adjust=3) the image is fitted inside both bounds.
     */
    private final boolean adjustHeight;
    /**
     * -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int     parentId;
    /**
     * Fraction of the ancestor's width to use, default 1.0; the lookup runs only when at least one
     * of the two ratios differs from 1.0.
     */
    private final double  widthRatio;
    private final double  heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(attrs,
                        R.styleable.AspectRatioImageView, defStyle, 0);
        // Example: adjust=3 gives 3&1=1 and 3&2=2, so both flags are true; the default 0 clears
        // both, and onMeasure then just defers to ImageView.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // All attributes are copied into final fields before the TypedArray is recycled, so
        // nothing reads it afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        int wMode = MeasureSpec.getMode(widthSpec);
        int hMode = MeasureSpec.getMode(heightSpec);
        int wSize = MeasureSpec.getSize(widthSpec);
        int hSize = MeasureSpec.getSize(heightSpec);

        // Padding is removed here so ratios and scaling apply to the content box, and it is added
        // back when the final specs are built.
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        double availableW = ((double) MeasureSpec.getSize(widthSpec)) - paddingW;
        double availableH =
                ((double) MeasureSpec.getSize(heightSpec)) - paddingH;

        // Walks up the tree to the first ancestor whose id equals parentId; the walk ends at that
        // match or at a parent that is not a View, so an id that is never found leaves the bounds
        // unchanged.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {

                if (parent.getId() == parentId) {

                    // An ancestor without layout params is still matched, so the break stops the
                    // walk, but it leaves the bounds as they are.
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double reqW = -1;
                        double reqH = -1;

                        // try getting width from parent layout params, if any
                        if (params.width > 0) {
                            // A fixed layout width (positive px) takes precedence; MATCH_PARENT
                            // and WRAP_CONTENT are negative and fall through to the measured
                            // width. Example: width 400, widthRatio 0.5, padding 20 gives reqW =
                            // 180.
                            reqW =
                                    ((((double) params.width) * widthRatio) - paddingW);
                        }

                        // try using parent measured width, if any
                        else {
                            // If the ancestor has not been measured yet, its measured width is 0,
                            // which makes reqW zero or negative, so it is ignored below.
                            reqW =
                                    (((double) parent.getMeasuredWidth() * widthRatio) - paddingW);
                        }

                        // try getting height from parent layout params, if any
                        if (params.height > 0) {
                            reqH =
                                    ((((double) params.height) * heightRatio) - paddingH);
                        }

                        // try using parent measured height, if any
                        else {
                            reqH =
                                    (((double) parent.getMeasuredHeight() * heightRatio) - paddingH);
                        }

                        // only apply new available width/height sizes where
                        // parent values are positive and within original bounds

                        if (reqW > 0 && availableW > reqW) {
                            availableW = reqW;
                        }

                        if (reqH > 0 && availableH > reqH) {
                            availableH = reqH;
                        }
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        // Without a drawable, or with neither flag set, measuring is left entirely to ImageView.
        Drawable d = this.getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = (double) d.getIntrinsicWidth();
                double intrinsicHeight = (double) d.getIntrinsicHeight();

                // Drawables with no intrinsic size, such as a plain color, report -1, so no ratio
                // exists and default measuring is used.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthSpec, heightSpec);
                }
                else {
                    // Example: available 300x300 and a 600x400 drawable give factors 0.5 and 0.75;
                    // 0.5 is kept, so the content is 300x200 and fits both bounds.
                    double scaleFactorX = Math.abs(availableW / intrinsicWidth);
                    double scaleFactorY =
                            Math.abs(availableH / intrinsicHeight);

                    // the smaller factor keeps both dimensions within the
                    // available bounds
                    double factor =
                            (scaleFactorX > scaleFactorY) ? scaleFactorY
                                    : scaleFactorX;
                    double w = intrinsicWidth * factor;
                    double h = intrinsicHeight * factor;

                    // apply rounding logic + padding offset to chosen
                    // width/height
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((w + 0.5)) + paddingW,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((h + 0.5)) + paddingH,
                                    MeasureSpec.EXACTLY));
                }
            }
            else if (adjustWidth) {
                double intrinsicWidth = (double) d.getIntrinsicWidth();

                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthSpec, heightSpec);
                }
                else {
                    // derive the height from the available width
                    double h = availableW * d.getIntrinsicHeight() / intrinsicWidth;
                    super.onMeasure(widthSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + h) + paddingH,
                                    MeasureSpec.EXACTLY));
                }
            }
            else if (adjustHeight) {
                double intrinsicHeight = (double) d.getIntrinsicHeight();

                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthSpec, heightSpec);
                }
                else {
                    // derive the width from the available height
                    double w = availableH * d.getIntrinsicWidth() / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                                (int) (0.5 + w) + paddingW,
                                MeasureSpec.EXACTLY), heightSpec);
                }
            }
            else {
                super.onMeasure(widthSpec, heightSpec);
            }
        }
        else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
