/*
 * Bootstraps the app process and holds state shared by all screens. onCreate starts crash
 * reporting, keeps the application context in a static field, opens the local database, reads the
 * app label and starts the Facebook SDK. Other classes read the public static fields (categories,
 * config, server settings) and the instance fields (playerInfo, tags, token) directly.
 * getCategoryThemeNumber combines DB category ids with the categories JSON to choose a 1-based
 * theme index.
 */
package co.zallaza.quiz.fc.peru;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import co.zallaza.quiz.util.DB;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidApplication extends MultiDexApplication
{
	public static final String TAG = "Application";

	public static String name = "";
	public static String packageName = "";

	private static Context context;

	private Tracker mTracker;
	/**
	 * Synchronized so callers on different threads get the one lazily built tracker rather than
	 * each building their own.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}

	public String deviceToken;
	public JSONObject playerInfo;
	public JSONObject badgeStats;
	/**
	 * Read by getCategoryThemeNumber as an object with a "groups" map whose entries each hold a
	 * "categories" array of ids.
	 */
	public static JSONObject categories;
	public HashMap<String, HashSet<String>> tags;
	public static JSONObject config;
	public static String unsafeServerUrl;
	public static String serverUrl;
	public static String apiId;
	public static String group;
	public String token;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		// Stored before DB.initDatabase, which is passed this context.
		AndroidApplication.context = getApplicationContext();
		DB.initDatabase(AndroidApplication.context, this);
		int stringId = context.getApplicationInfo().labelRes;
		AndroidApplication.name = context.getString(stringId);

		// Taken from this class's Java package, not from the installed application id.
		AndroidApplication.packageName = AndroidApplication.class.getPackage().getName();

		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	/**
	 * Returns position+1 of id within the player's category ids, e.g. ids ["a","b","c"] and id "b"
	 * give 2. Ids not in that list fall back to their position inside their group, so the same id
	 * at group index 0 gives 1. A group index at or beyond the player list length, or an id found
	 * nowhere, yields 1.
	 */
	public int getCategoryThemeNumber(String id)
	{
		int j,k;
		JSONArray categ = DB.getCategoryIds(this);
		for (k=0; k<categ.length(); k++) {
			if (categ.opt(k).equals(id)) {
				break;
			}
		}
		if (k>=categ.length()) {
			// Not one of the player's categories: use its position within its group
			Iterator<String> keys = categories.optJSONObject("groups").keys();
			groups:
			while (keys.hasNext()) {
				String name = keys.next();
				JSONArray ja =categories.optJSONObject("groups").optJSONObject(name).
						optJSONArray("categories");
				for (j = 0; j < ja.length(); j++) {
					String cid = ja.optString(j);
					if (cid.equals(id)) {
						k = j;
						// The label leaves both loops at the first match, so k keeps that group
						// index.
						break groups;
					}

				}
			}
		}
		int ret;
		if (k<categ.length()) {
			ret = k+1;
		} else {
			ret = 1;
		}
		return ret;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so classes from secondary dex files load before
		// onCreate.
		MultiDex.install(this);
	}
}
