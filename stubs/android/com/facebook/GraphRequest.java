// Stand-in for the Facebook SDK's GraphRequest: the "me" and "my friends" requests, answered
// from the signed-in AccessToken's account (see AccessToken.setAccount), with no network. The
// callback is posted on the main Looper. A request whose token is no longer the current one
// (logged out meanwhile) answers null, as a failed request does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback meCallback,
                         GraphJSONArrayCallback friendsCallback) {
        this.accessToken = accessToken;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    /** The answer holds all the account's fields, whatever fields are asked for. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean signedIn = accessToken != null && accessToken == AccessToken.getCurrentAccessToken();
                // The response here is always empty, unlike the SDK's, whose getError() tells why
                // the object is null.
                GraphResponse response = new GraphResponse();
                if (meCallback != null) {
                    meCallback.onCompleted(signedIn ? me() : null, response);
                } else if (friendsCallback != null) {
                    friendsCallback.onCompleted(signedIn ? friends() : null, response);
                }
            }
        });
    }

    private JSONObject me() {
        try {
            JSONObject me = new JSONObject(accessToken.getMe().toString());
            if (!me.has("id")) {
                me.put("id", accessToken.getUserId());
            }
            return me;
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONArray friends() {
        try {
            return new JSONArray(accessToken.getFriends().toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
