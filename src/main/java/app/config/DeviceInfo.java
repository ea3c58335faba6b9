/*
 * Builds strings that identify the device and app for HTTP requests and caches them in the single
 * lazily created instance. getPlatformString joins the app key, version name, UUID, model, brand
 * with distribution channel, and a platform word. getChannel may replace the channel with an id
 * read from an app-store content provider. getUserAgent prefers the UUID and falls back to a MAC
 * address from getMacAddress, which tries the interface's sysfs address file and then the ARP
 * table.
 */
package app.config;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;
import com.valvavia.base.util.SystemPropertyUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts Platform info to be sent HTTP requests
 *
 */
public class DeviceInfo
{
    private static final String TAG = "c";
    public final static String SEPARATOR = " ";
    public final static String COOKIE_PLATFORM_STRING = "COOKIE_PLATFORM_STRING";
    private static DeviceInfo instance;

    /**
     * The content provider is queried for the fixed package name only when the app channel matches
     * the fixed channel name, ignoring case. An empty answer falls back to the app channel itself.
     */
    public static String getChannel()
    {
        if (BaseApplication.getInstance().getChannel().equalsIgnoreCase("HUAWEI")) {
            String channel_id = queryAppGalleryChannel("com.cyveto.pan");
            if (!StringUtils.isNullOrEmpty(channel_id)) {
                return channel_id;
            } else {
                return BaseApplication.getInstance().getChannel();
            }
        } else {
            return BaseApplication.getInstance().getChannel();
        }
    }

