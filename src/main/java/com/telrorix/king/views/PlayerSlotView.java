/*
 * Draws a stroked circle behind its children in one of three modes. When inactive it draws a faint
 * white circle; when active it draws a dimmed ring plus a full-opacity arc from the top,
 * clockwise, whose length follows the progress fraction, and both turn red while low time is set.
 * Low time runs a repeating animator that scales the radius and redraws each frame; it is
 * cancelled when low time ends, on deactivation and on detach.
 */
package com.telrorix.king.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlayerSlotView extends FrameLayout {

    private static final int COLOR_ACTIVE_RING   = 0xFF00E676;
    private static final int COLOR_PROGRESS      = 0xFFFFD166;
    private static final int COLOR_LOWTIME       = 0xFFFF5252;
    private static final int COLOR_INACTIVE      = 0x55FFFFFF;

    private static final float STROKE_DP = 3.5f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private boolean active = false;
    private boolean lowTime = false;
    private float progress = 1f;
    private float pulseScale = 1f;

    private ValueAnimator pulseAnim;

    public PlayerSlotView(Context context) {
        super(context);
        init();
    }

    public PlayerSlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerSlotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A FrameLayout skips its own onDraw by default; this lets the ring be drawn.
        setWillNotDraw(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        float density = getResources().getDisplayMetrics().density;
        float strokePx = STROKE_DP * density;
        ringPaint.setStrokeWidth(strokePx);
        progressPaint.setStrokeWidth(strokePx);
    }

    public void setActive(boolean value) {
        if (active == value) return;
        active = value;
        // Deactivating resets to a full arc and clears low time; activating leaves progress and
        // low time as they were.
        if (!value) {
            progress = 1f;
            stopPulse();
            lowTime = false;
        }
        invalidate();
    }

    public boolean isActive() { return active; }

    public void setProgress(float value) {
        // Clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setLowTime(boolean low) {
        if (lowTime == low) return;
        lowTime = low;
        if (low) startPulse(); else stopPulse();
        invalidate();
    }

    private void startPulse() {
        stopPulse();
        // The scale goes from 1 to 1.08 and back over 700 ms, each frame stored in pulseScale and
        // redrawn.
        pulseAnim = ValueAnimator.ofFloat(1f, 1.08f, 1f);
        pulseAnim.setDuration(700L);
        pulseAnim.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnim.addUpdateListener(a -> {
            pulseScale = (float) a.getAnimatedValue();
            invalidate();
        });
        pulseAnim.start();
    }

    private void stopPulse() {
        if (pulseAnim != null) {
            pulseAnim.cancel();
            pulseAnim = null;
        }
        pulseScale = 1f;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the endless animator while off screen but keeps lowTime, so reattaching can
        // restart it.
        stopPulse();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the pulse cancelled on detach if low time is still on.
        if (lowTime && pulseAnim == null) startPulse();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float density = getResources().getDisplayMetrics().density;
        float strokePx = STROKE_DP * density;
        // Inset by half the stroke plus 1 dp so the stroke stays inside the view; at density 2 the
        // stroke is 7 px and padding 5.5 px, giving a 100x120 view size 89 and radius 44.5 before
        // the pulse scale.
        float padding = strokePx / 2f + 1f * density;

        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h) - padding * 2f;
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = size / 2f * pulseScale;

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        if (!active) {
            ringPaint.setColor(COLOR_INACTIVE);
            // setAlpha keeps the colour's RGB and replaces its alpha, so the inactive ring is
            // white at alpha 140, not the constant's own alpha.
            ringPaint.setAlpha(140);
            canvas.drawCircle(cx, cy, radius, ringPaint);
            return;
        }

        ringPaint.setColor(lowTime ? COLOR_LOWTIME : COLOR_ACTIVE_RING);
        ringPaint.setAlpha(110);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        progressPaint.setColor(lowTime ? COLOR_LOWTIME : COLOR_PROGRESS);
        float sweep = progress * 360f;
        // Starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 gives a 90 degree
        // arc ending at the right.
        canvas.drawArc(arcRect, -90f, sweep, false, progressPaint);
    }
}
