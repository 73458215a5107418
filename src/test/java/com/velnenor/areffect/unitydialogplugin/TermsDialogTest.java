/*
 * Checks TermsDialog against a real activity view tree. Showing it adds an overlay as the decor
 * view's last child, with the popup as the overlay's first child. While the dialog is up, it hides
 * the content view's last child. getResult gives -1 while undecided, 1 after accept and 0 after
 * decline. Removal of the overlay is posted, so the tests idle the main looper before checking it.
 */
package com.velnenor.areffect.unitydialogplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TermsDialogTest {
    private Activity activity;
    private ViewGroup decorView;
    private ViewGroup content;
    private final TermsDialog dialog = new TermsDialog();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        decorView = (ViewGroup) activity.getWindow().getDecorView();
        content = activity.findViewById(android.R.id.content);
        // Two children let the tests see that only the last one is hidden.
        content.addView(new View(activity));
        content.addView(new View(activity));
        dialog.setActivity(activity);
    }

    private View overlay() {
        return decorView.getChildAt(decorView.getChildCount() - 1);
    }

    private View popup() {
        return ((ViewGroup) overlay()).getChildAt(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptIsGivenOnlyWithTheBoxTicked() throws InterruptedException {
        int childrenBefore = decorView.getChildCount();
        dialog.showDialog("terms_dialog");
        idle();
        assertEquals(-1, dialog.getResult());
        assertEquals(childrenBefore + 1, decorView.getChildCount());
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, content.getChildAt(1).getVisibility());

        View accept = popup().findViewWithTag("accept");
        CheckBox checkbox = popup().findViewWithTag("checkbox");
        // Accept is enabled only while the box is ticked; clicking the text beside the box toggles
        // the box too.
        assertFalse(accept.isEnabled());
        checkbox.performClick();
        assertTrue(accept.isEnabled());
        popup().findViewWithTag("checkboxtext").performClick();
        assertFalse(checkbox.isChecked());
        assertFalse(accept.isEnabled());
        popup().findViewWithTag("checkboxtext").performClick();
        assertTrue(checkbox.isChecked());
        assertTrue(accept.isEnabled());

        accept.performClick();
        assertEquals(1, dialog.getResult());
        // The overlay stays attached until the looper idles, so this later click still reaches the
        // popup, and the removal must still go through.
        popup().findViewWithTag("checkboxtext").performClick();
        idle();
        assertEquals(childrenBefore, decorView.getChildCount());
        // Once the overlay is removed, the hidden content child is visible again.
        assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());

        // Called from a non-main thread, showDialog resets the result to -1 before returning,
        // without the main looper being idled.
        Thread unityThread = new Thread(() -> dialog.showDialog("terms_dialog"));
        unityThread.start();
        unityThread.join();
        assertEquals(-1, dialog.getResult());
    }

    @Test
    public void declineGivesZero() {
        View contentBefore = overlay();
        // showDialog also takes a layout resource id instead of a name.
        dialog.showDialog(activity.getResources().getIdentifier("terms_dialog", "layout",
                activity.getPackageName()));
        idle();
        popup().findViewWithTag("decline").performClick();
        assertEquals(0, dialog.getResult());
        idle();
        // Declining also removes the overlay, leaving the former top child on top.
        assertSame(contentBefore, overlay());
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-port-xhdpi")
    public void orientationSizesAndRotatesThePopup() {
        dialog.showDialog("terms_dialog");
        idle();
        View popup = popup();
        // Sizes are in px at xhdpi, 2 px per dp, so the 540x960 dp screen is 1080x1920 px; in
        // portrait the popup is turned 270 degrees.
        dialog.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(960, popup.getLayoutParams().width);
        assertEquals(800, popup.getLayoutParams().height);
        assertEquals(270f, popup.getRotation(), 0f);

        // The new qualifiers make the screen 960x540 dp; in landscape the popup gets 1280x960 px
        // and no rotation.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-xhdpi");
        dialog.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(1280, popup.getLayoutParams().width);
        assertEquals(960, popup.getLayoutParams().height);
        assertEquals(0f, popup.getRotation(), 0f);
    }
}
