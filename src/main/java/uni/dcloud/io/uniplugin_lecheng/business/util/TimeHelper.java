/*
 * Formats epoch milliseconds as a time of day in the default time zone and drops the date.
 */
package uni.dcloud.io.uniplugin_lecheng.business.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {
    /** "HH:mm:ss" of ms in local time. */
    public static String getTimeHMS(long ms) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(ms));
    }
}
