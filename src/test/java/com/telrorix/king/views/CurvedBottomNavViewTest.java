/*
 * Draws the bar into a 1080×168 bitmap with native graphics, then samples the middle column near
 * the top and the bottom.
 */
package com.telrorix.king.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.telrorix.king.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The bar's notch dips into its top edge and leaves the bottom edge whole. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurvedBottomNavViewTest extends TestSupport {

    @Test
    public void notchStaysInsideTheBar() {
        CurvedBottomNavView bar = new CurvedBottomNavView(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(168, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1080, 168);
        Bitmap b = Bitmap.createBitmap(1080, 168, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(b));
        // At x=540, the middle of 1080, the pixel 10 px down lies in the notch and stays
        // unpainted, while y=160, 8 px above the bottom, is filled.
        assertEquals(Color.TRANSPARENT, b.getPixel(540, 10));
        assertNotEquals(Color.TRANSPARENT, b.getPixel(540, 160));
    }
}
