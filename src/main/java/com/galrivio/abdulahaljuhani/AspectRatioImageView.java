/*
 * Sizes an ImageView from its drawable's intrinsic size. The constructor reads the aspectScale bit
 * set, an optional ancestor id and the width and height ratios once. onMeasure first limits the
 * available content box to a fraction of that ancestor's size. It then picks a scaling case and
 * passes exact measure specs to ImageView.onMeasure. Padding is subtracted before scaling and
 * added back afterwards.
 */
package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView whose dimensions are adjusted based on image's aspect ratio.
 * 1. The maximum available screen real estate is used.
 * 2. If scaleByWidth is set (XML attribute), the height is adjusted to the image's aspect ratio.
 * 3. If scaleByHeight is set (XML attribute), the width is adjusted to the image's aspect ratio.
 * 4. If both scaleByWidth and scaleByHeight are set, the aspect ratio is maintained when width and height is adjusted.
 */

public class AspectRatioImageView extends ImageView {

    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    private final int    ratioReferenceId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        //noinspection ConstantConditions
        super(context, attrs, defStyleAttr);

        // No default style resource is given, so unset attributes fall back to the defaults passed
        // to each getter below.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // aspectScale is a bit set: 1 scales by width, 2 by height, and 3 sets both.
        scaleByWidth  = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
        scaleByHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;

        // The View.NO_ID default turns off the ancestor lookup in onMeasure.
        ratioReferenceId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_ratioReference, View.NO_ID);
        widthRatio  = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //noinspection unused
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        //noinspection unused
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        //noinspection unused
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        //noinspection unused
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPaddings = getPaddingLeft() + getPaddingRight();
        int verticalPaddings = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the mode, so AT_MOST and EXACTLY are treated the same
        // here.
        double availableWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
        double availableHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;

        // The lookup runs only when a reference id is set and at least one ratio differs from 1,
        // because both ratios at 1 cannot narrow anything beyond the parent's own spec.
        if (ratioReferenceId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            // Walks up the ancestors until the parent is no longer a View, and uses only the first
            // ancestor with a matching id.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View view = (View) parent;
                if (view.getId() == ratioReferenceId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the measured size is used instead, which may come from an
                        // earlier pass or be 0.
                        double referenceWidth   = layoutParams.width  > 0 ? layoutParams.width  : view.getMeasuredWidth();
                        double referenceHeight  = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        // Example: reference width 1000, widthRatio 0.5 and padding 20 give a
                        // constrained width of 480. It is applied only if it is positive and
                        // smaller than the current available width.
                        double constrainedWidth = referenceWidth * widthRatio  - horizontalPaddings;
                        double constrainedHeight= referenceHeight * heightRatio - verticalPaddings;

                        if (constrainedWidth > 0 && availableWidth > constrainedWidth) {
                            availableWidth = constrainedWidth;
                        }

                        if (constrainedHeight > 0 && availableHeight > constrainedHeight) {
                            availableHeight = constrainedHeight;
                        }
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }
            }
        }


        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else if (scaleByWidth && scaleByHeight) // Case 4 - adjust both width and height
        {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();

            // Drawables with no intrinsic size report -1, and a zero or negative size cannot give
            // a ratio, so default measuring is used.
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }else {
                // The smaller of the two scale factors keeps the whole image inside both limits.
                // Example: a 200x100 drawable in 600x200 gives min(3, 2) = 2, so the content size
                // is 400x200.
                double factor = Math.abs(availableWidth / drawableWidth);
                factor = Math.min(factor, Math.abs(availableHeight / drawableHeight));
                double newWidth = drawableWidth * factor;
                double newHeight = drawableHeight * factor;

                // Adding 0.5 before truncating rounds to the nearest pixel for non-negative sizes.
                int width  = (int) (newWidth  + 0.5);
                int height = (int) (newHeight + 0.5);

                width  += horizontalPaddings;
                height += verticalPaddings;

                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }else if (scaleByWidth) // Case 2 - adjust height to keep image's aspect ratio
        {
            double drawableWidth = drawable.getIntrinsicWidth();

            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }else {
                double drawableHeight = drawable.getIntrinsicHeight();
                // Example: a 300x200 drawable with 600 available width gives a height of 400, and
                // vertical padding is then added.
                double newHeight = drawableHeight * availableWidth / drawableWidth;
                int height = (int)(newHeight + 0.5);
                height += verticalPaddings;

                // Only the height is forced; the incoming width spec is passed through unchanged.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }else if (scaleByHeight) // Case 3 - adjust width to keep image's aspect ratio
        {
            double drawableHeight = drawable.getIntrinsicHeight();

            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }else {
                double drawableWidth = drawable.getIntrinsicWidth();
                // Mirrors the width case: a 300x200 drawable with 100 available height gives a
                // width of 150.
                double newWidth = drawableWidth * availableHeight / drawableHeight;
                int width = (int)(newWidth + 0.5);
                width += horizontalPaddings;

                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }else {
            // With neither aspectScale bit set, the view measures like a plain ImageView, apart
            // from the ancestor limit that is computed but not used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
