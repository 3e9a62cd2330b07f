/*
 * Builds readable device and OS strings from static android.os.Build fields, and offers two
 * helpers used for logging and retries. getStackTrace turns an exception into text for log lines
 * such as CacheManager's, and getRetryDelay gives the wait before a retry. No state is kept
 * between calls.
 */
package app.network;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class DeviceInfo {

    /**
     * Upper-cases only the first character and leaves the rest; null or empty input gives "", and
     * an input that already starts upper-case is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, comparing
        // case-sensitively: manufacturer "abc" with model "abc X1" gives "Abc X1", and "abc" with
        // "X1" also gives "Abc X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return String.format("%s %s", capitalize(manufacturer), model);
        }
    }

    public static String getAndroidVersion() {
        String release;
        String codeName;
        // Listed SDK levels map to a fixed release and code name, e.g. SDK 19 gives
        // "Android[4.4:Kitkat]".
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.BASE:
                release = "1.0";
                codeName = "Base";
                break;
            case Build.VERSION_CODES.BASE_1_1:
                release = "1.1";
                codeName = "Base";
                break;
            case Build.VERSION_CODES.CUPCAKE:
                release = "1.5";
                codeName = "Cupcake";
                break;
            case Build.VERSION_CODES.DONUT:
                release = "1.6";
                codeName = "Donut";
                break;
            case Build.VERSION_CODES.ECLAIR:
                release = "2.0";
                codeName = "Eclair";
                break;
            case Build.VERSION_CODES.ECLAIR_0_1:
                release = "2.0.1";
                codeName = "Eclair";
                break;
            case Build.VERSION_CODES.ECLAIR_MR1:
                release = "2.1";
                codeName = "Eclair";
                break;
            case Build.VERSION_CODES.FROYO:
                release = "2.2";
                codeName = "Froyo";
                break;
            case Build.VERSION_CODES.GINGERBREAD:
                release = "2.3";
                codeName = "Gingerbread";
                break;
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                release = "2.3.3";
                codeName = "Gingerbread";
                break;
            case Build.VERSION_CODES.HONEYCOMB:
                release = "3.0";
                codeName = "Honeycomb";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                release = "3.1";
                codeName = "Honeycomb";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                release = "3.2";
                codeName = "Honeycomb";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                release = "4.0";
                codeName = "IceCreamSandwich";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                release = "4.0.3";
                codeName = "IceCreamSandwich";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                release = "4.1";
                codeName = "JellyBean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                release = "4.2";
                codeName = "JellyBean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                release = "4.3";
                codeName = "JellyBean";
                break;
            case Build.VERSION_CODES.KITKAT:
                release = "4.4";
                codeName = "Kitkat";
                break;
            case Build.VERSION_CODES.CUR_DEVELOPMENT:
                release = "-";
                codeName = "Development Build";
                break;
            default:
                // Unlisted levels show the raw SDK number instead, e.g. 21 gives
                // "Android[21:Other]".
                release = String.valueOf(Build.VERSION.SDK_INT);
                codeName = "Other";
        }

        return String.format("Android[%s:%s]", release, codeName);
    }

    public static String getStackTrace(Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        return errors.toString();
    }

    public static long getRetryDelay(int retryCount) {
        // Squares the retry count and caps the result at 10 before scaling by 1000: retry 2 gives
        // 4000, retry 3 gives 9000, retry 4 (16) is capped to 10000, and retry 0 gives 0.
        long delay = (long) Math.pow(retryCount, 2D);
        if (delay > 10L) {
            delay = 10L;
        }
        delay *= 1000L;
        return delay;
    }
}
