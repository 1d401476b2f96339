package org.norretro.raspcucco.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * A zoomable map that marks two points given in source-image coordinates: the pin (red) and the
 * own position (blue). The markers are drawn once the image is ready.
 */
public class PinView extends SubsamplingScaleImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF mPin = null;
    private PointF mPinPos = null;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinBitmap(PointF pin) {
        mPin = pin;
        invalidate();
    }

    public void setPinPosBitmap(PointF pinPos) {
        mPinPos = pinPos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady())
            return;
        drawMarker(canvas, mPinPos, Color.BLUE);
        drawMarker(canvas, mPin, Color.RED);
    }

    private void drawMarker(Canvas canvas, PointF source, int color) {
        if (source == null)
            return;
        PointF view = sourceToViewCoord(source);
        float radius = 8 * getResources().getDisplayMetrics().density;
        mPaint.setColor(color);
        canvas.drawCircle(view.x, view.y, radius, mPaint);
    }
}
