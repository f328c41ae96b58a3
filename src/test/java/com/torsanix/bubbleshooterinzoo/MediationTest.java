/*
 * Robolectric tests of the mediation report that is logged under the tag Mediation. One signs the
 * package with the project certificate, starts the game and, after at least 30 s of real time,
 * checks each field against the APK file, the expected app values and the library versions. The
 * other calls Mediation.delayPrintInfo on an unsigned package and expects the report to stop after
 * apk_size. Both tests wait in real time, because the report arrives on its own thread.
 */
package com.torsanix.bubbleshooterinzoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iab.omid.library.ironsrc.Omid;
import com.ironsource.info.Mediation;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    /** The APK that the build made from the manifest and res/, as Robolectric is told of it. */
    private static File apk() throws Exception {
        Properties config = new Properties();
        // If the resource is missing, in is null and load throws NullPointerException.
        try (InputStream in = MediationTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk"));
    }

    @Test
    public void gameLogsTheWholeReportThirtySecondsLater() throws Exception {
        // Must come before the game starts, so the package info the report reads already carries
        // the signature.
        UnityHostExample.signApk();
        UnityHostExample.startLauncherActivity();
        // Taken before the call, so the check below measures the whole delay: 30_000_000_000 ns is
        // 30 s.
        long start = System.nanoTime();
        ((BubbleshooterinzooActivity) UnityPlayer.currentActivity).BubbleshooterinzooGame();
        JSONObject report = new JSONObject(UnityHostExample.awaitMediationReport());
        assertTrue(System.nanoTime() - start >= 30_000_000_000L);

        File apk = apk();
        assertEquals("com.torsanix.bubbleshooterinzoo", report.get("BUNDLE"));
        assertEquals("Bubble Shooter In Zoo", report.get("APPNAME"));
        assertEquals("4.13", report.get("APPVERS"));
        assertEquals(7, report.get("APPBUILD"));
        // The size in bytes of the same APK file that apk() finds.
        assertEquals(apk.length(), report.getLong("apk_size"));
        // openssl x509 -pubkey -noout -in app-cert.pem | openssl pkey -pubin -outform der | sha1sum
        assertEquals("1941665eff572dee545346785812331ff97926e3;", report.get("ASHAS"));
        assertEquals("5.8.0", report.get("SDK_VERSION"));
        assertEquals(true, report.get("UNITY"));
        assertEquals(false, report.get("is_debuggable"));
        assertEquals("false", report.get("debug_value"));
        assertEquals("release", report.get("build_type"));
        // AFP is the MD5 of the whole APK; signum 1 keeps the BigInteger nonnegative, and %032x
        // pads it to 32 hex digits, so leading zero bytes still show.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), report.get("AFP"));
        assertEquals(19, report.get("APP_MIN_SDK_VERSION"));
        assertEquals(Omid.getVersion(), report.get("IS_OMID_VERSION"));
        assertEquals("ironSource_" + IronSourceUtils.getSDKVersion() + ":1.0.0", report.get("MEDIATION_SERVICE_NAME"));
        // Each plug-in getter gives null, and the report must carry none of these keys.
        assertFalse(report.has("mPluginType") || report.has("mPluginVersion") || report.has("mPluginFrameworkVersion"));
    }

    @Test
    public void withoutACertificateTheReportStopsAfterTheApkSize() throws Exception {
        UnityHostExample.startLauncherActivity();
        Mediation.delayPrintInfo(UnityPlayer.currentActivity);
        JSONObject report = new JSONObject(UnityHostExample.awaitMediationReport());
        List<String> keys = new ArrayList<>();
        for (Iterator<String> key = report.keys(); key.hasNext(); ) {
            keys.add(key.next());
        }
        // Android's JSONObject keeps keys in insertion order, so this also checks the order the
        // report writes them in.
        assertEquals(Arrays.asList("BUNDLE", "APPNAME", "APPVERS", "APPBUILD", "apk_size"), keys);
    }
}
