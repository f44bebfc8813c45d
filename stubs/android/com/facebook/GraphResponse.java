// Stand-in for the Facebook SDK's GraphResponse: handed to the request callbacks; the app reads
// the parsed JSONObject/JSONArray argument instead, so it carries nothing.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
