/*
 * Keeps option chains for Glide requests typed as GlideRequestOptions from start to end.
 * GlideRequests converts every options object it stores into one of these through applyOptions,
 * after which the typed methods chain without casts at the call site. Each typed method casts what
 * the superclass returns and throws ClassCastException if that is another class.
 */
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
 * Each override forwards to a named method. That method calls the superclass and casts
 * the result, so chained calls keep this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public RequestOptions signature(Key key) {
        return applySignature(key);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        return applyOption(option, value);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return applyPriority(priority);
    }

    /**
     * width and height go unchanged to the superclass override via applyOverrideSize.
     */
    @Override
    public RequestOptions override(int width, int height) {
        return applyOverrideSize(width, height);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return applyDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public RequestOptions onlyRetrieveFromCache(boolean flag) {
        return applyOnlyRetrieveFromCache(flag);
    }

    /**
     * The raw Class goes to applyTranscodeType, which calls super.decode with it.
     */
    @Override
    public RequestOptions decode(Class resourceClass) {
        return applyTranscodeType(resourceClass);
    }

    @Override
    public RequestOptions sizeMultiplier(float sizeMultiplier) {
        return applySizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean flag) {
        return applySkipMemoryCache(flag);
    }

    /**
     * Forwards to applyOptions, which lays the given options over this one through super.apply and
     * returns the result typed.
     */
    public RequestOptions apply(RequestOptions requestOptions) {
        return applyOptions(requestOptions);
    }

    /**
     * clone() copies through cloneOptions, so a copy is still a GlideRequestOptions.
     */
    @Override
    public RequestOptions clone() {
        return cloneOptions();
    }

    @Override
    public RequestOptions transform(Transformation transformation) {
        return applyTransformation(transformation);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy downsamplestrategy) {
        return applyDownsampleStrategy(downsamplestrategy);
    }

    /**
     * Typed counterpart of override; the raw override above forwards here.
     */
    public final GlideRequestOptions applyOverrideSize(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    public final GlideRequestOptions applyPriority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public final GlideRequestOptions applyOnlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    /**
     * Generic, so the value must match the option's type; the raw override set(Option, Object)
     * accepts any pair.
     */
    public final <T> GlideRequestOptions applyOption(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    /**
     * sizeMultiplier passes unchanged, and the superclass decides which values it accepts.
     */
    public final GlideRequestOptions applySizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions applySignature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    public final GlideRequestOptions applyDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    public final GlideRequestOptions applyTranscodeType(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    public final GlideRequestOptions applySkipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.skipMemoryCache(flag);
    }

    public final GlideRequestOptions applyDownsampleStrategy(DownsampleStrategy downsamplestrategy) {
        return (GlideRequestOptions) super.downsample(downsamplestrategy);
    }

    /**
     * centerCrop, fitCenter and centerInside override the base methods directly with the narrower
     * return type, so no separate forwarding method is needed.
     */
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    /**
     * Takes only Bitmap transformations; the raw override transform(Transformation) passes any
     * transformation through.
     */
    public final GlideRequestOptions applyTransformation(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    /**
     * GlideRequests calls this on a fresh instance to turn a plain RequestOptions into a
     * GlideRequestOptions carrying the same settings.
     */
    public final GlideRequestOptions applyOptions(RequestOptions requestOptions) {
        return (GlideRequestOptions) super.apply(requestOptions);
    }

    /**
     * The cast relies on super.clone producing an object of this runtime class.
     */
    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.clone();
    }

    /**
     * The optional variants narrow the return type of their base methods in the same way as the
     * crop methods.
     */
    public final GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    public final GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }
}
