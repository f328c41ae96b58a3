/*
 * Gathers details about the host app and its ad SDK setup, then writes them as one JSON line to
 * the "Mediation" log tag. delayPrintInfo schedules a single task that fills the JSON object key
 * by key. The values come from private helpers that read package metadata, the APK file, signing
 * certificates, BuildConfig fields found by reflection, and the manifest. The helpers share no
 * state. Each one either returns a fallback value such as "N/A", 0, false or "" on failure, or
 * throws, and a throw ends the collection early.
 */
package com.ironsource.info;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.internal.api.BuildConfigApi;
import com.iab.omid.library.ironsrc.Omid;
import com.ironsource.adapters.facebook.FacebookAdapter;
import com.ironsource.mediationsdk.config.ConfigFile;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Mediation {
    private static final String MEDIATION_LOG = "Mediation";

    /**
     * Runs the collection once, 30 seconds later, on the Timer's own background thread, so the
     * caller is never blocked. The captured context is used from that thread.
     */
    public static void delayPrintInfo(final Context context){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // putOpt skips a key whose value is null, so null plugin fields or a null
                // versionName leave their keys out instead of storing JSON null.
                JSONObject super_mediation_info = new JSONObject();
                try {
                    String pkg = context.getPackageName();
                    super_mediation_info.putOpt("BUNDLE", pkg);
                    PackageManager manager = context.getPackageManager();
                    ApplicationInfo appInfo = manager.getApplicationInfo(pkg, 0);
                    String appName = manager.getApplicationLabel(appInfo).toString();
                    super_mediation_info.putOpt("APPNAME", appName);
                    PackageInfo packageInfo = manager.getPackageInfo(pkg, 0);
                    String appVersion = packageInfo.versionName;
                    super_mediation_info.putOpt("APPVERS", appVersion);
                    int appBuild = packageInfo.versionCode;
                    super_mediation_info.putOpt("APPBUILD", appBuild);
                    // publicSourceDir is the path of the installed APK. If the file is missing,
                    // File.length yields 0 rather than throwing.
                    String appFileName = appInfo.publicSourceDir;
                    File file = new File(appFileName);
                    super_mediation_info.putOpt("apk_size", file.length());
                    // getSHA1 and getAFP declare checked exceptions. If either throws, every key
                    // after it stays unset, because the whole block shares the one catch below.
                    String SHA = getSHA1(context);
                    super_mediation_info.putOpt("ASHAS", SHA);
                    super_mediation_info.putOpt("SDK_VERSION", BuildConfigApi.getVersionName(context));
                    Boolean unityActive = isUnity(context);
                    super_mediation_info.putOpt("UNITY", unityActive);
                    // Reads the debuggable flag from the installed application's manifest flags.
                    // This is separate from the BuildConfig.DEBUG value read through getDebug on
                    // the next lines.
                    boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    super_mediation_info.putOpt("is_debuggable", debuggable);
                    String buildConfigDebug = getDebug(context);
                    super_mediation_info.putOpt("debug_value", buildConfigDebug);
                    String buildType = getBuildType(context);
                    super_mediation_info.putOpt("build_type", buildType);
                    String AFP = getAFP(file);
                    super_mediation_info.putOpt("AFP", AFP);
                    final ConfigFile configFile = ConfigFile.getConfigFile();

                    String pluginType = configFile.getPluginType();
                    super_mediation_info.putOpt("mPluginType", pluginType);
                    String pluginVersion = configFile.getPluginVersion();
                    super_mediation_info.putOpt("mPluginVersion", pluginVersion);
                    String pluginFrameworkVersion = configFile.getPluginFrameworkVersion();
                    super_mediation_info.putOpt("mPluginFrameworkVersion", pluginFrameworkVersion);
                    int appMinSDKVersion = getMinSdkVersion(context);
                    super_mediation_info.putOpt("APP_MIN_SDK_VERSION", appMinSDKVersion);
                    String omidVersion = Omid.getVersion();
                    super_mediation_info.putOpt("IS_OMID_VERSION", omidVersion);
                    String mediationServiceName = getMediationServiceInfo();
                    super_mediation_info.putOpt("MEDIATION_SERVICE_NAME", mediationServiceName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Logged even after an exception, so a failure leaves a partial object holding
                // only the keys set before it.
                Log.i(MEDIATION_LOG, super_mediation_info.toString());
            }
        }, 30000);
    }

    /**
     * Reads the adapter's static VERSION field by reflection, with setAccessible so a non-public
     * field also works. The result has the form "ironSource_<sdk version>:<adapter version>". Any
     * failure, such as the field being absent, gives an empty string.
     */
    private static String getMediationServiceInfo() {
        try {
            java.lang.reflect.Field versionField = FacebookAdapter.class.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            String version = (String) versionField.get(null);
            return String.format("%s_%s:%s", "ironSource", IronSourceUtils.getSDKVersion() , version);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Loads the app's generated class at "<package name>.BuildConfig". If that class or its
     * BUILD_TYPE field can't be found or read, the method returns "N/A".
     */
    private static String getBuildType(Context c) {
        String build_type = "N/A";
        try {
            final String pkg = c.getPackageName();
            final Class<?> clazz = Class.forName(pkg + ".BuildConfig");
            final java.lang.reflect.Field field = clazz.getDeclaredField("BUILD_TYPE");
            build_type = (String) field.get(null);
            return build_type;
        } catch (Exception e) {
            return build_type;
        }
    }

    /**
     * Same lookup as getBuildType, but reads the boolean DEBUG field and returns it as the text
     * "true" or "false", or "N/A" on any failure.
     */
    private static String getDebug(Context c) {
        String debug = "N/A";
        try {
            final String pkg = c.getPackageName();
            final Class<?> clazz = Class.forName(pkg + ".BuildConfig");
            final java.lang.reflect.Field field = clazz.getDeclaredField("DEBUG");
            debug = String.valueOf(field.getBoolean(null));
            return debug;
        } catch (Exception e) {
            return debug;
        }
    }

    /**
     * ApplicationInfo.minSdkVersion exists only from API 24 (N). Older devices fall back to
     * parsing the manifest.
     */
    private static int getMinSdkVersion(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return fromApplicationInfo(context);
        else
            return fromAndroidManifest(context);
    }

    /**
     * Any Throwable gives 0. That includes a missing asset, a parse error, and a non-numeric
     * attribute value making parseInt throw. Try-with-resources closes the parser on every path.
     */
    private static int fromAndroidManifest(Context context) {
        try (XmlResourceParser parser
                    = context.getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            return getMinSdkAttribute(parser);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Only the first uses-sdk tag counts. Returns 0 if the tag or attribute is absent.
     */
    private static int getMinSdkAttribute(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The first next() moves past START_DOCUMENT. The loop returns on the first minSdkVersion
        // attribute found on a uses-sdk start tag. A uses-sdk tag without that attribute doesn't
        // stop the scan.
        for(int next = parser.next(); next != XmlPullParser.END_DOCUMENT; next = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("uses-sdk")) {
                for(int i = 0; i < parser.getAttributeCount(); ++i) {
                    if (parser.getAttributeName(i).equals("minSdkVersion")) {
                        return Integer.parseInt(parser.getAttributeValue(i));
                    }
                }
            }
        }

        return 0;
    }

    /**
     * A NameNotFoundException for the app's own package gives 0, the same fallback used by the
     * manifest path.
     */
    private static int fromApplicationInfo(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0)
                    .minSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Read buffer size for hashing the APK in getAFP.
     */
    private static final int KB = 1024;

    /**
     * Returns the lowercase hex MD5 of the whole file. Specific I/O and algorithm failures are
     * rethrown as plain Exception with short messages, which drops the original cause.
     */
    private static String getAFP(File file) throws Exception {
        String afp = "";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int read = 0;
            byte[] buffer = new byte[KB];
            // read returns -1 only at end of stream. A zero-length read adds nothing to the
            // digest, and the loop carries on.
            do {
                read = fin.read(buffer);
                if (read > 0) {
                    md5.update(buffer, 0, read);
                }
            } while (read != -1);
            byte[] result = md5.digest();
            afp = toHex(result);
        } catch (FileNotFoundException ignored) {
            throw new Exception("File not found or not accessible.");
        } catch (IOException e) {
            throw new Exception("IO exception.");
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("No such algorithm.");
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }
        return afp;
    }

    private static String toHex(byte[] digest) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : digest) {
            // Adding 0x100 forces a three-digit hex string, and substring(1) keeps the last two,
            // which gives a leading zero. For example, byte 0x0A gives 10 + 256 = 266, which is
            // "10a" and becomes "0a". Byte -1 gives 255 + 256 = 511, which is "1ff" and becomes
            // "ff".
            int unsignedInt = (b & 0xff) + 0x100;
            String h = Integer.toString(unsignedInt, 16).substring(1);
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * True if the package declares the Unity player activity or that class can be loaded. Any
     * Throwable along the way leaves the result false.
     */
    private static boolean isUnity(Context context) {
        boolean isUnity = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return  false;
            }
            ActivityInfo[] activities = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            boolean unityInManifest = false;
            if (activities != null) {
                for (ActivityInfo activity : activities) {
                    // Search for unity main activity.
                    if ("com.unity3d.player.UnityPlayerActivity".equals(activity.name)) {
                        unityInManifest = true;
                        break;
                    }
                }
            }
            if (unityInManifest || isUnityPlayerActivityExists()) {
                isUnity = true;
            }
        } catch (Throwable ignored) {

        }
        return isUnity;
    }

    private static boolean isUnityPlayerActivityExists() {
        boolean isUnityPlayerActivityExists = false;
        try {
            Class.forName("com.unity3d.player.UnityPlayerActivity");
            isUnityPlayerActivityExists = true;
        } catch (Throwable ignored) {
        }
        return isUnityPlayerActivityExists;
    }

    /**
     * For each signing certificate, hashes the encoded public key (not the whole certificate) with
     * SHA-1 and appends lowercase hex followed by ";". Two signers give two 40-character hashes,
     * each with its own separator.
     */
    private static String getSHA1(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, CertificateException {
        StringBuilder sb = new StringBuilder();
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        for (Signature signature : info.signatures) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] publicKeySha1 = sha1.digest(getPublicKey(signature).getEncoded());
            sb.append(encode(publicKeySha1));
            sb.append(";");
        }
        return sb.toString();
    }

    private static PublicKey getPublicKey(Signature sig) throws CertificateException {
        // Parses the raw signature bytes as an X.509 certificate so that its public key can be
        // extracted.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));

        return cert.getPublicKey();
    }

    private static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            for (int i = 0; i < 2; i++) {
                final int value;
                if (i == 0) {
                    // The byte is promoted to int before the unsigned shift. Masking with 0xf
                    // keeps only the high nibble of the original byte, so a negative byte still
                    // yields 0 to 15. For example, (byte) 0xA3 gives 0xA, then the low nibble
                    // gives 0x3, producing "a3".
                    value = (b >>> 4) & 0xf;
                } else {
                    value = b & 0xf;
                }

                final char c;
                // Nibbles 0 to 9 map to '0' to '9', and 10 to 15 map to 'a' to 'f'. This produces
                // the same lowercase format as toHex.
                if (value <= 9) {
                    c = (char)(value + '0');
                } else {
                    c = (char)(value - 10 + 'a');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
