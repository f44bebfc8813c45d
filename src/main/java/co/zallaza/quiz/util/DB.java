/*
 * Static data layer for the quiz app, built around the app's private files directory, its
 * SharedPreferences file and a remote server. initDatabase must run first: it stores the context
 * and Volley queue that later calls use, copies bundled question and badge JSON and images into
 * the files directory on first start, and loads config, player data, tags and badge stats into
 * AndroidApplication. getQuestions and loadBadges then read those local files to build game rounds
 * and badge lists. savePlayerInfo and saveGame post to the server on AsyncTasks, and failed
 * challenge or response saves are queued in a preference string set. checkDataUpdates retries that
 * queue and polls a data version endpoint; when the server version is higher, updateQuestions
 * downloads images and replaces questions.json.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one copy of mQueue and mContext is shared by all callers and each
 * network method depends on initDatabase having set them.
 */
public class DB {

    public static final String TAG = "DB";
    /**
     * This initializer runs once, when DB is first loaded, so AndroidApplication.packageName must
     * already be set by then; changing packageName later does not change PREF.
     */
    public static String PREF = AndroidApplication.packageName+".prefs";
    /**
     * initDatabase stores 0 under this key and under GAMES_WITHOUT_ADS when no value exists, using
     * -1 as the "never written" marker.
     */
    public static final String GAMES_WITHOUT_RECOMMENDATION = "gamesWithoutRecommendation";
    public static final String GAMES_WITHOUT_ADS = "gamesWithoutAds";
    /**
     * Holds the player JSON as a string; savePlayerInfoLocally rewrites it and initDatabase parses
     * it into app.playerInfo.
     */
    public static final String PLAYER_INFO = "playerInfo";
    public static final String BADGE_STATS = "badgeStats";
    /**
     * String set whose entries are complete save_game request bodies. saveGameForLater adds them,
     * and checkDataUpdates resends at most two per call and removes each one the server accepts.
     */
    public static final String CHALLENGES_PENDING_SENDING = "challengesPendingSending";
    /**
     * Each of these three boolean flags is written by saveRulesStatusInfo and read by
     * getRulesStatus; a missing flag reads as false.
     */
    public static final String HIDE_SINGLEPLAYER_RULES = "hideSingleplayerRulesv2";
    public static final String HIDE_RANDOM_RULES = "hideRandomRulesv2";
    public static final String HIDE_MULTIPLAYER_RULES = "hideMultiplayerRulesv2";

    /**
     * Both fields stay null until initDatabase assigns them. getAppHeaders reads mContext and both
     * update requests add to mQueue, so none of them may run earlier.
     */
    private static RequestQueue mQueue;
    private static Context mContext;

    final static public int S_MAX_SCORE_DURATION = 0;
    final static public int S_TIMEOUT = 1;
    final static public int S_MIN_SCORE = 2;
    final static public int S_MAX_SCORE = 3;
    final static public int S_BONUS_MULTIPLIER = 4;
    /**
     * Stored and parsed when no badge stats exist yet, so app.badgeStats always starts as an
     * object with an id of 0 rather than being absent.
     */
    public static final String DEFAULT_BADGE_STATS = "{\"id\": 0}";


    /**
     * Builds the headers attached to every Volley request from this class. Accept-Language takes
     * the current locale's language code, and X-Client-Version joins the app versionName with the
     * "version" of the local questions.json, so versionName V and question version 12 give "V-12".
     * If the package lookup, the file read or the JSON parse fails, the error is logged and the
     * version header is sent as an empty string.
     */
    public static Map<String, String> getAppHeaders() {
        Locale appLocale = mContext.getResources().getConfiguration().locale;
        
        String clientVersion = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            
            // The local questions.json is read again on every call, so the header always carries
            // the question version currently on disk, including one just written by
            // updateQuestions.
            InputStream is = mContext.openFileInput("questions.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();

            JSONObject updatedQuestionData = new JSONObject(json);

            // optString turns a numeric version into text; when "version" is absent the result
            // ends in a bare dash, as in "V-".
            clientVersion = pInfo.versionName + "-" + updatedQuestionData.optString("version", "");
            
        } catch (Exception e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException "+e+" "+stacktrace);
        }
                                     
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept-Language", appLocale.getLanguage());
        params.put("X-Client-Version", clientVersion);
        return params;
    }

