/*
 * Checks Util at xhdpi on a 540x960 dp screen. There, 20 dp is 40 px with an activity but 30 px
 * with null, a factor of 1.5 instead of the screen's 2. The screen size comes back in px,
 * 1080x1920, and a missing string name gives an empty string instead of an error.
 */
package com.velnenor.areffect.unitydialogplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
public class UtilTest {

    @Test
    public void convertsSizesAndReadsStrings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(40, Util.dpToPx(20, activity));
        assertEquals(30, Util.dpToPx(20, null));
        assertEquals(new Point(1080, 1920), Util.getScreenSize(activity));
        assertEquals("Update", Util.getStringResource("get_latest_version_dialog_update", activity));
        assertEquals("", Util.getStringResource("no_such_string", activity));
    }
}
