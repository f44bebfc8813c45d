/*
 * Feeds a list view with one row per entry of a JSON array of friends. Each row shows the first
 * word of the entry's "name" in the heading typeface and the remaining words, upper-cased, in the
 * regular typeface. It also shows a round picture that Picasso loads from a Facebook Graph URL
 * built around the entry's "id". The constructor loads both typefaces once from the application's
 * assets and keeps the GameInfo whose thirdColor becomes each picture's border.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @CLASS ChallengeListAdapter
 * Customized ListAdapter showing friends with their Facebook pictures
 *
 */
public class ChallengeListAdapter extends BaseAdapter {
    public final static String TAG = "WATCH_ADAPTER";

    private Context mContext;
    private JSONArray mFriends;
    private int     mLayout;

    private Typeface mHeadingFont;
    private Typeface mTextFont;

    private Locale mPTBRLocale;
    private GameInfo mGameInfo;

    /** Constructor **/
    public ChallengeListAdapter(Context c, JSONArray friends, int layout, AndroidApplication application, GameInfo gameInfo) {
        mContext = c;
        mFriends = friends;
        mLayout  = layout;

        mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
        mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));

        // Upper-casing uses Brazilian Portuguese case rules instead of the device's default
        // locale.
        mPTBRLocale = new Locale("pt", "BR");

        mGameInfo = gameInfo;
    }

    /**
     * A null array counts as an empty list, so the view shows no rows.
     */
    public int getCount() {
        int total = 0;
        if(mFriends != null) {
            total = mFriends.length();
        }

        return total;
    }

    public Object getItem(int position) {
        return mFriends.opt(position);
    }

    /**
     * The id is the position itself, so ids follow the array order rather than the friend.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        JSONObject friend = (JSONObject) mFriends.opt(position);

        // A recycled row is reused as is; the layout given to the constructor is inflated only
        // when the list offers none.
        if(v == null) {
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            v = inflater.inflate(this.mLayout, null);
        }

        // Split the full name
        String[] name = friend.optString("name").split(" ");
        // Example: "Ana Maria Silva" splits into three words; the loop below builds "Maria Silva "
        // with a trailing space, and a one-word name leaves this empty.
        String lastNames  = "";

        // Join all names after the first one
        for (int i = 1; i < name.length ; i++) {
            lastNames += name[i] + " ";
        }

        TextView tv = (TextView) v.findViewById(R.id.first_name);
        // Typefaces are set only on freshly inflated rows, because a recycled row already got them
        // on its first use.
        if (convertView == null)
            tv.setTypeface(mHeadingFont);

        tv.setText(name[0]);

        tv = (TextView) v.findViewById(R.id.last_name);
        if (convertView == null)
            tv.setTypeface(mTextFont);

        tv.setText(lastNames.toUpperCase(mPTBRLocale));

        String fbid = friend.optString("id");

        CircleImageView playerImage = (CircleImageView) v.findViewById(R.id.player_image);
        playerImage.setBorderColor(mGameInfo.thirdColor);

        // The Graph picture path for this id, asking for a 100 by 100 image.
        String imageURL = Constants.FACEBOOK_PROFILE_PICTURE_P1 + fbid +
                Constants.FACEBOOK_PROFILE_PICTURE_P2;

        // Picasso loads the image in the background and fills the view when it arrives.
        Picasso.with(mContext).load(imageURL).into(playerImage);

        return v;
    }
}
