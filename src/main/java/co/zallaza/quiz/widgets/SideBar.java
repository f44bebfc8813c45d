/*
 * Draws a vertical meter: a rounded background fills the view, and a rounded foreground rises from
 * the bottom to mPerformance times the view height. Plain rects drawn over the rounded shapes
 * square off corners. With orientation 1 only the top-right corner stays rounded; with any other
 * value only the top-left corner does. calculateTransitionAndAnime sets a start value, a target
 * and a per-frame step. onDraw adds that step on each frame and invalidates again until the value
 * reaches the target, then snaps to it. The sizes used for drawing come from onLayout.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.fc.peru.R;

public class SideBar extends View {

    private Paint mPaint;
    private Paint mBackgroundPaint;
    /**
     * mPerformance is the filled fraction of the height, measured from the bottom; it is not
     * clamped, so values above 1 put the fill top above the view.
     */
    float mPerformance;
    float mCornerRadius = 0;

    int mShapeColor;
    int mBackgroundColor;
    int mOrientation;
    float transitionFactor = 0;
    float transitionBound;

    private int mWidth, mHeight;

    public SideBar(Context context){
        super(context);

        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SideBar(Context context, AttributeSet attrs){
        super(context, attrs);

        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        TypedArray a =
                context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.SideBar,
                        0, 0);

        try{
            // Index mapping from the styleable: 2 is the shape colour, 3 the background colour, 0
            // the orientation and 1 the performance; colour defaults of 0 are transparent.
            mShapeColor = a.getColor(2, 0x000);
            mBackgroundColor = a.getColor(3, 0x000);
            mOrientation = a.getInt(0, 0);
            mPerformance = a.getFloat(1, 0);
        }finally {
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(mShapeColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public int getSideBarShapeColor(){
        return mShapeColor;
    }

    public void setSideBarShapeColor(int ShapeColor){
        mShapeColor = ShapeColor;
        mPaint.setColor(mShapeColor);
        invalidate();
        requestLayout();
    }

    public int getSideBarBackgroundColor(){
        return mBackgroundColor;
    }

    public void setSideBarBackgroundColor(int BackgroundColor){
        mBackgroundColor = BackgroundColor;
        // This setter does not invalidate, so the new colour appears on the next redraw triggered
        // elsewhere.
        mBackgroundPaint.setColor(mBackgroundColor);
    }

    public int getSideBarOrientation(){
        return mOrientation;
    }

    public void setSideBarOrientation(int orientation){
        // Orientation is read only in onDraw, and this setter does not request a redraw.
        mOrientation = orientation;
    }

    public float getSideBarPerformance(){
        return mPerformance;
    }

    public void setSideBarPerformance(float performance){
        mPerformance = performance;
        invalidate();
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        mWidth = right - left;
        mHeight = bottom - top;
    }


    public void calculateTransitionAndAnime(float start, float bound, int duration){
        mPerformance = start;
        transitionBound = bound;
        // duration counts frames: start 0, bound 0.6 and duration 30 give a step of 0.02; duration
        // must be positive, because 0 makes the float step infinite or NaN.
        transitionFactor = (bound - start) / (float)duration;
        setWillNotDraw(false);
        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas){
        // The step is applied before painting, so each frame shows the value after that frame's
        // step.
        mPerformance += transitionFactor;
        if(mOrientation == 1){

            Rect bar = new Rect(0, 0, mWidth, mHeight);
            RectF barRect = new RectF(bar);
            canvas.drawRoundRect(barRect, mCornerRadius, mCornerRadius, mBackgroundPaint);

            Rect bar2 = new Rect(0, 0, mWidth/2, mHeight);
            RectF barRect2 = new RectF(bar2);
            // Covering the left half with a plain rect squares off the background's left corners.
            canvas.drawRect(barRect2, mBackgroundPaint);

            // A bottom strip one corner radius tall squares off the bottom-right corner.
            Rect bar4 = new Rect(0, mHeight - (int)mCornerRadius, mWidth, mHeight);
            RectF barRect4 = new RectF(bar4);
            canvas.drawRect(barRect4, mBackgroundPaint);

            // The fill top is height * (1 - performance); with height 200 and performance 0.3 it
            // is 140, giving 60 px of fill.
            Rect fullbar = new Rect(0, (int)(mHeight * (1-mPerformance)), mWidth, mHeight);
            RectF fullbarRect = new RectF(fullbar);
            canvas.drawRoundRect(fullbarRect, mCornerRadius, mCornerRadius, mPaint);

            Rect fullbar3 = new Rect(0, (int)(mHeight * (1-mPerformance)), mWidth/2, mHeight);
            RectF fullbarRect3 = new RectF(fullbar3);
            // Squares off the left corners of the fill, as the left-half rect does for the
            // background.
            canvas.drawRect(fullbarRect3, mPaint);

            // This is the midpoint between the fill top and the bottom: 140 + 60 / 2 = 170 in the
            // example. Painting square from there down removes the fill's bottom rounding.
            float newHeight =  mHeight*(1-mPerformance) + (mHeight - mHeight*(1-mPerformance))/2;

            Rect fullbar2 = new Rect(0, (int)newHeight, mWidth, mHeight);
            RectF fullbarRect2 = new RectF(fullbar2);
            canvas.drawRect(fullbarRect2, mPaint);
        }else{
            Rect bar = new Rect(0, 0, mWidth, mHeight);
            RectF barRect = new RectF(bar);
            canvas.drawRoundRect(barRect, mCornerRadius, mCornerRadius, mBackgroundPaint);

            // This mirrors the orientation-1 branch: the right half is squared, so only the
            // top-left corner stays rounded.
            Rect bar2 = new Rect(mWidth/2, 0, mWidth, mHeight);
            RectF barRect2 = new RectF(bar2);
            canvas.drawRect(barRect2, mBackgroundPaint);

            // In this branch the bottom strip is two corner radii tall, unlike one radius in the
            // orientation-1 branch.
            Rect bar4 = new Rect(0, mHeight - (int)(mCornerRadius*2), mWidth, mHeight);
            RectF barRect4 = new RectF(bar4);
            canvas.drawRect(barRect4, mBackgroundPaint);

            Rect fullbar = new Rect(0, (int)(mHeight * (1-mPerformance)), mWidth, mHeight);
            RectF fullbarRect = new RectF(fullbar);
            canvas.drawRoundRect(fullbarRect, mCornerRadius, mCornerRadius, mPaint);

            Rect fullbar3 = new Rect(mWidth/2, (int)(mHeight * (1-mPerformance)), mWidth, mHeight);
            RectF fullbarRect3 = new RectF(fullbar3);
            canvas.drawRect(fullbarRect3, mPaint);

            float newHeight =  mHeight*(1-mPerformance) + (mHeight - mHeight*(1-mPerformance))/2;

            Rect fullbar2 = new Rect(0, (int)newHeight, mWidth, mHeight);
            RectF fullbarRect2 = new RectF(fullbar2);
            canvas.drawRect(fullbarRect2, mPaint);
        }


        // A step of 0 means no transition; once within one step the bar is set to the bound, the
        // step is cleared so later redraws leave it there, and one last frame is drawn.
        if(transitionFactor != 0){
            if(Math.abs(mPerformance - transitionBound) > Math.abs(transitionFactor)){
                invalidate();
            }else{
                mPerformance = transitionBound;
                transitionFactor = 0;
                invalidate();
            }

        }
    }
}
