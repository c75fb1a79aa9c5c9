/*
 * Resolves the package's launch intent, loads the activity class named in it and sets that
 * activity up. settle then follows any activity it starts to the last one shown. The final
 * screen's visible texts are printed, and its decor view is drawn into an ARGB bitmap saved as
 * PNG. Native graphics mode makes the drawing produce real pixels. settle and printTexts are also
 * used by AppStart and AccountFlow.
 */
package com.brimeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start example (`mvn test -Pstart`, `-Dtablet=true` for tablet qualifiers): launches the
 * manifest's launcher activity, lets the app's own flow run to the screen it reaches, prints that
 * screen's texts and saves target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property "tablet", and is true only when it equals
        // "true" ignoring case.
        if (Boolean.getBoolean("tablet")) {
            RuntimeEnvironment.setQualifiers("w1024dp-h768dp-land");
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // before settling.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        Activity shown = settle(activity);
        System.out.println("SCREEN " + shown.getClass().getName() + " app=" + RuntimeEnvironment.getApplication().getClass().getName());
        printTexts(shown.getWindow().getDecorView());
        View decor = shown.getWindow().getDecorView();
        // createBitmap needs a width and height above zero, so the decor must have been laid out
        // by now.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file goes in the "app.target" directory, or "target" when that property is unset.
        File out = new File(System.getProperty("app.target", "target"), "start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("PNG " + out);
    }

    /** Runs the main looper while the app's background work answers, following started activities. */
    static Activity settle(Activity activity) throws InterruptedException {
        // There is no early exit: 60 rounds of a 200 ms looper idle plus a 100 ms sleep always
        // take at least 18 seconds.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // getNextStartedActivity removes the intent it returns, and the newly built activity
            // becomes the one watched, so a chain of launches is followed step by step.
            Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    activity = Robolectric.buildActivity(cls, next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Only VISIBLE views with non-empty text are printed, each indented by two spaces; invisible
     * subtrees are skipped.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
