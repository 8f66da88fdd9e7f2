/*
 * Types on the English layout through a host built with new rather than on(), so ready() is never
 * awaited.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlassInputServiceTest {
    @Test public void typesIntoTheFieldOnTheEnglishKeyboard() {
        Context app = RuntimeEnvironment.getApplication();
        KeyboardProfiles.setDefault(app, "english");
        KeyboardHost host = new KeyboardHost();
        host.type("hello world");
        assertEquals("hello world", host.text());
        // Shift capitalises only the next letter ("O"), back removes "k", and action adds "\n",
        // giving "hello worldO\n".
        host.tap("shift").type("ok").tap("back", "action");
        assertEquals("hello worldO\n", host.text());
    }
}
