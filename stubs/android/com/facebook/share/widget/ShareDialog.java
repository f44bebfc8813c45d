// Stand-in for the Facebook SDK's ShareDialog: shows nothing; keeps the last content given in
// lastContent for a test to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static volatile ShareLinkContent lastContent;

    public static void show(Activity activity, ShareLinkContent content) {
        lastContent = content;
    }
}
