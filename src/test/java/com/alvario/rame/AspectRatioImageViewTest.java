/*
 * Builds an AspectRatioImageView that fits a 200 by 100 drawable both ways, with 10 pixels of
 * padding on each side, and checks that measuring keeps the 2:1 ratio inside the padding whichever
 * limit is tighter.
 */
package com.alvario.rame;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void fitsDrawableAspectRatioWithinGivenSpaceAndPadding() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);

        // width limits: 400 wide inside the padding, so 400 x 200
        view.measure(MeasureSpec.makeMeasureSpec(420, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(420, MeasureSpec.AT_MOST));
        // The padding adds 20 back each way: 400 + 20 = 420 and 200 + 20 = 220.
        assertEquals(420, view.getMeasuredWidth());
        assertEquals(220, view.getMeasuredHeight());

        // height limits: 100 high inside the padding, so 200 x 100
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.AT_MOST));
        // 120 - 20 leaves 100 high, so 200 wide, and 200 + 20 = 220 fits under the 1000 limit.
        assertEquals(220, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }
}
