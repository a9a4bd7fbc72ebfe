package norravio.android.docscanner.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Display helpers for document results.
 */
public class DSDocumentResultUtils {

    private static final String PDF_EXTENSION = ".pdf";

    /**
     * The name as shown in the documents list: without a ".pdf" ending, "" for no name.
     */
    @NonNull
    public static String getDisplayName(@Nullable Context context, @Nullable String name) {
        if (name == null) {
            return "";
        }
        if (name.toLowerCase().endsWith(PDF_EXTENSION)) {
            return name.substring(0, name.length() - PDF_EXTENSION.length());
        }
        return name;
    }
}
