/*
 * Empty subclass of Glide's AppGlideModule that adds no options or components.
 */
package com.brimeto;

public class GlideAppModule extends com.bumptech.glide.module.AppGlideModule {

}
