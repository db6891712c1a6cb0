package com.obtelin.photogallery;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder made by GlideRequests. It adds signature(), which Glide keeps on the options
 * only, and narrows the return types the adapters chain on.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> apply(@NonNull RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // Cloning keeps the runtime class, so the cast back to GlideRequest holds.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    /**
     * Sets the cache signature on this request's own copy of the options.
     */
    @NonNull
    public GlideRequest<TranscodeType> signature(@NonNull Key key) {
        // getMutableOptions gives this request its own options when it still shares the manager's
        // defaults. So the signature never reaches other requests.
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).signature(key);
        } else {
            // Plain options are copied into a new GlideOptions. requestOptions then stays a
            // GlideOptions, and later calls take the first branch.
            this.requestOptions = new GlideOptions().apply(this.requestOptions).signature(key);
        }
        return this;
    }
}
