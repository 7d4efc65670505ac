/*
 * Static helpers for the server's Android side: screen size and physical diagonal, Wi-Fi, Ethernet
 * and IPv4 address handling, a persisted device UUID, app version, protocol Message construction
 * with version byte 10, and reads of /proc for CPU width and memory. Most helpers reach the system
 * through AppContext.getContext(), so that context must be available before they are called.
 * Screen size, device UUID and the external file and img directories are cached in static fields
 * once they are non-null, and nothing here resets them. Local IP lookup asks the Ethernet probe
 * helpers first and scans eth0 interfaces only when that throws.
 */
package com.renvivex.easiair.server.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.renvivex.activatelib.util.DeviceInfo;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.log.Logger;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

public class SystemUtil {
    private static final String TAG = "SystemUtil";
    /**
     * Lazily filled caches; each is computed on first use and then reused for the life of the
     * process.
     */
    private static String imgDir;
    private static String fileDir;
    private static Point screenSize;
    private static String deviceUuid;

    private SystemUtil() {

    }

    private static WindowManager getWindowManager() {
        Context context = AppContext.getContext();
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The Point is filled once, so later rotation or display changes are not seen; getSize may
     * exclude system decorations, unlike getRealSize used for the diagonal below.
     */
    private static void ensureScreenSize() {
        if (screenSize == null) {
            screenSize = new Point();
            getWindowManager().getDefaultDisplay()
                              .getSize(screenSize);
        }
    }

    public static int getScreenWidth() {
        ensureScreenSize();
        return screenSize.x;
    }

    public static int getScreenHeight() {
        ensureScreenSize();
        return screenSize.y;
    }

    /**
     * Returns the width for targetWidth x targetHeight kept at the aspect ratio
     * of maxWidth x maxHeight; a zero dimension is derived from the other one.
     */
    public static int scaleSize(int targetWidth, int targetHeight, int maxWidth, int maxHeight) {
        // With no target at all the full maxWidth is returned.
        if (targetWidth == 0 && targetHeight == 0) {
            targetWidth = maxWidth;
        } else if (targetWidth == 0) {
            // Width follows the max aspect: a 0x540 target with max 1920x1080 gives 540 / 1080 *
            // 1920 = 960.
            targetWidth = (int) ((double) targetHeight / maxHeight * maxWidth);
        } else {
            // A width with zero height is returned unchanged.
            if (targetHeight != 0) {
                // Ratio is height per unit of width, 0.5625 for 1920x1080.
                double ratio = maxHeight / ((double) maxWidth);
                // The width is shrunk only when it would need more height than allowed: 1920x540
                // needs 1920 * 0.5625 = 1080 > 540, so the width becomes 540 / 0.5625 = 960.
                if (targetWidth * ratio > targetHeight) {
                    targetWidth = (int) (targetHeight / ratio);
                }
            }
        }
        return targetWidth;
    }

    /**
     * Sets only the version and sequence; command type and id are left to the caller, unlike
     * newMessageWithBase.
     */
    public static Message newMessage(int sequence) {
        Message message = new Message();
        message.setVersion((byte) 10);
        message.setSequence(sequence);
        return message;
    }

    /**
     * Command type, id and sequence are handed to Message.buildBaseMessage after the version byte
     * is set.
     */
    public static Message newMessageWithBase(int sequence, byte commandType, byte commandId) {
        Message message = new Message();
        message.setVersion((byte) 10);
        message.buildBaseMessage(commandType, commandId, sequence);
        return message;
    }

    /**
     * cls must have a public no-argument constructor; a construction failure is only logged. The
     * cast to T is unchecked, so a T that does not match cls fails with ClassCastException at the
     * caller.
     */
    public static <T> T newMessageOfTypeWithSequence(Class<? extends Message> cls, int sequence, byte type, byte code) {
        Message message = null;
        try {
            Constructor<? extends Message> cstor = cls.getConstructor();
            message = cstor.newInstance();
        } catch (Exception e) {
            Logger.error(TAG, "buildMessage error", e);
        }
        message.setVersion((byte) 10);
        message.buildBaseMessage(type, code, sequence);
        return (T) message;
    }

    public static <T> T newMessageOfType(Class<? extends Message> cls, byte type, byte code) {
        // Same as newMessageOfTypeWithSequence with the sequence fixed to 1.
        return newMessageOfTypeWithSequence(cls, 1, type, code);
    }

    private static WifiInfo getWifiInfo() {
        WifiManager wm = (WifiManager) AppContext.getContext()
                                                 .getApplicationContext()
                                                 .getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    public static String getWifiSsid() {
        // Stays empty when no WifiInfo is available.
        String ssid = "";
        WifiInfo wifiInfo = getWifiInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // Strips the quotes WifiInfo puts around a UTF-8 SSID.
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }

    /**
     * The int keeps the first octet in the low byte, the same order ipToInt and intToIp use; 0
     * when there is no WifiInfo.
     */
    public static int getWifiIpAddress() {
        WifiInfo wifiInfo = getWifiInfo();
        int address = 0;
        if (wifiInfo != null) {
            address = wifiInfo.getIpAddress();
        }
        return address;
    }

    public static String getDeviceModel() {
        Build build = new Build();
        // MODEL is a static field; the instance is only used to reach it.
        return build.MODEL;
    }

    /**
     * Memoised in deviceUuid and stored under key "uuid" in SharedPrefs, so the same value comes
     * back across restarts; a new random UUID is created only when nothing is stored.
     */
    public static String getDeviceUuid() {
        if (deviceUuid == null) {
            deviceUuid = SharedPrefs.getString("uuid", "");
            if (TextUtils.isEmpty(deviceUuid)) {
                deviceUuid = UUID.randomUUID()
                                 .toString();
                SharedPrefs.putValue("uuid", deviceUuid);
            }
        }
        return deviceUuid;
    }

    public static String getRemoteIp(Channel channel) {
        // Expects the channel's remote address to be an InetSocketAddress; the port is dropped and
        // only the textual IP is returned.
        InetSocketAddress socketAddress = (InetSocketAddress) channel.remoteAddress();
        return socketAddress.getAddress()
                            .getHostAddress();
    }

    /**
     * Any exception while reading package info is logged and "" is returned.
     */
    public static String getAppVersionName() {
        String versionName = "";
        try {
            // get the currently running version name of the application
            PackageManager pm = AppContext.getContext()
                                          .getPackageManager();
            PackageInfo packageInfo = pm
                    .getPackageInfo(AppContext.getContext()
                                              .getPackageName(), 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) {
            Logger.error("VersionInfo", "Exception" + e);
        }
        return versionName;
    }

    /**
     * Matching on Field.toString(), which ends with the declaring class and field name, finds only
     * fields declared directly on clazz, not inherited ones; NoSuchElementException is thrown when
     * none match.
     */
    public static Field findField(Class<?> clazz, String name) {

        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.toString()
                     .endsWith("." + name)) {
                return field;
            }
        }
        throw new NoSuchElementException();
    }

    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK allows starting the installer from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static String getFileDir() {
        // When external storage gives no directory the field stays null and the lookup runs again
        // on the next call.
        if (fileDir == null) {
            fileDir = getExternalDir("file");
        }
        return fileDir;
    }

    public static String getImgDir() {
        if (imgDir == null) {
            imgDir = getExternalDir("img");
        }
        return imgDir;
    }

    private static String getExternalDir(String subDir) {
        Context context = AppContext.getContext();
        // Returns the app-specific external directory for subDir, or null when the platform gives
        // none.
        File dir = context.getExternalFilesDir(subDir);
        if (dir != null) {
            return dir.getPath();
        }
        return null;
    }

    public static int ipToInt(InetAddress address) {
        byte[] addressByte = address.getAddress();
        int ip = 0;
        if (addressByte.length == 4) { // only support ipv4
            // Masking with 0xFF stops the sign extension of Java's signed bytes; 192 is stored as
            // -64 and would otherwise set every high bit.
            ip = addressByte[0] & 0xFF;
            ip |= (addressByte[1] & 0xFF) << 8;
            ip |= (addressByte[2] & 0xFF) << 16;
            ip |= (addressByte[3] & 0xFF) << 24;
        }
        return ip;
    }

    /**
     * getByName may perform a DNS lookup for a host name; an unresolvable one is logged and gives
     * 0, the same value as a non-IPv4 address.
     */
    public static int ipStringToInt(String ip) {
        int ret = 0;
        try {
            ret = ipToInt(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
            Logger.error(TAG, "ipToIntByString " + e);
        }
        return ret;
    }

    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) +
                "." + (ip >> 24 & 0xFF);
    }

