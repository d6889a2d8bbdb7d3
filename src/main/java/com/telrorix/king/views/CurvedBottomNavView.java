/*
 * Draws a bar background whose top edge dips into a smooth notch centred across the width, with
 * rounded top corners and square bottom corners. The notch width and depth scale with the view's
 * width and height, while the corner radius is a fixed dp value converted to pixels. The outline
 * is rebuilt into one reused Path on each draw, then filled and outlined with that same shape.
 */
package com.telrorix.king.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telrorix.king.R;

public class CurvedBottomNavView extends View {

    private Paint bgPaint;
    private Paint strokePaint;
    private Path bgPath;

    private static final float NOTCH_WIDTH_RATIO = 0.28f;
    private static final float NOTCH_DEPTH_RATIO = 0.5f;
    private static final float CORNER_DP = 28f;

    public CurvedBottomNavView(Context context) {
        super(context);
        init();
    }

    public CurvedBottomNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvedBottomNavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(ContextCompat.getColor(getContext(), R.color.dice_card_bg));
        bgPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.card_border));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.5f));

        bgPath = new Path();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        float r = dp(CORNER_DP);
        // Worked example for a 1000x100 px view: half-width 140, so the notch spans x 360 to 640,
        // with depth 50 and control offset cp 77.
        float notchHalfWidth = w * NOTCH_WIDTH_RATIO / 2f;
        float cx = w / 2f;

        float left = cx - notchHalfWidth;
        float right = cx + notchHalfWidth;
        float depth = h * NOTCH_DEPTH_RATIO;
        float cp = notchHalfWidth * 0.55f;

        bgPath.reset();
        bgPath.moveTo(r, 0);
        // The flat top stops cp*0.6 before the notch (313.8 in the example), so the first curve
        // eases from level down to the lowest point (500, 50), and the second mirrors it back up
        // to 686.2.
        bgPath.lineTo(left - cp * 0.6f, 0);
        bgPath.cubicTo(left, 0f, cx - cp, depth, cx, depth);
        bgPath.cubicTo(cx + cp, depth, right, 0f, right + cp * 0.6f, 0f);
        bgPath.lineTo(w - r, 0);
        bgPath.quadTo(w, 0, w, r);
        bgPath.lineTo(w, h);
        bgPath.lineTo(0, h);
        bgPath.lineTo(0, r);
        bgPath.quadTo(0, 0, r, 0);
        bgPath.close();

        // The fill goes first and the stroke over it, so the border line traces the whole outline,
        // notch included, on top of the fill.
        canvas.drawPath(bgPath, bgPaint);
        canvas.drawPath(bgPath, strokePaint);
    }
}