    public static DeviceInfo getInstance()
    {
        if (instance == null) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    private DeviceInfo()
    {

    }

    /**
     * platformString caches the built platform string. macAddress caches the resolved device id,
     * which may be the UUID rather than a MAC.
     */
    private String platformString;
    private String macAddress;

    public String getPlatformString()
    {
        if (!StringUtils.isNullOrEmpty(platformString)) {
            return platformString;
        }
        platformString = ApiEndpoints.appKey() + ";";
        platformString += BaseApplication.getInstance().getPackageInfo().versionName + ";";
        platformString += getUuid() + ";";
        platformString += Build.MODEL + ";";
        platformString += Build.BRAND + "|" + getChannel()+";";
        if (BaseApplication.getInstance().getPackageName().equalsIgnoreCase("com.cyveto.pan")) {
            platformString += "android";
        } else {
            platformString += "androidtv";
        }
        // SEPARATOR is used as a regex here. A single space matches literally, so every space is
        // removed; for example, a model of Model X 1 becomes ModelX1.
        platformString = platformString.replaceAll(SEPARATOR, "");
        LogUtil.info(TAG, "<getPlatformString> platformString:" + platformString);
        return platformString;
    }

    private static final int BUFFER_SIZE = 1024 * 8;
    private static final String ZERO_MAC = "00:00:00:00:00:00";
    /**
     * Matches one /proc/net/arp line for the IP put in at %s. The line must hold the IP, the
     * literal fields 0x1 and 0x2, a colon-separated hex address captured as group 1, an asterisk
     * and an interface name.
     */
    private static final String ARP_PATTERN_TEMPLATE =
            "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";

    private static final String HUAWEI_URI = "content://com.huawei.appmarket.commondata/item/5";
    private static final int VALUE_ONE = 1;
    private static final int VALUE_TWO = 2;
    private static final int VALUE_THREE = 3;
    private static final int VALUE_FOUR = 4;

    private static String queryAppGalleryChannel(String pkgName) {
        String result = "";
        Cursor cursor = null;
        Uri uri = Uri.parse(HUAWEI_URI);
        // Any exception in the query is ignored and leaves result empty. The finally block closes
        // the cursor either way.
        try {
            cursor = BaseApplication.getInstance().getContentResolver().query(uri, null, null, new String[] {
                    pkgName
            }, null);
            if (cursor != null) {
                cursor.moveToFirst();
                LogUtil.info(TAG, "packageName= " + pkgName);

                // The value is read from column index 4. A provider with four or fewer columns is
                // treated as unsupported and leaves result empty.
                if (cursor.getColumnCount() > VALUE_FOUR) {
                    result = cursor.getString(VALUE_FOUR);
                    LogUtil.info(TAG, "track id = " + result);
                } else {
                    LogUtil.error(TAG, "AppGallery not support");
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        String channel_id = "";
        if (!TextUtils.isEmpty(result)) {
            try {
                // result is expected to be a JSON object. A parse failure or a missing channel key
                // leaves channel_id empty.
                JSONObject jsonObject = new JSONObject(result);
                channel_id = jsonObject.getString("channel");
                LogUtil.info(TAG, "channelId = " + channel_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return channel_id;
    }

    private String getUuid() {
        String uuid = ValvaviaDataAPI.sharedInstance().getUUID();
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        } else {
            return "";
        }
    }

    private String resolveDeviceId() {
        // The UUID is preferred, and the MAC lookup runs only when no UUID is available. On
        // failure getMacAddress returns ZERO_MAC rather than an empty string, so that value is
        // cached and the lookup is not repeated.
        if (StringUtils.isNullOrEmpty(macAddress)) {
            macAddress = getUuid();
            if(StringUtils.isNullOrEmpty(macAddress))
                macAddress = getMacAddress();
        }
        return macAddress;
    }

    public String getUserAgent() {
        // A usable id is returned with (Android) appended; for example, an id u gives u(Android).
        String deviceId = resolveDeviceId();

        // With no id at all (no UUID and only the all-zero address), the system http.agent
        // property is sent instead.
        return StringUtils.isNullOrEmpty(deviceId) || isInvalidMac(deviceId) ? System.getProperty("http.agent") :
                deviceId + "(Android)";
    }

    /**
     * Rejects null, the all-zero address and 02:00:00:00:00:00, after trimming and ignoring case.
     */
    public static boolean isInvalidMac (String macAddress) {
        return macAddress == null ||
                macAddress.trim().equalsIgnoreCase(ZERO_MAC) ||
                macAddress.trim().equalsIgnoreCase("02:00:00:00:00:00");
    }

    @SuppressWarnings("WeakerAccess")
    public static String getMacAddress() {
        // Stage one runs a shell cat on the address file of the interface named by the
        // wifi.interface property, which defaults to wlan0. The last line read wins, and if the
        // command fails mac stays ZERO_MAC.
        String wlanInterface = SystemPropertyUtils.get("wifi.interface", "wlan0");
        String cmd = "cat /sys/class/net/" + wlanInterface + "/address";
        String mac = ZERO_MAC;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                mac = line;
            }
            in.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!DeviceInfo.isInvalidMac(mac)) {
            return mac.toLowerCase();
        }
        String ip = "";
        try {
            // Every interface is scanned and the last non-loopback IPv4 address found is kept. If
            // there is none, ip stays empty.
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            LogUtil.error(TAG, "<func: getMyMac> 获取本地ip地址失败! " + "Exception" + ex);
            // At this point mac still holds the rejected stage-one value, so this returns
            // ZERO_MAC.
            return !DeviceInfo.isInvalidMac(mac) ? mac.toLowerCase() : ZERO_MAC;
        }
        try {
            String ptrn;
            Matcher matcher;
            String hex;
            if (ip != null) {
                ptrn = String.format(ARP_PATTERN_TEMPLATE, ip.replace(".", "\\."));
                Pattern pattern = Pattern.compile(ptrn);
                BufferedReader bufferedReader = new BufferedReader(
                        new FileReader("/proc/net/arp"), BUFFER_SIZE);

                while ((hex = bufferedReader.readLine()) != null) {
                    matcher = pattern.matcher(hex);
                    // The first matching line wins. The address it captures is still checked by
                    // isInvalidMac before it is returned.
                    if (matcher.matches()) {
                        mac = matcher.group(1); //解析出MAC地址
                        break;
                    }
                }
                bufferedReader.close();
            } else
                LogUtil.error(TAG, "<func: getHardwareAddress> ip is null");
        } catch (IOException e) {
            LogUtil.error(TAG, "Can't open/read file ARP: " + e.getMessage());
            return !DeviceInfo.isInvalidMac(mac) ? mac.toLowerCase() : ZERO_MAC;
        }

        return !DeviceInfo.isInvalidMac(mac) ? mac.toLowerCase() : ZERO_MAC;
    }
}
