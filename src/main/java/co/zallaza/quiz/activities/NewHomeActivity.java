/*
 * Shows the home screen, where quiz categories are tiles in a scroll view above a bar along the
 * bottom edge. Tapping a tile grows it to fill the screen and then fades in three game-mode
 * buttons one after another; tapping one of those starts a game, and tapping the bar folds
 * everything back. All of the views are custom views that draw inside their own rects.
 * dispatchTouchEvent hit-tests those rects itself, and a handler loop repeating every 41 ms moves
 * the button fades forward. The two share categorySelected, the show/hide flags and
 * indexOfAnimatedLongButton.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.ChallengeEvent;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.FcmHelper;
import co.zallaza.quiz.util.FirebaseAnalyticsHelper;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.SoundRecent;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.CategoryView;
import co.zallaza.quiz.widgets.CustomScrollView;
import co.zallaza.quiz.widgets.DynamicBar;
import co.zallaza.quiz.widgets.LongButton;

import com.facebook.AccessToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewHomeActivity extends Activity implements Runnable{

    private static final String TAG = "Home";
    private AndroidApplication application;
    private Handler handler;
    private Point screen;
    private FrameLayout mainLayout;
    private CustomScrollView scrollView;
    private FrameLayout scrollLayout;
    /**
     * Height in pixels of the scrolled content. It is set in configureCategories and used as the
     * layout height of each category view.
     */
    private int minimumHeight;
    private CategoryView[] categoryViews;
    private DynamicBar dynamicBar;
    private LongButton[] longButtons;
    /**
     * Index of the button whose fade is running in the current show or hide sequence. It moves
     * from 0 up to longButtons.length.
     */
    private int indexOfAnimatedLongButton;
    /**
     * Only one of these two flags is set at a time. showLongButtons runs the fade-in sequence, and
     * hideLongButtons runs the fade-out that ends by shrinking the selected category.
     */
    private boolean showLongButtons = false;
    private boolean hideLongButtons = false;
    /**
     * Stays true while the finger is still inside the rect pressed on ACTION_DOWN, so ACTION_UP
     * only acts as a click when the touch ended where it began.
     */
    private boolean performClick;
    private RectF rectTouched;
    /**
     * Scroll offset taken at ACTION_DOWN and added to screen y in hit tests, so that y can be
     * compared with category rects, which are in content coordinates. It is 0 when the press began
     * on the bar.
     */
    private float touch_y_offset;
    private int tap_first;
    private int tap_second;
    private SoundPool soundPool;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The category that was tapped and expanded, or null when the grid is showing. Most touch and
     * animation branches depend on whether this is null.
     */
    private CategoryView categorySelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_home);
        application = (AndroidApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Starts the frame loop in run(); it keeps posting until onDestroy removes it.
        this.handler = new Handler ();
        this.handler.post(this);
        this.screen = new Point ( getResources ().getDisplayMetrics ().widthPixels, getResources ().getDisplayMetrics ().heightPixels);
        mainLayout = (FrameLayout) getWindow().getDecorView().getRootView();
        scrollView = (CustomScrollView) findViewById(R.id.newHome_scrollView);
        scrollLayout = new FrameLayout(this);

        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(scrollLayout);

        // The bar has to exist first, because configureCategories reads its rect height and
        // instantiateLongButtons reads its expansion bound.
        instantiateDynamicBar ();
        configureCategories();
        instantiateLongButtons ();

        String playerImage = Util.getPlayerImageURL(application);
        // Loads the player image ahead of time so later screens can show it without waiting.
        Picasso.with(this).load(playerImage).fetch();

        String playerSchool = application.playerInfo.optString("school_name");
        String playerDistrict = application.playerInfo.optString("district");

        FcmHelper.subscribeToTopic(playerSchool);
        FcmHelper.subscribeToTopic(playerDistrict);

    }

    @Override
    protected void onStart (){

        super.onStart ();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop (){

        EventBus.getDefault().unregister(this);
        super.onStop ();
    }

    public void onEvent(ChallengeEvent event) {

        // A count of zero shows an empty label rather than "0".
        dynamicBar.setChallenges ( event.challenges > 0 ? event.challenges + "" : "" );
    }

    @Override
    protected void onResume (){

        super.onResume();
        mFirebaseAnalytics.setCurrentScreen ( this, "Home-Categorias", null);
        AccessToken token = AccessToken.getCurrentAccessToken();
        SharedPreferences sharedPref = getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        // Challenge count stored under "badge". When there is none it is 0, and an empty label is
        // shown.
        int challenges = sharedPref.getInt("badge", 0);
        dynamicBar.setChallenges ( challenges > 0 ? challenges + "" : "" );
        // check for the newest version of required data
        DB.checkDataUpdates(this, application);

        // A null or empty session token means the player is logged out: the session is cleared and
        // the login screen replaces this one. The rest of the method still runs after finish().
        if(application.token == null || application.token.length() == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            DB.logout(application, this);
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition( R.animator.slide_in_left, R.animator.slide_out_right );
        }

        if (token != null) {
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.HOUR, -24);
            Date oneDayBack = cal.getTime();
            // Asks for a new Facebook token once the last refresh is more than 24 hours in the
            // past.
            if (oneDayBack.after(token.getLastRefresh())) {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        }

        // When coming back from a game with a category still expanded, the views jump straight to
        // the grid layout without animating: the buttons are hidden, the category and the bar go
        // back to their saved rects, and the bar is set to its profile state.
        if(categorySelected != null){

            for(int i = 0; i < longButtons.length; i ++){

                longButtons[i].getFxManager().initAlphaState( FXManager.STATE_ALPHA.HIDDEN );
            }

            categorySelected.getFxManager().initAlphaState( FXManager.STATE_ALPHA.SHOWN);
            categorySelected.getFxManager().initRectState( categorySelected.getRectSaved ());
            dynamicBar.setState ( DynamicBar.STATE.PROFILE );
            dynamicBar.getFxManager ().initRectState( dynamicBar.getRectSaved ());
            categorySelected = null;
        }


        // The pool is built only once and then kept across resumes until onDestroy releases it.
        // Sound ids that are still 0 make playSound do nothing.
        if (soundPool == null) {
            // From Lollipop on, the pool is built by the SoundRecent helper; older devices use the
            // deprecated constructor with up to 5 streams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundRecent recentAPISound = new SoundRecent();
                soundPool = recentAPISound.initializeRecentAPISoundPool(soundPool);
            } else {
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }

            tap_first = soundPool.load(this, R.raw.home_level2_tap, 1);
            tap_second = soundPool.load(this, R.raw.home_level3_tap, 1);
        }
    }

    @Override
    public void run() {

        checkLongButtonsAnimation ();
        // A 41 ms delay gives about 24 checks per second. Posting again here keeps the loop
        // running until removeCallbacks in onDestroy.
        this.handler.postDelayed(this, 41);
    }


    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The frame loop and the sound pool end with the screen.
        this.handler.removeCallbacks(this);
        if (soundPool != null) soundPool.release();
    }

    private void instantiateDynamicBar (){

        float dynamicBar_heightDP = 45;
        // The bar is 45 dp tall. At a density of 3 that is 135 px, so on a 1080x1920 screen its
        // rect is 0,1785 to 1080,1920.
        float dynamicBar_heightPX = dynamicBar_heightDP * getResources().getDisplayMetrics().density;

        RectF rect = new RectF(0, screen.y - dynamicBar_heightPX, screen.x, screen.y);

        dynamicBar = new DynamicBar (this);
        dynamicBar.setRect(rect);
        dynamicBar.setRectSaved(rect);
        // Bar, buttons and categories all get layout params as large as the full screen or the
        // content, and each one draws itself at its own rect inside that area.
        dynamicBar.setLayoutParams(new FrameLayout.LayoutParams(screen.x, screen.y));
        dynamicBar.getFxManager().initRectState( rect );
        mainLayout.addView(dynamicBar);

    }

    private void configureCategories (){

        JSONArray ids = DB.getCategoryIds((AndroidApplication) getApplication());
        JSONObject category_names = AndroidApplication.categories.optJSONObject ("category_names");
        JSONObject category_home_logos = AndroidApplication.categories.optJSONObject ("category_home_logos");
        JSONObject category_tags = AndroidApplication.categories.optJSONObject("category_tags");
        // This locale is never used below.
        Locale locale = new Locale("pt", "BR");

        int dynamicBar_height 	=  (int)dynamicBar.getRect ().height();
        // Each row takes half the screen height minus half the bar height. With 1920 px and a 135
        // px bar that is 960 - 67 = 893, since the integer division gives 67.
        int cat_height 			=  screen.y/2 - dynamicBar_height/2;
        int index 				= 0;
        int numberOfCategories  = ids.length();
        boolean expandTheLastCategory = false;

        // An odd count needs an extra half row for the full-width last tile. With 5 categories,
        // minimumHeight = (5+1)/2 * 893 + 135 = 2814.
        int contentOffset = numberOfCategories % 2 == 0 ? 0 : 1;
        categoryViews = new CategoryView[numberOfCategories];
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
        minimumHeight = (numberOfCategories + contentOffset)/2 * cat_height + dynamicBar_height;

        // Up to four tiles fit in two rows above the bar, so scrolling is only enabled for more
        // than four.
        if(numberOfCategories <= 4){

            scrollView.setEnableScrolling( false );
        }
        else{

            scrollView.setEnableScrolling( true );
        }

        if(numberOfCategories >= 2){

            float _numberOfCategories = numberOfCategories;
            float _column = 2;
            //2 cat case
            if(numberOfCategories == 2){

                // With two tiles there is a single row nearly as tall as the screen, 1920 - 67 =
                // 1853 in the example, and the content height becomes exactly one screen.
                minimumHeight = cat_height = screen.y - dynamicBar_height/2;
                minimumHeight = screen.y;
            }
            //odd number of categories
            if(numberOfCategories % 2 != 0){

                // An odd count leaves its last category out of the two-column grid; that category
                // is placed below as a full-width row.
                _numberOfCategories 			= _numberOfCategories - 1;
                expandTheLastCategory 			= true;
            }


            // Converts the tile count into a number of rows. For 5 categories it is (5-1)/2 = 2
            // rows, filled left then right, which makes 4 tiles.
            _numberOfCategories = _numberOfCategories/_column;

            for( int i = 0; i < _numberOfCategories; i ++ ){

                for( int j = 0; j < _column; j ++ ){

                    int width 	= screen.x/2;
                    int left 	= width * j;
                    int top 	= cat_height * i;

                    RectF rect = new RectF( left, top, left + width, top + cat_height );

                    // Category ids come from DB in display order. The id is the key used to look
                    // up the name, the tag and the logo file.
                    String idCategory = ids.opt(index).toString();

                    categoryViews[index] = instantiateCategory(rect,
                            idCategory,
                            Util.getColorIndex(this, index),
                            category_names.optString(idCategory),
                            category_tags.optString(idCategory),
                            category_home_logos.optString(idCategory));

                    index ++;

                    // index wraps to 0 when it reaches the number of ids, which only happens right
                    // after the last tile is placed.
                    if(index == ids.length()){

                        index = 0;
                    }
                }
            }
        }
        else if(numberOfCategories == 1){

            expandTheLastCategory = true;
            cat_height = minimumHeight = screen.y;
        }

        if(expandTheLastCategory){

            int width 	= screen.x;
            int left 	= 0;
            // The full-width tile sits under the grid rows. With 5 categories that is row 5/2 = 2,
            // so its top is 2 * 893 = 1786. With one category, top = 0 and it fills the screen.
            int top 	= numberOfCategories/2 * cat_height;

            RectF rect = new RectF( left, top, left + width, top + cat_height );

            String idCategory = ids.opt(index).toString();

            categoryViews[index] = instantiateCategory(rect,
                    idCategory,
                    Util.getColorIndex(this, index),
                    category_names.optString(idCategory),
                    category_tags.optString(idCategory),
                    category_home_logos.optString(idCategory) );
        }

        // The inner layout takes the full content height, which gives the scroll view its range.
        scrollLayout.setLayoutParams(new FrameLayout.LayoutParams(screen.x, minimumHeight));
        scrollLayout.setMinimumHeight( minimumHeight );

    }


    private void instantiateLongButtons (){

        String[] longButtonsNames = new String[]{

                getResources ().getString(R.string.start_game_dialog_solo),
                getResources ().getString(R.string.start_game_dialog_friend),
                getResources ().getString(R.string.start_game_dialog_random_challenge)
        };

        int numberOfButtons = 3;
        // The buttons split the bar's expansion bound into equal horizontal bands from the top of
        // the screen. A bound of 600 gives rows 0-200, 200-400 and 400-600.
        float rectHeight = dynamicBar.getExpansionBound()/numberOfButtons;

        longButtons = new LongButton[numberOfButtons];
        for( int i = 0; i < numberOfButtons; i ++ ) {

            RectF rect = new RectF( 0, rectHeight * i, screen.x, rectHeight * i + rectHeight);

            // Buttons are added to the root layout, not the scroll layout, so they stay fixed over
            // the screen.
            longButtons [i] = new LongButton(this);
            longButtons [i].setName(longButtonsNames[i]);
            longButtons [i].setIndex(i);
            longButtons [i].setRect(rect);
            longButtons [i].setLayoutParams(new FrameLayout.LayoutParams(screen.x, screen.y));
            mainLayout.addView(longButtons [i]);
        }
    }


    private CategoryView instantiateCategory ( RectF rect, String idCategory, int colorIndex, String name, String tag, String logoPath) {

        float dpi   = getResources ().getDisplayMetrics ().density;

        CategoryView categoryView  = new CategoryView(this);

        String filePath_logo = getFilesDir().getAbsolutePath() + "/images/" + logoPath;

        Bitmap logo = BitmapFactory.decodeFile(filePath_logo);
        // The logo is drawn at half its pixel size times the density. A 200x100 file at density 3
        // becomes 300x150.
        Bitmap logo_scaled = Bitmap.createScaledBitmap(logo, (int)(logo.getWidth()/2 * dpi), (int)(logo.getHeight()/2 * dpi), true);

        // The circle drawable is chosen by name from the colour index, so colour index 0 loads
        // cat1_circle.
        Bitmap circle = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("cat" + (colorIndex + 1) + "_circle", "drawable", getPackageName()));

        categoryView.setMaster(this);
        categoryView.setName (name);
        categoryView.setCategoryIndex(idCategory);
        categoryView.setColorIndex(colorIndex);
        categoryView.setRectSaved(rect);
        categoryView.setLayoutParams(new FrameLayout.LayoutParams(screen.x, minimumHeight));
        // Text offset given to the view: 50 on the y axis, none on the x axis.
        categoryView.setOffset_text(new PointF(0, 50));
        categoryView.setLogo(logo_scaled);
        categoryView.setCircle(circle);
        categoryView.getFxManager().initRectState( rect );
        scrollLayout.addView(categoryView);

        return categoryView;
    }

    /**
     * Runs on every frame tick and moves the fade sequences forward one button at a time. Each
     * step waits until the current button's FXManager reports HIDDEN or SHOWN before starting the
     * next one, so the buttons fade in turn and never together.
     */
    private void checkLongButtonsAnimation (){

        if( hideLongButtons ){

            LongButton currButton = longButtons[indexOfAnimatedLongButton];

            if(currButton.getFxManager().getState_alpha() == FXManager.STATE_ALPHA.HIDDEN){

                indexOfAnimatedLongButton ++;

                if( indexOfAnimatedLongButton >= longButtons.length){

                    // Once the last button is hidden, the category fades back in and it and the
                    // bar shrink to their saved rects, which returns the screen to the grid.
                    hideLongButtons = false;
                    // The fade here uses 15, while the button fades use 6.
                    categorySelected.getFxManager().calculateAlphaTransitionAndAnime( FXManager.STATE_ALPHA.SHOW, 15);
                    categorySelected.getFxManager().calculateRectTransitionAndAnime( FXManager.STATE_RECT.COMPRESS, categorySelected.getRectSaved());
                    dynamicBar.getFxManager().calculateRectTransitionAndAnime( FXManager.STATE_RECT.COMPRESS, dynamicBar.getRectSaved ());

                }
                else{

                    longButtons[indexOfAnimatedLongButton].getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 6);
                }
            }
        }
        else if( showLongButtons ){

            LongButton currButton = longButtons[indexOfAnimatedLongButton];

            if(currButton.getFxManager().getState_alpha() == FXManager.STATE_ALPHA.SHOWN){

                indexOfAnimatedLongButton ++;

                if(indexOfAnimatedLongButton >= longButtons.length){

                    showLongButtons = false;
                    // After the last button appears, the bar fades back in.
                    dynamicBar.getFxManager().calculateAlphaTransitionAndAnime( FXManager.STATE_ALPHA.SHOW, 6);

                }
                else{

                    longButtons[indexOfAnimatedLongButton].getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.SHOW, 6);
                }
            }
        }
        else{

            // Idle branch: once the expand animation of the selected category has finished (rect
            // state NONE) and the buttons are still hidden, the show sequence starts with the
            // current button, which is index 0 after a selection.
            if(categorySelected != null && categorySelected.getFxManager().getState_rect() == FXManager.STATE_RECT.NONE &&
                    longButtons[longButtons.length-1].getFxManager().getState_alpha() == FXManager.STATE_ALPHA.HIDDEN){

                showLongButtons = true;
                longButtons[indexOfAnimatedLongButton].getFxManager().calculateAlphaTransitionAndAnime( FXManager.STATE_ALPHA.SHOW, 6);

            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The event goes to the views first so the scroll view still scrolls. The method then runs
        // its own hit tests and always reports the event as handled.
        super.dispatchTouchEvent(event);

        PointF touch = new PointF(event.getX(), event.getY());

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:{

                performClick = true;
                touch_y_offset = 0;

                // The bar is tested before the categories because it is drawn over the bottom of
                // the grid.
                if( rectWasTouched(dynamicBar.getFxManager().getRect(), touch) ){

                    rectTouched = dynamicBar.getFxManager().getRect();
                }
                else {

                    if (categorySelected == null) {
                        touch_y_offset = scrollView.getScrollY();
                        CategoryView category = categoryTouched(touch);

                        if (category != null) {

                            rectTouched = category.getRectSaved();
                        }
                    }
                    else {
                        // Buttons only respond once the last one has fully appeared, which is also
                        // the end of the show sequence.
                        if (categorySelected != null && longButtons[longButtons.length - 1].getFxManager().getState_alpha() == FXManager.STATE_ALPHA.SHOWN) {

                            LongButton longButton = longButtonTouched(touch);

                            if (longButton != null) {

                                rectTouched = longButton.getRect();
                            }
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_MOVE:{

                if (rectTouched != null){

                    // When the finger leaves the pressed rect, the click is cancelled; when it
                    // comes back in, the click is allowed again. Touches exactly on an edge count
                    // as outside for rectWasTouched but do not cancel here.
                    if(performClick && (
                        touch.x < rectTouched.left   ||
                        touch.x > rectTouched.left + rectTouched.width() ||
                        touch.y + touch_y_offset < rectTouched.top
                        || touch.y + touch_y_offset > rectTouched.top + rectTouched.height()
                        )){

                        performClick = false;
                    }
                    else if (!performClick && rectWasTouched(rectTouched, touch)) {

                        performClick = true;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP: {

                if(performClick){

                    if( rectWasTouched(dynamicBar.getFxManager().getRect(), touch) ){

                        // Tapping the bar while a category is expanded and no sequence is running
                        // starts the hide sequence from button 0. Tapping it from the grid opens
                        // the profile screen instead.
                        if(categorySelected != null &&
                                categorySelected.getFxManager().getState_rect() == FXManager.STATE_RECT.NONE &&
                                !showLongButtons && !hideLongButtons){

                            hideLongButtons = true;
                            indexOfAnimatedLongButton = 0;
                            longButtons[indexOfAnimatedLongButton].getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 6);
                            dynamicBar.getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 15);
                            playSound(tap_first);
                        }
                        else {

                            if (categorySelected == null) {

                                Intent intent = new Intent(NewHomeActivity.this, ProfileActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.animator.slide_in_top, R.animator.slide_out_bottom);
                            }
                        }

                        return true;
                    }
                    else {

                        if (categorySelected == null) {

                            CategoryView category = categoryTouched(touch);

                            if (category != null) {
                                indexOfAnimatedLongButton = 0;
                                categorySelected = category;
                                // Removing and re-adding the view puts it last among its siblings,
                                // so it draws above the other tiles as it grows.
                                scrollLayout.removeView(categorySelected);
                                scrollLayout.addView(categorySelected);
                                categorySelected.getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 15);
                                categorySelected.getFxManager().calculateRectTransitionAndAnime(FXManager.STATE_RECT.EXPAND, getCategoryExpansionBounds());
                                dynamicBar.getFxManager().calculateAlphaTransitionAndAnime(FXManager.STATE_ALPHA.HIDE, 15);
                                dynamicBar.getFxManager().calculateRectTransitionAndAnime(FXManager.STATE_RECT.EXPAND, getDynamicBarExpansionBounds());
                                playSound(tap_first);

                                int i;
                                for (i = 0; i < longButtons.length; i++) {

                                    // The buttons are re-added in reverse order so that button 0
                                    // is added last and sits on top, and each one is shaded with
                                    // the second colour of the category's palette.
                                    mainLayout.removeView(longButtons[i]);
                                    longButtons[i].getPaintShaded().setColor(Util.getCategoryColors(this)[categorySelected.getColorIndex()][1]);
                                }
                                for (i = longButtons.length - 1; i >= 0; i--) {

                                    mainLayout.addView(longButtons[i]);
                                    longButtons[i].getPaintShaded().setColor(Util.getCategoryColors(this)[categorySelected.getColorIndex()][1]);

                                }
                            }

                            return true;
                        }

                        if (categorySelected != null && longButtons[longButtons.length - 1].getFxManager().getState_alpha() == FXManager.STATE_ALPHA.SHOWN) {

                            LongButton longButton = longButtonTouched(touch);

                            if (longButton != null) {
                                String playerImageURL;
                                playerImageURL = Util.getPlayerImageURL(application);
                                int gametype = 0;
                                // The category id string is parsed as an int for GameInfo; an id
                                // that is not a number would throw here.
                                int category = Integer.parseInt(categorySelected.getCategoryIndex());
                                int categoryColorIndex = categorySelected.getColorIndex();

                                playSound(tap_second);

                                // Button index decides the game type: 0 solo, 1 challenge against
                                // a friend, 2 random opponent.
                                if (longButton.getIndex() == 0)//SOLO
                                    gametype = GameInfo.GAME_SOLO;
                                else if (longButton.getIndex() == 1)//FRIEND
                                    gametype = GameInfo.GAME_CHALLENGE;
                                else if (longButton.getIndex() == 2)//CHALLENGE
                                    gametype = GameInfo.GAME_RANDOM;

                                // The image is only prefetched when the URL starts with http.
                                if (playerImageURL.startsWith("http")) {
                                    Picasso.with(this).load(playerImageURL).fetch();
                                }

                                GameInfo gameInfo = new GameInfo(gametype, category, categoryColorIndex, this);
                                gameInfo.playerImage = playerImageURL;
                                goToGameType(gameInfo);

                                return true;
                            }
                        }
                    }
                }
                else {

                    rectTouched = null;
                }

                break;
            }
        }

        return true;
    }


    private void goToGameType(GameInfo gameInfo){

        if (gameInfo != null) {

            Intent intent = new Intent( this, RulesActivity.class );
            // Shows the rules first, unless they were already seen for this game type, in which
            // case the game opens directly.
            boolean isRulesVisualized = DB.getRulesStatus(this, gameInfo.gameType);

            if(isRulesVisualized ){

                intent = new Intent( this, GameActivity.class );
            }

            FirebaseAnalyticsHelper.sendGameStartEvent ( mFirebaseAnalytics, gameInfo );
            // The questions are loaded and attached to GameInfo before it is put into the intent,
            // so the next screen gets them along with it.
            gameInfo.questions = DB.getQuestions(this, application, gameInfo.category, gameInfo.gameType);
            intent.putExtra("GAME_INFO", gameInfo);
            startActivity( intent );
            overridePendingTransition( R.animator.slide_in_left, R.animator.slide_out_right );
        }
    }

    /**
     * Returns the first tile whose saved rect holds the touch, or null when the touch hits no
     * tile. The rects are in content coordinates, so touch_y_offset must already hold the scroll
     * offset.
     */
    private CategoryView categoryTouched(PointF touch){

        int i = 0;
        CategoryView categoryView = null;

        for(i = 0; i < categoryViews.length; i ++){

            categoryView = categoryViews[i];

            if(rectWasTouched(categoryView.getRectSaved(), touch)){
                return categoryView;
            }
        }

        return null;
    }

    /**
     * Returns the first button whose rect holds the touch, or null. Button rects are in screen
     * coordinates, so a press that began on a category with a non-zero scroll offset would be
     * shifted here.
     */
    private LongButton longButtonTouched(PointF touch) {

        int i = 0;
        LongButton longButton = null;

        for ( i = 0; i < longButtons.length; i ++ ) {

            longButton = longButtons[i];

            if(rectWasTouched(longButton.getRect(), touch)){

                return longButton;
            }
        }

        return null;
    }

    private boolean rectWasTouched(RectF rect, PointF touch){

        // All four edge tests are strict, so a touch exactly on an edge does not count.
        // touch_y_offset moves the screen y into the same coordinates as the rect.
        return touch.x > rect.left && touch.x < rect.right && touch.y + touch_y_offset > rect.top && touch.y + touch_y_offset < rect.bottom;
    }

    /**
     * A sound id of 0 means the sample was never loaded, and nothing plays.
     */
    public void playSound(final int sound) {

        if (sound != 0) {

            AudioManager mgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax =  mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume is the music stream's current level divided by its maximum. At 7 out of 15
            // both channels play at about 0.47.
            float volume = streamVolumeCurrent / streamVolumeMax;

            soundPool.play(sound, volume, volume, 1, 0, 1f);
        }
    }

    public RectF getCategoryExpansionBounds(){

        // The visible screen expressed in content coordinates. At a scroll of 500 on a 1080x1920
        // screen this is 0,500 to 1080,2420, which is the area an expanded tile fills.
        return new RectF ( 0, getScrollView ().getScrollY (), getScreen ().x, getScrollView ().getScrollY () + getScreen ().y);
    }

    public RectF getDynamicBarExpansionBounds(){

        RectF rect_saved = dynamicBar.getRectSaved ();
        // The bar grows upward by 1.25 times its height and keeps its bottom edge. A 135 px bar
        // with top 1785 gets a new top of 1785 - 168.75 = 1616.25.
        RectF expansionRect = new RectF ( rect_saved.left, rect_saved.top - rect_saved.height () * 1.25f, rect_saved.right, rect_saved.bottom);

        return expansionRect;
    }

    public ScrollView getScrollView (){

        return scrollView;
    }

    public Point getScreen(){

        return screen;
    }

    public CategoryView getCategorySelected(){

        return categorySelected;
    }

    public void setCategorySelected(CategoryView value){

        categorySelected = value;
    }
}
