/*
 * Extends Glide's RequestBuilder so that chained load, apply, listener and clone calls keep
 * returning GlideRequestBuilder. Each base-class override forwards to a typed method, which calls
 * the superclass and casts the result, so callers holding either type get the same behaviour.
 * Instances come from GlideRequests.asType through the package-private constructor.
 */
package com.brimeto;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Ignores what diskCacheStrategy returns and returns this, so it depends on that call changing
     * this builder in place.
     */
    public GlideRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy){
        diskCacheStrategy(diskCacheStrategy);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> applyOptions(RequestOptions requestOptions) {
        // This cast, like those in the other typed methods, holds only when the superclass returns
        // this builder or an object of the same runtime class; otherwise it throws
        // ClassCastException.
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> loadObject(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.load(string);
    }

    /**
     * The copy comes from the superclass clone and is cast back, so chaining on the copy keeps the
     * subclass type.
     */
    public GlideRequestBuilder<TranscodeType> cloneBuilder() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public RequestBuilder clone() {
        return cloneBuilder();
    }

    @Override
    public RequestBuilder listener(RequestListener requestListener) {
        return addListener(requestListener);
    }

    @Override
    public RequestBuilder load(Object model) {
        return loadObject(model);
    }

    public RequestBuilder apply(RequestOptions requestOptions) {
        return applyOptions(requestOptions);
    }

    @Override
    public RequestBuilder load(String string) {
        return loadString(string);
    }
}
