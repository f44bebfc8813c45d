/*
 * Feeds a history list whose rows are string maps. Rows of type "header" show a section title, and
 * every other row shows a category logo, a colored background, a title and a name. Logos are
 * decoded once in the constructor into a map keyed by category id, so getView only reads that map.
 * Only "challenge" rows are enabled for clicks.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class HistoryListAdapter extends BaseAdapter{

	public static final String TAG = "HISTORY_LIST_ADAPTER";

	/**
	 * Each row needs a "type"; header rows also use "title", and the other rows use "category",
	 * "title" and "name".
	 */
	private ArrayList<HashMap<String, String>> mHistory;
	private Context mContext;
	private LayoutInflater mInflater;
	private Typeface mHeadingFont;
	private Typeface mTextFont;
	private AndroidApplication mApplication;
	/**
	 * Maps a category id to its decoded logo. An id missing here, or one mapped to a null bitmap
	 * because decoding failed, shows no logo.
	 */
	private HashMap<String, Bitmap> bitmaps;

	public HistoryListAdapter(Context c, ArrayList<HashMap<String, String>> history, AndroidApplication application) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mHistory = history;

		// Loading fonts.
		mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
		mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));

		mApplication = application;

		// Load images
		File path = c.getFilesDir();
		bitmaps = new HashMap<String, Bitmap>();
		for (HashMap<String, String> map : history){
			String categoryId = map.get("category");

			try{
				// Only load image from categories that have one.
				if (!bitmaps.containsKey(categoryId)){
					// A missing "category_history_logos" object throws JSONException, which the
					// catch logs, leaving that category without a logo; the containsKey check
					// keeps each category's file from being decoded more than once.
					JSONObject logos = AndroidApplication.categories.getJSONObject("category_history_logos");
					if (logos.has(categoryId)){
						String logoFn = AndroidApplication.categories.getJSONObject("category_history_logos").getString(categoryId);
						// Logo files are read from an "images" folder inside the app's private
						// files directory.
						String filePath = path.getAbsolutePath() + "/images/" + logoFn;
						Bitmap bitmap = BitmapFactory.decodeFile(filePath);
						bitmaps.put(categoryId, bitmap);
					}
				}
			} catch(Exception ex){Log.e(TAG, "Loading category home ", ex);}
		}
	}

	public int getCount() {
		int size = 0;
		if (mHistory != null){
			size = mHistory.size();
		}

		return size;
	}

	/**
	 * Returning false makes the list ask isEnabled for each row.
	 */
	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	@Override
	public boolean isEnabled(int position){
		// Only "challenge" rows can be clicked; headers and other history rows are disabled.
		return mHistory.get(position).get("type").equals("challenge");
	}

	public Object getItem(int position) {
		return mHistory.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount(){
		// Matches the 0 and 1 returned by getItemViewType, so the list only passes back a
		// convertView inflated from the same layout, which is why an existing view is reused as
		// is.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mHistory.get(position).get("type").equals("header")? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final HashMap<String, String> hs = mHistory.get(position);
		int listViewItemType = getItemViewType(position);

		if (v == null) {
			if (listViewItemType == 0) {
				v = mInflater.inflate(R.layout.listview_calendar_header, null);
			} else {
				v = mInflater.inflate(R.layout.listview_history_item, null);
			}
		}

		// Load Header.
		if (listViewItemType == 0) {
			TextView tv = (TextView) v.findViewById(R.id.title);
			tv.setText(hs.get("title"));
			// getDimension returns pixels, and dividing by density gives the value in dp, which
			// setTextSize then takes as sp; for example 32 px at density 2 gives 16.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					mContext.getResources().getDimension(R.dimen.header_font_size)/
					mContext.getResources().getDisplayMetrics().density);
			tv.setTypeface(mHeadingFont);
			tv.setTextColor(mContext.getResources().getColor(R.color.header_color));

		// Load History data.
		} else {
			String category = hs.get("category");
			int colorTheme = mApplication.getCategoryThemeNumber(category);

			// Load category logo
			ImageView iv = (ImageView) v.findViewById(R.id.category_image);
			View background = v.findViewById(R.id.background);

			Resources res = mContext.getResources();
			String packageName = mContext.getPackageName();
			// Picks the color resource named after the theme, such as cat3_color for theme 3;
			// getIdentifier returns 0 when no such resource exists.
			int colorId = res.getIdentifier("cat" + colorTheme + "_color", "color", packageName);

			// A category without a logo yields null here, which clears any image left on a
			// recycled row.
			iv.setImageBitmap(bitmaps.get(category));
			background.setBackgroundResource(colorId);

			// Load Title.
			TextView tv = (TextView) v.findViewById(R.id.title);
			tv.setText(hs.get("title"));
			tv.setTypeface(mTextFont);

			// Load Name.
			TextView tv1 = (TextView) v.findViewById(R.id.name);
			tv1.setText(hs.get("name"));
			tv1.setTypeface(mHeadingFont);
		}

		return v;
	}
}
