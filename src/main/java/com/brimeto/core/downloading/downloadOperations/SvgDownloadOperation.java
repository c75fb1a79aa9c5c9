/*
 * Downloads an SVG to a local path and turns it into an Android Picture for listeners. The file
 * passes the data between steps: onOffline writes it, onSuccess reads it back, and onFailure
 * deletes it, so a failed or unparseable download leaves nothing at filePath. The download step
 * sets codes 1 or 3, and parsing sets code 5.
 */
package com.brimeto.core.downloading.downloadOperations;

import android.graphics.Picture;

import com.caverock.androidsvg.SVG;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.SVGFileNotificationData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * onOffline streams an SVG to filePath, and onSuccess parses and renders it. Both outcomes are
 * posted as SVG_FILE_DOWNLOADED inside a one-entry map under NOTIFICATION_DATA.
 */
public class SvgDownloadOperation extends BaseDownloadOperation
{
    private static final String logTag = SvgDownloadOperation.class.getSimpleName();

    private String filePath;

    public SvgDownloadOperation(String filePath)
    {
        this.filePath = filePath;
    }

    @Override
    protected void onFailure()
    {
        // delete returns false without throwing when the file is absent, so this also works when
        // the download never created it.
        new File(filePath).delete();

        ErrorDescriptor errorDescriptor = new ErrorDescriptor(errorCode);

        SVGFileNotificationData data = new SVGFileNotificationData();

        data.fileURL = this.url;
        data.filePath = filePath;
        data.errorDescriptor = errorDescriptor;

        HashMap userInfo = new HashMap<>(1);
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);

        NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, userInfo);
    }

    @Override
    protected void onSuccess()
    {
        Picture picture;

        try
        {
            // The whole file is read into a string first. Any exception from reading, parsing or
            // rendering becomes code 5, and the return keeps a success notification from following
            // the failure one.
            SVG svg = SVG.getFromString(CoreUtils.readTextFile(filePath));
            picture = svg.renderToPicture();
        }
        catch (Exception e)
        {
            errorCode = 5;
            onFailure();
            return;
        }

        SVGFileNotificationData data = new SVGFileNotificationData();

        data.fileURL = this.url;
        data.filePath = this.filePath;
        data.picture = picture;

        HashMap userInfo = new HashMap<>(1);
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);

        NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, userInfo);
    }

    @Override
    protected void onOffline()
    {
        try
        {
            URL url = new URL(this.url);

            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            // Try-with-resources closes both streams, output first, even when the copy throws.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(new File(this.filePath)))
            {
                byte[] data = new byte[1024];
                int count;

                // read returns -1 only at end of stream, so chunks of up to 1024 bytes are copied
                // until then.
                while ((count = input.read(data, 0, data.length)) >= 0)
                    output.write(data, 0, count);

                output.flush();
            }
        }
        catch (FileNotFoundException ex)
        {
            // Caught before the general handler because it is a subclass. It covers an output path
            // that cannot be opened and, with HttpURLConnection, a 404 from getInputStream.
            errorCode = 1;
        }
        catch (Exception e)
        {
            // Only errorCode is set; nothing is posted from here.
            errorCode = 3;
        }
    }
}
