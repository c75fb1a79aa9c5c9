package com.brimeto;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each short-named override forwards to a named method. That method calls the superclass and casts
 * the result, so chained calls keep this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public RequestOptions f() {
        return centerInside();
    }

    @Override
    public RequestOptions e() {
        return fitCenter();
    }

    @Override
    public RequestOptions g() {
        return optionalCenterCrop();
    }

    @Override
    public RequestOptions h() {
        return optionalFitCenter();
    }

    @Override
    public RequestOptions d() {
        return centerCrop();
    }

    @Override
    public RequestOptions b(Key key) {
        return applySignature(key);
    }

    @Override
    public RequestOptions a(Option option, Object value) {
        return applyOption(option, value);
    }

    @Override
    public RequestOptions a(Priority priority) {
        return applyPriority(priority);
    }

    @Override
    public RequestOptions a(int width, int height) {
        return applyOverrideSize(width, height);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy diskCacheStrategy) {
        return applyDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public RequestOptions b(boolean flag) {
        return applyOnlyRetrieveFromCache(flag);
    }

    @Override
    public RequestOptions b(Class resourceClass) {
        return applyTranscodeType(resourceClass);
    }

    @Override
    public RequestOptions a(float sizeMultiplier) {
        return applySizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions a(boolean flag) {
        return applySkipMemoryCache(flag);
    }

    @Override
    public RequestOptions a(RequestOptions requestOptions) {
        return applyOptions(requestOptions);
    }

    /**
     * clone() and a() both copy through cloneOptions, so a copy is still a GlideRequestOptions.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneOptions();
    }

    @Override
    public RequestOptions a() {
        return cloneOptions();
    }

    @Override
    public RequestOptions a(Transformation transformation) {
        return applyTransformation(transformation);
    }

    @Override
    public RequestOptions a(DownsampleStrategy downsamplestrategy) {
        return applyDownsampleStrategy(downsamplestrategy);
    }

    /**
     * These call super, not this, so they never re-enter the overrides above; routing them through
     * this would recurse without end.
     */
    public final GlideRequestOptions applyOverrideSize(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    public final GlideRequestOptions applyPriority(Priority priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    public final GlideRequestOptions applyOnlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.b(flag);
    }

    /**
     * Generic, so the value must match the option's type; the raw override a(Option, Object)
     * accepts any pair.
     */
    public final <T> GlideRequestOptions applyOption(Option<T> option, T value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    public final GlideRequestOptions applySizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.a(sizeMultiplier);
    }

    public final GlideRequestOptions applySignature(Key key) {
        return (GlideRequestOptions) super.b(key);
    }

    public final GlideRequestOptions applyDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.b(diskCacheStrategy);
    }

    public final GlideRequestOptions applyTranscodeType(Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    public final GlideRequestOptions applySkipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.a(flag);
    }

    public final GlideRequestOptions applyDownsampleStrategy(DownsampleStrategy downsamplestrategy) {
        return (GlideRequestOptions) super.a(downsamplestrategy);
    }

    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.d();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.e();
    }

    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.f();
    }

    /**
     * Takes only Bitmap transformations; the raw override a(Transformation) passes any
     * transformation through.
     */
    public final GlideRequestOptions applyTransformation(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    public final GlideRequestOptions applyOptions(RequestOptions requestOptions) {
        return (GlideRequestOptions) super.a(requestOptions);
    }

    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.a();
    }

    public final GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.h();
    }
}
