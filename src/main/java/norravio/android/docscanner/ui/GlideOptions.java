package norravio.android.docscanner.ui;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options GlideRequests keeps; plain RequestOptions are applied onto one of these.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull RequestOptions other) {
        // RequestOptions answers itself, or a clone of itself when auto-clone is on: a GlideOptions
        // either way.
        return (GlideOptions) super.apply(other);
    }
}
