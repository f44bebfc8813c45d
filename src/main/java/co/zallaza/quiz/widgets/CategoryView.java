/*
 * Draws one category tile on the home screen. It paints a filled rectangle in the category's main
 * color, then the upper-cased name, a circle bitmap and a logo bitmap, all centered in the saved
 * rectangle. An FXManager supplies the animated rectangle and the alpha for the text and bitmaps.
 * When its compress effect ends, the NewHomeActivity is told that no category is selected. The
 * name, rectangle, bitmaps and text offset must be set before the first draw, because onDraw
 * dereferences each of them.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.Util;

public class CategoryView extends View {
    private Paint paint = new Paint();

    private FXManager fxManager;

    private String name, categoryIndex, categoryTag;

    private PointF offset_text, offset_bitmaps;

    private NewHomeActivity master;

    private Bitmap logo, circle;

    private RectF rectSaved;

    private int colorIndex;

    public CategoryView(Context context) {
        super(context);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(context.getResources().getDimension(R.dimen.category_name_font_size));
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_regular)));

        fxManager = new FXManager(this);
        fxManager.initAlphaState(FXManager.STATE_ALPHA.SHOWN);
        fxManager.setOnCompressFinishedListener(new FXManager.OnCompressFinishedListener() {
            @Override
            public void OnCompressFinished() {
                // master must have been set through setMaster before a compress effect finishes,
                // or this call fails on a null reference.
                master.setCategorySelected(null);
            }
        });

        //make sure onDraw is called for this view
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //BACKGROUND
        paint.setColor(Util.getCategoryColors(getContext())[colorIndex][0]);
        // Forces the background to be opaque whatever alpha the resource color carries; only the
        // text and bitmaps fade.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(fxManager.getRect(), paint);

        //CATEGORY NAME
        paint.setColor(Color.WHITE);
        // The same paint is passed to both bitmap draws below, so the name, circle and logo all
        // share this FXManager alpha.
        paint.setAlpha(fxManager.getAlpha());
        paint.setStyle(Paint.Style.FILL);
        // A name with spaces is drawn one word per line, 20 dp apart, by the Util helper.
        Util.drawTextInCenterWithOffset(name.toUpperCase(), rectSaved, offset_text, paint, canvas, getContext());

        //CATEGORY CIRCLE
        Util.drawBitmapInCenterWithOffset(circle, rectSaved, offset_bitmaps, paint, canvas, getContext());

        //CATEGORY LOGO
        Util.drawBitmapInCenterWithOffset(logo, rectSaved, offset_bitmaps, paint, canvas, getContext());

        fxManager.checkTransitions();
    }

    public void setMaster(NewHomeActivity value) {
        master = value;
    }

    public RectF getRectSaved() {
        return rectSaved;
    }

    public void setRectSaved(RectF value) {
        this.rectSaved = value;
    }

    public void setLogo(Bitmap value) {
        this.logo = value;
    }

    public void setCircle(Bitmap value) {
        this.circle = value;
    }

    public FXManager getFxManager() {
        return fxManager;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(String value){
        this.categoryIndex = value;
    }

    public void setOffset_text(PointF value) {
        this.offset_text = value;
        // The bitmaps keep the horizontal offset but sit half the text's vertical offset on the
        // other side: a text offset of (0, 40) gives bitmaps (0, -20), above the name.
        this.offset_bitmaps = new PointF(value.x, -value.y/2);
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int value) {
        colorIndex = value;
    }

}
