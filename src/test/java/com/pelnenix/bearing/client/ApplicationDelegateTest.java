/*
 * Checks under Robolectric that the manifest makes ApplicationDelegate the application, that its
 * onCreate stored the application context, and that app string resources resolve through it.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDelegateTest {

    @Test
    public void androidCreatesTheApplicationFromTheManifestWithItsResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationDelegate);
        // getContext returns what onCreate stored, which must be the same object Robolectric
        // created as the application.
        assertEquals(RuntimeEnvironment.getApplication(), ApplicationDelegate.getContext());
        assertEquals("Choose a photo", ApplicationDelegate.getContext().getString(R.string.universal_choose_photo));
    }
}
