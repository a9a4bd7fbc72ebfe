package norravio.android.docscanner.ui.sobotchat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import norravio.android.docscanner.R;
import norravio.android.docscanner.util.ContextUtils;

/**
 * Opens the online customer service chat: the chat page at the given address, in a browser.
 */
public class SobotClient {

    private static final SobotClient INSTANCE = new SobotClient();

    public static SobotClient getInstance() {
        return INSTANCE;
    }

    private SobotClient() {
    }

    /**
     * A null context opens nothing; without an app for web pages a toast says so.
     */
    public void startSobotMainActivity(@Nullable Context context, String url) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ContextUtils.startActivity(context, intent,
                context.getString(R.string.common_not_found_activity_to_share));
    }
}
