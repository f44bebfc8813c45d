/*
 * Draws a red stroked timer figure driven by a performance fraction: a fixed tick and a moving
 * tick on a clock oval, plus an arc wick that shrinks as the fraction grows. onLayout sizes both
 * rectangles as fractions of the view bounds and onDraw reads them, so drawing relies on a layout
 * pass having run first. The fraction comes from the styleable attribute or from
 * setBombPerformance, which triggers a redraw.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.fc.peru.R;

public class BombAnimation extends View{
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    float mPerformance;
    private RectF mClockRect;
    private RectF mWickRect;

    public float getBombPerformance()         { return mPerformance; }
    public void setBombPerformance(float p)   {
        mPerformance = p;
        invalidate();
        requestLayout();
    }

    public BombAnimation(Context context) {
        super(context);

        int strokeWidth = 4;
        // Converts 4 dp to pixels so the stroke thickness scales with screen density.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, getResources().getDisplayMetrics());
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#fb0007"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(px);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.mWidth = r-l;
        this.mHeight = b-t;

        this.mClockRect = new RectF(
                mWidth * .250f, mHeight * .583f,
                mWidth * .650f, mHeight * .840f
        );

        this.mWickRect = new RectF(
                mWidth * .452f, mHeight * .240f,
                mWidth * .857f, mHeight * .500f
        );
    }

    public BombAnimation(Context context, AttributeSet attrs){
        super(context, attrs);

        int strokeWidth = 4;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, getResources().getDisplayMetrics());
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BombAnimation, 0, 0);
        try {
            // Index 0 is the performance attribute; when it is absent the value is 0, which puts
            // the moving tick on the top tick and draws the whole wick.
            mPerformance = a.getFloat(
                    0,
                    0.0f
            );
        } finally {
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#fb0007"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(px);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw clock.
        canvas.drawArc(this.mClockRect, -90, 1, true, mPaint);
        // Each tick is a 1-degree sweep drawn with the center, so it shows as a radius line. With
        // mPerformance 0.25 the moving tick starts at -90 + 90 = 0 degrees, a quarter turn
        // clockwise from the fixed tick at the top.
        canvas.drawArc(this.mClockRect, -90 + (mPerformance * 360), 1, true, mPaint);

        // Draw wick.
        final Path path = new Path();
        // The wick starts at the left point of its oval and sweeps (1 - p) * 360 degrees: p 0.5
        // gives half an oval and p 1 gives none.
        path.arcTo(this.mWickRect, -180, (1-mPerformance) * 360, true);
        canvas.drawPath(path, mPaint);
    }
}
