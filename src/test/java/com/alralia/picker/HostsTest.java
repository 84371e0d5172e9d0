/*
 * Tests the update check, the update download and the vendor logo download against an https file
 * host on port 443. It is built from stubs/ with the keystore that HostCertificate creates. Each
 * test starts its own file host and stops it afterwards. The update tests need no login, while the
 * logo test also runs the picking host and logs in through the dialog.
 */
package com.alralia.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.PickingServer;

/** The update host and the logo host, over https, through the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostsTest {

    @Rule
    public final Device.PickingHost host = new Device.PickingHost();
    HttpsServer files;

    private void startFiles(Path folder) throws Exception {
        // The keystore path comes from the same system property that HostCertificate writes to
        // before the run.
        files = PickingServer.startFiles(443, folder, Paths.get(System.getProperty("stub.keystore")));
    }

    @After
    public void stopFiles() {
        files.stop(0);
    }

    /**
     * All shown dialogs are searched, not only the latest, since other boxes can open after the
     * version box.
     */
    private static boolean versionBoxShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null" rather than throwing.
            if (String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()).startsWith("Има нова версия (v.4.1)")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewVersionIsAnnouncedAtStart() throws Exception {
        startFiles(Paths.get("stubs/www"));
        // Empty user fields mean no saved login, so launch runs only the start-up checks.
        Device.prepare("127.0.0.1:1", "", "", "");

        Device.launch();

        assertTrue(versionBoxShown());
    }

    @Test
    public void theSameVersionShowsNoBox() throws Exception {
        Path folder = Files.createTempDirectory("www");
        // A version file holding the version the app already has must produce no box.
        Files.writeString(folder.resolve("p4.ver"), "v.4.0");
        startFiles(folder);
        Device.prepare("127.0.0.1:1", "", "", "");

        Device.launch();

        assertFalse(versionBoxShown());
        // The latest box is the Bluetooth error, which shows that launch continued past the
        // version check.
        assertEquals("Bluetooth Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        startFiles(Paths.get("stubs/www"));
        Device.prepare("127.0.0.1:1", "", "", "");
        MainActivity activity = Device.launch();
        // The old file is deleted so the size check can only pass on a fresh download.
        new File(Global.FOLDER_Picker + "p4.apk").delete();

        shadowOf(activity).clickMenuItem(R.id.action_update);
        Device.settle();

        File apk = new File(Global.FOLDER_Picker + "p4.apk");
        // An equal byte count with the source file shows the whole file arrived.
        assertEquals(Files.size(Paths.get("stubs/www/p4.apk")), apk.length());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The downloaded file is handed to the installer as a VIEW intent with the package-archive
        // MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void loginLoadsTheVendorLogosThatTheRowsShow() throws Exception {
        startFiles(Paths.get("stubs/www"));
        for (String logo : new String[] {"v100.png", "v101.png", "v102.png"}) {
            // The logos are removed first, so each existence check reflects this login only.
            new File(Global.FOLDER_Vendor + logo).delete();
        }
        Device.prepare(host.address, "ivan", "1234", "Picker");
        MainActivity activity = Device.launch();

        shadowOf(activity).clickMenuItem(R.id.action_login);
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.et_VendImgAdd)).setText("logos.example");
        ((CheckBox) login.findViewById(R.id.cb_LoadLogos)).setChecked(true);
        // Logging in with the checkbox set starts the logo download; settle waits for it before
        // the order is loaded.
        login.findViewById(R.id.btn_Login).performClick();
        Device.settle();
        shadowOf(activity).clickMenuItem(R.id.action_load);
        Device.yes();

        // One logo stays absent while the other two arrive, which is the case where a failed name
        // is skipped and the rest continue.
        assertFalse(new File(Global.FOLDER_Vendor + "v100.png").exists());
        assertTrue(new File(Global.FOLDER_Vendor + "v101.png").exists());
        assertTrue(new File(Global.FOLDER_Vendor + "v102.png").exists());
        ImageView marker = Device.row(activity, 0).findViewById(R.id.img_Marker);
        // The first row's marker must come from a downloaded logo, not the noimage placeholder.
        assertNotEquals(R.drawable.noimage, shadowOf(marker.getDrawable()).getCreatedFromResId());
    }
}
