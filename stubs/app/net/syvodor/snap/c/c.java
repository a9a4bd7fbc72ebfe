/* Stand-in for the Scanbot SDK's licence check (outside code, not served by any registry).
   No licence key exists here and none is made: the licence is never active. */
package net.syvodor.snap.c;

import android.content.Context;

public class c {

    private c() {
    }

    public static c a(Context context) {
        return new c();
    }

    public boolean isLicenseActive() {
        return false;
    }
}
