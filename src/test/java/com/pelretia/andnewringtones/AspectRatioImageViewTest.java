/*
 * Measures AspectRatioImageView against a 200 by 100 bitmap, a 2:1 ratio, so every expected size
 * follows from one given side. The adjust attribute names the side that is computed from the
 * other. The second test adds a reference id that matches no ancestor and expects the plain
 * result.
 */
package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private AspectRatioImageView measured(String adjust, int widthSpec, int heightSpec) {
        return measured(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build(), widthSpec, heightSpec);
    }

    /**
     * Attaches the view to an activity when given one, so that the reference id lookup has a
     * parent chain; with the application context the view stays detached.
     */
    private AspectRatioImageView measured(Context context, AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        if (context instanceof Activity) ((Activity) context).setContentView(view);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        // A width fixed at 300 gives a height of 300 / 2 = 150.
        AspectRatioImageView byWidth = measured("width",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // A height fixed at 80 gives a width of 80 * 2 = 160.
        AspectRatioImageView byHeight = measured("height",
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(160, byHeight.getMeasuredWidth());
        assertEquals(80, byHeight.getMeasuredHeight());

        // Both sides are limited: a width of 400 would need a height of 200, which is over the 100
        // allowed, so the height stops at 100 and the width follows at 200.
        AspectRatioImageView both = measured("width|height",
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aReferenceIdThatNoAncestorHasLeavesTheSpaceUnlimited() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.referenceId, "@id/refresh").addAttribute(R.attr.widthRatio, "0.5").build();
        // Same 300-wide spec as the plain width case and the same 300 by 150 result: the unmatched
        // reference and its 0.5 ratio leave the size as the drawable's ratio sets it.
        AspectRatioImageView view = measured(activity, attrs,
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
