package com.torsanix.bubbleshooterinzoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.security.cert.CertificateFactory;

/**
 * Plays the part of Unity and the game's scripts, which can't run here: Robolectric starts the
 * launcher activity as Android does, and the scripts send it the game's messages.
 * Run: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    public static void main(String[] args) {
        // Runs this class's tests through JUnit, so the example also works from exec:exec without
        // a test runner.
        Result result = JUnitCore.runClasses(UnityHostExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The mediation report's Timer thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Sends every log line to stdout, so the run shows the IronSource and Mediation lines as
        // they happen.
        ShadowLog.stream = System.out;
        signApk();
        startLauncherActivity();
        Activity game = UnityPlayer.currentActivity;
        System.out.println("Unity: created " + game.getClass().getName());
        for (int code : new int[] {1, 2, 4, 4, 5, 3, 9}) {
            System.out.println("game: Bubbleshooterinzoo(" + code + ")");
            // Reached by name through reflection, the way Unity's scripts send messages.
            game.getClass().getMethod("Bubbleshooterinzoo", int.class).invoke(game, code);
            // Runs the work this message posted before the next message is sent. Tasks delayed
            // into the future stay queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("game: waiting for the mediation report");
        awaitMediationReport();
    }

    /** What installing the signed APK does: the package carries the project key's certificate. */
    static void signApk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (InputStream pem = UnityHostExample.class.getResourceAsStream("/app-cert.pem")) {
            byte[] cert = CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded();
            // Changes the installed package in place, so later package lookups report this
            // certificate.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .signatures = new Signature[] {new Signature(cert)};
        }
    }

    /** Android starts the manifest's launcher activity, and Unity's player makes it current. */
    static ActivityController<? extends Activity> startLauncherActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry, so the tests follow the manifest.
        // With no launcher this is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
    }

    /** The report comes 30 s after message 1, on the report's own thread. */
    static String awaitMediationReport() throws InterruptedException {
        // Polls once a second for up to 45 s. The report comes after 30 s, which leaves 15 s of
        // slack.
        for (int second = 0; second < 45; second++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mediation")) {
                // Returns the first Mediation line; any later ones are ignored.
                return item.msg;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("no mediation report within 45 s");
    }
}
