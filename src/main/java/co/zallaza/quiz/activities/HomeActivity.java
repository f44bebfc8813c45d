/*
 * Runs the home screen: four category tiles, a profile button and a badge with the number of
 * challenges waiting. onResume sends the player to login when there is no token, shows the stored
 * badge count, refreshes a day-old Facebook token and fills each tile's logo and name from the
 * category data. Tapping a tile's main button opens a dialog offering solo, friend or random play,
 * and the chosen option sets the game type in a GameInfo and starts GameActivity. Taps on a tile's
 * top or image button are passed on to its main button, and the tiles stay disabled while the
 * dialog is open.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.ChallengeEvent;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Util;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class HomeActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "Home";

    /**
     * One row per tile: main text button, top button, image button, image view; the column order
     * is relied on by onResume, onClick and setEnabledOfCategoryButtons.
     */
    int[][] mCategoryButtons = {
            {R.id.cat1_btn,R.id.cat1_top_btn,R.id.cat1_img_btn,R.id.cat1_img_view},
            {R.id.cat2_btn,R.id.cat2_top_btn,R.id.cat2_img_btn,R.id.cat2_img_view},
            {R.id.cat3_btn,R.id.cat3_top_btn,R.id.cat3_img_btn,R.id.cat3_img_view},
            {R.id.cat4_btn,R.id.cat4_top_btn,R.id.cat4_img_btn,R.id.cat4_img_view}
    };

    Button mButton1;
    Button mButton2;
    Button mButton3;
    Button mButton4;

    Button profileButton;

    Typeface mTextFont;

    /**
     * Category ids in tile order; the id at position i belongs to row i of mCategoryButtons.
     */
    JSONArray mCategories;
    AndroidApplication mApplication;

    TextView mBadgeNumber;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the window background so only the layout draws the screen.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_home);

        mApplication = (AndroidApplication) getApplication();
        mTracker = mApplication.getDefaultTracker();

        mCategories = DB.getCategoryIds(mApplication);

        mTextFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        mButton1 = (Button) findViewById (mCategoryButtons[0][0]);
        mButton2 = (Button) findViewById (mCategoryButtons[1][0]);
        mButton3 = (Button) findViewById (mCategoryButtons[2][0]);
        mButton4 = (Button) findViewById (mCategoryButtons[3][0]);

        mBadgeNumber = (TextView)findViewById(R.id.badge_number);
        mBadgeNumber.setText("");
        mBadgeNumber.setTypeface(mTextFont);

        String playerImage = Util.getPlayerImageURL((AndroidApplication)getApplication());
        // Warms Picasso's cache with the player image before it is needed in a game.
        Picasso.with(HomeActivity.this).load(playerImage).fetch();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means badge events are received only
        // while the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(ChallengeEvent event) {
        // A count of zero or below clears the badge rather than showing "0".
        if (event.challenges > 0) {
            mBadgeNumber.setText(""+event.challenges);
        } else {
            mBadgeNumber.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AndroidApplication application = (AndroidApplication) getApplication();
        // Category ids are reloaded on each resume so tiles reflect data changed since onCreate.
        mCategories = DB.getCategoryIds(application);

        // The login activity is started with clear-top and new-task flags, and this screen
        // finishes.
        if (application.token == null || application.token.length() == 0) {
            DB.logout(application, HomeActivity.this);

            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
            overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
        }

        SharedPreferences pref = getSharedPreferences (DB.PREF, Context.MODE_PRIVATE);
        // The badge starts from the stored "badge" count, defaulting to 0; later ChallengeEvents
        // overwrite it while visible.
        int challenges = pref.getInt("badge", 0);
        if (challenges > 0) {
            mBadgeNumber.setText(""+challenges);
        } else {
            mBadgeNumber.setText("");
        }

        DB.checkDataUpdates ( HomeActivity.this, (AndroidApplication)getApplication() );

        // Check facebook token
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            // Check if was more than 24 hours
            Date now = new Date();

            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.HOUR, -24);
            Date oneDayBack = cal.getTime();

            // The token is refreshed only when its last refresh is more than 24 hours before now.
            if ( oneDayBack.after( token.getLastRefresh() ) ) {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        }

        mTracker.setScreenName("Home-Categorias");
        mTracker.send( new HitBuilders.ScreenViewBuilder().build() );

        // Category names are uppercased with the Brazilian Portuguese locale rather than the
        // device locale.
        Locale ptBRLocale = new Locale("pt", "BR");
        File filesDir = getFilesDir();

        for (int i = 0; i < mCategoryButtons.length; i ++) {
            int btnId = mCategoryButtons[i][0];

            // The logo file name is looked up by category id in "category_home_logos" and read
            // from the images folder in app storage.
            String logoFn = AndroidApplication.categories.optJSONObject("category_home_logos").
                    optString("" + mCategories.opt(i));

            Bitmap bitmap = BitmapFactory.decodeFile( filesDir.getAbsolutePath()+ "/images/" + logoFn );
            ImageView imgView = (ImageView) findViewById(mCategoryButtons[i][3]);
            imgView.setImageBitmap( bitmap );

            Button imgButton = (Button) findViewById(mCategoryButtons[i][2]);
            imgButton.setOnClickListener(HomeActivity.this);
            imgButton.setSoundEffectsEnabled(false);

            Button btn = (Button) findViewById(btnId);
            btn.setTypeface(mTextFont);

            btn.setText( AndroidApplication.categories.optJSONObject("category_names").
                    optString("" + mCategories.opt(i)).toUpperCase(ptBRLocale) );

            btn.setOnClickListener(HomeActivity.this);

            Button topBtn = (Button) findViewById(mCategoryButtons[i][1]);
            topBtn.setOnClickListener(HomeActivity.this);
            topBtn.setSoundEffectsEnabled(false);
        }


        profileButton = (Button) findViewById (R.id.profile_button);
        profileButton.setOnClickListener(HomeActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the home screen
    }

    @Override
    public void onClick(View v) {

        if (v == profileButton) {

            Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
            startActivity(intent);

            finish();
            overridePendingTransition(R.animator.slide_in_bottom,R.animator.slide_out_top);

            return;
        }

        String playerImage = Util.getPlayerImageURL((AndroidApplication)getApplication());
        if (playerImage.startsWith("http")) Picasso.with(HomeActivity.this).load(playerImage).fetch();

        Button[] buttons = {mButton1, mButton2, mButton3, mButton4};
        int i = 0;

        for (Button button : buttons) {
            if (v == button) {
                // Tile position i picks the category id: tapping mButton3 (i = 2) uses the third
                // id in mCategories and color theme 2.
                String category = mCategories.optString(i);
                // Game type 1 is solo; the color theme is the tile position counted from 0.
                GameInfo gameInfo = new GameInfo(GameInfo.GAME_SOLO,Integer.parseInt(category),i,HomeActivity.this);
                gameInfo.playerImage = playerImage;
                configureDialog(gameInfo);
            }
            i++;
        }

        // Taps on a top or image button are forwarded to the tile's main button.
        boolean remapped = false;
        Button mainButton = null;

        for (int j = 0; j < mCategoryButtons.length; j ++) {
            // k runs from 0 to 1 (four rows halved), so k+1 checks columns 1 and 2, the top and
            // image buttons; for example tapping cat3_img_btn matches j = 2, k = 1 and forwards to
            // mButton3.
            for (int k = 0; k < mCategoryButtons.length / 2; k++) {
                if (v == findViewById(mCategoryButtons[j][k+1])) {
                    remapped = true;
                    mainButton = buttons[j];
                }
            }
        }

        if (remapped) {
            final Button button = mainButton;
            // performClick runs onClick again with the main button, which opens the dialog; the
            // pressed state is then held for 100 ms so the main button shows the tap.
            button.performClick();
            button.setPressed(true);
            button.invalidate();

            button.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setPressed(false);
                    button.invalidate();
                }
            }, 100);
        }

    }

    void configureDialog(final GameInfo gameInfo) {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_home);

        View bg = dialog.findViewById(R.id.dialog_background);
        bg.setBackgroundColor(gameInfo.thirdColor);

        Button b = (Button)dialog.findViewById(R.id.play_solo);
        b.setTypeface(mTextFont);
        b.setBackgroundColor(gameInfo.firstColor);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                playSolo( gameInfo );
            }
        });

        Button b1 = (Button)dialog.findViewById(R.id.play_friend);
        b1.setTypeface(mTextFont);
        b1.setBackgroundColor(gameInfo.firstColor);
        b1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                playFriend( gameInfo );
            }
        });

        Button b2 = (Button)dialog.findViewById(R.id.play_random);
        b2.setTypeface(mTextFont);
        b2.setBackgroundColor(gameInfo.firstColor);
        b2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                playRandom (gameInfo);
            }
        });

        dialog.show();

        // Re-enabling the tiles on dismiss covers both choosing an option and closing the dialog
        // without a choice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setEnabledOfCategoryButtons(true);
            }
        });

        // Tiles are disabled while the dialog is open so a second tap cannot open another dialog.
        setEnabledOfCategoryButtons(false);
    }

    void setEnabledOfCategoryButtons(boolean status)
    {
        for(int j = 0 ; j <mCategoryButtons.length ; j++)
        {
            // The column bound reuses the row count, four, minus one, so columns 0 to 2 (the three
            // buttons) are toggled and the image view in column 3 is skipped.
            for(int i=0; i<mCategoryButtons.length -1; i++)
            {
                // A failed lookup or cast for one button is printed and the loop moves on to the
                // next.
                try {
                    Button tempButton = (Button) findViewById(mCategoryButtons[j][i]);
                    tempButton.setEnabled(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void playSolo ( GameInfo gameInfo )
    {
        if (gameInfo != null) {
            // Questions are loaded locally for the solo game type before the game screen starts.
            gameInfo.questions = DB.getQuestions(this, mApplication, gameInfo.category, gameInfo.gameType);

            Intent intent = new Intent(HomeActivity.this, GameActivity.class);
            intent.putExtra("GAME_INFO", gameInfo);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

    void playFriend ( GameInfo gameInfo )
    {
        if (gameInfo != null) {

            // The game type must be switched before getQuestions, since it receives the type and
            // would otherwise load solo questions.
            gameInfo.gameType = GameInfo.GAME_CHALLENGE;

            gameInfo.questions = DB.getQuestions(this, mApplication, gameInfo.category, gameInfo.gameType);

            Intent intent = new Intent(HomeActivity.this, GameActivity.class);
            intent.putExtra("GAME_INFO", gameInfo);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

    void playRandom ( GameInfo gameInfo )
    {
        if (gameInfo != null) {

            // Only the type is changed here; no questions are loaded before GameActivity starts.
            gameInfo.gameType = GameInfo.GAME_RANDOM;

            Intent intent = new Intent(HomeActivity.this, GameActivity.class);
            intent.putExtra("GAME_INFO", gameInfo);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

}
