/*
 * Builds the settings activity and checks its tab bar and basic navigation. The four tabs carry
 * the labels as content descriptions on tags settings.tab.0 to 3. Tab 1 leads to the appearance
 * page, and the start tab shows the try field both before and after that trip.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Test public void opensOnItsFourTabs() {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        String[] tabs = {"开始", "设置", "统计", "关于"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], screen.findViewWithTag("settings.tab." + i).getContentDescription());
        }
        assertNotNull(screen.findViewWithTag("tour.try"));
        screen.findViewWithTag("settings.tab.1").performClick();
        assertNotNull(screen.findViewWithTag("option.外观设置"));
        screen.findViewWithTag("option.外观设置").performClick();
        assertEquals("外观设置", ((TextView) screen.findViewWithTag("settings.title")).getText().toString());
        // Back leaves the appearance page, so switching to tab 0 can show the try field again.
        activity.onBackPressed();
        screen.findViewWithTag("settings.tab.0").performClick();
        assertNotNull(screen.findViewWithTag("tour.try"));
    }
}
