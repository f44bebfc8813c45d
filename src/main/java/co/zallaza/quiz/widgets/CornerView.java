/*
 * Draws a filled arrow-like shape: a rounded rectangle fills one half of the view, and a triangle
 * fills the other half. The triangle points right when mOrientation is 1 and left for any other
 * value. Color and orientation come from the CornerView styleable attributes or from the setters.
 * onLayout stores the size, and onDraw derives every coordinate from it with integer division, so
 * an odd width such as 101 splits at 50.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.zallaza.quiz.fc.peru.R;

public class CornerView extends View{
    private Paint mPaint;
    int mShapeColor = 0;
    private int mWidth;
    private int mHeight;

    float mCornerRadius = 0.0f;

    /** Orientation of the control, 1 = pointing right, any other value = pointing left */
    int mOrientation = 0;

    public int getShapeColor()              { return mShapeColor; }
    public void setShapeColor(int value)    {
        // The paint is updated along with the field so that the next onDraw uses the new color.
        mShapeColor = value;
        mPaint.setColor(value);
        invalidate();
        requestLayout();
    }

    /** Get or set control orientation, 1 = pointing right, any other value = pointing left */
    public int getOrientation()             { return mOrientation; }
    /**
     * Unlike setShapeColor, this does not invalidate, so the new orientation appears only on the
     * next redraw.
     */
    public void setOrientation(int value)   { mOrientation = value; }

    public CornerView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public CornerView(Context context, AttributeSet attrs){
        super(context, attrs);

        // An 8 dp corner radius in pixels; the one-argument constructor leaves the radius at 0, so
        // views built in code get square corners.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CornerView, 0, 0);
        try {
            // Index 1 of the styleable holds the color and index 0 the orientation; a missing
            // color gives 0, which is fully transparent.
            mShapeColor = a.getColor(1, 0);
            mOrientation = a.getInt(0, 0);
        } finally {
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(mShapeColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.mWidth = r-l;
        this.mHeight = b-t;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mOrientation == 1){
            // Draw the rectangle that presents the perpendicular angle.
            Rect rect = new Rect(0, 0, mWidth / 2, mHeight);
            RectF rectf = new RectF(rect);
            canvas.drawRoundRect(rectf, mCornerRadius, mCornerRadius, mPaint);

            // Paints over the inner rounded corners of the left half, from a quarter to half the
            // width (x 25 to 50 for width 100). Only the outer corners stay round, and the
            // rectangle meets the triangle along a straight edge.
            rect = new Rect(mWidth / 4, 0, mWidth / 2, mHeight);
            rectf = new RectF(rect);
            canvas.drawRect(rectf, mPaint);

            // Draw the triangle with the opposite angle.
            Path path = new Path();
            // With a 100 x 40 view, the triangle's points are (50,0), (100,20) and (50,40), so the
            // tip sits on the right edge at mid height.
            path.moveTo(mWidth / 2, 0);
            path.lineTo(mWidth, mHeight / 2);
            path.lineTo(mWidth / 2, mHeight);
            path.close();

            canvas.drawPath(path, mPaint);
        }else{
            // Draw the rectangle that presents the perpendicular angle.
            Rect rect = new Rect(mWidth / 2, 0, mWidth , mHeight);
            RectF rectf = new RectF(rect);
            canvas.drawRoundRect(rectf, mCornerRadius, mCornerRadius, mPaint);

            // Mirrors the right-pointing case by squaring the inner corners of the right half, x
            // 50 to 75 for width 100.
            rect = new Rect(mWidth / 2, 0, mWidth * 3 / 4, mHeight);
            rectf = new RectF(rect);
            canvas.drawRect(rectf, mPaint);

            // Draw the triangle with the opposite angle.
            Path path = new Path();
            // The tip is on the left edge at mid height: (0,20) for a 100 x 40 view.
            path.moveTo(mWidth / 2, 0);
            path.lineTo(0, mHeight / 2);
            path.lineTo(mWidth / 2, mHeight);
            path.close();

            canvas.drawPath(path, mPaint);
        }
    }
}
