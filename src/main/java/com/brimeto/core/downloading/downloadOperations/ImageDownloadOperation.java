/*
 * Downloads one image from the inherited url into filePath and reports the outcome as notification
 * 2. onOffline does the network and file work: it percent-encodes the last path segment, decodes
 * the body into a bitmap and writes it as PNG. onSuccess and onFailure only post an
 * ImageNotificationData echoing the URL and the constructor's width and height; the failure form
 * adds an ErrorDescriptor built from errorCode. The data object is posted directly, not inside a
 * NOTIFICATION_DATA map as in the other operations here.
 */
package com.brimeto.core.downloading.downloadOperations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.ImageNotificationData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadOperation extends BaseDownloadOperation
{
    private static final String logTag = ImageDownloadOperation.class.getSimpleName();

    private String filePath;
    
    /**
     * Only echoed back in the notifications; decoding keeps the image's own size.
     */
    private  int width = 0;
    private  int height = 0;
    private boolean cacheEnabled;

    public ImageDownloadOperation(String filePath, int width, int height, boolean cacheEnabled)
    {
        super();
        this.filePath = filePath;
         this. width = width;
         this. height = height;
         this. cacheEnabled = cacheEnabled;
    }

    @Override
    protected void onFailure()
    {
        ErrorDescriptor errorDescriptor = new ErrorDescriptor(errorCode);

        CoreUtils.logDebug(logTag, "error - resource loading failed!!!"
                        + "\n"
                        + "description = " + errorDescriptor.errorDescription
                        + "\n"
                        + "download link = " + this.url);
        
        ImageNotificationData data = new ImageNotificationData();

        data.imageURL = this.url;
        data.imageWidth = width;
        data.imageHeight = height;
        data.errorDescriptor = errorDescriptor;

        NotificationCenter.getInstance().postNotification(2, data);
    }

    @Override
    protected void onSuccess()
    {
        ImageNotificationData data = new ImageNotificationData();

        data.imageURL = this.url;
        data.imageWidth = width;
        data.imageHeight = height;

        NotificationCenter.getInstance().postNotification(2, data);
    }

    @Override
    protected void onOffline()
    {
        try
        {
            String[] urlParts = this.url.split("/");
            String lastPart = Uri.encode(urlParts[urlParts.length - 1]);

            StringBuilder sb = new StringBuilder("");

            int k = 0;
            for (String part : urlParts)
            {
                if (k == urlParts.length - 1)
                {
                    sb.append(lastPart);
                }
                else
                {
                    sb.append(part).append("/");
                }

                k++;
            }

            String encoded = sb.toString();
            URL url = new URL(encoded);

            HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setConnectTimeout(60000);
            httpConnection.setReadTimeout(60000);

            httpConnection.connect();

            InputStream inputStream;

            // On a non-200 status the error body is decoded instead. If that is not an image,
            // decodeStream returns null and the check below sets code 4 and returns before any
            // file is written.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                inputStream = httpConnection.getInputStream();
            }
            else
            {
                inputStream = httpConnection.getErrorStream();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_4444 stores 16 bits per pixel, half of ARGB_8888, trading colour depth for
            // memory.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;

            Bitmap photo;
            try
            {
                photo = BitmapFactory.decodeStream(inputStream, null, options);
            }
            finally
            {
                // Runs even if decoding throws, so the stream is closed and the connection
                // released either way.
                if (inputStream != null)
                {
                    inputStream.close();
                }
                httpConnection.disconnect();
            }

            if (photo == null)
            {
                errorCode = 4;
                return;
            }

            File cacheDir;

            File f = new File(this.filePath);
            // filePath needs at least one '/', since the directory is everything before the last
            // one; e.g. /cache/img/a.png gives /cache/img, which is created if missing.
            cacheDir = new File(this.filePath.substring(0, this.filePath.lastIndexOf('/')));
            if (!cacheDir.exists())
            {
                cacheDir.mkdirs();
            }
            
            FileOutputStream fos = new FileOutputStream(f);
            try
            {
                photo.compress(Bitmap.CompressFormat.PNG, 60, fos);
            }
            finally
            {
                fos.close();
            }
            photo.recycle();
            System.gc();
        }
        catch (IOException ex)
        {
            // An IOException is only logged here; errorCode keeps whatever value it had.
            CoreUtils.logDebug(logTag, "Exception for " + this.url);
            ex.printStackTrace();
        }
    }
}
