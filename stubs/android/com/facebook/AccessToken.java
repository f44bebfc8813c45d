// Stand-in for the Facebook SDK's AccessToken: the signed-in Facebook account. No account is
// signed in unless a test sets one with setCurrentAccessToken; setAccount (stand-in only) gives
// the account's profile ("me") and friends, which GraphRequest answers.
package com.facebook;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final Date lastRefresh = new Date();
    private JSONObject me = new JSONObject();
    private JSONArray friends = new JSONArray();

    /** applicationId is not kept: nothing reads it. */
    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** No network here: the token stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
    }

    /** Stand-in only: the account's profile (id, name, first_name, ...) and its friends. */
    public void setAccount(JSONObject me, JSONArray friends) {
        this.me = me != null ? me : new JSONObject();
        this.friends = friends != null ? friends : new JSONArray();
    }

    JSONObject getMe() {
        return me;
    }

    JSONArray getFriends() {
        return friends;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    /**
     * Always false in this stub, unlike the SDK's token, which compares its expiry date with the
     * present.
     */
    public boolean isExpired() {
        return false;
    }
}
