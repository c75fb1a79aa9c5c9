/*
 * Inflates the blog_carousel_view layout into itself once and binds the photo and title fields of
 * the parent view. The constructor registers this instance with its own OnViewChangedNotifier.
 * create() then calls onFinishInflate, which inflates the layout and has the notifier call
 * onViewChanged, where both fields are looked up by id. Build instances through create(), since
 * the plain constructor leaves photo and title null.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BlogCarouselViewImpl
      extends BlogCarouselView
      implements HasViews, OnViewChangedListener
{

   /**
    * Guards against inflating the layout a second time if onFinishInflate runs again.
    */
   private boolean alreadyInflated = false;

   private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

   public BlogCarouselViewImpl(
         Context context
   )
   {
      super( context );
      registerNotifier();
   }

   public static BlogCarouselView create(
         Context context
   )
   {
      BlogCarouselViewImpl instance = new BlogCarouselViewImpl( context );
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onFinishInflate()
   {
      if ( !alreadyInflated )
      {
         alreadyInflated = true;

         inflate( getContext(), R.layout.blog_carousel_view, this );

         notifier.notifyViewChanged( this );
      }
      super.onFinishInflate();
   }

   private void registerNotifier()
   {
      // Makes this instance's notifier current just long enough for the registration to go to it,
      // then restores the previous notifier.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier( notifier );
      OnViewChangedNotifier.registerOnViewChangedListener( this );
      OnViewChangedNotifier.replaceNotifier( previousNotifier );
   }

   @Override
   public <T extends View> T internalFindViewById(
         int id
   )
   {
      return (T) findViewById( id );
   }

   @Override
   public void onViewChanged(
         HasViews hasViews
   )
   {
      // Runs after inflation; both ids must exist in the inflated layout, or the fields stay null.
      photo = hasViews.internalFindViewById( R.id.blogImage );
      title = hasViews.internalFindViewById( R.id.titleBlog );
   }
}
