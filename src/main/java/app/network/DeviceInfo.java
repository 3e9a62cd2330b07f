package app.network;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class DeviceInfo {

    /**
     * Null or empty input gives ""; only the first character is upper-cased.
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
        // Avoids repeating the maker when the model already starts with it; the check is
        // case-sensitive. E.g. "maker" with "maker M1" or with "M1" both give "Maker M1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return String.format("%s %s", capitalize(manufacturer), model);
        }
    }

    public static String getAndroidVersion() {
        String release;
        String codeName;
        // Levels 1 to 19 map to a release and code name, e.g. 19 gives "Android[4.4:Kitkat]". Any
        // other level gives its number, e.g. "Android[21:Other]".
        switch (Build.VERSION.SDK_INT) {
            case 1:
                release = "1.0";
                codeName = "Base";
                break;
            case 2:
                release = "1.1";
                codeName = "Base";
                break;
            case 3:
                release = "1.5";
                codeName = "Cupcake";
                break;
            case 4:
                release = "1.6";
                codeName = "Donut";
                break;
            case 5:
                release = "2.0";
                codeName = "Eclair";
                break;
            case 6:
                release = "2.0.1";
                codeName = "Eclair";
                break;
            case 7:
                release = "2.1";
                codeName = "Eclair";
                break;
            case 8:
                release = "2.2";
                codeName = "Froyo";
                break;
            case 9:
                release = "2.3";
                codeName = "Gingerbread";
                break;
            case 10:
                release = "2.3.3";
                codeName = "Gingerbread";
                break;
            case 11:
                release = "3.0";
                codeName = "Honeycomb";
                break;
            case 12:
                release = "3.1";
                codeName = "Honeycomb";
                break;
            case 13:
                release = "3.2";
                codeName = "Honeycomb";
                break;
            case 14:
                release = "4.0";
                codeName = "IceCreamSandwich";
                break;
            case 15:
                release = "4.0.3";
                codeName = "IceCreamSandwich";
                break;
            case 16:
                release = "4.1";
                codeName = "JellyBean";
                break;
            case 17:
                release = "4.2";
                codeName = "JellyBean";
                break;
            case 18:
                release = "4.3";
                codeName = "JellyBean";
                break;
            case 19:
                release = "4.4";
                codeName = "Kitkat";
                break;
            case Build.VERSION_CODES.CUR_DEVELOPMENT:
                release = "-";
                codeName = "Development Build";
                break;
            default:
                release = String.valueOf(Build.VERSION.SDK_INT);
                codeName = "Other";
        }

        return String.format("Android[%s:%s]", release, codeName);
    }

    /**
     * Full trace, including causes, as one string for logging.
     */
    public static String getStackTrace(Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        return errors.toString();
    }

    /**
     * The square of the retry count, capped at 10, then times 1000. Retries 1, 2 and 3 give 1000,
     * 4000 and 9000; 4 or more give 10000; zero gives 0.
     */
    public static long getRetryDelay(int retryCount) {
        long delay = (long) Math.pow(retryCount, 2D);
        if (delay > 10L) {
            delay = 10L;
        }
        delay *= 1000L;
        return delay;
    }
}
