/*
 * Drives the scanner link end to end under Robolectric's Bluetooth shadows. Setup saves a scanner
 * name and bonds one enabled shadow device with that name, so the app finds it at launch. One test
 * connects, reconnects from the menu and feeds a barcode through the socket. The other test makes
 * the connection fail in two ways and checks the error boxes.
 */
package com.alralia.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth scanner, played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @Rule
    public final Device.PickingHost host = new Device.PickingHost();
    BluetoothDevice scanner;

    @Before
    public void startScanner() throws Exception {
        // prepare resets the scanner name to "", so it is set after prepare and saved again for
        // launch to read.
        Device.prepare(host.address, "ivan", "1234", "Picker");
        Global.UserInfo.g_MUB = "SCAN-01";
        Global.saveSettings(RuntimeEnvironment.getApplication());
        scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scanner).setName("SCAN-01");
        bluetooth().setEnabled(true);
        bluetooth().setBondedDevices(Collections.singleton(scanner));
    }

    private static ShadowBluetoothAdapter bluetooth() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return shadowOf(manager.getAdapter());
    }

    private BluetoothSocket socket() throws IOException {
        // This is the same UUID that Bluetooth.SERIAL_PORT uses, so the shadow returns the socket
        // the app opened for this device.
        return scanner.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void connectsAtStartAndAgainFromTheMenuAndMarksTheRowsItScans() throws Exception {
        BluetoothSocket first = socket();
        MainActivity activity = Device.launch();
        assertTrue(first.isConnected());
        // The toast's first child view holds its text; "OK" confirms the connection made at
        // launch.
        assertEquals("OK", ((TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());

        // Without the reset, the menu's reconnect would get the first socket back, and the checks
        // below could not tell the two apart.
        ShadowBluetoothDevice.reset(); // a device hands out a new socket for each connection
        shadowOf(activity).clickMenuItem(R.id.action_bluetooth);
        assertFalse(first.isConnected());
        assertTrue(socket().isConnected());

        shadowOf(activity).clickMenuItem(R.id.action_load);
        Device.yes();
        // The line goes into the socket the app now reads. The reader thread posts it
        // asynchronously, so the loop polls up to 100 times 50 ms, settling each time.
        shadowOf(socket()).getInputStreamFeeder().write("3800002000010\r\n".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 100 && !TopArt.arts.get(1).getStatus(); i++) {
            Thread.sleep(50);
            Device.settle();
        }

        assertTrue(TopArt.arts.get(1).getStatus());
        assertTrue(host.server.log.contains("ivan checked 9002"));
    }

    @Test
    public void errorBoxesNameTheScanner() throws Exception {
        // A closed socket cannot connect, which gives the numbered error; with no bonded devices,
        // findBT fails and the title has no number.
        socket().close(); // the scanner refuses: connecting a closed socket fails
        Device.launch();
        assertEquals("Bluetooth Error 1\nНеуспешно свързване към: 'SCAN-01'", Device.box());

        bluetooth().setBondedDevices(Collections.emptySet());
        Device.launch();
        assertEquals("Bluetooth Error\nНеуспешно свързване към: 'SCAN-01'", Device.box());
    }
}
