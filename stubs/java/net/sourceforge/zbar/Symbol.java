// Stand-in for zbar's Symbol: one decoded barcode (symbology constants as in zbar).
package net.sourceforge.zbar;

public class Symbol {
    public static final int EAN13 = 13;
    public static final int CODABAR = 38;
    public static final int QRCODE = 64;
    public static final int CODE128 = 128;

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
