// Stand-in for the Facebook SDK's AppInviteDialog: can always be shown, shows nothing; keeps the
// last content given in lastContent for a test to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static volatile AppInviteContent lastContent;

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        lastContent = content;
    }
}
