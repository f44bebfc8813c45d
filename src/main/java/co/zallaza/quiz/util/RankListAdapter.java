/*
 * Feeds a ranking list from a JSONArray in which each entry is itself an array. Index 0 holds the
 * player data [name, fbid, gender, userId], index 1 the score and index 2 an optional rank. The
 * row whose userId equals the one in the application's playerInfo gets a white background and the
 * primary rank color; other rows get a transparent background and the secondary color. Each row
 * shows a gender placeholder and, when an fbid exists, loads the profile picture through Picasso.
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

public class RankListAdapter extends BaseAdapter{

	public static final String TAG = "WATCH_ADAPTER";

	private JSONArray mRank;
	private int mLayout;
	private Context mContext;
	private int mUserColor;
	private int mOtherColor;
	private Typeface mHeadingFont;
	private Typeface mTextFont;
	/**
	 * Empty when playerInfo has no userId, in which case only a row whose userId is also empty is
	 * highlighted.
	 */
	private String mUserId;
	private Locale mPTBRLocale;

	public RankListAdapter(Context c, JSONArray rank, int layout, AndroidApplication application) {
		mContext = c;
		mRank = rank;
		mLayout = layout;

		// Loading fonts.
		mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
		mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));

		mUserId = application.playerInfo.optString("userId", "");
		mPTBRLocale = new Locale("pt", "BR");
	}

	public int getCount() {
		int size = 0;
		if (mRank != null){
			size = mRank.length();
		}

		return size;
	}

	public Object getItem(int position) {
		return mRank.opt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		JSONArray rank = (JSONArray) mRank.opt(position);
		JSONArray data = (JSONArray) rank.opt(0);

		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(mLayout, null);
		}

		// The four text views that are recolored together for highlighted and normal rows.
		int[] resources = {R.id.rank_text, R.id.first_name, R.id.last_name, R.id.score_text};

		//Get Image
		CircleImageView playerImage = (CircleImageView) v.findViewById(R.id.player_image);

		// Load rank position text.
		TextView tv = (TextView) v.findViewById(R.id.rank_text);
		tv.setTypeface(mTextFont);
		// Falls back to the 1-based list position when the entry has no rank at index 2, so
		// position 0 shows "# 1".
		tv.setText("# " + rank.optInt(2, position + 1));

		// Get user info to decide color
		String userId = (String) data.opt(3);
		// Both branches set every color, so a recycled row that came from the other branch is
		// fully reset.
		if (mUserId.equals(userId)){
			v.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			playerImage.setBorderColor(mContext.getResources().getColor(R.color.rank_primary));
			for (int t: resources){
				TextView textView = (TextView) v.findViewById(t);
				textView.setTextColor(mContext.getResources().getColor(R.color.rank_primary));
			}
		} else {
			v.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
			playerImage.setBorderColor(mContext.getResources().getColor(R.color.rank_secondary));
			for (int t: resources){
				TextView textView = (TextView) v.findViewById(t);
				textView.setTextColor(mContext.getResources().getColor(R.color.rank_secondary));
			}
		}

		// Format name.
		String name = (String) data.opt(0);
		// The first word becomes the first name, and the remaining words, each followed by a
		// space, become the upper-cased last name: "Ana Maria Souza" gives "Ana" and "MARIA SOUZA
		// ". A one-word name leaves the last name empty.
		String[] names = name.split(" ");
		String lastName = "";
		for (int i = 1; i < names.length; i++) {
			lastName += names[i] + " ";
		}

		TextView tv1 = (TextView) v.findViewById(R.id.first_name);
		tv1.setTypeface(mHeadingFont);
		tv1.setText(names[0]);
		TextView tv2 = (TextView) v.findViewById(R.id.last_name);
		tv2.setTypeface(mTextFont);
		tv2.setText(lastName.toUpperCase(mPTBRLocale));

		TextView tv3 = (TextView) v.findViewById(R.id.score_text);
		tv3.setTypeface(mTextFont);
		// optInt gives 0 when the score is missing or not a number.
		tv3.setText(rank.optInt(1) + "");

		//Get image info
		String fbid = (String) data.opt(1);
		String gender = (String) data.opt(2);


		// The gender placeholder is set first so a reused row does not keep the old picture while
		// the Picasso download runs; the row's earlier download is cancelled so it cannot land here.
		Picasso.with(mContext).cancelRequest(playerImage);
		// Any gender other than "male" gets the female placeholder.
		if (gender.equals("male")){
			playerImage.setImageResource(R.drawable.player_male);
		} else {
			playerImage.setImageResource(R.drawable.player_female);
		}

		// With an empty fbid the placeholder stays in place.
		if (fbid.length() > 0){
			String imageURL = Constants.FACEBOOK_PROFILE_PICTURE_P1 + fbid + Constants.FACEBOOK_PROFILE_PICTURE_P2;
			Picasso.with(mContext)
			.load(imageURL)
			.into(playerImage);
		}

		return v;
	}
}
