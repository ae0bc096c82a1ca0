package com.mivorio.dev872461.app997192;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep the aspect ratio of its drawable in the width, the height or both.
 * The available area can also be limited to a fraction of the size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Reads the fit flags as a bit set: bit 1 keeps the ratio in the width, bit 2 in the
        // height. A value of 3 sets both flags.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        fitWidth = (a.getInt(0, 0) & 1) == 1;
        fitHeight = (a.getInt(0, 0) & 2) == 2;
        // An id of -1 means no ancestor limits the area. In that case the ratios are never used.
        ratioParentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    // Attributes

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Get the measurement specifications.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);                  // From the widthMeasureSpec.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);                // From the heightMeasureSpec.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);                  // From the widthMeasureSpec.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);                // From the heightMeasureSpec.

        // Find the extra space that this view itself takes up compared to the drawable image.
        int ourHorizontalPadding = getPaddingLeft() + getPaddingRight();
        int ourVerticalPadding = getPaddingTop() + getPaddingBottom();

        // Remove the padding from the available drawable image area.
        double hAvailable = MeasureSpec.getSize(widthMeasureSpec) - ourHorizontalPadding;
        double vAvailable = MeasureSpec.getSize(heightMeasureSpec) - ourVerticalPadding;

        // Find the parent view (we just hope the starting point is a view...).
        // See if there is one with the correct id.
        if (ratioParentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent = (View) this.getParent();
            View aor = null;

            // Walks up the parent chain until a view with the given id is found or the root is
            // passed. The root's parent is not a View, so the walk ends there.
            while(parent != null) {
                if (parent.getId() == ratioParentId) {
                    aor = parent;
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }

            if (aor != null) {
                // We have an object that can specify an aspect ratio.
                // When its layout parameters give an absolute size we use those,
                // if not we use its current measured width and height.
                double hRatio = 0.0;
                double vRatio = 0.0;

                ViewGroup.LayoutParams lp = aor.getLayoutParams();
                // A positive layout size is an absolute pixel size and is preferred. Zero or the
                // negative MATCH_PARENT and WRAP_CONTENT values fall back to the measured size,
                // which may still be zero before the ancestor has been measured.
                if (lp != null) {
                    if (lp.width > 0) {
                        hRatio = this.widthRatio * lp.width - ourHorizontalPadding;
                    } else {
                        hRatio = this.widthRatio * (aor.getMeasuredWidth()) - ourHorizontalPadding;
                    }

                    if (lp.height > 0) {
                        vRatio = heightRatio * lp.height - ourVerticalPadding;
                    } else {
                        vRatio = heightRatio * (aor.getMeasuredHeight()) - ourVerticalPadding;
                    }

                    // A limit of zero or less is ignored, so an unmeasured ancestor leaves the
                    // space given by the measure spec unchanged. The limit only ever shrinks the
                    // available area.
                    if (hRatio > 0 && hAvailable > hRatio)
                        hAvailable = hRatio;

                    if (vRatio > 0 && vAvailable > vRatio)
                        vAvailable = vRatio;
                }
            }
        }

        // Size the view to the drawable's aspect ratio in the dimensions selected by the
        // fit flags; without a drawable or a usable intrinsic size nothing is changed.
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {

            if (fitWidth && fitHeight) {
                double vActual = drawable.getIntrinsicHeight();
                double hActual = drawable.getIntrinsicWidth();

                if (hActual <= 0 || vActual <= 0) {
                    // The dimensions could not be read from the drawable.
                    // Do not make any changes.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Scale the drawable dimensions by the same factor so that they fit the available area.
                    // Adding 0.5 rounds to the nearest integer, since the conversion to int rounds down.
                    double hScale = Math.min(Math.abs(hAvailable / hActual), Math.abs(vAvailable / vActual));
                    int hSpec = MeasureSpec.makeMeasureSpec((int) (hActual * hScale + 0.5) + ourHorizontalPadding, MeasureSpec.EXACTLY);
                    int vSpec = MeasureSpec.makeMeasureSpec((int) (vActual * hScale + 0.5) + ourVerticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(hSpec, vSpec);
                }
            }
            else {
                if (fitWidth) {
                    double hActual = drawable.getIntrinsicWidth();
                    if (hActual <= 0) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    } else {
                        int actualVSpec;
                        int actualWidthSize;
                        double vActual = drawable.getIntrinsicHeight();
                        // Despite its name, this value is the height. The image height is the
                        // available width times height/width. For example, a width of 200 and a
                        // 400x300 drawable give 150 plus the vertical padding.
                        actualWidthSize = ((int)(hAvailable * vActual / hActual + 0.5)) + ourVerticalPadding;
                        actualVSpec = MeasureSpec.makeMeasureSpec(actualWidthSize, MeasureSpec.EXACTLY);
                        super.onMeasure(widthMeasureSpec, actualVSpec);
                    }
                }
                else {
                    if (fitHeight) {
                        double vActual = drawable.getIntrinsicHeight();

                        if (vActual <= 0) {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        } else {
                            int actualHSpec;
                            int actualHeightSize;
                            double hActual = drawable.getIntrinsicWidth();
                            // Despite its name, this value is the width. The image width is the
                            // available height times width/height, with the horizontal padding
                            // added back.
                            actualHeightSize = ((int)(vAvailable * hActual / vActual + 0.5)) + ourHorizontalPadding;
                            actualHSpec = MeasureSpec.makeMeasureSpec(actualHeightSize, MeasureSpec.EXACTLY);
                            super.onMeasure(actualHSpec, heightMeasureSpec);
                        }
                    }
                    else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        }
    }
}
