/*
 * Helpers for the player screens. One sets a checkbox's state without firing its change listener.
 * The others build timestamped file paths under the external storage root for captured images and
 * recorded videos, and return null when external storage is not emulated.
 */
package com.monitor.player.lib.utils;

import android.os.Environment;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlayUtils {
    public static void noEffectiveCheck(CheckBox cb, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        // Detaching the listener first keeps setChecked from calling back into it, and the
        // listener is put back afterwards.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(isChecked);
        cb.setOnCheckedChangeListener(listener);
    }

    private static String buildOutputPath(String deviceID,
                                          String type, String suffix) {
        String outputPath = null;
        // When external storage is not emulated no path is built and callers receive null.
        if (Environment.isExternalStorageEmulated()) {
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            Date date = new Date();
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String timeText = localSimpleDateFormat.format(date);
            // The result has the form root/yyyyMMddHHmmss_type_deviceID.suffix, for example
            // root/<timestamp>_image_<deviceID>.jpg for a capture.
            outputPath = String.format(Locale.getDefault(), "%s/%s_%s_%s.%s",
                    rootPath, timeText, type, deviceID, suffix);
        }
        return outputPath;
    }

    public static String buildCaptureImagePath(String deviceID) {
        return buildOutputPath(deviceID, "image", "jpg");
    }
    public static String buildRecordVideoPath(String deviceID) {
        return buildOutputPath(deviceID, "video", "mp4");
    }
}
