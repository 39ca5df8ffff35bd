package com.pelretia.andnewringtones;

import static org.junit.Assert.assertEquals;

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
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        AspectRatioImageView byWidth = measured("width",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = measured("height",
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(160, byHeight.getMeasuredWidth());
        assertEquals(80, byHeight.getMeasuredHeight());

        AspectRatioImageView both = measured("width|height",
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }
}
