// Stand-in for the Android support library's AlertDialog. The app uses only its Builder
// (new Builder(context), setTitle/setMessage/setPositiveButton/setIcon, show()), so the Builder
// is the framework's AlertDialog.Builder and the dialog shown is a framework AlertDialog.
package android.support.v7.app;

import android.content.Context;

public final class AlertDialog {
    private AlertDialog() {
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
