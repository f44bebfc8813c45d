// Stand-in for Fabric's Fabric: starts nothing; the kits given are kept in memory (kits) for a
// test to read.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    public static final List<Kit> kits = Collections.synchronizedList(new ArrayList<Kit>());

    /**
     * Returns nothing here; the real with returns the Fabric instance.
     */
    public static void with(Context context, Kit... given) {
        Collections.addAll(kits, given);
    }
}
