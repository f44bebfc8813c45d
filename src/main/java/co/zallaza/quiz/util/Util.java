package co.zallaza.quiz.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Util {

    private static final String TAG = "UTIL";
    private final static Map<Integer, String> categoryMessageColor = new HashMap<Integer, String>(){
        {
            put(79, "#99472f");
            put(80, "#ba9947");
            put(81, "#794256");
            put(82, "#306d7e");
        }
    };

    /**
     * Safe way to set the background
     * @param view view to change background
     * @param context context of the view object
     * @param id resource id
     */
    @SuppressWarnings("deprecation") /* The deprecated method is used only for back support */
    public static void setBackground( View view, Context context, int id ) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(context, id));
        } else {
            view.setBackground(ContextCompat.getDrawable(context, id));
        }
    }

    /**
     * Set the text color using a list from resources
     * @param button button that will change the color
     * @param context the context from the button that will change the color
     * @param id resource selector id
     */
    public static void setTextColor( Button button, Context context, int id ) {
        try {
            XmlResourceParser colors = context.getResources().getXml(id);
            ColorStateList colorStateList = ColorStateList.createFromXml(context.getResources(), colors);
            colors.close();
            button.setTextColor(colorStateList);
        } catch (Exception e) {}
    }

    /**
     * Returns the response body, or a JSON failure message when nothing was read or the request
     * failed.
     */
    public static String post(String stringURL, String msg, Context ctx) {
        URL url;
        String response = null;
        InputStream is = null;
        OutputStream os;
        try {
            url = new URL(stringURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            Map<String, String> headers = DB.getAppHeaders();
            for(String key : headers.keySet()){
                conn.setRequestProperty(key, headers.get(key));
            }
            // An empty string here means any path that reads nothing ends in the failure JSON
            // below.
            response = "";

            // we open OutputStream so we can write post data
            os = null;
            try {
                os = conn.getOutputStream();
            } catch (Exception ex) {
                String console = DB.stackTraceToString(ex);
                Log.e(TAG, "Exception " + ex + " " + console);
            }

            // If the output stream could not be opened, no request is sent and the failure JSON is
            // returned.
            if(os != null) {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bw.write(msg);
                bw.flush();
                bw.close();
                // Starts the query
                conn.connect();
                int responseCode = conn.getResponseCode();

                // Any status other than 200 leaves the response empty, so it is reported as server
                // not found.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();

                    // Convert the InputStream into a string
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks, so multi-line bodies are joined without
                        // separators.
                        sb.append(line);
                    }

                    response = sb.toString();
                }
            }
            if(response.length() == 0){
                // The message text is inserted without JSON escaping, so quotes in the string
                // resource would break the JSON.
                response = "{\"status\":\"fail\",\"message\":\""+ctx.getString(R.string.server_not_found_message)+"\"}";
            }
        } catch (Exception ex) {
            String console = DB.stackTraceToString(ex);
            Log.e(TAG, "Exception " + ex + " " + console);
            response = "{\"status\":\"fail\",\"message\":\""+ctx.getString(R.string.server_not_found_message)+"\"}";
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                String console = DB.stackTraceToString(ex);
                Log.e(TAG, "IOException " + ex + " " + console);
            }
        }
        return response;
    }

    /***
     * Find the URI of the icon of the player
     * @param APP application reference
     * @return player icon URI
     */
    public static String getPlayerImageURL(AndroidApplication APP){
        // Without a Facebook id, the gender string, defaulting to "male", is returned in place of
        // a URL.
        String fb_id = APP.playerInfo.optString("fbid", "");

        if(fb_id.length() == 0){
            return APP.playerInfo.optString("gender", "male");
        } else {
            return Constants.FACEBOOK_PROFILE_PICTURE_P1 + fb_id + Constants.FACEBOOK_PROFILE_PICTURE_P2;
        }
    }

    /**
     * Fetch all colors used in the categories
     * @return list of the category colors
     */
    public static int[][] getCategoryColors(Context ctx) {
        // Rows are categories; columns are main colour, variant a, variant b and sidebar
        // background. getColorIndex depends on the row count.
        int[][] categories = {
                {
                        getColorInt(ctx, R.color.cat1_color),
                        getColorInt(ctx, R.color.cat1_color_a),
                        getColorInt(ctx, R.color.cat1_color_b),
                        getColorInt(ctx, R.color.cat1_sidebar_background)
                },
                {
                        getColorInt(ctx, R.color.cat2_color),
                        getColorInt(ctx, R.color.cat2_color_a),
                        getColorInt(ctx, R.color.cat2_color_b),
                        getColorInt(ctx, R.color.cat2_sidebar_background)
                },
                {
                        getColorInt(ctx, R.color.cat3_color),
                        getColorInt(ctx, R.color.cat3_color_a),
                        getColorInt(ctx, R.color.cat3_color_b),
                        getColorInt(ctx, R.color.cat3_sidebar_background)
                },
                {
                        getColorInt(ctx, R.color.cat4_color),
                        getColorInt(ctx, R.color.cat4_color_a),
                        getColorInt(ctx, R.color.cat4_color_b),
                        getColorInt(ctx, R.color.cat4_sidebar_background)
                }
        };

        return categories;
    }

    /***
     * Return the correct color index from a secondary index
     * @param ctx Android Context
     * @param quizIndex secondary index used for color selection
     * @return index of the color from the color list
     */
    public static int getColorIndex(Context ctx, int quizIndex) {
        // Reduces quizIndex to offset - quizIndex + quizIndex, i.e. quizIndex modulo the category
        // count; with four categories, 6 gives 2. A negative quizIndex gives a negative result.
        int offset = quizIndex%getCategoryColors(ctx).length;
        offset = offset - quizIndex;

        return quizIndex + offset;
    }

    /**
     * Easy way to get the Color
     * @param ctx any application context
     * @param resColor the resource containing the color
     * @return Color
     */
    public static int getColorInt(Context ctx, int resColor) {
        return ContextCompat.getColor(ctx, resColor);
    }

    /**
     * Convert an integer to an hexadecimal string
     * @param colorInt color as an integer
     * @return color as an hexadecimal string
     */
    public static String getHexadecimalFromInt(int colorInt) {
        // Masking drops the alpha byte, so 0xFF99472F becomes "#99472F"; six digits are always
        // printed, with leading zeros.
        return String.format("#%06X", (0xFFFFFF & colorInt));
    }

    /***
     * Measure and return the delta time from a given milliseconds
     * @param millisI base of the time to delta the current time
     * @return delta time in seconds
     */
    public static double deltaTime(long millisI) {
        // Uses wall-clock time, so a clock change can give a negative or jumped result.
        long millisF = System.currentTimeMillis();
        long deltaMillis = millisF - millisI;
        double deltaSeconds = ((double) deltaMillis/1000);

        return deltaSeconds;
    }

    /***
     * Draw the Text in the center of a CANVAS
     * @param text text to be render
     * @param RC Rectangle where the center of the text will be centered
     * @param p Paint that will be used
     * @param c Canvas that will be used
     */
    public static void drawTextInCenter( String text, RectF RC, Paint p, Canvas c ) {
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);

        float x = RC.left + RC.width() / 2 - bounds.width() / 2;
        // Subtracting the average of descent and ascent puts the vertical middle of the glyphs,
        // not the baseline, at the rectangle centre.
        float y = RC.top + RC.height() / 2 - ((p.descent() + p.ascent()) / 2);

        c.drawText(text, x, y, p);
    }

    /***
     * Draw the Text in the center of a CANVAS with offset
     * @param text text to be render
     * @param RC Rectangle where the center of the text will be centered
     * @param OFFSET offset of the text
     * @param p Paint that will be used
     * @param c Canvas that will be used
     */
    public static void drawTextInCenterWithOffset(
            String text,
            RectF RC,
            PointF OFFSET,
            Paint p,
            Canvas c,
            Context ctx
    ){
        // Text with spaces is drawn one word per line, each 20 dp below the previous, starting
        // from the centre, so multi-word text sits below centre.
        String[] splittedText = text.split(" ");
        Rect bounds = new Rect();
        float density = ctx.getResources().getDisplayMetrics().density;
        int i;

        if (splittedText.length > 1) {
            i = 0;

            for(String textSlice : splittedText){
                p.getTextBounds(textSlice, 0, textSlice.length(), bounds);
                float x = RC.left + RC.width() / 2 - bounds.width() / 2 + OFFSET.x*density;
                // OFFSET is in dp and scaled by density into pixels.
                float y = RC.top + RC.height() / 2 - ((p.descent() + p.ascent()) / 2) + OFFSET.y*density + i*20*density;
                c.drawText(textSlice, x, y, p);
                i++;
            }
        }else{
            p.getTextBounds(text, 0, text.length(), bounds);
            float x = RC.left + RC.width() / 2 - bounds.width() / 2 + OFFSET.x*density;
            float y = RC.top + RC.height() / 2 - ((p.descent() + p.ascent()) / 2) + OFFSET.y*density;
            c.drawText(text, x, y, p);
        }
    }


    public static void drawBitmapInCenterWithOffset(
            Bitmap img,
            RectF RC,
            PointF OFFSET,
            Paint p,
            Canvas c,
            Context ctx
    ){
        float density = ctx.getResources().getDisplayMetrics().density;
        // The bitmap's own size is in pixels and is not scaled; only the offset is.
        float x = RC.left + RC.width() / 2 - img.getWidth()/2 + OFFSET.x*density;
        float y = RC.top + RC.height() / 2 - img.getHeight()/2 + OFFSET.y*density;

        c.drawBitmap(img, x, y, p);
    }

    /**
     * Function to resize bitmaps
     * @param bm Image to be resize
     * @param newWidth value of the new Width
     * @param newHeight value of the new height
     * @return resized image {Bitmap}
     */
    public static Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // A zero-width or zero-height bitmap makes the scale infinite.
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * Picture to rounded corner Picture
     * @param bitmap image to be rounded
     * @return rounder image {Bitmap}
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        int color = 0xFF424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        // The corner radius is 12 pixels, not dp, so it looks smaller on dense screens.
        float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, clipping the
        // corners; the grey colour itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /*
    * CALCULATION OF QUIZ PERFORMANCE TYPE:
    * HIGH = 1; AVERAGE = 2; LOW = 3;
    */
    public static int calculatePerformanceType(int numCorrectAnswers) {
        // Above 3 correct is high, below 2 low; so 2 and 3 are average.
        boolean boolHigh = numCorrectAnswers > 3, boolLow = numCorrectAnswers < 2;

        return (boolHigh) ? 1 : ((boolLow) ? 3 : 2);
    }

    /***
     * Get the color according to the category name
     * @param category category identifier
     * @return Hexadecimal message color
     */
    public static String getCategoryMessageColor(int category){
        // Only keys 79 to 82 are mapped; any other category returns null.
        return categoryMessageColor.get(category);
    }

    /***
     * Fill the array of ages
     * @return String[] with all the possible ages
     */
    public static String[] getAges(){
        // 122 entries, holding "9" through "130".
        String[] ages = new String[122];

        for (int i=9; i<=130; i++){
            // Offset by 9 so index 0 holds "9".
            ages[i-9] = "" + i;
        }

        return ages;
    }

}
