/*
 * Lets the user position and zoom a picture under a circular mask, then crops the chosen circle,
 * scales it and saves it as the profile image. The caller supplies the bitmap and output size
 * through setSourceBitmap and setTargetSize before the view is created. Once the view is laid out,
 * a one-shot layout listener fits the bitmap into the view. From then on the touch listener edits
 * imageMatrix and redraws the masked preview through applyCircleMask. Confirming runs
 * cropToCircle, which cuts the square around circleCenter and circleRadius, scales it to the
 * target size and writes it as a PNG named after the user id.
 */
package com.brimeto.ui.fragments.profile;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.NavigationFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Phones get cancel, title and done items in the navigation bar, while tablets use the base class
 * items plus a navbar inside the fragment's own layout.
 */
public class CreateUserImageFragment extends NavigationFragment {

    private ImageView imageView = null;
    private Bitmap sourceBitmap = null;
    private int targetWidth = 0;
    private int targetHeight = 0;
    /**
     * Centre and radius of the crop circle in bitmap pixels; applyCircleMask and the pinch handler
     * overwrite them, and cropToCircle reads them.
     */
    private PointF circleCenter = new PointF(0, 0);
    private int circleRadius = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_user_image_fragment, container, false);
    }

    /**
     * The editor is wired only when setSourceBitmap ran before this point; otherwise the view
     * stays empty and only the tablet navbar is set up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView)getSelfLayout().findViewById(R.id.user_image_view);
        if (sourceBitmap != null) {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (imageView.getViewTreeObserver().isAlive()) {

                        // The listener removes itself on its first call, so the initial fit runs
                        // once and later layouts do not undo the user's pan and zoom.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        imageView.setScaleType(ImageView.ScaleType.MATRIX);

                        // Fits the whole bitmap into the view, centred and keeping its aspect
                        // ratio, as the starting transform.
                        RectF source = new RectF(0,0,sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        RectF dest = new RectF(0,0, imageView.getWidth(), imageView.getHeight());
                        imageMatrix.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);

                        // Scale so that the circle diameter matches the visible image width
                        PointF p1 = mapViewToImage(0, 0);
                        PointF p2 = mapViewToImage(imageView.getWidth(), 0);
                        // The left and right view edges, mapped into the image, give the view
                        // width in bitmap pixels; dividing it by the circle diameter gives the
                        // extra zoom that makes that width equal the diameter.
                        float scale = distanceBetween(p1, p2) / (2*circleRadius);

                        imageMatrix.postScale(scale, scale, imageView.getWidth()/2, imageView.getHeight()/2);
                        // This fitted state counts as zoom 1, the lower bound of the 1x to 5x
                        // pinch clamp.
                        savedMatrix.set(imageMatrix);
                        baseScale = 1f;
                        pinchScale = 1f;

                        // The matrix must reach the view before applyCircleMask, because
                        // mapViewToImage reads the view's own matrix, not the field.
                        imageView.setImageMatrix(imageMatrix);
                        imageView.setImageBitmap(applyCircleMask(sourceBitmap));
                    }
                }
            });

            // This runs before the first layout pass, so the view size is not yet known; the
            // listener above redraws the mask once it is.
            imageView.setImageBitmap(applyCircleMask(sourceBitmap));
            imageView.setOnTouchListener(new ImageTouchListener());
        }

        if (CoreUtils.isTablet()) {
            setupNavBar();
        }
    }

    /**
     * Shows the in-layout save and cancel buttons wired to the same actions as the phone bar
     * items, and hides the back button.
     */
    private void setupNavBar() {

        TextView saveBtn = (TextView)getSelfLayout().findViewById(R.id.pseudo_navbar_save_button);
        saveBtn.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        saveBtn.setText("Готово");
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        TextView cancelBtn = (TextView)getSelfLayout().findViewById(R.id.pseudo_navbar_cancel_button);
        cancelBtn.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEditing();
            }
        });
        ImageButton back_btn = (ImageButton)getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        back_btn.setVisibility(View.GONE);
        TextView title = (TextView)getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        title.setText("Фотография");
    }

    /**
     * The isRecycled check avoids a second recycle when cancel or save has already freed the
     * bitmap.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            imageView.setImageBitmap(null);
            sourceBitmap.recycle();
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    /**
     * On phones the left item is a cancel text that leaves the editor without saving.
     */
    @Override
    protected View getLeftItem() {
        if (CoreUtils.isTablet()) {
            return super.getLeftItem();
        } else {
            View cancelText = buildPingClickableTextView("Отмена");
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelEditing();
                }
            });
            return cancelText;
        }
    }

    @Override
    protected View getSecondLeftItem() {
        if (CoreUtils.isTablet()) {
            return super.getSecondLeftItem();
        } else {
            return null;
        }
    }

    @Override
    protected View getCenterItem() {
        if (CoreUtils.isTablet()) {
            return super.getCenterItem();
        } else {
            return buildTextView("Фотография");
        }
    }

    @Override
    protected View getRightItem() {
        if (CoreUtils.isTablet()) {
            return super.getRightItem();
        } else {
            View confirmText = buildPingClickableTextView("Готово");
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmSelection();
                }
            });
            return confirmText;
        }
    }

    @Override
    protected View getSecondRightItem() {
        if (CoreUtils.isTablet()) {
            return super.getSecondRightItem();
        } else {
            return null;
        }
    }

    /**
     * Starts with the largest circle centred in the bitmap: the centre is the integer half of each
     * side and the radius is the smaller half, so 800x600 gives centre (400, 300) and radius 300.
     * The bitmap must not be null, since its size is read at once.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        circleCenter.x = sourceBitmap.getWidth()/2;
        circleCenter.y = sourceBitmap.getHeight()/2;
        if (circleCenter.x > circleCenter.y) {
            circleRadius = (int)circleCenter.y;
        } else {
            circleRadius = (int)circleCenter.x;
        }
    }

    /**
     * Size of the saved image. Both values start at 0 and must be set to positive values before
     * confirming, because createScaledBitmap throws on a zero size and cropToCircle then catches
     * the exception without saving.
     */
    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    /**
     * Navigation happens first; the bitmap is then recycled and the view cleared, so it no longer
     * draws a freed bitmap.
     */
    private void cancelEditing() {
        NavigationActivity.getInstance().goBack();

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            imageView.setImageBitmap(null);
            sourceBitmap.recycle();
        }
    }

    /**
     * The analytics event and navigation run even when cropping or saving fails, since
     * cropToCircle swallows its exceptions.
     */
    private void confirmSelection() {
        cropToCircle();
        AnalyticsHelper.trackEventAndSocial("Личный кабинет", "Установка аватарки", "");
        NavigationActivity.getInstance().goBack();
    }

    /**
     * imageMatrix is the live transform shown in the view, and savedMatrix is its snapshot at the
     * start of the current gesture, which each move starts from again.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Finger distance in view pixels when the pinch started; the pinch factor is the current
     * distance divided by it.
     */
    float initialSpacing = 1f;

    // 0 = none, 1 = drag, 2 = pinch zoom
    int touchMode = 0;

    /**
     * Where the drag's first finger went down; it is not updated during the move, so each move
     * applies the total offset from the start.
     */
    PointF lastTouchPoint = new PointF();

    /**
     * baseScale is the zoom built up by earlier pinches relative to the fitted state, and
     * pinchScale is the factor of the current pinch; the next down event folds pinchScale into
     * baseScale.
     */
    private float baseScale;
    private float pinchScale;

    /**
     * Converts a view point to bitmap coordinates by inverting the matrix the view currently uses
     * and adding its scroll offset.
     */
    private PointF mapViewToImage(float x, float y) {
        float[] pts = {x,y};
        Matrix matrix = new Matrix();
        imageView.getImageMatrix().invert(matrix);
        matrix.postTranslate(imageView.getScrollX(), imageView.getScrollY());
        matrix.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    private float distanceBetween(PointF p1, PointF p2) {
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Builds the preview: a same-sized ARGB canvas gets a translucent fill and an opaque circle,
     * and the bitmap is then drawn through it, so the picture shows fully inside the circle and
     * faded outside it.
     */
    private Bitmap applyCircleMask(Bitmap sourceBitmap) {
        Bitmap resultBitmap = null;
        try {
            resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight());

            paint.setAntiAlias(true);
            canvas.drawARGB(100, 255, 255, 255);
            paint.setColor(0xff424242);

            // The circle centre is whatever bitmap point lies under the view centre.
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            circleCenter = mapViewToImage(width / 2, height / 2);
            // Reciprocal of the bitmap distance covered by one view pixel, which gives view pixels
            // per bitmap pixel and turns bitmap offsets into screen offsets.
            float mappingScale = 1 / (distanceBetween(mapViewToImage(0, 0), mapViewToImage(1, 0)));

            // Shift needed to keep the circle inside the image bounds
            float deltaX = 0;
            float deltaY = 0;

            // If the circle would leave the bitmap, delta is the overshoot in view pixels. For
            // example, width 800, radius 300 and centre x 600 overshoot by -100 bitmap pixels,
            // which at mappingScale 0.5 makes deltaX -50.
            if (circleCenter.x + circleRadius > this.sourceBitmap.getWidth()) {
                deltaX = mappingScale * (this.sourceBitmap.getWidth() - (circleCenter.x + circleRadius));
            } else if (circleCenter.x - circleRadius < 0) {
                deltaX = mappingScale * (0 - (circleCenter.x - circleRadius));
            }

            if (circleCenter.y + circleRadius > this.sourceBitmap.getHeight()) {
                deltaY = mappingScale * (this.sourceBitmap.getHeight() - (circleCenter.y + circleRadius));
            } else if (circleCenter.y - circleRadius < 0) {
                deltaY = mappingScale * (0 - (circleCenter.y - circleRadius));
            }

            // Dividing by mappingScale turns the delta back into bitmap pixels, so in the example
            // the circle is drawn at x 500, touching the right edge.
            canvas.drawCircle(circleCenter.x + deltaX/mappingScale,
                    circleCenter.y + deltaY/mappingScale,
                    circleRadius, paint);
            // SRC_IN keeps the bitmap's colour weighted by the alpha already on the canvas, which
            // gives the opaque circle and the faded surround.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(sourceBitmap, rect, rect, paint);

            // Moves the image on screen by the opposite offset, 50 view pixels right in the
            // example, so the pulled-in circle sits under the view centre again.
            imageMatrix.postTranslate(-deltaX, -deltaY);
            imageView.setImageMatrix(imageMatrix);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * On failure, including a crop square that reaches past the bitmap edges, the exception is
     * printed and nothing is written.
     */
    private void cropToCircle() {

        if (sourceBitmap != null) {

            try {
                Bitmap source = sourceBitmap;

                // Cuts the square that bounds the circle, 2r on each side, with its top-left
                // corner at centre minus radius.
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, (int) (circleCenter.x - circleRadius),
                        (int) (circleCenter.y - circleRadius), 2*circleRadius, 2*circleRadius, new Matrix(), true);

                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);

                saveCroppedImage();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file goes into the app-private "profile" directory as <userId>.png; if the user id is
     * missing or empty, a snackbar reports the error and nothing is written.
     */
    private void saveCroppedImage() throws IOException {
        String userId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
        if (userId == null || userId.equals("")) {
            CoreUtils.showSnackbar("Ошибка при сохранении изображения");
            return;
        }
        String imageName = userId + ".png";

        ContextWrapper cw = new ContextWrapper(AppContextHolder.context);
        UserSettingsManager.getInstance();
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        File outputFile = new File(directory, imageName);

        FileOutputStream outStream = null;

        try {
            // Use the compress method on the BitMap object to write image to the OutputStream
            outStream = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality argument has no effect on the output.
            sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            // The cropped bitmap is freed after writing, whether or not writing succeeded; an
            // exception from close still propagates to cropToCircle.
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                imageView.setImageBitmap(null);
                sourceBitmap.recycle();
            }
        }
    }

    /**
     * Handles one-finger drags and two-finger pinches on imageMatrix, then redraws the mask so
     * that circleCenter and circleRadius follow the view.
     */
    private class ImageTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            imageView.setScaleType(ImageView.ScaleType.MATRIX);

            try {
                PointF pt1 = new PointF();
                PointF pt2 = new PointF();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // A new drag snapshots the matrix and folds the last pinch's factor into
                    // baseScale.
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(imageMatrix);
                        baseScale = baseScale * pinchScale;
                        pinchScale = 1;
                        lastTouchPoint.set(event.getX(0), event.getY(0));
                        touchMode = 1;
                        break;
                    // A pinch starts only when the two fingers are more than 5 pixels apart, which
                    // keeps the later division by initialSpacing away from tiny values.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pt1.set(event.getX(0), event.getY(0));
                        pt2.set(event.getX(1), event.getY(1));
                        initialSpacing = distanceBetween(pt1, pt2);
                        if (initialSpacing > 5f) {
                            savedMatrix.set(imageMatrix);
                            baseScale = baseScale * pinchScale;
                            pinchScale = 1;
                            touchMode = 2;
                        }
                        break;
                    // Lifting any finger ends the gesture; the remaining finger does nothing until
                    // a new touch starts.
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move starts again from the snapshot and applies the full offset
                        // from the first touch, so no rounding error builds up across events.
                        if (touchMode == 1) {
                            imageMatrix.set(savedMatrix);
                            imageView.setImageMatrix(imageMatrix);
                            PointF currentTouchPoint = new PointF(event.getX(), event.getY());
                            float dx = currentTouchPoint.x - lastTouchPoint.x;
                            float dy = currentTouchPoint.y - lastTouchPoint.y;

                            imageMatrix.postTranslate(dx, dy);
                        } else if (touchMode == 2) {
                            imageMatrix.set(savedMatrix);
                            imageView.setImageMatrix(imageMatrix);

                            pt1.set(event.getX(0), event.getY(0));
                            pt2.set(event.getX(1), event.getY(1));
                            float dist = distanceBetween(pt1, pt2);
                            if (dist > 5f) {
                                // Total zoom is baseScale times scale. For example, with baseScale
                                // 2 and fingers spread to three times the start distance, 6
                                // exceeds 5, so scale becomes 2.5.
                                float scale = dist / initialSpacing;

                                // Keep the total zoom between 1x and 5x
                                if (baseScale * scale < 1) {
                                    scale = 1 / baseScale;
                                } else if (baseScale * scale > 5) {
                                    scale = 5 / baseScale;
                                }
                                pinchScale = scale;

                                // Pushed to the view before mapping, because mapViewToImage reads
                                // the view's matrix.
                                imageMatrix.postScale(scale, scale, imageView.getWidth() / 2, imageView.getHeight() / 2);
                                imageView.setImageMatrix(imageMatrix);

                                // The view width in bitmap pixels becomes the circle diameter, so
                                // zooming in shrinks the crop circle; the radius is capped at half
                                // the bitmap height.
                                PointF tl = mapViewToImage(0, 0);
                                PointF tr = mapViewToImage(imageView.getWidth(), 0);
                                int radius = (int) (distanceBetween(tl, tr) / 2);
                                if (radius > sourceBitmap.getHeight() / 2) {
                                    radius = sourceBitmap.getHeight() / 2;
                                }

                                circleRadius = radius;
                            }
                        }
                        break;
                }

                // The mask is always built from the unmasked sourceBitmap, so the original picture
                // is never changed while editing.
                imageView.setImageMatrix(imageMatrix);
                imageView.setImageBitmap(applyCircleMask(sourceBitmap));

            } catch (Exception e) {
                // errors during touch handling are ignored
            }

            // Consumes every event, so the view keeps getting the rest of the gesture even when
            // handling threw.
            return true;
        }
    }
}
