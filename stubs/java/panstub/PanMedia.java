/*
 * Stand-in for the cloud-drive server (not the real one): the bytes it serves besides JSON.
 * Solid-colour PNG images, HLS master and media playlists with audio tracks, MPEG-TS filler
 * segments, the APK of a version update and the user-agreement page.
 */
package panstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class PanMedia {
    private PanMedia() {
    }

    static byte[] png(int width, int height, Color color) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The colour "#rrggbb" given in the data, else one derived from the seed. */
    static Color color(String hex, String seed) {
        if (hex != null && !hex.isEmpty()) return Color.decode(hex);
        return Color.getHSBColor((seed.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
    }

    /** One stream per quality; NAME unquoted and ID before any other key holding "ID=", LF only. */
    static String master(PanStore.Node v, String base) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (PanStore.Quality q : v.qualities) {
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(q.bandwidth).append(",RESOLUTION=").append(q.resolution)
                    .append(",ID=").append(q.id).append(",NAME=").append(q.name)
                    .append(",SIZE=").append(q.bandwidth / 8 * v.duration).append(q.isDefault ? ",DEFAULT=TRUE" : "")
                    .append('\n').append(base).append("/video/").append(v.uid).append('/').append(q.id).append(".m3u8\n");
        }
        return sb.toString();
    }

    /** A quality's media playlist: its audio tracks, then segments whose #EXTINF sum is the duration. */
    static String media(PanStore.Node v, int qualityId, String base) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(v.segment)
                .append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
        if (v.audio != null) {
            for (int i = 0; i < v.audio.size(); i++) {
                PanStore.Audio a = v.audio.get(i);
                sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"").append(a.name).append("\",LANGUAGE=\"")
                        .append(a.language).append('"').append(i == 0 ? ",DEFAULT=YES" : "").append('\n');
            }
        }
        for (int i = 0, left = v.duration; left > 0; i++, left -= v.segment) {
            sb.append(String.format(Locale.ROOT, "#EXTINF:%d.000,\n", Math.min(left, v.segment)))
                    .append(base).append("/video/").append(v.uid).append('/').append(qualityId).append('/').append(i).append(".ts\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** Eight MPEG-TS null packets: a segment that holds no picture. */
    static byte[] segment() {
        byte[] b = new byte[188 * 8];
        java.util.Arrays.fill(b, (byte) 0xff);
        for (int i = 0; i < b.length; i += 188) {
            b[i] = 0x47;
            b[i + 1] = 0x1f;
            b[i + 3] = 0x10;
        }
        return b;
    }

    /** The APK file named in the data when it exists, else a small generated zip. */
    static byte[] apk(String path) {
        try {
            File f = new File(path == null ? "" : path);
            if (f.isFile()) return Files.readAllBytes(f.toPath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write("Update package served by the PanTV stand-in server.\n".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static final String AGREEMENT = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>用户协议</title></head>\n"
            + "<body><h1>用户协议与隐私政策</h1>\n"
            + "<p>本页由测试用的替身服务器提供，并非正式协议。</p>\n"
            + "<p>This page comes from the PanTV stand-in server; it is not the real agreement.</p>\n"
            + "</body></html>\n";
}
