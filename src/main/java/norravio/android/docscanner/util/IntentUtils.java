/*
 * Builds intents that hand the app's files to other apps. makeShareIntent wraps a single-file
 * ACTION_SEND in a chooser. makeSendMailIntent builds an ACTION_SEND_MULTIPLE mail with any number
 * of attachments. Both turn each File into a content uri through getUri, and getMimeType picks the
 * share type from the file name.
 */
package norravio.android.docscanner.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;

import norravio.android.sdk.util.Utils;

/**
 * Intents that hand the app's files to other apps. Files are offered as content uris of the app's
 * FileProvider, with read permission granted to the receiver.
 */
public class IntentUtils {

    /**
     * getUriForFile looks this authority up among the app's FileProvider declarations, and each
     * file must lie under one of that provider's configured paths.
     */
    private static final String AUTHORITY = "norravio.android.docscanner.fileprovider";

    /**
     * A chooser for sending this one file (a PDF as application/pdf).
     */
    @NonNull
    public static Intent makeShareIntent(@Nullable Context context, @NonNull File file) {
        Uri uri = getUri(context, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null chooser title leaves the system's default title in place.
        return Intent.createChooser(intent, null);
    }

    /**
     * A mail to one address with the files attached.
     */
    @NonNull
    public static Intent makeSendMailIntent(String to, String subject, String text,
                                            @Nullable File[] files) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ArrayList<Uri> uris = new ArrayList<>();
        // A null array still sends an empty stream list, so the mail has no attachments.
        if (files != null) {
            for (File file : files) {
                uris.add(getUri(null, file));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Uri getUri(@Nullable Context context, File file) {
        // Falling back to Utils.getApp() is what lets makeSendMailIntent work without a context.
        Context ctx = context != null ? context : Utils.getApp();
        return FileProvider.getUriForFile(ctx, AUTHORITY, file);
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, and the case is lowered. "report.PDF" gives "pdf",
        // "notes.tar.gz" gives "gz", and both "README" and "archive." give "".
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        if ("pdf".equals(extension)) {
            return "application/pdf";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension that is unknown or empty gets the wildcard type, so receivers of any type
        // may be offered.
        return type != null ? type : "*/*";
    }
}
