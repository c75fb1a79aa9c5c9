/*
 * Scans barcodes and QR codes from the camera preview with ZBar and routes the decoded text. On
 * resume the camera opens with this fragment as its preview callback. SurfaceCallback then binds
 * the display, picks a preview size and, after a configured delay, starts the preview and an
 * autofocus loop that re-arms every second through the handler. Each frame is scanned twice: the
 * configured scanner reads a narrow strip and a QR-only scanner reads a wider region. On a hit the
 * preview stops and handleScanResult opens an item or banner, requests an EAN lookup answered
 * through NotificationCenter, or stores a card number in cardMode; rejected codes restart
 * scanning. Pausing releases the camera.
 */
package com.brimeto.ui.fragments;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.ItemByEanNotificationData;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.HashMap;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;


public class ScannerFragment extends NavigationFragment implements Camera.PreviewCallback {

  private static final String TAG = ScannerFragment.class.getSimpleName();

  static {
    // Loads the native iconv library once, when the class is initialised, before any ZBar scanner
    // is created.
    System.loadLibrary("iconv");
  }

  private SurfaceView surfaceView;

  private View         scanLine;

  private SurfaceHolder        surfaceHolder;
  private SurfaceCallback      surfaceCallback;
  private ImageScanner         scanner;
  private ImageScanner         fallbackScanner;
  private Camera               camera;
  /**
   * Gates the autofocus loop: startCamera sets it true and stopCamera sets it false, so an
   * autoFocusRunnable already posted does nothing once the camera is stopped.
   */
  private boolean              previewActive = true;
  /**
   * Chosen by updatePreviewSize and applied to the camera parameters only in the delayed runnable
   * inside surfaceChanged.
   */
  private Camera.Size          previewSize;
  private List<Camera.Size>    supportedPreviewSizes;
  private Handler              handler;
  /**
   * A new handler is created for each 12- or 13-digit code sent for lookup, and onDestroyView
   * unregisters it.
   */
  private EanHandler           eanHandler;
  /**
   * The EAN last sent for a price lookup; EanHandler ignores notifications about any other EAN.
   */
  private String               pendingEan;
  /**
   * Public flag set by the caller; when true, handleScanResult accepts only 16-digit numeric card
   * numbers instead of item codes.
   */
  public boolean               cardMode      = false;
  private Paint                paint         = new Paint();


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.scanner_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupUpperLabel();
    adjustScanLine();
    setupLabel();
    // On tablets, navigation clicks stay disabled while the scanner is shown and are re-enabled in
    // onDestroyView.
    if (CoreUtils.isTablet()) {
      NavigationActivity.getInstance().disableNavigationClicks();
    }
    // Without a camera no surface callback or scanners are set up, so onPreviewFrame never runs;
    // the Camera.open call in onResume still happens and its failure is caught there.
    if (CoreUtils.hasCamera()) {

      // The callback and handler are kept in fields and reused if the view is recreated for the
      // same fragment instance.
      if (surfaceCallback == null) {
        surfaceCallback = new SurfaceCallback();
      }

      surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);

      surfaceHolder = surfaceView.getHolder();
      surfaceHolder.addCallback(surfaceCallback);

      if (handler == null) {
        handler = new Handler();
      }

