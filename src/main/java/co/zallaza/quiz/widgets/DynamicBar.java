/*
 * Paints a filled bar whose bounds and alpha come from an FXManager, with an icon centred in it
 * and a text drawn over it. Each draw picks the profile or page-back icon from this view's STATE
 * and from the manager's rect state. The manager's expand and compress listeners switch STATE to
 * BACK or PROFILE, and a finished compress also starts a show alpha transition. onDraw always ends
 * with fxManager.checkTransitions(), so that check runs once per redraw. rect and rectSaved are
 * only stored here for callers, and getExpansionBound is derived from rectSaved.
 */
package co.zallaza.quiz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;

import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.Util;

public class DynamicBar extends View {
    public enum STATE{
        PROFILE,
        BACK
    }


    private FXManager fxManager;
    /**
     * Field initializers run after super(context), so getResources() is already usable here; each
     * instance decodes its own copy of both bitmaps.
     */
    private Bitmap profileImage = BitmapFactory.decodeResource(getResources(), R.drawable.profile);
    private Bitmap pagebackImage = BitmapFactory.decodeResource(getResources(), R.drawable.pageback);
    private Paint paint;
    private STATE state;
    /**
     * onDraw calls challenges.length() whenever state is not BACK, so setChallenges must supply a
     * value before the first such draw.
     */
    private String challenges;
    private RectF rect;
    private RectF rectSaved;

    public DynamicBar(Context context){
        super(context);
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(context.getResources().getDimension(R.dimen.challenges_font_size));
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_regular)));

        fxManager = new FXManager(this);
        // Alpha starts SHOWN, so the icon and text are visible on the first frame without any
        // transition.
        fxManager.initAlphaState(FXManager.STATE_ALPHA.SHOWN);


        fxManager.setOnExpandFinishedListener(new FXManager.OnExpandFinishedListener() {
            @Override
            public void OnExpandFinished() {
                state = STATE.BACK;
            }
        });

        fxManager.setOnCompressFinishedListener(new FXManager.OnCompressFinishedListener() {
            @Override
            public void OnCompressFinished() {
                state = STATE.PROFILE;
                // Once compressed, the profile icon is back, and alpha is driven through a SHOW
                // transition again.
                fxManager.calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.SHOW, 6);
            }
        });



        state = STATE.PROFILE;
        setWillNotDraw(false);

    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        Bitmap image;

        // The profile icon stays while the manager reports EXPAND, even if state is already BACK;
        // the back icon appears only when state is BACK and the rect is not expanding.
        if(state == STATE.PROFILE || fxManager.getState_rect() == FXManager.STATE_RECT.EXPAND ){
            image = profileImage;
        }else{
            image = pagebackImage;
        }

        RectF rectF = fxManager.getRect();

        paint.setColor(ContextCompat.getColor(getContext(), R.color.profile_bar));
        // setColor also resets alpha, so alpha is set afterwards; the bar itself is always opaque
        // and only the icon and text fade.
        paint.setAlpha(255);
        canvas.drawRect(rectF, paint);
        paint.setAlpha(fxManager.getAlpha());
        // Centring works like this: for a rect from 0 to 200 wide and a 40 px bitmap, left = 0 +
        // 100 - 20 = 80; the bitmap half-size uses integer division, so odd sizes round down.
        canvas.drawBitmap(image, rectF.left + rectF.width()/2 - image.getWidth()/2, rectF.top + rectF.height()/2 - image.getHeight()/2, paint);


        if(state != STATE.BACK) {
            paint.setColor(getContext().getResources().getColor(R.color.badge_color));
            paint.setAlpha(fxManager.getAlpha());
            // The x offset shifts left as the text grows: for "12" it is -10 - 2*4 = -18, with y
            // fixed at -11.
            Util.drawTextInCenterWithOffset(challenges, rectF, new PointF(-10 - challenges.length()*4, -11), paint, canvas, getContext());
        }


        fxManager.checkTransitions();

    }


    ///////////////////////////////////////////////////////////////////
    //////////////////////////// PUBLIC METHODS ///////////////////////
    ///////////////////////////////////////////////////////////////////
    public STATE getState(){return state;}
    public void setState(STATE value){state = value;}

    public RectF getRect(){return rect;}
    public void setRect(RectF value){rect = value;}

    public RectF getRectSaved(){return rectSaved;}
    public void setRectSaved(RectF value){rectSaved = value;}

    public FXManager getFxManager(){return fxManager;}

    public void setChallenges(String value){this.challenges = value; invalidate();}


    public float getExpansionBound() {
        // Returns a point above rectSaved by 1.25 of its height, for example top 1000 and height
        // 80 give 900; rectSaved must be set first.
        return rectSaved.top - rectSaved.height()*1.25f;
    }
}
