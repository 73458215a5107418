/*
 * Checks ArEffectClient under Robolectric against a recording core. With a correctly signed core
 * package, every call is forwarded in order, and bad arguments throw before reaching it. With no
 * core, or a wrongly signed one, a dialog is shown and calls do nothing. Core packages are faked
 * in the shadow package manager with a signature and a receiver for the core-info action. The
 * expected digest is set by writing the SHA-256 of the test signature into the array
 * ExpectedSignature returns. CoreFactory.lastCore and that array are static state, reset around
 * each test.
 */
package com.velnenor.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArEffectClientTest {
    private static final byte[] TEST_SIGNATURE = "test signature of the core".getBytes();

    /**
     * JUnit makes a new instance per test, so this copy is taken before the test writes into the
     * digest; restoreDigest puts it back.
     */
    private final byte[] originalDigest = ExpectedSignature.getExpectedDigest().clone();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static field outlives a test, so without this reset the no-core tests' assertNull
        // could see a core made by an earlier test.
        CoreFactory.lastCore = null;
    }

    @After
    public void restoreDigest() {
        System.arraycopy(originalDigest, 0, ExpectedSignature.getExpectedDigest(), 0,
                originalDigest.length);
    }

    private ArEffectClient.InitParam param() {
        ArEffectClient.InitParam param = new ArEffectClient.InitParam();
        param.mInitMode = ArEffectClient.InitMode.HFG;
        param.mActivity = activity;
        return param;
    }

    /**
     * Registers the package with the given signature and a receiver for the core-info action, so
     * it is listed among that action's receivers.
     */
    private void installCore(String packageName, byte[] signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName receiver = new ComponentName(packageName, packageName + ".InfoReceiver");
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("com.velnenor.areffect.ACTION_CORE_INFO"));
    }

    /**
     * Only the first package's signature hashes to the stored digest; the second, signed
     * differently, shows that a wrongly signed package beside a valid one does not stop the
     * connection.
     */
    private ArEffectClient connectToCore(ArEffectClient.InitParam param) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(TEST_SIGNATURE);
        System.arraycopy(digest, 0, ExpectedSignature.getExpectedDigest(), 0, digest.length);
        installCore("com.velnenor.areffect.testcore", TEST_SIGNATURE);
        installCore("com.velnenor.areffect.othercore", "another signature".getBytes());
        return ArEffectClientFactory.createClient(param);
    }

    private String dialogTitle() {
        // Runs work posted to the main looper, such as showing the dialog, before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles again so that what the click posts, such as finishing or starting an activity, has
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsToTheCoreAndDrivesItEachFrame() throws Exception {
        ArEffectClient.InitParam param = param();
        ArEffectClient client = connectToCore(param);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The client must hand the very InitParam object it was given to CoreFactory.createCore.
        assertSame(param, CoreFactory.lastInitParam);

        client.onSurfaceCreated();
        client.onSurfaceChanged(640, 480);
        client.onUpdate();
        client.onDrawFrame();
        client.onEndDrawFrame();
        client.onRecordAudio(100, 2048, 2);
        client.getStatus(200);
        client.onDestroySurface();
        // Each call reaches the core exactly once, in the order made, with its arguments
        // unchanged.
        assertEquals(Arrays.asList("onSurfaceCreated", "onSurfaceChanged 640 480", "onUpdate",
                "onDrawFrame", "onEndDrawFrame", "onRecordAudio 100 2048 2", "getStatus 200",
                "onDestroySurface"), CoreFactory.lastCore.calls);
    }

    @Test
    public void badArgumentsThrowAndReachNoCore() throws Exception {
        ArEffectClient client = connectToCore(param());
        Runnable[] calls = {
                () -> client.onSurfaceChanged(0, 480),
                () -> client.onSurfaceChanged(640, -1),
                () -> client.onRecordAudio(0, 2048, 2),
                () -> client.onRecordAudio(100, 0, 2),
                () -> client.onRecordAudio(100, 2048, 0),
                () -> client.getStatus(0),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                // fail throws AssertionError, which the catch below does not take, so a call that
                // does not throw ends the test.
                fail("no IllegalArgumentException");
            } catch (IllegalArgumentException expected) {
            }
        }
        // The core was created but got no call, so every argument check runs before forwarding.
        assertTrue(CoreFactory.lastCore.calls.isEmpty());
    }

    @Test
    public void withoutACoreTheUpdateDialogShowsAndCallsDoNothing() {
        ArEffectClient client = ArEffectClientFactory.createClient(param());
        // With no core package installed, the client shows the update dialog instead of
        // connecting.
        assertEquals("Update needed", dialogTitle());

        click(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.velnenor.androidapp.cameraaddon.areffect",
                started.getDataString());
        // Accepting opens the store page for the core package and finishes the activity.
        assertTrue(activity.isFinishing());

        client.onSurfaceCreated();
        client.onSurfaceChanged(640, 480);
        client.onRecordAudio(100, 2048, 2);
        client.getStatus(200);
        client.onDestroySurface();
        // Calls without a core are dropped and no core is ever created, yet the argument checks
        // below still apply.
        assertNull(CoreFactory.lastCore);
        try {
            client.onSurfaceChanged(0, 0);
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cancellingTheUpdateDialogFinishesTheActivity() {
        ArEffectClientFactory.createClient(param());
        shadowOf(Looper.getMainLooper()).idle();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateWithoutAStoreStillFinishesTheActivity() {
        // Starting an activity now fails when nothing resolves the intent, as with no store app;
        // finishing must still happen.
        shadowOf(activity.getApplication()).checkActivities(true);
        ArEffectClientFactory.createClient(param());
        shadowOf(Looper.getMainLooper()).idle();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWronglySignedCoreShowsTheInvalidAppDialog() {
        // The digest is left as it was, and this signature must not match it, so the Invalid app
        // dialog shows.
        installCore("com.velnenor.areffect.fakecore", "not the core's signature".getBytes());
        ArEffectClient client = ArEffectClientFactory.createClient(param());
        assertEquals("Invalid app", dialogTitle());
        // Unlike the update dialog path, the activity keeps running until the button is pressed.
        assertFalse(activity.isFinishing());

        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        client.onDrawFrame();
        assertNull(CoreFactory.lastCore);
    }

    @Test
    public void aMissingParamModeOrActivityThrows() {
        ArEffectClient.InitParam noMode = param();
        noMode.mInitMode = null;
        ArEffectClient.InitParam noActivity = param();
        noActivity.mActivity = null;
        // A null param, a null mode and a null activity must each be rejected with
        // IllegalArgumentException.
        for (ArEffectClient.InitParam param : new ArEffectClient.InitParam[] {null, noMode, noActivity}) {
            try {
                ArEffectClientFactory.createClient(param);
                fail("no IllegalArgumentException");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
