package com.obtelin.photogallery;

import android.support.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options kept by GlideRequests and GlideRequest; the overrides only narrow the return
 * type.
 */
public final class GlideOptions extends RequestOptions {

    @NonNull
    @Override
    public GlideOptions signature(@NonNull Key key) {
        // The override only narrows the return type, so chained calls keep GlideOptions.
        return (GlideOptions) super.signature(key);
    }

    @NonNull
    @Override
    public GlideOptions apply(@NonNull RequestOptions other) {
        return (GlideOptions) super.apply(other);
    }
}
