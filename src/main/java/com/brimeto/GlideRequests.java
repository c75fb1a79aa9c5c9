/*
 * Request manager whose builders are GlideRequestBuilder instances and whose stored options are
 * always GlideRequestOptions. Typed entry points such as asBitmap, asDrawable and loadString cast
 * what the base methods return. The raw overrides of as and load forward to the typed ones, so
 * builders created through the base API also have the subclass type.
 */
package com.brimeto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    // Stored options are always GlideRequestOptions; other options are copied into one
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().applyOptions(toSet));
        }
    }

    /**
     * Builds the subclass builder directly through its package-private constructor, using the
     * glide and context fields inherited from RequestManager.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    /**
     * The cast throws ClassCastException unless super.asBitmap() yields a GlideRequestBuilder.
     */
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * The cast succeeds only when super.load builds its builder through the overridden as(Class);
     * a plain RequestBuilder would throw ClassCastException.
     */
    public GlideRequestBuilder<Drawable> loadString(String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * The overrides forward to the typed methods, so callers using the base class also
     * get GlideRequestBuilder instances.
     */
    @Override
    public RequestBuilder as(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String s) {
        return loadString(s);
    }
}
