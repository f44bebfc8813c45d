/*
 * Binds an array of badge JSON objects to list rows that show a title, a text and an image loaded
 * from the app's files. Badges whose "id" is in the earned set are drawn at full opacity on the
 * unlocked background; all others are dimmed on the locked one. Rows are recycled through a
 * ViewHolder kept in each view's tag, which skips repeated findViewById lookups.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;

import java.io.File;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgeListAdapter extends BaseAdapter
{
  public static final String TAG = "WATCH_ADAPTER";

  private Context mContext;

  /**
   * Each element is read as an object with "id", "title", "text" and "image".
   */
  private JSONArray mBadges;
  private File mFilesDir;
  /**
   * Holds badge ids, matched against each object's "id".
   */
  private HashSet<String> mEarned;

  private int mLayout;
  private Typeface mHeadingFont;
  private Typeface mTextFont;

  private String mPackageName;

  public BadgeListAdapter(Context c, JSONArray badges, HashSet<String> earned,int layout, AndroidApplication application)
  {
    mContext = c;
    mBadges = badges;
    mLayout = layout;
    mEarned = earned;


    // Images are read from the images folder under this directory, by each badge's "image" name.
    mFilesDir = c.getFilesDir();
    mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
    mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));
    mPackageName = c.getPackageName();
  }

  /**
   * A null badge array shows an empty list instead of failing.
   */
  public int getCount()
  {
    int total = 0;

    if (mBadges != null) {
      total = mBadges.length();
    }

    return total;
  }

  public Object getItem(int position)
  {
    return mBadges.opt(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup par) {

    View v = convertView;
    JSONObject obj = mBadges.optJSONObject(position);
    boolean earned = mEarned.contains(obj.optString("id"));
    ImageView badgeImage;
    TextView badgeTitle;
    TextView badgeText;
    ImageView background;

    if (v == null) {
      LayoutInflater vi = LayoutInflater.from(mContext);
      v = vi.inflate(mLayout, null);

      badgeTitle = (TextView) v.findViewById(R.id.badge_title);
      badgeTitle.setTypeface(mHeadingFont);

      badgeText = (TextView) v.findViewById(R.id.badge_text);
      badgeText.setTypeface(mTextFont);

      badgeImage = (ImageView)v.findViewById(R.id.badge_image);
      background = (ImageView)v.findViewById(R.id.badge_background);

      // The holder is stored only when a row is first inflated, so recycled rows must come from
      // this adapter.
      v.setTag(new ViewHolder(badgeTitle, badgeText, badgeImage, background));

    } else {

      ViewHolder holder = (ViewHolder)v.getTag();
      badgeTitle = holder.badgeTitle;
      badgeText = holder.badgeText;
      badgeImage = holder.badgeImage;
      background = holder.badgeBackground;
    }

    badgeTitle.setText(obj.optString("title"));
    badgeText.setText(obj.optString("text"));

    String imageName = obj.optString("image");

    String path = mFilesDir.getAbsolutePath() + "/images/" + imageName;
    // decodeFile returns null when the file is missing or cannot be decoded, leaving the image
    // empty.
    Bitmap bm = BitmapFactory.decodeFile(path);

    badgeImage.setImageBitmap(bm);

    // Both branches set every property, so a recycled row never keeps the look of the badge it
    // showed before.
    if (earned) {
      badgeImage.setColorFilter(par.getResources().getColor(R.color.white));
      badgeImage.setAlpha(1.0f);
      background.setBackgroundResource(R.drawable.badgebg_unlocked);
      background.setAlpha(1.0f);
    } else {
      badgeImage.setColorFilter(par.getResources().getColor(R.color.white));
      badgeImage.setAlpha(0.6f);
      background.setBackgroundResource(R.drawable.badgebd_locked);
      background.setAlpha(0.6f);
    }

    return v;
  }

  /**
   * Caches the four child views of one row.
   */
  private static class ViewHolder {

    public final TextView badgeTitle;
    public final TextView badgeText;
    public final ImageView badgeImage;
    public final ImageView badgeBackground;

    public ViewHolder(TextView bt, TextView btx, ImageView bi, ImageView bb)
    {
      badgeTitle = bt;
      badgeText = btx;
      badgeImage = bi;
      badgeBackground = bb;
    }
  }
}
