/*
 * Runs the host side once and prints what it sees. It builds a client, idles the main looper so
 * the posted dialog is shown, and sends one frame's calls through the client. It then opens the
 * terms dialog, ticks its box, accepts, and reads a string and a size. No core package is
 * installed here, so, as ArEffectClientTest shows, the dialog printed is the update prompt and the
 * frame calls reach no core.
 */
package com.velnenor.areffect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.areffect.unitydialogplugin.TermsDialog;
import com.velnenor.areffect.unitydialogplugin.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the host's part under Robolectric: connects a client, drives a frame, then shows the terms
 * dialog the way the Unity game does. Run it with `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ArEffectClient.InitParam param = new ArEffectClient.InitParam();
        param.mInitMode = ArEffectClient.InitMode.HFG;
        param.mActivity = activity;
        param.mLabel = "example";
        ArEffectClient client = ArEffectClientFactory.createClient(param);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog shown: "
                + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        client.onSurfaceCreated();
        client.onSurfaceChanged(1280, 720);
        client.onDrawFrame();
        client.onEndDrawFrame();

        TermsDialog terms = new TermsDialog();
        terms.setActivity(activity);
        terms.showDialog("terms_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The overlay is the decor view's last child and the popup is that overlay's first child,
        // the same lookup TermsDialogTest uses.
        View popup = ((ViewGroup) decorView.getChildAt(decorView.getChildCount() - 1)).getChildAt(0);
        popup.findViewWithTag("checkbox").performClick();
        // Accept is enabled only after the box is ticked, so this order is needed; after it the
        // result is 1.
        popup.findViewWithTag("accept").performClick();
        System.out.println("terms result: " + terms.getResult());

        System.out.println("string: " + Util.getStringResource("terms_dialog_agree", activity));
        System.out.println("20 dp in px: " + Util.dpToPx(20, activity));
    }
}
