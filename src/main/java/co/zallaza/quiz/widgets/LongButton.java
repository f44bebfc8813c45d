/*
 * Draws a button-like view: a filled rect with a soft shadow and a white label centred in it, both
 * faded by the alpha of an FXManager. The manager starts HIDDEN, so the button stays invisible
 * until a transition raises the alpha. Callers must set rect and name before the first draw, and
 * every draw ends with the manager's transition check. index is only stored for callers.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;

import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.Util;

public class LongButton extends View {
    private FXManager fxManager;

    private Paint paintNormal;
    private Paint paintShaded;

    private RectF rect;
    private String name;
    private Typeface font;
    private int index;

    public LongButton(Context context){
        super(context);

        font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_regular));

        //SHADE PAINT
        paintShaded = new Paint();
        paintShaded.setStyle(Paint.Style.FILL);
        // The shadow has zero x and y offsets, so it spreads evenly on all sides of the rect, with
        // a radius taken from a dimension resource.
        paintShaded.setShadowLayer(context.getResources().getDimension(R.dimen.long_button_shadow_size), 0.0f, 0.0f, ContextCompat.getColor(context, R.color.long_button_shadow));
        paintShaded.setFlags(Paint.ANTI_ALIAS_FLAG);


        //NORMAL PAINT
        paintNormal = new Paint();
        paintNormal.setColor(Color.WHITE);
        paintNormal.setStyle(Paint.Style.FILL);
        paintNormal.setTextSize(context.getResources().getDimension(R.dimen.long_button_font_size));
        paintNormal.setTypeface(font);
        paintNormal.setFlags(Paint.ANTI_ALIAS_FLAG);

        fxManager = new FXManager(this);
        fxManager.initAlphaState(FXManager.STATE_ALPHA.HIDDEN);

        setWillNotDraw(false);
        // Shadow layers on shapes need software rendering on hardware-accelerated views before API
        // 28, so this view uses a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paintShaded);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both paints get the same manager alpha on each frame, so the shadowed rect and the label
        // fade together; paintShaded's colour is not set in this class, but getPaintShaded exposes
        // it.
        paintShaded.setAlpha(fxManager.getAlpha());
        paintNormal.setAlpha(fxManager.getAlpha());
        canvas.drawRect(rect, paintShaded);
        Util.drawTextInCenter(name, rect, paintNormal, canvas);
        // Runs after the rect and label are painted with the current alpha.
        fxManager.checkTransitions();
    }



    ////////////////////////////////////////////////
    //////////////// PUBLIC METHODS ////////////////
    ////////////////////////////////////////////////
    public RectF getRect(){return rect;}
    public void setRect(RectF value){rect = value;}

    public Paint getPaintShaded(){return paintShaded;}

    public FXManager getFxManager() {return fxManager;}

    public String getName() {return name;}
    public void setName(String value) {name = value;}

    public int getIndex() {return index;}
    /**
     * index is not used in drawing; it is only stored for callers.
     */
    public void setIndex(int value) {index = value;}
}
