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
    protected void a(RequestOptions toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.a(toSet);
        } else {
            super.a(new GlideRequestOptions().applyOptions(toSet));
        }
    }

    /**
     * Every builder made here is a GlideRequestBuilder, which the casts in the other methods
     * depend on.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    /**
     * The cast throws ClassCastException unless super.c() yields a GlideRequestBuilder.
     */
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.c();
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.d();
    }

    public GlideRequestBuilder<Drawable> loadString(String string) {
        return (GlideRequestBuilder<Drawable>) super.a(string);
    }

    /**
     * The short-named overrides forward to the typed methods, so callers using the base class also
     * get GlideRequestBuilder instances.
     */
    @Override
    public RequestBuilder d() {
        return asDrawable();
    }

    @Override
    public RequestBuilder c() {
        return asBitmap();
    }

    @Override
    public RequestBuilder a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public RequestBuilder a(String s) {
        return loadString(s);
    }
}
