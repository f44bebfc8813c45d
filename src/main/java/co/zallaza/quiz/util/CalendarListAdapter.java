/*
 * Feeds a list of string maps to a ListView, mixing section headers with event rows. Maps whose
 * "type" is "header" become disabled title rows; all others show a title and a day/month date.
 * Both row kinds use the heading font.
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

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarListAdapter extends BaseAdapter
{
  public static final String TAG = "CALENDAR_ADAPTER";

  private Context mContext;
  private LayoutInflater mInflater;

  /**
   * Every map needs "type". Header maps use "title", and event maps use "title", "day" and
   * "month".
   */
  private ArrayList<HashMap<String, String>> mCalendarList;
  private Typeface mHeadingFont;
  private Typeface mTextFont;

  public CalendarListAdapter(Context c, ArrayList<HashMap<String, String>> calendarList,
    AndroidApplication application)
  {
    mContext = c;
    mInflater = LayoutInflater.from(mContext);
    mCalendarList = calendarList;

    mHeadingFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_special));
    mTextFont = Typeface.createFromAsset(application.getAssets(), c.getString(R.string.font_regular));
  }

  public int getCount()
  {
    int total = 0;

    if (mCalendarList != null) {
      total = mCalendarList.size();
    }

    return total;
  }

  public Object getItem(int position)
  {
    return mCalendarList.get(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  /**
   * Two types let ListView hand back only a matching layout as convertView: 0 for headers, 1 for
   * events.
   */
  public int getViewTypeCount() {
    return 2;
  }

  public int getItemViewType(int position) {
    // A map without "type" makes this throw.
    return mCalendarList.get(position).get("type").equals("header") ? 0 : 1;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  /**
   * Headers are not clickable; only event rows can be selected.
   */
  public boolean isEnabled(int position) {

    return getItemViewType(position) == 1;
  }

  public View getView(int position, View convertView, ViewGroup par) {

    View v = convertView;
    HashMap<String, String> hs = mCalendarList.get(position);
    int type = getItemViewType(position);

    // convertView always comes from the same type, so inflating only when it is null keeps the
    // layout matching the row.
    if (v == null) {
      if (type == 0) {
        v = mInflater.inflate(R.layout.listview_calendar_header, null);
      } else {
        v = mInflater.inflate(R.layout.listview_calendar_item, null);
      }
    }

    if (type == 0) {

      TextView header = (TextView) v.findViewById(R.id.title);
      header.setText(hs.get("title"));
      header.setTypeface(mHeadingFont);

    } else {

      TextView title = (TextView) v.findViewById(R.id.title);
      title.setText(hs.get("title"));
      title.setTypeface(mHeadingFont);

      TextView date = (TextView) v.findViewById(R.id.date_text);
      // Day "07" and month "09" give "07/09"; a missing key shows as "null".
      date.setText(hs.get("day") + "/" + hs.get("month"));
      date.setTypeface(mHeadingFont);

    }

    return v;
  }
}
