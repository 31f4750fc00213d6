/*
 * Stateless helpers that format KB sizes as gigabytes, check for digit-only strings, and read a
 * video's duration over HTTP from the device's /dav share with MediaMetadataRetriever. The
 * retriever is released on every path.
 */
package com.valnevia.zmersainuo.utils;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

public class CommonUtils {

    // KB转换为G，保留两位小数，如1048576 -> "1.00G"
    public static String convertKB2G(long kb) {
        // Divides as a double by 1024*1024, so 524288 gives "0.50G". Locale.US keeps the decimal
        // separator a dot.
        return String.format(Locale.US, "%.2fG", kb / 1048576.0);
    }

    // 非空且全部为数字
    public static boolean isNumeric(String str) {
        // matches() must cover the whole string and the pattern needs at least one digit, so ""
        // and "12a" both give false.
        return str != null && str.matches("[0-9]+");
    }

    // 读取 http://<IP地址>/dav<videoPath> 的时长，格式为"mm:ss"，读取失败返回null
    public static String getVideoDuration(String videoPath, String ipAddress) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource("http://" + ipAddress + "/dav" + videoPath, new HashMap<String, String>());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return null;
            }
            // The metadata is milliseconds as text, and integer division drops the rest: "125900"
            // gives 125 s, then "02:05". Minutes are not capped, so 6000 s gives "100:00".
            // Non-numeric text throws and the catch returns null.
            long seconds = Long.parseLong(duration) / 1000;
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
