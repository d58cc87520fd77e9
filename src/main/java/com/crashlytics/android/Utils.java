/*
 * Static helpers used across Crashlytics for device facts, HTTP upload, hashing and logging. Most
 * of them read the shared Crashlytics.context, so that context must be set before they are called.
 * Device identifiers are gathered once into a static map and returned as a read-only view. Reports
 * are posted as multipart bodies through createMultipartConnection, and the closing boundary
 * written by postReport and postReportWithAttachments must match the boundary in its Content-Type
 * header. System details are read from /proc files and from the ps command, and parsing failures
 * are logged rather than thrown.
 */
package com.crashlytics.android;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Utils {

    /**
     * Matches every character that is not a letter or digit; normalizeId uses it to strip
     * separators.
     */
    private static final Pattern alphanumPattern = Pattern.compile("[^\\p{Alnum}]");

    private static HttpURLConnection cachedConnection = null;

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the "com.crashlytics.prefs" file belongs to this app
     * alone.
     */
    public static SharedPreferences getPreferences() {
        return Crashlytics.context.getSharedPreferences("com.crashlytics.prefs", 0);
    }

    /**
     * The method is synchronized so that two first calls cannot each create and store a different
     * id. After the first call, the stored value is returned unchanged.
     */
    public static synchronized String getInstallationId() {
        SharedPreferences prefs = Utils.getPreferences();
        String uuid = prefs.getString("crashlytics.installation.id", null);

        if (uuid == null) {
            // A random UUID of 36 characters loses its 4 hyphens here, leaving 32 lowercase hex
            // characters.
            uuid = Utils.normalizeId(UUID.randomUUID().toString());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("crashlytics.installation.id", uuid);
            editor.commit();
        }

        return uuid;
    }

    /**
     * Filled once on the first call to getDeviceIdentifiers and reused afterwards; a missing value
     * simply has no entry.
     */
    private static Map<DeviceIdentifierType, String> deviceIdentifiers;

    /**
     * Each source is read separately, and only non-null normalized values are put into the map, so
     * the result may hold any subset of the types, including none. Because the map is cached, a
     * permission granted after the first call is not reflected until the process restarts.
     */
    public static synchronized Map<DeviceIdentifierType, String> getDeviceIdentifiers() {
        if (Utils.deviceIdentifiers == null) {
            synchronized (Utils.class) {
                if (Utils.deviceIdentifiers == null) {
                    Utils.deviceIdentifiers = new HashMap<DeviceIdentifierType, String>();

                    String id = null;

                    String androidId = Settings.Secure.getString(Crashlytics.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // A null Android ID, or one equal to the single fixed value tested here, is
                    // left out of the map.
                    if (androidId != null && !androidId.equals("9774d56d682e549c")) {
                        id = Utils.normalizeId(androidId);
                    }

                    if (id != null) {
                        Utils.deviceIdentifiers.put(DeviceIdentifierType.ANDROID_ID, id);
                    }

                    id = null;

                    // The telephony device id is read only when READ_PHONE_STATE is granted;
                    // otherwise the entry is skipped.
                    if (hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
                        TelephonyManager telephonyManager = (TelephonyManager) Crashlytics.context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            id = normalizeId(telephonyManager.getDeviceId());
                        }
                    }

                    if (id != null) {
                        Utils.deviceIdentifiers.put(DeviceIdentifierType.ANDROID_DEVICE_ID, id);
                    }

                    // getSerial already returns a normalized value or null, so its result is
                    // stored without calling normalizeId again.
                    id = getSerial();

                    if (id != null) {
                        Utils.deviceIdentifiers.put(DeviceIdentifierType.ANDROID_SERIAL, id);
                    }

                    id = null;

                    // The Wi-Fi MAC address needs ACCESS_WIFI_STATE, and the manager or the
                    // connection info may be null, in which case no entry is added.
                    if (hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
                        WifiManager wifiManager = (WifiManager) Crashlytics.context.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                id = normalizeId(wifiInfo.getMacAddress());
                            }
                        }
                    }

                    if (id != null) {
                        Utils.deviceIdentifiers.put(DeviceIdentifierType.WIFI_MAC_ADDRESS, id);
                    }

                    getBluetoothMacAddress();
                }
            }
        }

        // Callers get a read-only view, so the cached map cannot be changed through the returned
        // value.
        return Collections.unmodifiableMap(Utils.deviceIdentifiers);
    }

    /**
     * Null passes through as null. Otherwise non-alphanumeric characters are removed and the
     * result is lowercased, so "00:1A:2B" becomes "001a2b".
     */
    private static String normalizeId(String value) {
        if (value == null) {
            return null;
        }
        return Utils.alphanumPattern.matcher(value).replaceAll("").toLowerCase();
    }

    /**
     * checkCallingOrSelfPermission also covers the app's own permissions, so this reports what the
     * app itself was granted.
     */
    private static boolean hasPermission(String permission) {
        return Crashlytics.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the normalized adapter address, or null when the BLUETOOTH permission is missing,
     * there is no adapter, or the call throws; the error is logged, not rethrown.
     */
    public static String getBluetoothMacAddress() {
        if(hasPermission(android.Manifest.permission.BLUETOOTH)) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    return Utils.normalizeId(bluetoothAdapter.getAddress());
                }
            } catch (Exception e) {
                Utils.logError("Utils#getBluetoothMacAddress failed, returning null. Requires prior call to BluetoothAdatpter.getDefaultAdapter() on thread that has called Looper.prepare()", e);
            }
        }

        return null;
    }

    /**
     * Build.SERIAL is read through reflection only when the SDK is Gingerbread or later; on older
     * versions, or if the lookup fails, the result is null.
     */
    private static String getSerial() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Field field = android.os.Build.class.getField("SERIAL");
                return Utils.normalizeId((String) field.get(null));
            } catch (Exception e) {
                Utils.logError("Could not retrieve android.os.Build.SERIAL value", e);
            }
        }
        return null;
    }

    /**
     * Either part is skipped when null, so a missing manufacturer leaves a leading space before
     * the product.
     */
    public static String getDeviceName() {
        StringBuilder deviceNameBuilder = new StringBuilder();

        if (Build.MANUFACTURER != null) {
            deviceNameBuilder.append(Build.MANUFACTURER);
        }

        if (Build.PRODUCT != null) {
            deviceNameBuilder.append(" " + Build.PRODUCT);
        }

        return deviceNameBuilder.toString();
    }

    /**
     * Returns the value of the first line whose key equals the given key exactly. It returns null
     * if the file is missing, no line matches, or reading fails.
     */
    private static String readKeyValue(File file, String key) {
        String result = null;

        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    // Splits on the first colon together with the spaces around it, with a limit
                    // of 2, so "Processor\t: ARMv7 rev 2" gives ["Processor", "ARMv7 rev 2"] and
                    // any later colons stay in the value.
                    String[] parts = Pattern.compile("\\s*:\\s*").split(line, 2);
                    if (parts.length > 1) {
                        if (parts[0].equals(key)) {
                            result = parts[1];
                            br.close();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Utils.logDebug("Utils#getArchitecture: Error parsing " + file + " " + e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Utils.logDebug("Utils#getArchitecture: Error closing " + file + " " + e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Falls back to "unknown" when /proc/cpuinfo has no Processor line or the value is empty.
     */
    public static String getProcessor() {
        File propFile = new File("/proc/cpuinfo");
        String result = readKeyValue(propFile, "Processor");

        if(result == null || result.length() == 0) {
            result = "unknown";
        }

        return result;
    }

    /**
     * Returns 0 when MemTotal is missing or its unit is not recognised.
     */
    public static long getTotalRam() {
        long result = 0;

        File propFile = new File("/proc/meminfo");
        String memTotal = readKeyValue(propFile, "MemTotal");

        if(memTotal != null && memTotal.length() != 0) {
            memTotal = memTotal.toUpperCase();

            // The value is uppercased first, so "2048 kB" matches here, parses to 2048, and the
            // shift below gives 2048 << 10 = 2097152.
            if (memTotal.endsWith("KB")) {
                result = Long.parseLong(memTotal.split("KB")[0].trim());
            } else if (memTotal.endsWith("GB")) {
                // The GB branch shifts left by 10 here and then again by 10 below, so "2 GB" gives
                // 2 << 10 << 10 = 2097152.
                result = Long.parseLong(memTotal.toUpperCase().split("GB")[0].trim()) << 10;
            } else {
                Utils.logDebug("Utils#getTotalRam() : unexpected meminfo format " + memTotal);
            }

            result = result << 10;
        }

        return result;
    }

    /**
     * Returns the first running process whose name matches exactly, or null when none matches or
     * the system returns no list.
     */
    public static ActivityManager.RunningAppProcessInfo findRunningProcess(String processName, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.processName.equals(processName)) {
                    return proc;
                }
            }
        }

        return null;
    }

    /**
     * Runs "ps -p <pid>" and returns the fields of the first line after the header. It returns
     * null if the command fails or prints no second line.
     */
    private static String[] getPsOutput(int pid) {
        String[] parts = null;
        Process procBuilder = null;

        try {
            String cmd = "ps -p " + pid;

            procBuilder = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(procBuilder.getInputStream()));

            // Discards the header row so that the next line read is the process row.
            reader.readLine();
            String line = reader.readLine();

            // Splits on runs of whitespace, so columns padded with several spaces yield no empty
            // fields.
            parts = line.split("\\s\\s*");

        } catch (Exception e) {
            Utils.logDebug("getPsResult failed for pid " + pid + ": " + e);
        } finally {
            if (procBuilder != null) {
                procBuilder.destroy();
            }
        }

        return parts;
    }

    /**
     * Returns {parent pid as Integer, parent name}, or null when either ps lookup fails.
     */
    public static Object[] getParentProcessInfo(int childPid) {
        try {
            String[] myInfo = getPsOutput(childPid);
            if (myInfo != null) {
                // The third field of the child's row is taken as the parent pid, and the parent's
                // last field as its name.
                String ppid = myInfo[2];
                int pid = Integer.parseInt(ppid);
                String[] parentInfo = getPsOutput(pid);

                String parentName = parentInfo[parentInfo.length - 1];

                return new Object[]{pid, parentName};
            }
        } catch (Exception e) {
            Utils.logDebug("createProcBuilder() error getting parent process info: " + e
                    + "\n\tCaused by:" + e.getCause());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The header is written before the data and the closing boundary after it. Any exception gives
     * false, and the connection is always disconnected in the finally block.
     */
    public static boolean postReport(StringBuffer header, byte[] data, URL url) {
        HttpURLConnection con = null;
        try {
            con = Utils.createMultipartConnection(url);

            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            ds.writeBytes(header.toString());
            ds.write(data);
            // This boundary must match the one in the Content-Type header set by
            // createMultipartConnection, or the server cannot find the end of the body.
            ds.writeBytes("\r\n--uyojvw4tl243hjlkjht2luhkljsdhglkj--\r\n");
            ds.close();

            int status = con.getResponseCode();
            Utils.logDebug(String.format("Received response: %d%n", status));

            // Only a status that ResponseCodes.validate maps to SUCCESS counts.
            if (ResponseCodes.validate(status) == ResponseCodes.SUCCESS) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return false;
    }

    /**
     * Writes three header and byte pairs in order into one multipart body and closes it with the
     * same boundary as postReport. It returns true only on a SUCCESS status.
     */
    public static boolean postReportWithAttachments(StringBuffer header, byte[] firstBytes, String secondHeader, byte[] secondBytes, String thirdHeader, byte[] thirdBytes, URL url) {
        HttpURLConnection con = null;
        try {
            con = Utils.createMultipartConnection(url);
            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            ds.writeBytes(header.toString());
            ds.write(firstBytes);
            ds.writeBytes(secondHeader);
            ds.write(secondBytes);
            ds.writeBytes(thirdHeader);
            ds.write(thirdBytes);
            ds.writeBytes("\r\n--uyojvw4tl243hjlkjht2luhkljsdhglkj--\r\n");
            ds.close();

            int status = con.getResponseCode();
            Utils.logDebug(String.format("Received response: %d%n", status));

            if (ResponseCodes.validate(status) == ResponseCodes.SUCCESS) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return false;
    }

    /**
     * Opens a POST connection with output enabled and caching off; only the connect timeout is
     * set, at 10000 ms.
     */
    private static HttpURLConnection createMultipartConnection(URL url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=uyojvw4tl243hjlkjht2luhkljsdhglkj");
        con.setRequestProperty("User-Agent", "Crashlytics Android SDK/0.8.1");
        con.setRequestProperty("X-CRASHLYTICS-DEVELOPER-TOKEN",
                "YOUR_DEVELOPER_TOKEN");

        con.setConnectTimeout(10000);

        return con;
    }

    public static String md5(String text) {
        return hash(text, "MD5");
    }

    public static String sha1(String text) {
        return hash(text, "SHA-1");
    }

    /**
     * Returns the digest as lowercase hex, or an empty string when the algorithm is unavailable.
     * text.getBytes() uses the platform default charset, so non-ASCII text hashes according to
     * that charset.
     */
    private static String hash(String text, String algorithm) {
        String hashString = "";

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return hashString;
        }

        digest.update(text.getBytes());
        byte[] hashBytes = digest.digest();

        return Utils.toHexString(hashBytes);
    }


    /**
     * registerReceiver with a null receiver returns the last sticky battery broadcast without
     * subscribing. The result is level divided by scale, so 45 of 100 gives 0.45. If both extras
     * are missing, -1 / -1 gives 1.0.
     */
    public static float getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return ((float) level / (float) scale);
    }

    /**
     * True when the device reports a default proximity sensor.
     */
    public static boolean hasProximitySensor(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    }

    /**
     * Messages are printed only while Crashlytics.debug is true; logError below always prints.
     */
    public static void logDebug(String message) {
        if (Crashlytics.debug) {
            Log.d("Crashlytics", message);
        }
    }

    public static void logError(String message, Throwable t) {
        Log.e("Crashlytics", message, t);
    }

    /**
     * True when the product name is "sdk" or "google_sdk", or when no Android ID is available.
     */
    public static boolean isEmulator() {
        String android_id = Settings.Secure.getString(Crashlytics.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || android_id == null;
    }

    /**
     * On a real device, test-keys build tags or the su binary count as rooted. The Superuser.apk
     * file counts on an emulator as well.
     */
    public static boolean isRooted() {
        boolean isEmulator = isEmulator();

        String buildTags = Build.TAGS;
        if (!isEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true;
        } else {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            } else {
                file = new File("/system/xbin/su");
                return !isEmulator && file.exists();
            }
        }
    }

    // 0: unknown, 1: not charging, 2: charging, 3: charging and (nearly) full
    public static int getBatteryStatus(boolean charging) {
        // Level 0.99 or higher counts as full, so charging at 0.995 gives 3 and charging at 0.5
        // gives 2. When the battery extras are missing, the level comes out as 1.0, which also
        // gives 3 while charging.
        int result = 0;

        float level = getBatteryLevel(Crashlytics.context);

        if (!charging) {
            result = 1;
        } else if (charging && level >= 0.99f) {
            result = 3;
        } else if (charging && level < 0.99f) {
            result = 2;
        }

        return result;
    }

    /**
     * Quality 100 is passed, but PNG is lossless and ignores that setting.
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        return bytes;
    }

    /**
     * Requires a key of at least 32 characters and uses only the first 32 bytes of key.getBytes(),
     * which gives a 256-bit AES key. A shorter key throws InvalidKeyException before any cipher is
     * created.
     */
    public static Cipher createAesCipher(int mode, String key) throws InvalidKeyException {
        if (key.length() < 32) {
            throw new InvalidKeyException("Key must be at least 32 bytes.");
        }

        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), 0, 32, "AES");

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES");
        } catch (GeneralSecurityException e) {
            Utils.logError("Could not create Cipher for AES - should never happen.", e);
            throw new RuntimeException(e);
        }

        cipher.init(mode, keySpec);

        return cipher;
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned, so {0x0a,
     * -1} gives "0aff".
     */
    public static String toHexString(byte[] buf) {
        Formatter formatter = new Formatter();
        for (byte b : buf) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
}
