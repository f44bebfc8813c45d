/*
 * Draws a stroked arc that starts at twelve o'clock and runs clockwise for a fraction mPerformance
 * of a full circle. The arc is inset by a 6 dp margin and stroked 12 dp wide with round caps.
 * calculateTransitionAndAnime sets a start value, a target and a per-frame step of (bound - start)
 * / 80. Each onDraw then adds one step and invalidates again until the value comes within one step
 * of the target, so an animation lasts about 80 frames. mRect is built in onLayout, so drawing
 * depends on layout having run.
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

public class PerformanceCircle extends View {
    private Paint mPaint;
    private RectF mRect;
    /**
     * mPerformance is the drawn fraction of the circle, and transitionBound is the value an
     * animation moves it towards.
     */
    float mPerformance, transitionBound;
    float transitionFactor = 0;
    int mColor;

    private int mWidth, mHeight;
    private float mMargin;

    public PerformanceCircle(Context context){
        super(context);
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        // A stroke is centred on its path, so half of the 12 dp width falls outside mRect; a 6 dp
        // inset keeps that half inside the view bounds.
        mMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#000000"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

    public PerformanceCircle(Context context, AttributeSet attrs){
        super(context, attrs);

        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        mMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

        TypedArray a =
                context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.PerformanceCircle,
                        0,0
                );

        try{
            // Attribute index 0 is the performance and index 1 is the colour; the colour default
            // 0x000 equals 0, which is fully transparent.
            mPerformance = a.getFloat(0, 0);
            mColor = a.getColor(1, 0x000);
        }finally {
            // Recycling in finally returns the array even if a read throws.
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

    public float getCirclePerformance(){return mPerformance;}

    public int getCircleColor(){return mColor;}

    public void setCircleColor(int color){
        mColor = color;
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        mWidth = right - left;
        mHeight = bottom - top;

        // For example, a 120 px square view at density 2 has a 12 px margin, so mRect spans 12 to
        // 108 on both axes.
        mRect = new RectF(mMargin, mMargin, mWidth - mMargin, mHeight - mMargin);
    }


    public void calculateTransitionAndAnime(float start, float bound, int color){
        int duration = 80;
        mColor = color;
        mPerformance = start;
        transitionBound = bound;
        // The step is counted per frame; for example, start 0 and bound 0.75 give 0.75 / 80 =
        // 0.009375 added on each redraw.
        transitionFactor = (bound - start) / duration;
        mPaint.setColor(color);
        setWillNotDraw(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        Path arc = new Path();
        // The step is added before drawing, so even the first frame after a start has already
        // moved one step.
        mPerformance += transitionFactor;
        // a full 360 degree sweep would draw nothing, so stay just below it
        if(mPerformance >= 0.9999)
            mPerformance = 0.9999f;
        // -90 degrees is twelve o'clock and positive sweeps run clockwise, so 0.25 draws a quarter
        // circle ending at three o'clock.
        arc.arcTo(mRect, -90, 360 * mPerformance, true);
        canvas.drawPath(arc, mPaint);

        // Redraws continue until the value is within one step of the bound; then the step is
        // cleared, so later redraws leave the arc there. With transitionFactor 0 it stops after
        // one frame.
        if(Math.abs(mPerformance - transitionBound) > Math.abs(transitionFactor)){
            invalidate();
        }else{
            transitionFactor = 0;
        }
    }
}
