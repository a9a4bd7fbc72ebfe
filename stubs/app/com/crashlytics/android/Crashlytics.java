/* Stand-in for the Crashlytics kit (outside code, not served by any registry): a crash-reporting
 * service; this kit reports nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
