/*
 * Empty AppGlideModule that marks the app for Glide's generated API.
 */
package norravio.android.docscanner.ui;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {

}
