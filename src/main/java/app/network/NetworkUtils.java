package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Static helpers over the active network that ConnectivityManager reports. They need a Context to
 * reach the system service.
 */
public final class NetworkUtils {

    /**
     * return NetworkInfo Object.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network. Every caller in this class checks for null
        // before using the result.
        return cm.getActiveNetworkInfo();
    }

    /**
     * return network type and generation.
     * @return description of the connected network, or null if not connected.
     */
    public static String describeNetwork(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // A network that is present but not connected is treated the same as no network, and null
        // is returned.
        if (networkInfo != null && networkInfo.isConnected()) {
            int networkType = networkInfo.getType();
            if (NetworkUtils.isMobile(networkType)) {
                // Mobile output has the form "<type>[<generation>:<subtype>]", where the
                // generation comes from getNetworkGeneration.
                return String.format("%s[%s:%s]",
                        networkInfo.getTypeName(),
                        NetworkUtils.getNetworkGeneration(networkInfo.getSubtype()),
                        networkInfo.getSubtypeName());
            }
            if (NetworkUtils.isWifi(networkType)) {
                return networkInfo.getTypeName();
            }
            // Types other than mobile and Wi-Fi are wrapped in parentheses, so they can be told
            // apart from a bare Wi-Fi name.
            return String.format("(%s)", networkInfo.getTypeName());
        }
        return null;
    }

    /**
     * return network is connected or disconnected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * return network type is Mobile or not.
     * @param networkType Can be one of TYPE_MOBILE, TYPE_WIFI, TYPE_MOBILE_DUN, TYPE_MOBILE_HIPRI, or TYPE_ETHERNET, or an invalid network type
     */
    public static boolean isMobile(int networkType) {
        // Only TYPE_MOBILE counts. TYPE_MOBILE_DUN and TYPE_MOBILE_HIPRI return false and get the
        // parenthesised form in describeNetwork.
        return ConnectivityManager.TYPE_MOBILE == networkType;
    }

    /**
     * Return network type is Wi-Fi or not.
     * @param networkType Can be one of TYPE_MOBILE, TYPE_WIFI, TYPE_MOBILE_DUN, TYPE_MOBILE_HIPRI, or TYPE_ETHERNET, or an invalid network type
     */
    public static boolean isWifi(int networkType) {
        return ConnectivityManager.TYPE_WIFI == networkType;
    }

    /**
     * 네트워크 세대 명칭 가져오기
     * @param subType Can be one of {@link TelephonyManager} NETWORK_TYPE_*,  or {@link android.net.NetworkInfo} Subtype field.
     * @return Network Generation for the Network Name
     */
    public static String getNetworkGeneration(int subType) {
        String generation;
        // Any subtype not listed below, such as NETWORK_TYPE_UNKNOWN, maps to "Other".
        switch (subType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_IDEN: {
            generation = "2G";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS: {
            generation = "3G";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_LTE: {
            generation = "4G";
            break;
        }
        default: {
            generation = "Other";
        }
        }
        return generation;
    }
}
