/*
 * Gives Glide an empty set of excluded modules and a request manager factory. The factory builds
 * each request manager as a GlideRequests from the glide, lifecycle, tree node and context that
 * Glide passes in.
 */
package com.bumptech.glide;

import android.content.Context;

import com.brimeto.GlideRequests;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

// What Glide's annotation processor generates for com.brimeto.GlideAppModule: Glide.with() hands out GlideRequests.
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no module is skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The factory holds no state, and each build call returns a new GlideRequests.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