    public static int dpToPx(int dp) {
        Resources resources = AppContext.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The float result is truncated, so 1 dp at density 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext()
                                                                       .getSystemService(Context.ACTIVITY_SERVICE);
        // Matches this process's pid against the running processes; null when it is not listed.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        } return null;
    }

    public static String getLocalIp() {
        String localIp = "";
        try {
            // Only an exception triggers the eth0 fallback; any value the probe returns, null
            // included, is passed through as is.
            localIp = getProbedIp();
        } catch (Exception e) {
            String eth = getEthernetIp();
            if (eth != null) {
                localIp = eth;
            }
        }
        return localIp;
    }

    /**
     * Takes the first non-loopback IPv4 address of the first interface that is up and whose
     * display name starts with "eth0"; the labelled break leaves both loops at once. Null when
     * nothing matches or on SocketException.
     */
    public static String getEthernetIp() {
        String ipaddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            outerloop:
            while (en.hasMoreElements()) {
                NetworkInterface networks = en.nextElement();
                String name = networks.getDisplayName();
                if (!networks.isUp()) {
                    continue;
                }
                if (!name.startsWith("eth0")) {
                    continue;
                }
                Enumeration<InetAddress> address = networks.getInetAddresses();
                while (address.hasMoreElements()) {
                    InetAddress ip = address.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        ipaddress = ip.getHostAddress();
                        break outerloop;
                    }
                }
            }
        } catch (SocketException se) {
            Logger.error(TAG, "getEthernetIp error " + se);
        }
        return ipaddress;
    }

    public static String getProbedIp() {
        EthernetHelper helper = selectNetworkProbe();
        return helper.getIpAddress();
    }

    private static EthernetHelper selectNetworkProbe() {
        EthernetHelper primary = new EthernetHelper(AppContext.getContext(), EthernetHelper.EthernetType.ETHERNET);
        EthernetHelper secondary = new EthernetHelper(AppContext.getContext(), EthernetHelper.EthernetType.ETHERNET_2);

        // A helper reporting connect state 2 wins, with ETHERNET checked before ETHERNET_2;
        // otherwise EthernetUtils.isEthernetSlotEnabled picks between them.
        if (primary.getConnectState() == 2) {
            return primary;
        }
        if (secondary.getConnectState() == 2) {
            return secondary;
        }
        return EthernetUtils.isEthernetSlotEnabled(AppContext.getContext()) ? primary : secondary;
    }

    public static String getDeviceId(){
        String did = DeviceInfo.getEthernetMacAddress();
        // The Wi-Fi MAC is used only when the Ethernet MAC is null or empty.
        if (TextUtils.isEmpty(did)) {
            did = DeviceInfo.getWifiMacAddress();
        }
        return did;
    }

    /**
     * A device listing a 64-bit ABI gives 64; otherwise only the first line of /proc/cpuinfo
     * is checked. "arch64" matches "AArch64" after
     * lowercasing; anything else, or a read failure, gives 32.
     */
    public static int getCpuBits() {
        // SUPPORTED_64_BIT_ABIS exists only from Lollipop, hence the version check before it is
        // read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            return 64;
        }
        File file = new File("/proc/cpuinfo");
        if (file == null || !file.exists()) return 32;

        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(in), 512);
            String line = reader.readLine();
            if (line != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).contains("arch64")) {
                    return 64;
                }
            }
        } catch (Throwable e) {
            // Any error, not only IOException, ends in 32.
            return 32;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 32;
    }

    public static double getTotalMemory() {
        String filePath = "/proc/meminfo";
        String initialMemory = null;

        FileReader localFileReader = null;
        BufferedReader localBufferedReader = null;

        try {
            localFileReader = new FileReader(filePath);
            localBufferedReader = new BufferedReader(localFileReader, 8192);

            // The first line of /proc/meminfo is "MemTotal: <n> kB", so token 1 after splitting on
            // whitespace is the total in kB.
            String[] arrayOfString = localBufferedReader.readLine().split("\\s+");// read one per line
            initialMemory = arrayOfString[1];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localFileReader != null) {
                try {
                    localFileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Stays 0 when the file could not be read or parsed.
        double totalMemory = 0;
        if (initialMemory != null) {
            // kB divided by 1024 * 1024 gives GB, rounded up to a whole number: 3,900,000 kB /
            // 1,048,576 = 3.72, which becomes 4.
            totalMemory = (int) Math.ceil(new Float(Float.valueOf(initialMemory).floatValue() / (1024 * 1024)).doubleValue());
        }
        return totalMemory;
    }

    public static double getScreenDiagonalInches() {
        double screenDiagonal = 0;
        try {
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();

            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int maxWidth = 0;
            int maxHeight = 0;
            Point point = new Point();

            // getRealSize covers the full panel including system bars, so the diagonal is of the
            // physical screen.
            display.getRealSize(point);
            maxWidth = point.x;
            maxHeight = point.y;

            // Each side in inches is pixels over dpi on that axis, followed by Pythagoras:
            // 1920x1080 at 160 dpi gives 12 and 6.75 in, sqrt(144 + 45.5625) = 13.77, rounded to
            // 13.8. Any exception leaves 0.
            screenDiagonal = Math.sqrt(
                    (maxWidth / dm.xdpi * (maxWidth / dm.xdpi))
                            + (maxHeight / dm.ydpi * (maxHeight / dm.ydpi)));
            screenDiagonal = roundTo(screenDiagonal, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenDiagonal;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before HALF_UP is applied, so
     * roundTo(2.15, 1) gives 2.1, because 2.15 is stored slightly below itself.
     */
    private static double roundTo(double d, int floatbit) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(floatbit, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Maps 0, 1 and 2 to 1, 2 and 3; any other code gives 0.
     */
    public static int mapToCode(int code) {
        int result = 0;
        switch (code) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 3;
                break;
        }
        return result;
    }
}
