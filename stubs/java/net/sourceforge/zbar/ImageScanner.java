// Stand-in for zbar's ImageScanner: decodes the cropped image with ZXing, across rows and (when Y_DENSITY > 0) down columns, for the enabled symbologies.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    private static final Map<Integer, BarcodeFormat> FORMATS = new HashMap<>();

    static {
        FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.CODABAR, BarcodeFormat.CODABAR);
        FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
    }

    private final Set<BarcodeFormat> enabled = new HashSet<>(FORMATS.values());
    /**
     * Only zero versus positive matters here, while in zbar a density of n scans every nth line.
     */
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        } else if (config == Config.ENABLE) {
            // Other symbologies change nothing here, though zbar supports more, such as Code 39
            // and EAN-8.
            Collection<BarcodeFormat> formats = symbology == 0 ? FORMATS.values()
                    : FORMATS.containsKey(symbology) ? Collections.singleton(FORMATS.get(symbology)) : Collections.<BarcodeFormat>emptySet();
            if (value != 0) {
                enabled.addAll(formats);
            } else {
                enabled.removeAll(formats);
            }
        }
    }

    public int scanImage(Image image) {
        results = new SymbolSet();
        if (enabled.isEmpty() || image.data == null || image.cropWidth == 0 || image.cropHeight == 0) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, new HashSet<>(enabled));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result = null;
        if (xDensity > 0) {
            result = decode(new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    image.cropX, image.cropY, image.cropWidth, image.cropHeight, false), hints);
        }
        if (result == null && yDensity > 0) {
            byte[] columns = new byte[image.cropWidth * image.cropHeight];
            for (int y = 0; y < image.cropHeight; y++) {
                for (int x = 0; x < image.cropWidth; x++) {
                    columns[x * image.cropHeight + y] = image.data[(image.cropY + y) * image.width + image.cropX + x];
                }
            }
            result = decode(new PlanarYUVLuminanceSource(columns, image.cropHeight, image.cropWidth,
                    0, 0, image.cropHeight, image.cropWidth, false), hints);
        }
        // At most one symbol comes from each scan here, while zbar can report several barcodes in
        // one image.
        if (result != null) {
            results.symbols.add(new Symbol(result.getText()));
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private static Result decode(LuminanceSource source, Map<DecodeHintType, Object> hints) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
