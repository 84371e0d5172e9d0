package com.alralia.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void comesUpWithVersionAndSavedUserInTitle() throws Exception {
        Device.prepare("127.0.0.1:1", "ivan", "1234", "Picker");

        MainActivity activity = Device.launch();

        assertEquals("Picker v.4.0       .: ivan :.", activity.getActionBar().getTitle());
        assertTrue(activity.getActionBar().getSubtitle().toString().startsWith("Picker: "));
    }

    @Test
    public void aSlowUpdateHostDoesNotHoldUpTheStart() throws Exception {
        Device.prepare("127.0.0.1:1", "ivan", "1234", "Picker");
        try (ServerSocket silent = Device.silentHost(443)) {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertFalse(silent.isClosed());
        }
        Device.settle();
    }

    @Test
    public void withoutPermissionsAsksForThemAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
    }
}
