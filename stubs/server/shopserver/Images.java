/*
 * Generates placeholder pictures instead of serving stored ones. A path ending in .svg gets a
 * rounded-square icon. Any other path gets a PNG filled with one colour, sized by a trailing WxH
 * clamped to 1..1000, or 200x200 when the path has no such suffix. The colour comes from the hash
 * of the path with that size suffix removed, so every size of one picture shares it.
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import shopserver.ShopServer.Raw;

/** Placeholder pictures for the shop server stand-in: a PNG of the asked size in a colour taken from the path, SVG icons. */
final class Images {

    private Images() {
    }

    static Raw image(String path) {
        int hash = path.replaceAll("/\\d+x\\d+\\.\\w+$", "").hashCode();
        int rgb = 0x404040 | (hash & 0xBFBFBF);
        if (path.endsWith(".svg")) {
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                    + "<rect x=\"6\" y=\"6\" width=\"36\" height=\"36\" rx=\"8\" fill=\"#" + String.format("%06x", rgb) + "\"/></svg>";
            return new Raw("image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
        }
        int w = 200, h = 200;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)\\.\\w+$").matcher(path);
        if (m.find()) {
            w = Math.max(1, Math.min(1000, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(1000, Integer.parseInt(m.group(2))));
        }
        return new Raw("image/png", png(w, h, rgb));
    }

    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                for (int x = 0; x < w; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream hdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(hdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", hdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(StandardCharsets.US_ASCII));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
