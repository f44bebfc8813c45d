/*
 * Draws a pie-style timer: a filled circle covering the whole view, with a wedge on top. The wedge
 * starts at twelve o'clock and sweeps clockwise 360 * mPerformance degrees, inset by
 * mPointerDistance on every side. There is no animation; setPerformance stores the value and
 * requests a redraw. Both rects are rebuilt in onLayout, so drawing depends on layout having run.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.fc.peru.R;

public class TimerView extends View {

    private Paint mBackgroundPaint;
    private Paint mPaint;
    int mStrokeColor;
    int mBackgroundColor;
    float mPerformance;
    private RectF mTimerRect, mCircleRect;
    private  int mWidth, mHeight;
    /**
     * mPointerDistance is an inset in pixels, read with getDimensionPixelSize, that shrinks the
     * wedge inside the background circle.
     */
    int mPointerDistance;

    public int getPointerDistance(){
        return mPointerDistance;
    }

    public void setPointerDistance(int mPointerDistance){
        this.mPointerDistance = mPointerDistance;
    }

    public int getBackgroundColor(){
        return mBackgroundColor;
    }

    @Override
    public void setBackgroundColor(int BackgroundColor){
        mBackgroundColor = BackgroundColor;
        mBackgroundPaint.setColor(mBackgroundColor);
        invalidate();
        requestLayout();
    }

    public int getStrokeColor(){return mStrokeColor;}

    public void setStrokeColor(int StrokeColor){
        mStrokeColor = StrokeColor;
        mPaint.setColor(mStrokeColor);
        invalidate();
        requestLayout();
    }

    public float getPerformance(){return mPerformance;}

    public void setPerformance(float performance){
        mPerformance = performance;
        invalidate();
        requestLayout();
    }


    public TimerView(Context context){
        super(context);

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        mWidth = right - left;
        mHeight = bottom - top;

        mCircleRect = new RectF(0, 0, mWidth, mHeight);
        // For example, a 100 px square view with a pointer distance of 10 gives a wedge rect from
        // 10 to 90.
        mTimerRect = new RectF(mPointerDistance, mPointerDistance, mWidth - mPointerDistance, mHeight - mPointerDistance);
    }


    public TimerView(Context context, AttributeSet attrs){
        super(context, attrs);

        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());


        TypedArray a =
                context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.TimerView,
                        0, 0);

        try{
            // Attribute index 1 is the performance, 2 the background colour and 0 the pointer
            // distance; a colour default of 0 is transparent.
            mPerformance = a.getFloat(1, 0);
            mBackgroundColor = a.getColor(2, 0x000);
            mPointerDistance = a.getDimensionPixelSize(0, 0);
        }finally {
            a.recycle();
        }

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        // FILL_AND_STROKE with a 4 dp stroke widens the wedge by half the stroke beyond
        // mTimerRect, and the round join rounds its corners.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Canvas treats a sweep of 360 or more as a full oval, so this draws the whole background
        // circle.
        canvas.drawArc(mCircleRect, 0, 361, true, mBackgroundPaint);
        // With performance 0.5 the sweep is 180 degrees, so the wedge runs from twelve o'clock to
        // six o'clock.
        canvas.drawArc(mTimerRect, -90, 360*mPerformance, true, mPaint);
    }
}
