package com.brimeto;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    public static GlideRequests getGlideRequests(Context context) {
        // The cast throws ClassCastException unless Glide.with returns a GlideRequests.
        return (GlideRequests) Glide.with(context);
    }
}
