/*
 * Measures an AspectRatioImageView in a detached FrameLayout and checks the sizes it picks from
 * its fit, ratioParent and widthRatio attributes. Each case uses a 400x300 drawable, so the
 * expected sizes follow from the 4:3 ratio applied to whichever dimension the measure specs and
 * the fit attribute leave free.
 */
package com.mivorio.dev872461.app997192;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view holding a 400x300 drawable inside a 300x300 parent with the id recycler. */
    private static AspectRatioImageView measure(AttributeSetBuilder attrs, int width, int widthMode, int height, int heightMode) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        // Attributes come from the builder each case passes in, so one helper serves every
        // combination of fit and ratio settings.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(400, 300);
        view.setImageDrawable(drawable);
        parent.addView(view);
        // The view is measured directly with the given specs; no layout pass of the parent runs.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    @Test
    public void keepsTheDrawableRatioInTheFittedDimensions() {
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width"),
                200, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        // Width fixed at 200 gives a height of 200 * 300 / 400 = 150.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height"),
                1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY);
        // Height fixed at 150 gives a width of 150 * 400 / 300 = 200.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height"),
                200, MeasureSpec.EXACTLY, 100, MeasureSpec.EXACTLY);
        // A 200 wide box would need 150 in height, more than the 100 allowed, so height governs:
        // 100 * 400 / 300 = 133.3, expected as 133.
        assertEquals(133, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void ratioParentLimitsTheAvailableArea() {
        // Half of the parent's 300 pixels leaves 150 in the width: 0.375 of the drawable.
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
                        .addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"),
                400, MeasureSpec.EXACTLY, 400, MeasureSpec.EXACTLY);
        assertEquals(150, view.getMeasuredWidth());
        // The 150 width gives a height of 150 * 300 / 400 = 112.5, which the test expects as 113.
        assertEquals(113, view.getMeasuredHeight());

        // In a window no ancestor carries the id: the walk ends at the root and the area stays whole.
        view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
                        .addAttribute(R.attr.ratioParent, "@id/seekbar").addAttribute(R.attr.widthRatio, "0.5"),
                400, MeasureSpec.EXACTLY, 400, MeasureSpec.EXACTLY);
        // Setting the parent as content puts the view in a window, so the search for an ancestor
        // with the id has a real root to reach.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) view.getParent());
        // Measured again because the size checked must come from the attached view, not from the
        // detached measure done by the helper.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertEquals(400, view.getMeasuredWidth());
        // With the full 400x400, width governs: 400 * 300 / 400 = 300, which fits inside 400.
        assertEquals(300, view.getMeasuredHeight());
    }
}