    /**
     * Prints the stack trace into an in-memory writer so that it can be attached to a Log message;
     * the flush pushes any buffered PrintWriter output into the StringWriter before it is read.
     */
    public static String stackTraceToString(Exception e) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Copies one asset into the files directory. The bytes first go to outputFN plus ".tmp", and
     * only after both streams close is that file renamed onto outputFN. A copy that fails part-way
     * therefore never appears under the final name. An IOException, such as an asset that does not
     * exist, is logged and not rethrown, so callers carry on. Callers pass names such as
     * "/images/x.png"; the resulting doubled separator still resolves to the same path.
     */
    private static void installFile(Context context, AssetManager am, String inputFN, String outputFN) {
        File filesDir = context.getFilesDir();
        String filesPath = filesDir.getAbsolutePath();

        File file = new File(filesPath+"/"+outputFN);
        File tmp = new File(filesPath+"/"+outputFN+".tmp");

        try {
            FileOutputStream out = new FileOutputStream(tmp);
            InputStream in = am.open(inputFN);
            // read returns -1 at end of stream, so the loop stops there; each pass writes only the
            // len bytes actually read.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            tmp.renameTo(file);
        } catch (IOException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "IOException "+e+" "+stacktrace);
        }
    }

    /**
     * Startup routine that must finish before the other methods are used. In order, it stores the
     * context and a new Volley queue, fills the Messages arrays, loads config.json, installs
     * bundled badges and questions when their JSON files are absent, seeds missing preference
     * values, and then loads player info, token, category tags and badge stats into app. Each
     * stage catches and logs its own exceptions, so a failure in one stage does not stop the later
     * ones.
     */
    public static void initDatabase(Context context, AndroidApplication app) {
        AssetManager am = context.getAssets();
        mContext = context;

        // This single queue is used by both checkDataUpdates and updateQuestions.
        mQueue = Volley.newRequestQueue(context);

        //load messages
        Messages.firstQuestionMessages = new String[]{
                context.getString(R.string.question_message_first1),
                context.getString(R.string.question_message_first2),
                context.getString(R.string.question_message_first3),
                context.getString(R.string.question_message_first4)
        };

        // The message arrays are read from string resources here, so they follow the locale in
        // effect at startup. The number of entries in each array, four for first-question messages
        // and three for the others, sets how many variants each holds.
        Messages.wrongAnswerMessages = new String[]{
                context.getString(R.string.question_message_wrong1),
                context.getString(R.string.question_message_wrong2),
                context.getString(R.string.question_message_wrong3)
        };

        Messages.correctAnswerMessages = new String[]{
                context.getString(R.string.question_message_right1),
                context.getString(R.string.question_message_right2),
                context.getString(R.string.question_message_right3)
        };

        Messages.wonMessagesStart = new String[] {
                context.getString(R.string.game_message_won1_start),
                context.getString(R.string.game_message_won2_start),
                context.getString(R.string.game_message_won3_start)
        };

        Messages.wonMessagesEnd = new String[] {
                context.getString(R.string.game_message_won1_end),
                context.getString(R.string.game_message_won2_end),
                context.getString(R.string.game_message_won3_end)
        };

        Messages.lostMessagesStart = new String[] {
                context.getString(R.string.game_message_lost1_start),
                context.getString(R.string.game_message_lost2_start),
                context.getString(R.string.game_message_lost3_start)
        };

        Messages.lostMessagesEnd = new String[] {
                context.getString(R.string.game_message_lost1_end),
                context.getString(R.string.game_message_lost2_end),
                context.getString(R.string.game_message_lost3_end)
        };

        // Absolute path of the app-private files directory, which is the base for badges.json,
        // questions.json and the images folder.
        File filesDir = context.getFilesDir();
        String filesPath = filesDir.getAbsolutePath();


        // Reads the bundled config.json into AndroidApplication.config and copies three required
        // URL and id strings out of it. getString throws on a missing key, so a missing key leaves
        // the following fields unset and is logged. group is always reset to an empty string.
        try {
            InputStream is = am.open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();

            AndroidApplication.config = new JSONObject(json);

            AndroidApplication.serverUrl = AndroidApplication.config.getString("server_url");
            AndroidApplication.unsafeServerUrl = AndroidApplication.config.getString("unsafe_server_url");
            AndroidApplication.apiId = AndroidApplication.config.getString("api_id");
            AndroidApplication.group = "";

        } catch (Exception e) {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            printWriter.flush();
            String stacktrace = writer.toString();
            Log.e(TAG, "Exception "+e+" "+stacktrace);
        }

        boolean exists = (new File(filesPath+"/badges.json")).exists();

        if (!exists) {
            // mkdir creates just the one images level, which is enough because the files directory
            // itself is already present.
            File imagesFolder = new File(filesPath+"/images");
            if (!imagesFolder.exists()) {
                imagesFolder.mkdir();
            }

            try {

                InputStream is = am.open("initial_badges.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                String json = new String(buffer, "UTF-8");
                is.close();

                // Every top-level key not in this set is treated as holding an array of badge
                // objects. loadBadges reads the same keys as language codes.
                HashSet<String> notBadgeKeys = new HashSet<String>(Arrays.asList(new String[]{"version", "badge_images_path", "info"}));


                JSONObject newData = new JSONObject(json);

                Iterator keys = newData.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (!notBadgeKeys.contains(key)) {
                        JSONArray badges = newData.getJSONArray(key);

                        for (int i=0; i<badges.length(); i++) {
                            JSONObject badge = badges.getJSONObject(i);

                            // getString throws when a badge has no "image" key, which ends the
                            // whole badge install. An empty string means the badge has no image to
                            // copy.
                            String imageFN = badge.getString("image");
                            if (imageFN.length() > 0) {
                                File imageFile = new File(filesPath + "/images/" + imageFN);
                                // Images that are already present are left as they are, so a
                                // repeated first-run install only copies the ones still missing.
                                if (!imageFile.exists()) {
                                    installFile(context, am, "initial_badges_images/"+imageFN, "/images/" + imageFN);
                                }

                            }
                        }
                    }
                }


                installFile(context, am, "initial_badges.json", "badges.json");
            } catch (Exception e) {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                printWriter.flush();
                String stacktrace = writer.toString();
                Log.e(TAG, "Exception "+e+" "+stacktrace);
            }
        }

        // Same first-run pattern as for badges, applied to questions.json, the question images and
        // the category logos.
        exists = (new File(filesPath+"/questions.json")).exists();

        if (!exists) {
            File imagesFolder = new File(filesPath+"/images");
            if (!imagesFolder.exists()) {
                imagesFolder.mkdir();
            }

            try {

                InputStream is = am.open("initial_questions.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                String json = new String(buffer, "UTF-8");
                is.close();

                JSONObject newData = new JSONObject(json);

                // Each entry's "i" value names an image in initial_questions_images; an empty
                // value means that question has no image to copy.
                JSONArray questions = newData.getJSONArray("questions");

                for (int i=0; i<questions.length(); i++) {
                    JSONObject question = questions.getJSONObject(i);

                    String imageFN = question.getString("i");
                    if (imageFN.length() > 0) {
                        File imageFile = new File(filesPath + "/images/" + imageFN);
                        if (!imageFile.exists()) {
                            installFile(context, am, "initial_questions_images/"+imageFN, "/images/" + imageFN);
                        }

                    }
                }

                // category_home_logos and category_history_logos both map a category id to a logo
                // file name. Both are copied from the same initial_categories_images asset folder.
                JSONObject jsonCategories = newData.getJSONObject("categories");
                JSONObject jsonCategoryHomeLogos = jsonCategories.getJSONObject("category_home_logos");
                Iterator<?> keys = jsonCategoryHomeLogos.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String imageFN = jsonCategoryHomeLogos.getString(key);
                    if (imageFN.length() > 0) {
                        File imageFile = new File(filesPath + "/images/" + imageFN);
                        if (!imageFile.exists()) {
                            installFile(context, am, "initial_categories_images/"+imageFN, "/images/" + imageFN);
                        }

                    }
                }

                JSONObject jsonCategoryHistoryLogos = jsonCategories.getJSONObject("category_history_logos");
                keys = jsonCategoryHistoryLogos.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String imageFN = jsonCategoryHistoryLogos.getString(key);
                    if (imageFN.length() > 0) {
                        File imageFile = new File(filesPath + "/images/" + imageFN);
                        if (!imageFile.exists()) {
                            installFile(context, am, "initial_categories_images/"+imageFN, "/images/" + imageFN);
                        }

                    }
                }

            } catch (Exception e) {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                printWriter.flush();
                String stacktrace = writer.toString();
                Log.e(TAG, "Exception "+e+" "+stacktrace);
            }

            // This call sits outside the try block, so questions.json is installed even when
            // reading the images above threw. After that, the exists check on later starts stops
            // those images from being copied again.
            installFile(context, am, "initial_questions.json", "questions.json");
        }

        // Each preference below is written only when missing. The -1 or null defaults act as the
        // "never stored" markers, and apply saves each value in the background.
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int withoutRecommendation = prefs.getInt(GAMES_WITHOUT_RECOMMENDATION, -1);
        if (withoutRecommendation == -1) {
            editor.putInt(GAMES_WITHOUT_RECOMMENDATION, 0);
            editor.apply();
        }

        int withoutAds = prefs.getInt(GAMES_WITHOUT_ADS, -1);
        if (withoutAds == -1) {
            editor.putInt(GAMES_WITHOUT_ADS, 0);
            editor.apply();
        }

        String playerInfo = prefs.getString(PLAYER_INFO, null);
        if (playerInfo == null) {
            editor.putString(PLAYER_INFO, AndroidApplication.config.optString("default_player_info"));
            editor.apply();

            playerInfo = AndroidApplication.config.optString("default_player_info");
        }

        try {
            app.playerInfo = new JSONObject(playerInfo);
        } catch (Exception e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "Decoding player info: "+e+" "+stacktrace);

            app.playerInfo = new JSONObject();
        }

        // A token that was never stored is saved as an empty string. Later code treats an empty
        // token as signed out: saveGame sends nothing, and checkDataUpdates leaves out the token
        // query.
        app.token = "";

        String token = prefs.getString("token", null);
        if (token == null) {
            token = "";
            editor.putString("token", token);
            editor.apply();
        }

        app.token = token;

        // Seeds an empty pending set so that later reads of CHALLENGES_PENDING_SENDING find a
        // stored value.
        Set<String> challengesPendingSending = prefs.getStringSet(CHALLENGES_PENDING_SENDING, null);
        if (challengesPendingSending == null) {
            challengesPendingSending = new HashSet<>();
            editor.putStringSet(CHALLENGES_PENDING_SENDING, challengesPendingSending);
            editor.apply();
        }

        // Loads AndroidApplication.categories and builds app.tags, which maps each category, read
        // as a string through getString("c"), to the set of all tags its questions carry. For
        // example, two questions with "c" 3 and "t" ["a","b"] and ["b"] give {"3": {"a","b"}}.
        // getQuestions needs AndroidApplication.categories, so this step has to succeed before any
        // round is built. If it fails, app.tags keeps whatever value it had before.
        HashMap<String, HashSet<String>> tags = new HashMap<>();
        try {
            InputStream is = context.openFileInput("questions.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();

            JSONObject questionData = new JSONObject(json);
            AndroidApplication.categories = questionData.getJSONObject("categories");

            JSONArray jsonQuestions = questionData.getJSONArray("questions");

            for (int i=0; i<jsonQuestions.length(); i++) {
                JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);
                String category = jsonQuestion.getString("c");
                JSONArray jsonTags = jsonQuestion.getJSONArray("t");
                for (int j=0; j<jsonTags.length(); j++) {
                    String tag = jsonTags.getString(j);
                    if (!tags.containsKey(category)) {
                        tags.put(category, new HashSet<String>());
                    }
                    tags.get(category).add(tag);
                }
            }

            app.tags = tags;

        } catch (Exception e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "tags loading - "+stacktrace);
        }

        // As with player info, a missing value is seeded with DEFAULT_BADGE_STATS. A stored value
        // that does not parse is logged and leaves app.badgeStats unassigned.
        String badgeStats = prefs.getString(BADGE_STATS, null);
        if (badgeStats == null) {
            badgeStats = DEFAULT_BADGE_STATS;
            editor.putString(BADGE_STATS, DEFAULT_BADGE_STATS);
            editor.apply();
        }

        try {
            app.badgeStats = new JSONObject(badgeStats);
        } catch (Exception e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "badges loading - "+stacktrace);
        }
    }

    /**
     * Returns the enabled badges for the device language from badges.json. When the file has no
     * key for that language, the "default" array is used. Any failure, including a badge with no
     * "enabled" key, is logged and gives an empty array, so the result is never null.
     */
    public static JSONArray loadBadges(Context context) {
        Locale appLocale = context.getResources().getConfiguration().locale;
        String language = appLocale.getLanguage();
        if (language.equals("info")) {
            // reserved key for meta info
            language = "default";
        }
        JSONArray jsonBadges = null;
        try {
            JSONArray badges = new JSONArray();
            InputStream is = context.openFileInput("badges.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();

            JSONObject data = new JSONObject(json);

            // For example, with the device in "fr" and no "fr" key in the file, the "default"
            // array is returned instead.
            if (!data.has(language)) {
                language = "default";
            }

            JSONArray allBadges = data.getJSONArray(language);
            for (int i=0; i < allBadges.length(); i++) {
                JSONObject badge = allBadges.getJSONObject(i);
                boolean enabled = badge.getBoolean("enabled");
                if (enabled) {
                    badges.put(badge);
                }
            }

            jsonBadges = badges;

        } catch (Exception e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "badges loading - "+stacktrace);

        }
        if (jsonBadges == null) {
            jsonBadges = new JSONArray();
        }
        return jsonBadges;
    }

    /**
     * Builds up to five question maps for one category in up to three passes. The first pass
     * leaves out ids in "answeredIds", the second leaves out ids in "answeredIdsRepeated" and ids
     * already picked, and the third clears "answeredIdsRepeated" and takes any question not yet
     * picked. Each pass adds at most one bonus question ("b" true) at the end and puts regular
     * ones in front of it. Fewer than five maps come back when the category holds fewer than five
     * questions. Any exception is logged, and the maps already built are returned.
     */
    public static ArrayList<Map> getQuestions(Context context, AndroidApplication app, int category, int gameType) {

        // Answer keys as stored in each question; the text under "a1" is the correct answer, as
        // the correct-index calculation further down shows.
        String[] indexArray = new String[]{"a1", "a2", "a3", "a4"};

        JSONArray jsonScoring = new JSONArray();
        ArrayList<Map> questions = new ArrayList<Map>();
        try {
            // The category's scoring array comes from categories.question_scoring, keyed by the
            // category id written as a string. If it is missing, the method throws into the catch
            // and returns an empty list. The same scoring list is copied into every question map.
            jsonScoring = AndroidApplication.categories
                        .getJSONObject("question_scoring")
                        .getJSONArray(""+category);

            InputStream is = context.openFileInput("questions.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();

            SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Set<String> answeredIds = new HashSet<>();
            Set<String> answeredIdsRepeated = new HashSet<>();
            // Only solo games read the answered-id sets from preferences. Other game types keep
            // empty sets, so their first pass can take any question in the category. The stored
            // sets are only read here and never modified.
            if (gameType == GameInfo.GAME_SOLO) {
                 answeredIds = prefs.getStringSet("answeredIds", new HashSet<String>());
                 answeredIdsRepeated = prefs.getStringSet("answeredIdsRepeated", new HashSet<String>());
            }

            JSONObject questionData = new JSONObject(json);

            int version = questionData.getInt("version");
            JSONArray jsonQuestions = questionData.getJSONArray("questions");

            ArrayList<JSONObject> categoryQuestions = new ArrayList<JSONObject>();
            ArrayList<JSONObject> categoryBonusQuestions = new ArrayList<JSONObject>();

            // First pass: the question's "c" value must equal category and its id must not be in
            // answeredIds. Matching questions are then split by their "b" flag into bonus and
            // regular lists.
            for (int i=0; i<jsonQuestions.length(); i++) {
                JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);

                int questionCategory = jsonQuestion.getInt("c");
                if (questionCategory == category) {
                    String qid = jsonQuestion.getString("id");
                    if (!answeredIds.contains(qid)) {
                        if (jsonQuestion.getBoolean("b")) {
                            categoryBonusQuestions.add(jsonQuestion);
                        } else {
                            categoryQuestions.add(jsonQuestion);
                        }
                    }

                }
            }

            Boolean answeredOnMainRun = true;

            Boolean addedBonus = false;
            Random r = new Random();
            ArrayList<JSONObject> dbQuestions = new ArrayList<JSONObject>();

            int limit = 5;

            // One bonus question is picked at random when any is available, and the regular limit
            // drops to 4 so that the total stays at five.
            if (categoryBonusQuestions.size() > 0) {
                int n = r.nextInt(categoryBonusQuestions.size());
                dbQuestions.add(categoryBonusQuestions.get(n));
                limit = 4;
                addedBonus = true;
            }

            Collections.shuffle(categoryQuestions);

            // Each regular question is inserted at index 0, so the bonus added earlier ends up
            // last. For example, bonus B followed by Q1 to Q4 gives [Q4, Q3, Q2, Q1, B].
            for (int i = 0; i<Math.min(limit, categoryQuestions.size()); i++) {
                dbQuestions.add(0, categoryQuestions.get(i));
            }

            // Second pass, reached when the first gave fewer than five. Ids already in dbQuestions
            // are collected so that none of them can be picked twice.
            if (dbQuestions.size() < 5) {
                answeredOnMainRun = false;
                Set<String> dbQuestionsId = new HashSet<>();

                for (JSONObject dbQuestion : dbQuestions) {
                    dbQuestionsId.add(dbQuestion.getString("id"));
                }

                ArrayList<JSONObject> repeatedCategoryQuestions = new ArrayList<JSONObject>();
                ArrayList<JSONObject> repeatedCategoryBonusQuestions = new ArrayList<JSONObject>();

                for (int i = 0; i < jsonQuestions.length(); i++) {
                    JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);

                    int questionCategory = jsonQuestion.getInt("c");
                    if (questionCategory == category) {
                        String qid = jsonQuestion.getString("id");
                        if (!answeredIdsRepeated.contains(qid) && !dbQuestionsId.contains(qid)) {
                            if (jsonQuestion.getBoolean("b")) {
                                repeatedCategoryBonusQuestions.add(jsonQuestion);
                            } else {
                                repeatedCategoryQuestions.add(jsonQuestion);
                            }
                        }

                    }
                }


                // A bonus is added here only if the first pass had none, and it is appended after
                // the regulars, as in the first pass.
                if (repeatedCategoryBonusQuestions.size() > 0 && !addedBonus) {
                    int n = r.nextInt(repeatedCategoryBonusQuestions.size());
                    dbQuestions.add(repeatedCategoryBonusQuestions.get(n));
                    addedBonus = true;
                }

                // The regular limit is whatever room is left. For example, with 2 regulars from
                // the first pass and a bonus just added, 5 - 3 = 2 more regulars are taken.
                limit = 5 - dbQuestions.size();

                Collections.shuffle(repeatedCategoryQuestions);

                for (int i = 0; i < Math.min(limit, repeatedCategoryQuestions.size()); i++) {
                    dbQuestions.add(0, repeatedCategoryQuestions.get(i));
                }


                // Third pass: the repeated-answer record in preferences is cleared, and every
                // question in the category not already picked becomes eligible.
                if (dbQuestions.size() < 5) {

                    editor.putStringSet("answeredIdsRepeated", new HashSet<String>());
                    editor.apply();

                    // The second pass's picks are added to dbQuestionsId so that the third pass
                    // cannot repeat them.
                    for (JSONObject dbQuestion : dbQuestions) {
                        dbQuestionsId.add(dbQuestion.getString("id"));
                    }

                    ArrayList<JSONObject> retryCategoryQuestions = new ArrayList<JSONObject>();
                    ArrayList<JSONObject> retryCategoryBonusQuestions = new ArrayList<JSONObject>();


                    for (int i = 0; i < jsonQuestions.length(); i++) {
                        JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);

                        int questionCategory = jsonQuestion.getInt("c");
                        if (questionCategory == category) {
                            String qid = jsonQuestion.getString("id");
                            if (!dbQuestionsId.contains(qid)) {
                                if (jsonQuestion.getBoolean("b")) {
                                    retryCategoryBonusQuestions.add(jsonQuestion);
                                } else {
                                    retryCategoryQuestions.add(jsonQuestion);
                                }
                            }

                        }
                    }

                    if (retryCategoryBonusQuestions.size() > 0 && !addedBonus) {
                        int n = r.nextInt(retryCategoryBonusQuestions.size());
                        dbQuestions.add(retryCategoryBonusQuestions.get(n));
                    }

                    limit = 5 - dbQuestions.size();
                    Collections.shuffle(retryCategoryQuestions);
                    for (int i = 0; i < Math.min(limit, retryCategoryQuestions.size()); i++) {
                        dbQuestions.add(0, retryCategoryQuestions.get(i));
                    }

                }
            }
            // Records whether this round came entirely from the first pass; logout resets the
            // value to true.
            editor.putBoolean("answeredOnMainRun", answeredOnMainRun);
            editor.apply();

            for (int i = 0; i < dbQuestions.size(); i++) {

                JSONObject jsonQuestion = dbQuestions.get(i);

                // The id is read with getInt here but compared as a string in the passes above, so
                // it must be a numeric value that both forms accept.
                int qid = jsonQuestion.getInt("id");
                String question = jsonQuestion.getString("q");
                // The four answer keys are shuffled. Slot k shows the text stored under
                // indexes.get(k-1), and correct is the 1-based slot that holds "a1". For example,
                // [a3, a1, a4, a2] gives correct 2, and answer2 is the text of "a1".
                ArrayList<String> indexes = new ArrayList<String>(Arrays.asList(indexArray));
                Collections.shuffle(indexes);
                int correct = indexes.indexOf("a1") + 1;
                String answer1 = jsonQuestion.getString(indexes.get(0));
                String answer2 = jsonQuestion.getString(indexes.get(1));
                String answer3 = jsonQuestion.getString(indexes.get(2));
                String answer4 = jsonQuestion.getString(indexes.get(3));
                String image = jsonQuestion.getString("i");
                JSONArray jsonTags = jsonQuestion.getJSONArray("t");
                ArrayList<String> tags = new ArrayList<String>();
                for (int j = 0; j < jsonTags.length(); j++) {
                    tags.add(jsonTags.getString(j));
                }

                ArrayList<Integer> scoring = new ArrayList<Integer>();
                for (int j = 0; j < jsonScoring.length(); j++) {
                    scoring.add(jsonScoring.getInt(j));
                }

                HashMap questionMap = new HashMap<String, Object>();
                questionMap.put("version", version);
                questionMap.put("id", qid);
                questionMap.put("scoring", scoring);
                // The shuffled key order is kept with the question so the same display order can
                // be rebuilt; questionsA2J sends it to the server.
                questionMap.put("answers", indexes);
                questionMap.put("question", question);
                questionMap.put("answer1", answer1);
                questionMap.put("answer2", answer2);
                questionMap.put("answer3", answer3);
                questionMap.put("answer4", answer4);
                questionMap.put("correct", correct);
                questionMap.put("image", image);
                questionMap.put("tags", tags);

                questions.add(questionMap);
            }


        } catch (Exception e) {
            Log.e(TAG, "Failure reading ", e);
        }
        return questions;
    }

    /**
     * Writes token, player info and badge stats to preferences. Before that it stamps playerInfo
     * with the current time in epoch milliseconds, stored as a string under "lastModified", so
     * every save changes that field. app.playerInfo and app.badgeStats must already be set.
     */
    public static void savePlayerInfoLocally(Context context, AndroidApplication app) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", app.token);
        editor.apply();

        Long tsLong = System.currentTimeMillis();
        String ts = tsLong.toString();

        try {
            app.playerInfo.put("lastModified", ts);
        } catch (JSONException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException "+e+" "+stacktrace);
        }

        editor.putString(PLAYER_INFO, app.playerInfo.toString());
        editor.putString(BADGE_STATS, app.badgeStats.toString());
        editor.apply();
    }

    /**
     * GAME_SOLO and GAME_RANDOM each have their own flag; any other game type, challenge and
     * response included, shares the multiplayer flag.
     */
    public static void saveRulesStatusInfo(Context context, int gameType, boolean hideRules) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (gameType == GameInfo.GAME_SOLO) {
            editor.putBoolean(HIDE_SINGLEPLAYER_RULES, hideRules);
        } else if (gameType == GameInfo.GAME_RANDOM) {
            editor.putBoolean(HIDE_RANDOM_RULES, hideRules);
        } else {
            editor.putBoolean(HIDE_MULTIPLAYER_RULES, hideRules);
        }

        editor.apply();
    }

    /**
     * Reads back the flag that saveRulesStatusInfo writes for the same type. The default of false
     * means rules are shown until the player chooses to hide them.
     */
    public static boolean getRulesStatus(Context context, int gameType) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        if (gameType == GameInfo.GAME_SOLO) {
            return prefs.getBoolean(HIDE_SINGLEPLAYER_RULES, false);
        } else if (gameType == GameInfo.GAME_RANDOM) {
            return prefs.getBoolean(HIDE_RANDOM_RULES, false);
        } else {
            return prefs.getBoolean(HIDE_MULTIPLAYER_RULES, false);
        }

    }
    
    /**
     * Writing false to all three flags has the same effect on getRulesStatus as removing them,
     * since false is also the default there.
     */
    public static void clearRulesStatusInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(HIDE_SINGLEPLAYER_RULES, false);
        editor.putBoolean(HIDE_RANDOM_RULES, false);
        editor.putBoolean(HIDE_MULTIPLAYER_RULES, false);

        editor.apply();
    }

    /**
     * Saves player info locally first, so the new lastModified is stored even when the network
     * call fails. It then posts token, playerInfo and, when present, the device registration
     * token. On "success" the server's playerInfo replaces the local one and is saved again, which
     * stamps a new lastModified. On "unauthorized" the token is cleared. A null response is
     * ignored.
     */
    public static void savePlayerInfo(final Context context, final AndroidApplication app) {
        savePlayerInfoLocally(context, app);

        final JSONObject msg = new JSONObject();

        try {
            msg.put("token", app.token);
            msg.put("playerInfo", app.playerInfo);
            if (app.deviceToken != null && app.deviceToken.length() > 0) {
                msg.put("androidRegistrationToken", app.deviceToken);
            }

            String url = AndroidApplication.serverUrl+"/api/v1/update_player_info";

            final String stringMsg = msg.toString();
            // doInBackground runs the post off the main thread; onPostExecute runs on the main
            // thread, where app and preferences are updated.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String response = Util.post(url, stringMsg, context);
                    
                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    if (response != null) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String status = responseObj.optString("status");
                            if ("success".equals(status)) {
                                app.playerInfo = responseObj.getJSONObject("playerInfo");
                                DB.savePlayerInfoLocally(context, app);
                            } else if ("unauthorized".equals(status)) {
                                DB.resetToken(app, context);
                            }
                        } catch (JSONException e) {
                            String stacktrace = DB.stackTraceToString(e);
                            Log.e(TAG, "JSONException "+e+" "+stacktrace);
                        }
                        
                    }
                }
            }.execute();
        } catch (JSONException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException "+e+" "+stacktrace);
        }

    }

    /**
     * Sends a finished game to save_game, but only while the player has a token. It reads "perf"
     * plus the category id from playerInfo, and getInt throws if that key is missing, which logs
     * the error and sends nothing. Solo and challenge games carry the player's own identity and
     * score in "game". Random and response games carry the opponent's stored identity, score and
     * date in "game", and the player's result in "response". For any other game type the message
     * holds only token and performance.
     */
    public static void saveGame(final GameInfo gi, final AndroidApplication app, final Context context) {

        JSONObject playerInfo = app.playerInfo;
        try {

            int performance = playerInfo.getInt("perf"+gi.category);

            if (app.token != null && app.token.length() > 0) {

                final JSONObject msg = new JSONObject();

                msg.put("token", app.token);
                msg.put("performance", performance);
                if (gi.gameType == GameInfo.GAME_SOLO) {
                    JSONObject game = new JSONObject();
                    game.put("gameType", gi.gameType);
                    game.put("category", gi.category);
                    game.put("questions", questionsA2J(gi.questions));
                    game.put("userId", playerInfo.optString("userId", ""));
                    game.put("fbid", playerInfo.optString("fbid", ""));
                    game.put("name", playerInfo.optString("name", ""));
                    game.put("gender", playerInfo.optString("gender", ""));
                    game.put("answers", answersA2J(gi.playerAnswers));
                    // get throws when playerInfo has no "score", which ends the whole save in the
                    // outer catch.
                    game.put("score", playerInfo.get("score"));

                    Long tsLong = System.currentTimeMillis();
                    String ts = tsLong.toString();
                    game.put("date", ts);

                    msg.put("game", game);

                } else if (gi.gameType == GameInfo.GAME_RANDOM) {
                    JSONObject game = new JSONObject();
                    game.put("gameType", gi.gameType);
                    game.put("category", gi.category);
                    game.put("questions", questionsA2J(gi.questions));
                    game.put("userId", gi.opponentUserId);
                    game.put("fbid", gi.opponentFbid);
                    game.put("name", gi.opponentFullName);
                    game.put("gender", gi.opponentGender);
                    game.put("answers", answersA2J(gi.playerAnswers));
                    game.put("score", gi.opponentOriginalScore);
                    game.put("date", gi.opponentDate);
                    
                    msg.put("game", game);


                    // gi.result maps by sign: positive gives "won", zero gives "draw" and negative
                    // gives "lost". For example, -3 gives "lost". The response branch below uses
                    // the same mapping.
                    String resultString = "won";
                    if (gi.result == 0) {
                        resultString = "draw";
                    } else if (gi.result < 0) {
                        resultString = "lost";
                    }


                    JSONObject response = new JSONObject();
                    response.put("result", resultString);
                    response.put("userId", playerInfo.optString("userId", ""));
                    response.put("fbid", playerInfo.optString("fbid", ""));
                    response.put("name", playerInfo.optString("name", ""));
                    response.put("gender", playerInfo.optString("gender", ""));
                    response.put("answers", answersA2J(gi.playerAnswers));
                    response.put("score", playerInfo.get("score"));

                    Long tsLong = System.currentTimeMillis();
                    String ts = tsLong.toString();
                    response.put("date", ts);

                    msg.put("response", response);
                } else if (gi.gameType == GameInfo.GAME_CHALLENGE) {
                    JSONObject game = new JSONObject();
                    game.put("gameType", gi.gameType);
                    game.put("category", gi.category);
                    game.put("questions", questionsA2J(gi.questions));
                    game.put("userId", playerInfo.optString("userId", ""));
                    game.put("fbid", playerInfo.optString("fbid", ""));
                    game.put("name", playerInfo.optString("name", ""));
                    game.put("gender", playerInfo.optString("gender", ""));
                    game.put("answers", answersA2J(gi.playerAnswers));
                    game.put("score", playerInfo.get("score"));

                    Long tsLong = System.currentTimeMillis();
                    String ts = tsLong.toString();
                    game.put("date", ts);

                    msg.put("game", game);

                    // Challenge games also carry the opponent's fbid and name at the top level of
                    // the message.
                    msg.put("opFbid", gi.opponentFbid);
                    msg.put("opName", gi.opponentFullName);

                } else if (gi.gameType == GameInfo.GAME_RESPONSE) {
                    JSONObject game = new JSONObject();
                    game.put("gameType", gi.gameType);
                    game.put("category", gi.category);
                    game.put("questions", questionsA2J(gi.questions));
                    game.put("userId", gi.opponentUserId);
                    game.put("fbid", gi.opponentFbid);
                    game.put("name", gi.opponentFullName);
                    game.put("gender", gi.opponentGender);
                    game.put("answers", answersA2J(gi.playerAnswers));
                    game.put("score", gi.opponentOriginalScore);
                    game.put("date", gi.opponentDate);

                    msg.put("game", game);


                    String resultString = "won";
                    if (gi.result == 0) {
                        resultString = "draw";
                    } else if (gi.result < 0) {
                        resultString = "lost";
                    }


                    JSONObject response = new JSONObject();
                    response.put("result", resultString);
                    response.put("userId", playerInfo.optString("userId", ""));
                    response.put("fbid", playerInfo.optString("fbid", ""));
                    response.put("name", playerInfo.optString("name", ""));
                    response.put("gender", playerInfo.optString("gender", ""));
                    response.put("answers", answersA2J(gi.playerAnswers));
                    response.put("score", playerInfo.get("score"));

                    Long tsLong = System.currentTimeMillis();
                    String ts = tsLong.toString();
                    response.put("date", ts);

                    msg.put("response", response);

                    // A response game names the challenge it answers, through gi.challengeId.
                    msg.put("challengeId", gi.challengeId);

                }

                String url = AndroidApplication.serverUrl + "/api/v1/save_game";

                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String response = Util.post(url, msg.toString(), context);
                        
                        return response;
                    }

                    // "unauthorized" clears the stored token. Any status other than "success", or
                    // a body that does not parse, makes challenge and response games be queued
                    // with saveGameForLater; other game types are only logged.
                    @Override
                    protected void onPostExecute(String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String status = responseObj.optString("status");
                            if ("unauthorized".equals(status)) {
                                DB.resetToken(app, context);
                                Log.e(TAG, "game save token reset");
                            }
                            if (!("success".equals(status))) {
                                Log.e(TAG, "game save failed");

                                if (msg.optJSONObject("game").optInt("gameType") == GameInfo.GAME_RESPONSE ||  msg.optJSONObject("game").optInt("gameType") == GameInfo.GAME_CHALLENGE) {
                                    saveGameForLater(context, msg);
                                }
                            }
                            
                        } catch (JSONException e) {
                            if (msg.optJSONObject("game").optInt("gameType") == GameInfo.GAME_RESPONSE ||  msg.optJSONObject("game").optInt("gameType") == GameInfo.GAME_CHALLENGE) {
                                Log.e(TAG, "game save failed");
                                saveGameForLater(context, msg);
                            }
                        }
                    }
                }.execute();
            }
        } catch (JSONException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stacktrace);
        }
    }

    /**
     * Adds the complete request body to the pending set. Because the set compares exact strings,
     * an identical message is stored only once.
     */
    public static void saveGameForLater(Context context, JSONObject msg) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> challengesPendingSending = new HashSet<String>(prefs.getStringSet(CHALLENGES_PENDING_SENDING, new HashSet<String>()));
        String msgStr = msg.toString();
        if (!challengesPendingSending.contains(msgStr)) {
            challengesPendingSending.add(msgStr);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(CHALLENGES_PENDING_SENDING, challengesPendingSending);
            editor.apply();
        }
    }

    /**
     * Turns each answer map's string values into numbers: "answer" and "score" become integers and
     * "time" becomes a float. For example, {"answer":"2","score":"150","time":"3.5"} gives
     * {"answer":2,"score":150,"time":3.5}. A value that is not numeric makes parseInt or
     * parseFloat throw NumberFormatException, which reaches the caller because only JSONException
     * is caught.
     */
    public static JSONArray answersA2J(ArrayList<Map<String, String>> answers) {
        JSONArray jsonAnswers = new JSONArray();
        try {
            for (Map<String, String> answer : answers) {
                JSONObject jsonAnswer = new JSONObject();
                jsonAnswer.put("answer", Integer.parseInt(answer.get("answer")));
                jsonAnswer.put("score", Integer.parseInt(answer.get("score")));
                jsonAnswer.put("time", Float.parseFloat(answer.get("time")));
                jsonAnswers.put(jsonAnswer);
            }
        } catch (JSONException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stacktrace);
        }

        return jsonAnswers;
    }

    /**
     * Turns the question maps built by getQuestions back into JSON with the same keys. The
     * "answers", "tags" and "scoring" lists become arrays, so the server gets the exact shuffled
     * order and correct slot the player saw.
     */
    public static JSONArray questionsA2J(ArrayList<Map> questions) {
        JSONArray jsonQuestions = new JSONArray();
        try {
            for (Map question : questions) {
                JSONObject jsonQuestion = new JSONObject();
                jsonQuestion.put("version", question.get("version"));
                jsonQuestion.put("id", question.get("id"));
                JSONArray answers = new JSONArray();
                ArrayList<String> answerOrder = ((ArrayList<String>) (question.get("answers")));
                for (int i=0; i<answerOrder.size(); i++) {
                    answers.put(answerOrder.get(i));
                }
                jsonQuestion.put("answers", answers);
                jsonQuestion.put("question", question.get("question"));
                jsonQuestion.put("answer1", question.get("answer1"));
                jsonQuestion.put("answer2", question.get("answer2"));
                jsonQuestion.put("answer3", question.get("answer3"));
                jsonQuestion.put("answer4", question.get("answer4"));
                jsonQuestion.put("correct", question.get("correct"));
                jsonQuestion.put("image", question.get("image"));

                JSONArray tags = new JSONArray();
                ArrayList<String> questionTags = ((ArrayList<String>) (question.get("tags")));
                for (int i=0; i<questionTags.size(); i++) {
                    tags.put(questionTags.get(i));
                }
                jsonQuestion.put("tags", tags);

                JSONArray scoring = new JSONArray();
                ArrayList<String> questionScoring = ((ArrayList<String>) (question.get("scoring")));
                for (int i=0; i<questionScoring.size(); i++) {
                    scoring.put(questionScoring.get(i));
                }
                jsonQuestion.put("scoring", scoring);

                jsonQuestions.put(jsonQuestion);
            }

        } catch (JSONException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stacktrace);
        }

        return jsonQuestions;
    }

    /**
     * Reads the local question version, which is 0 when the file is missing or unreadable, and
     * queues a GET to data_version. A successful reply updates the challenge badge count and
     * starts updateQuestions when the server's version is higher. Separately from that reply, up
     * to two queued save_game bodies are resent on each call.
     */
    public static void checkDataUpdates(final Context context, final AndroidApplication app) {
        JSONObject questionData = new JSONObject();
        String query = "";
        try {
            InputStream is = context.openFileInput("questions.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();

            questionData = new JSONObject(json);
        } catch (Exception e) {
            Log.e(TAG, "Failure reading ", e);
        }

        if (questionData != null) {

            final int questionVersion = questionData.optInt("version", 0);

            // The token is added as a query parameter only when the player has one, so signed-out
            // players still get the version check.
            if (app.token != null && app.token.length() > 0) {
                query = "?token=" + app.token;
            }

            String stringURL = AndroidApplication.serverUrl + "/api/v1/data_version" + query;

            JsonObjectRequest jsObjRequest = new
                    JsonObjectRequest(Request.Method.GET, stringURL, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(final JSONObject response) {

                            String status = response.optString("status");
                            if (status.equals("success")) {
                                final int challenges = response.optInt("challenges");
                                final int serverQuestionVersion = response.optInt("questions_version");
                                updateNotifications(challenges, context);


                                // For example, a local version of 0 (no readable file) and a
                                // server version of 5 start a download, while equal versions do
                                // nothing.
                                if (serverQuestionVersion > questionVersion) {
                                    final String questionsURL = response.optString("questions_url");
                                    updateQuestions(questionsURL, context, app);
                                }

                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "failed");
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return getAppHeaders();
                        }
                    };


            // Caching is turned off so that every call reaches the server and sees the current
            // version and challenge count.
            jsObjRequest.setShouldCache(false);
            mQueue.add(jsObjRequest);

            SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // The returned set is only read here and copied into an array, so it is not modified.
            Set<String> challengesPendingSending = prefs.getStringSet(CHALLENGES_PENDING_SENDING, new HashSet<String>());
            int count = challengesPendingSending.size();
            String[] challengesPendingSendingArray = challengesPendingSending.toArray(new String[count]);
            // At most two queued saves are resent per call, taken in the set's iteration order;
            // for example, with five queued, three wait for later calls.
            for (int i=0; i<Math.min(count, 2); i++) {
                final String msg = challengesPendingSendingArray[i];

                final String url = AndroidApplication.serverUrl + "/api/v1/save_game";

                new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String response = Util.post(url, msg, context);
                            
                            return response;
                        }

                        @Override
                        protected void onPostExecute(String response) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                String status = responseObj.optString("status");
                                if ("success".equals(status)) {
                                    Log.e(TAG, "delayed game saved");
                                    // The set is read again inside the callback, so entries added
                                    // since the send are kept; only this exact message string is
                                    // removed.
                                    SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                                    // copy, since the set returned by SharedPreferences must not be modified
                                    Set<String> challengesPendingSending = new HashSet<String>(prefs.getStringSet(CHALLENGES_PENDING_SENDING, new HashSet<String>()));
                                    challengesPendingSending.remove(msg);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putStringSet(CHALLENGES_PENDING_SENDING, challengesPendingSending);
                                    editor.apply();
                                } else {
                                    Log.e(TAG, "delayed game save failed");
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "delayed game save failed");
                            }
                        }
                    }.execute();
            }
        }
    }

    /**
     * Stores the server's challenge count under "badge" and posts a ChallengeEvent on EventBus
     * only when the count changes. For example, a stored 2 and a server 3 store 3 and post once,
     * while a second 3 does nothing.
     */
    public static void updateNotifications(int challenges, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        int oldChallenges = prefs.getInt("badge", 0);

        if (oldChallenges != challenges) {
            //if value changed update top notification too


            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("badge", challenges);
            editor.apply();

            EventBus.getDefault().post(new ChallengeEvent(challenges));
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the added
     * separator stops a sibling such as "images2" from matching "images". For example, a file name
     * of "../questions.json" resolves outside the folder and gives false. If either path cannot be
     * resolved, the answer is false and the caller skips that file.
     */
    private static boolean isWithinFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the full question data from url with Volley. A background task then downloads any
     * missing question images and category logos, checks that every category listed under each
     * group appears in all five category maps, and only then writes the response as
     * questions.json. onPostExecute reloads categories and tags from whatever questions.json is on
     * disk afterwards.
     */
    private static void updateQuestions(String url, Context context, AndroidApplication app) {
        File filesDir = context.getFilesDir();
        final String filesPath = filesDir.getAbsolutePath();

        // Request the question data as JSON from the provided URL.
        final JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {


                        final JSONArray questions = response.optJSONArray("questions");

                        final String categoryImagesPath = response.optJSONObject("categories").optString("category_images_path");
                        final JSONObject categoryHomeLogos = response.optJSONObject("categories").optJSONObject("category_home_logos");
                        final JSONObject categoryHistoryLogos = response.optJSONObject("categories").optJSONObject("category_history_logos");


                        new AsyncTask<Void, Void, Void >() {
                            @Override
                            protected Void  doInBackground(Void... params) {
                                boolean downloadedAll = true;

                                for (int m=0; m<questions.length(); m++) {
                                    JSONObject question = (JSONObject) questions.opt(m);
                                    // A question's "iu" value is used as the download URL and "i"
                                    // as the local file name; an entry with either one empty is
                                    // skipped.
                                    String imageUrl = question.optString("iu", "");
                                    String imageFN = question.optString("i", "");

                                    if (imageUrl.length() > 0 && imageFN.length() > 0) {
                                        File imageFile = new File(filesPath + "/images/" + imageFN);
                                        File tmp = new File(filesPath + "/images/" + imageFN + ".tmp");
                                        // File names from the response are checked to stay inside
                                        // the images folder before anything is written.
                                        if (!isWithinFolder(new File(filesPath + "/images"), imageFile)) {
                                            continue;
                                        }
                                        // Existing images are not downloaded again. Each download
                                        // goes to a ".tmp" file and is renamed on success, and a
                                        // failed download is logged and stops this loop.
                                        if (!imageFile.exists()) {
                                            downloadedAll = false;

                                            try {

                                                InputStream in = new URL(imageUrl).openStream();

                                                FileOutputStream out = new FileOutputStream(tmp);


                                                byte[] buf = new byte[1024];
                                                int len;
                                                while ((len = in.read(buf))>0) {
                                                    out.write(buf, 0, len);
                                                }

                                                out.close();

                                                in.close();
                                                tmp.renameTo(imageFile);
                                                downloadedAll = true;

                                            } catch (Exception e) {
                                                String stacktrace = DB.stackTraceToString(e);
                                                Log.e(TAG, "Exception "+e+" "+stacktrace);
                                                break;
                                            }

                                        }
                                    }
                                }


                                // Both logo maps are handled the same way: the URL is
                                // category_images_path followed by the file name.
                                categoryLoop:
                                for (JSONObject categoryStuff : new JSONObject[]{categoryHomeLogos, categoryHistoryLogos}) {

                                    Iterator<?> keys = categoryStuff.keys();
                                    while (keys.hasNext()) {
                                        String categoryId = (String) keys.next();
                                        String imageFN = categoryStuff.optString(categoryId);

                                        String imageUrl = categoryImagesPath+imageFN;

                                        // A URL not starting with "http" is treated as relative to
                                        // the server. For example, a path of "/img/" and a file of
                                        // "3.png" give serverUrl + "/img/3.png".
                                        if (!imageUrl.startsWith("http")) {
                                            imageUrl = AndroidApplication.serverUrl+imageUrl;
                                        }

                                        File imageFile = new File(filesPath + "/images/" + imageFN);
                                        File tmp = new File(filesPath + "/images/" + imageFN + ".tmp");
                                        if (!isWithinFolder(new File(filesPath + "/images"), imageFile)) {
                                            continue;
                                        }
                                        if (!imageFile.exists()) {
                                            downloadedAll = false;

                                            try {

                                                InputStream in = new URL(imageUrl).openStream();

                                                FileOutputStream out = new FileOutputStream(tmp);


                                                byte[] buf = new byte[1024];
                                                int len;
                                                while ((len = in.read(buf))>0) {
                                                    out.write(buf, 0, len);
                                                }

                                                out.close();

                                                in.close();

                                                tmp.renameTo(imageFile);
                                                downloadedAll = true;

                                            } catch (Exception e) {
                                                String stacktrace = DB.stackTraceToString(e);
                                                Log.e(TAG, "Exception "+e+" "+stacktrace);
                                                // The labeled break leaves both logo maps on the
                                                // first failed download, not just the current one.
                                                break categoryLoop;
                                            }

                                        }
                                    }
                                }

                                if (downloadedAll) {
                                    downloadedAll = false;

                                    try {
                                        JSONObject categories = response.optJSONObject("categories");

                                        JSONObject groups = categories.optJSONObject("groups");

                                        Iterator<?> keys = groups.keys();

                                        groupLoop:
                                        while (keys.hasNext()) {
                                            String key = (String) keys.next();

                                            JSONObject currentGroup = groups.optJSONObject(key);
                                            JSONArray groupCategories = currentGroup.optJSONArray("categories");


                                            for (int c=0; c < groupCategories.length(); c++) {
                                                downloadedAll = true;
                                                String category = groupCategories.optString(c, "-1");

                                                if ( !(categories.optJSONObject("category_history_logos").has(category) &&
                                                        categories.optJSONObject("category_home_logos").has(category) &&
                                                        categories.optJSONObject("category_names").has(category) &&
                                                        categories.optJSONObject("category_tags").has(category) &&
                                                        categories.optJSONObject("question_scoring").has(category))) {
                                                        downloadedAll = false;
                                                        break groupLoop;
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        String stacktrace = DB.stackTraceToString(e);
                                        Log.e(TAG, "Exception "+e+" "+stacktrace);
                                        downloadedAll = false;
                                    }
                                }

                                // Only reached when all images exist and the category maps are
                                // complete. The file holds the full response text, so its
                                // "version" becomes the local version for the next check. It is
                                // written to a ".tmp" file and then renamed, so a failed write
                                // leaves the old questions.json whole.
                                if (downloadedAll) {
                                    File tmp = new File(filesPath+"/questions.json.tmp");
                                    try (FileWriter file = new FileWriter(tmp)) {
                                        file.write(response.toString());
                                        file.close();
                                        tmp.renameTo(new File(filesPath+"/questions.json"));
                                    } catch (IOException e) {
                                        String stacktrace = DB.stackTraceToString(e);
                                        Log.e(TAG, "Exception "+e+" "+stacktrace);
                                    }
                                }

                                return null;
                            }

                            // Runs on the main thread whether or not a new file was written,
                            // rebuilding AndroidApplication.categories and app.tags exactly as
                            // initDatabase does.
                            protected void onPostExecute(Void result) {
                                HashMap<String, HashSet<String>> tags = new HashMap<>();
                                try {
                                    InputStream is = context.openFileInput("questions.json");
                                    int size = is.available();
                                    byte[] buffer = new byte[size];
                                    is.read(buffer);
                                    String json = new String(buffer, "UTF-8");
                                    is.close();

                                    JSONObject questionData = new JSONObject(json);
                                    AndroidApplication.categories = questionData.getJSONObject("categories");

                                    JSONArray jsonQuestions = questionData.getJSONArray("questions");

                                    for (int i=0; i<jsonQuestions.length(); i++) {
                                        JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);
                                        String category = jsonQuestion.getString("c");
                                        JSONArray jsonTags = jsonQuestion.getJSONArray("t");
                                        for (int j=0; j<jsonTags.length(); j++) {
                                            String tag = jsonTags.getString(j);
                                            if (!tags.containsKey(category)) {
                                                tags.put(category, new HashSet<String>());
                                            }
                                            tags.get(category).add(tag);
                                        }
                                    }

                                    app.tags = tags;

                                } catch (Exception e) {
                                    String stacktrace = DB.stackTraceToString(e);
                                    Log.e(TAG, "tags loading - "+stacktrace);
                                }
                            }
                        }.execute();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "questions download failed");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAppHeaders();
            }
        };

        // Caching is turned off so that each call downloads the current data rather than a stored
        // copy.
        stringRequest.setShouldCache(false);

        mQueue.add(stringRequest);

    }



    /**
     * Clears the token in memory and in preferences; player info is left as it is. Both
     * savePlayerInfo and saveGame call this when the server answers "unauthorized".
     */
    public static void resetToken(final AndroidApplication app, final Context context) {
        app.token = "";
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", app.token);
        editor.apply();

    }


    /**
     * Clears the token and player info, then saves them, so the stored player info becomes an
     * object holding only a new lastModified. It also calls LoginManager.logOut and resets the
     * answered-id sets and answeredOnMainRun, so the next solo round starts from the first pass
     * over all questions. Badge stats and the rules flags are kept.
     */
    public static void logout(final AndroidApplication app, final Context context) {

        app.token = "";
        app.playerInfo = new JSONObject();

        DB.savePlayerInfoLocally(context, app);

        LoginManager.getInstance().logOut();

        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("answeredIds", new HashSet<String>());
        editor.putStringSet("answeredIdsRepeated", new HashSet<String>());
        editor.putBoolean("answeredOnMainRun", true);
        editor.apply();
    }

    /**
     * Returns the category ids of the "default" group from the loaded categories. If categories
     * are not loaded or the group is missing, the exception is logged and an empty array is
     * returned.
     */
    public static JSONArray getCategoryIds(AndroidApplication app) {
        JSONArray categoryIds;
        try {
            AndroidApplication.config.getString("group_field");
            categoryIds = AndroidApplication.categories.getJSONObject("groups").getJSONObject("default").getJSONArray("categories");
        } catch (Exception e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stacktrace);
            categoryIds = new JSONArray();
        }

        return categoryIds;
    }

}
