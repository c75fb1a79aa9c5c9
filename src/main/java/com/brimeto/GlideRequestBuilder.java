package com.brimeto;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private; instances are created by GlideRequests.asType.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    // Reuses the current options if they are already GlideRequestOptions, otherwise copies them first
    public GlideRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy){
        if (a() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) a()).applyDiskCacheStrategy(diskCacheStrategy);
        } else {
            b = new GlideRequestOptions().applyOptions(b).applyDiskCacheStrategy(diskCacheStrategy);
        }

        // Returns this builder so calls can be chained.
        return this;
    }

    /**
     * These call super so that the overrides below, which call these methods, do not loop.
     */
    public GlideRequestBuilder<TranscodeType> applyOptions(RequestOptions requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> loadObject(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.a(string);
    }

    public GlideRequestBuilder<TranscodeType> cloneBuilder() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }

    /**
     * The overrides return the named methods' results, so callers using the base signatures still
     * get a GlideRequestBuilder.
     */
    @Override
    public RequestBuilder b() {
        return cloneBuilder();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneBuilder();
    }

    @Override
    public RequestBuilder a(RequestListener requestListener) {
        return addListener(requestListener);
    }

    @Override
    public RequestBuilder a(Object model) {
        return loadObject(model);
    }

    @Override
    public RequestBuilder a(RequestOptions requestOptions) {
        return applyOptions(requestOptions);
    }

    @Override
    public RequestBuilder a(String string) {
        return loadString(string);
    }
}