      createScanners();
    }
    else {
      CoreUtils.showSnackbar("На данном устройстве нет камеры");
    }
  }

  /**
   * On tablets only, sets the scan line's side margins for the current orientation;
   * onOrientationChange calls this again. Phone layouts keep the margins from XML.
   */
  private void adjustScanLine() {
    scanLine = getSelfLayout().findViewById(R.id.scanner_view_line);
    if (CoreUtils.isTablet()) {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scanLine.getLayoutParams();
      if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        layoutParams.leftMargin = CoreUtils.dpToPx(75.0);
        layoutParams.rightMargin = CoreUtils.dpToPx(74.0);
        getSelfLayout().requestLayout();
      }
      else {
        layoutParams.leftMargin = CoreUtils.dpToPx(56.0);
        layoutParams.rightMargin = CoreUtils.dpToPx(54.0);
        getSelfLayout().requestLayout();
      }
    }
  }

  private void setupUpperLabel(){
    TextView textView = (TextView)getSelfLayout().findViewById(R.id.scanner_upper_label);
    textView.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
    // Tablets get different wording and a larger text size; phones keep the layout's text.
    if (CoreUtils.isTablet()) {
      textView.setText("Наведите  ваш  планшет\n на  штрихкод");
      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
    }
  }

  private void setupLabel(){
    TextView textView = (TextView)getSelfLayout().findViewById(R.id.label_scanner);
    textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    if (CoreUtils.isTablet()) {
      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    }
  }

  /**
   * Builds two ZBar scanners that both sample every third line in x and y. Symbol id 0 applies a
   * setting to all symbologies, so ENABLE 0 first turns everything off and only the listed types
   * are switched back on.
   */
  public void createScanners() {
    scanner = new ImageScanner();
    scanner.setConfig(0, Config.X_DENSITY, 3);
    scanner.setConfig(0, Config.Y_DENSITY, 3);

    // The hosting activity's intent may carry a "SCAN_MODES" array of ZBar symbol ids; if it does,
    // only those types are enabled. Otherwise EAN-13, CODE128 and CODABAR are enabled.
    int[] symbols = getActivity().getIntent().getIntArrayExtra("SCAN_MODES");

    if(symbols != null) {
      scanner.setConfig(0, Config.ENABLE, 0);
      for(int symbol : symbols) {
        scanner.setConfig(symbol, Config.ENABLE, 1);
      }
    }
    else {
      scanner.setConfig(0, Config.ENABLE, 0);
      scanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);
      scanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
      scanner.setConfig(Symbol.CODABAR, Config.ENABLE, 1);
    }

    //init fallback scanner
    fallbackScanner = new ImageScanner();
    fallbackScanner.setConfig(0, Config.X_DENSITY, 3);
    fallbackScanner.setConfig(0, Config.Y_DENSITY, 3);
    fallbackScanner.setConfig(0, Config.ENABLE, 0);
    // The fallback scanner reads QR codes only.
    fallbackScanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);

  }
  private class SurfaceCallback implements SurfaceHolder.Callback {

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      try {
        // The surface can exist before onResume has opened the camera; in that case only the
        // layout update runs, and it fails quietly without a camera.
        if (camera != null) {
          camera.setPreviewDisplay(holder);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      updateSurfaceLayout();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      if (holder.getSurface() == null) {
        // preview surface does not exist
        return;
      }

      try {
        if (camera != null) {
          updateSurfaceLayout();
          // Order here: size the surface, attach the frame callback, choose a preview size, make
          // the view visible and bind the display. Applying the size and starting the preview wait
          // for R.integer.delayed_for_launch_camera milliseconds.
          camera.setPreviewCallback(ScannerFragment.this);
          updatePreviewSize(camera);

          showPreview();
          camera.setPreviewDisplay(holder);

          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
                // Rechecked inside the runnable because stopCamera may have released and nulled
                // the camera during the delay.
                if (camera != null) {
                  Camera.Parameters parameters = camera.getParameters();
                  parameters.setPreviewSize(previewSize.width, previewSize.height);
                  camera.setParameters(parameters);
                  camera.setPreviewCallback(ScannerFragment.this);
                  camera.startPreview();
                  // Starts the autofocus loop; autoFocusCallback re-posts autoFocusRunnable, which
                  // calls autoFocus again.
                  camera.autoFocus(autoFocusCallback);
                }
              } catch (Exception ignore) {}
            }
          }, getResources().getInteger(R.integer.delayed_for_launch_camera));
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Camera release is handled in onPause through stopCamera, not here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    trackScreen("Сканер кодов");
    // Paired with stopCamera in onPause, so the camera is held only while the fragment is resumed.
    startCamera();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the EAN observer registered in handleScanResult.
    if (eanHandler != null) {
      NotificationCenter.getInstance().removeHandler(eanHandler);
    }
    if (CoreUtils.isTablet()) {
      NavigationActivity.getInstance().enableNavigationClicks();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    stopCamera();
  }

  @Override
  protected void onOrientationChange(Configuration newConfig) {
    // Reopening the camera recomputes the preview size and display orientation, and the scan-line
    // margins are reapplied.
    stopCamera();
    startCamera();
    adjustScanLine();
  }

  @Override
  protected NavigationBarMode setNavigationBarMode() {
    return NavigationBarMode.TopView;
  }

  @Override
  protected View getLeftItem() {
    return buildBackButton();
  }

  @Override
  protected View getCenterItem() {
    return buildTextView("Сканер кодов");
  }

  @Override
  protected View getRightItem() {
    return null;
  }

  @Override
  protected View getSecondRightItem() {
    return null;
  }

  /**
   * Runs for every preview frame while this fragment is the preview callback. Crop regions are
   * percentages of the preview size. Example at 1280x720: one percent is 12 by 7, the offsets are
   * 240 and 56, the crop height is 720 - 112 = 608 and the crop width is 12 * 44 = 528.
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    try {
      Camera.Size previewSize = camera.getParameters().getPreviewSize();
      // Integer division happens before widening to double, so 1280 / 100 gives 12.0, not 12.8.
      double xScreenOnePercent = (previewSize.width / 100);
      double yScreenOnePercent = (previewSize.height / 100);
      int xCropOffset = (int) xScreenOnePercent * 20;
      int yCropOffset = (int) yScreenOnePercent * 8;
      int cropHeight = previewSize.height - (int) (16 * yScreenOnePercent);
      int cropWidth = (int) xScreenOnePercent *  44;

      // Y800 reads the data as an 8-bit greyscale plane. The luminance plane at the start of the
      // camera's default NV21 frame matches that layout.
      Image barcode = new Image(previewSize.width, previewSize.height, "Y800");
      barcode.setData(data);
      if (!CoreUtils.isTablet()) {
        // Phones read a 1 dp wide strip. At 1280x720 it starts at x = 12 * 43 = 516, or at 40
        // percent when the preview height is at least 1080.
        int crop = previewSize.height >= 1080 ? (int) xScreenOnePercent * 40 : (int) xScreenOnePercent * 43 ;
        barcode.setCrop(crop, yCropOffset,
                CoreUtils.dpToPx(1.0), cropHeight);
      } else {
        if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          // Tablet landscape reads a horizontal band 2 dp tall at 48 percent of the height,
          // spanning 91 percent of the width from 7 percent.
          barcode.setCrop((int) xScreenOnePercent * 7, (int) yScreenOnePercent * 48,
                  (int) xScreenOnePercent * 91, CoreUtils.dpToPx(2.0));
        } else
          barcode.setCrop((int) xScreenOnePercent * 49, yCropOffset,
                          CoreUtils.dpToPx(1.0), cropHeight);
      }
      // scanImage returns the number of symbols found; 0 means nothing was decoded in the crop.
      int result = scanner.scanImage(barcode);

      // The same frame is scanned a second time for QR codes over the wider region.
      Image fallbackBarcode = new Image(previewSize.width, previewSize.height, "Y800");
      fallbackBarcode.setData(data);
      if (!CoreUtils.isTablet()) {
        fallbackBarcode.setCrop(xCropOffset, yCropOffset,
                cropWidth, cropHeight);
      } else {
        if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          // Tablet landscape replaces the QR region. At 1920x1080 it becomes x 133, y 180, width
          // 1729 and height 1080 - 480 = 600.
          yCropOffset = (int) yScreenOnePercent * 18;
          xCropOffset = (int) xScreenOnePercent * 7;
          cropHeight = previewSize.height - (int) (yScreenOnePercent * 48);
          cropWidth = (int) xScreenOnePercent * 91;
        }
        fallbackBarcode.setCrop(xCropOffset, yCropOffset,
                cropWidth, cropHeight);
      }
      int fallbackResult = fallbackScanner.scanImage(fallbackBarcode);

      // On any hit, autofocus is cancelled, the pending refocus is removed, the callback is
      // detached and the preview is stopped, so no more frames arrive while the result is handled.
      // handleScanResult restarts them when it rejects the code.
      if (fallbackResult != 0 || result != 0) {
        camera.cancelAutoFocus();
        handler.removeCallbacks(autoFocusRunnable);
        camera.setPreviewCallback(null);
        camera.stopPreview();

        SymbolSet syms = null;
        // When both scanners found something, the configured scanner's result wins over the QR
        // result.
        if (result != 0) {
          syms = scanner.getResults();
        }
        else if (fallbackResult != 0) {
          syms = fallbackScanner.getResults();
        }

        if (syms != null) {
          // Only the first symbol with non-empty data is handled.
          for (Symbol sym : syms) {
            String symData = sym.getData();
            if (!TextUtils.isEmpty(symData)) {
              handleScanResult(symData);
              break;
            }
          }
        }
      }
    }
    catch(Exception e) {
      // Per-frame failures are only logged; the next frame tries again.
      e.printStackTrace();
    }
  }

  /**
   * Whether or not focusing succeeded, schedules the next autofocus 1000 ms later on the shared
   * handler.
   */
  Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      try {
        handler.postDelayed(autoFocusRunnable, 1000);
      }
      catch (Exception e) {
        CoreUtils.showSnackbar("Что-то пошло не так");
      }
    }
  };

  private Runnable autoFocusRunnable = new Runnable() {

    public void run() {
      try {
        if (camera != null && previewActive) {
          camera.autoFocus(autoFocusCallback);
        }
      }
      catch (Exception e) {
        CoreUtils.showSnackbar("Что-то пошло не так");
      }
    }
  };

  /**
   * Opens the default camera and attaches this fragment for frames. If the camera cannot be
   * opened, the exception is logged and the camera field stays null.
   */
  public void startCamera() {
    try {
      camera = Camera.open();
      camera.setPreviewCallback(this);
      updatePreviewSize(camera);
      showPreview();
      previewActive = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Cancels focus, stops the preview, detaches the callback and releases the camera, then nulls
   * the field so every other path sees no camera. If any step throws, the rest are skipped and the
   * field is left as it was.
   */
  public void stopCamera() {
    try {
      if (camera != null) {
        camera.cancelAutoFocus();
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        hidePreview();

        previewActive = false;
        camera = null;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the surface's measured size. Before the first layout this is 0x0, which makes the target
   * ratio NaN in findBestPreviewSize; no size is then filtered out, and the size with the smallest
   * height is chosen.
   */
  private void updatePreviewSize(Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    if (parameters != null) {
      supportedPreviewSizes = parameters.getSupportedPreviewSizes();
    }

    if (surfaceView != null && supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()) {
      int width = surfaceView.getMeasuredWidth();
      int height = surfaceView.getMeasuredHeight();

      previewSize = findBestPreviewSize(supportedPreviewSizes, width, height);
    }
  }

  private void showPreview() {
    surfaceView.setVisibility(View.VISIBLE);
  }

  private void hidePreview() {
    surfaceView.setVisibility(View.INVISIBLE);
  }

  /**
   * Portrait rotates the display by 90 degrees and fills the screen. Landscape keeps rotation 0,
   * uses the full width and derives the height from the preview ratio, e.g. 1280x720 on a
   * 1920-wide screen gives 1920 / 1.777... = 1080.
   */
  private void updateSurfaceLayout() {
    try {
      Camera.Size size = camera.getParameters().getPreviewSize();
      float aspectRatio = (float) size.width / size.height;

      int width = CoreUtils.getScreenWidth();
      int height = CoreUtils.getScreenHeight();

      ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
      int orientation = AppContextHolder.context.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        camera.setDisplayOrientation(90);
        params.height = height;
        params.width = width;
      }
      else {
        camera.setDisplayOrientation(0);
        params.width = width;
        params.height = (int) (width / aspectRatio);
      }

      surfaceView.setLayoutParams(params);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Routes decoded text. Outside card mode, text containing "item/", an http(s) URL, a 12- or
   * 13-digit EAN or a 7-digit article is accepted; anything else shows the no-article message and
   * resumes scanning.
   */
  private void handleScanResult(String symData) {
    try {
      // TODO: для нашего случая сканер используется в двух кейсах: поиск товара и присвоение номера дисконтной карты. надо отследить что бы не перепутать ;)
      if (!cardMode) {
        // TODO отработать все возможные случаи обработки ean и url и вынести в отдельные функции
        if (symData.contains("item/")) {
          //симулируем обычный переход по ссылке
          String urlSegments[] = symData.split("/");

          // The last path segment must be an integer, e.g. ".../item/1234567" gives 1234567. A
          // non-numeric segment throws, and the catch below resumes scanning.
          int article = Integer.valueOf(urlSegments[urlSegments.length - 1]);
          NavigationActivity.getInstance().showItemMinimal(article, null, 0f, "Сканер кодов", null);
        } else if (symData.contains("http://") || symData.contains("https://")) {
          NavigationActivity.getInstance().showCampaignBanner(symData, (BannerInfo) null);
        }
        // TODO Проработать все варианты Дублируемости в штрихкоде - правильнее всегда использовать EAN ... доработать.
        //
        // проверяем на число
        else if (symData.matches("[0-9]+")) {
          // EAN path: remembers the code, registers EanHandler under notification id 9 and queues
          // a price download for the current sale location, tagged with this fragment's hashCode.
          // The preview stays stopped until EanHandler answers. Without a sale location, scanning
          // resumes with no message.
          if (symData.length() == 12 || symData.length() == 13) {
            this.pendingEan = symData;
            eanHandler = new EanHandler();
            String saleLocationId = SaleLocationManager.getSaleLocationId();

            if (saleLocationId != null) {
              NotificationCenter.getInstance().addObserver(eanHandler, 9);
              DownloadManager.getInstance().enqueueItemPrices(saleLocationId, pendingEan, hashCode());
            }
            else if (camera != null) {
              camera.setPreviewCallback(this);
              camera.startPreview();
              camera.autoFocus(autoFocusCallback);
            }
          }
          else if (symData.length() == 7) { // классический артикул
            // A 7-digit numeric code is used directly as the article number.
            int article = Integer.valueOf(symData);
            NavigationActivity.getInstance().showItemMinimal(article, null, 0f, "Сканер кодов", null);
          }
          else {
            CoreUtils.showSnackbar(AppContextHolder.context.getResources().getString(R.string.scanner_no_article));
            if (camera != null) {
              camera.setPreviewCallback(this);
              camera.startPreview();
              camera.autoFocus(autoFocusCallback);
            }
          }
        }
        else {
          CoreUtils.showSnackbar(AppContextHolder.context.getResources().getString(R.string.scanner_no_article));
          if (camera != null) {
            camera.setPreviewCallback(this);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
          }        }
      }
      else { //режим сканирования карты
        if (symData.matches("[0-9]+")) {
          if (symData.length() == 16) {
            // A 16-digit numeric card number is saved in user settings under SCANNER_CARD_NUMBER
            // and the screen closes. Any other input keeps scanning after a message.
            UserSettingsManager.getInstance().putString(symData, UserSettingsManager.SettingsKeys.SCANNER_CARD_NUMBER);
            NavigationActivity.getInstance().goBack();
          }
          else {
            CoreUtils.showSnackbar("Неверный код карты " + symData);
            if (camera != null) {
              camera.setPreviewCallback(this);
              camera.startPreview();
              camera.autoFocus(autoFocusCallback);
            }
          }
        }
        else {
          CoreUtils.showSnackbar("Неверный код карты " + symData);
          if (camera != null) {
            camera.setPreviewCallback(this);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
          }
        }
      }
    } catch (Exception e) {
      // Any failure while handling a result, such as a non-numeric item segment, restarts preview
      // and autofocus so the scanner does not stay frozen.
      if (camera != null) {
        camera.setPreviewCallback(this);
        camera.startPreview();
        camera.autoFocus(autoFocusCallback);
      }
      e.printStackTrace();
    }
  }

  /**
   * Two passes. The first keeps only sizes whose width/height ratio is within 0.1 of the target
   * and picks the height closest to the target height; ties go to the earlier size. If none
   * qualifies, the second pass ignores the ratio. Example: a 1080x1920 portrait surface has ratio
   * 0.5625, so a 1920x1080 size (1.78) is skipped, and the second pass picks the height closest to
   * 1920.
   */
  private Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
    Camera.Size result = null;

    double targetRatio = (double) width / height;
    double diff = Double.MAX_VALUE;

    try {
      for (Camera.Size size : sizes) {
        if (Math.abs(((double) size.width / size.height) - targetRatio) > 0.1) {
          continue;
        }
        if (Math.abs(size.height - height) < diff) {
          result = size;
          diff = Math.abs(size.height - height);
        }
      }

      if (result == null) {
        diff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
          if (Math.abs(size.height - height) < diff) {
            result = size;
            diff = Math.abs(size.height - height);
          }
        }
      }
    }
    catch (Throwable t) { }

    return result;
  }

  /**
   * Receives NotificationCenter messages whose obj is a map holding ItemByEanNotificationData
   * under NOTIFICATION_DATA. It reacts only to data for pendingEan and unregisters itself on the
   * first match.
   */
  private class EanHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
      ItemByEanNotificationData data = (ItemByEanNotificationData) result.get(NotificationCenter.Keys.NOTIFICATION_DATA);

      if (data.ean != null && data.ean.equals(pendingEan)) {
        NotificationCenter.getInstance().removeHandler(eanHandler);

        // A match counts as found only with no error descriptor, a non-null title and an article
        // other than 1000000705. Otherwise the camera is reopened if needed and scanning resumes
        // with the no-article message.
        if (data.errorDescriptor == null && data.title != null && data.article != 1000000705) {
          NavigationActivity.getInstance().showItemMinimal(data.article, data.title, 0f, "Сканер кодов (EAN)", null);
        }
        else {
          if (camera == null) {
            startCamera();
          }

          if (camera != null) {
            camera.setPreviewCallback(ScannerFragment.this);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
            CoreUtils.showSnackbar(AppContextHolder.context.getResources().getString(R.string.scanner_no_article));
          }
          else {
            CoreUtils.showSnackbar("Что-то пошло не так");
          }
        }
      }
    }
  }
}
