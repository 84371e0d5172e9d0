package com.alralia.picker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.PickingServer;

/** The device's part for the tests and the start: its id, the user's grants, media, the setting. */
final class Device {
    static final String ANDROID_ID = "tablet-0007";

    private Device() {}

    /** The picking server's stand-in, started on a free loopback port for each test. */
    static class PickingHost extends ExternalResource {
        PickingServer server;
        String address;

        @Override
        protected void before() throws Exception {
            // Port 0 binds a free port, so the address carries the port actually bound.
            server = PickingServer.start(0, Paths.get("stubs/picking-data.txt"));
            address = "127.0.0.1:" + server.port();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /**
     * A tablet as the user left it: permissions granted, the app pointed at server (host:port) and
     * user saved by an earlier login ("" for none).
     */
    static void prepare(String server, String user, String password, String userClass) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Android's PBEWithMD5AndDES, which Global.encrypt uses, is BouncyCastle's, not the JDK's
        Provider android = new Provider("AndroidPBE", "1", "PBEWithMD5AndDES as Android has it") { };
        android.put("Cipher.PBEWithMD5AndDES", "org.bouncycastle.jcajce.provider.symmetric.DES$PBEWithMD5");
        android.put("SecretKeyFactory.PBEWithMD5AndDES", "org.bouncycastle.jcajce.provider.symmetric.DES$PBEWithMD5KeyFactory");
        // Position 1 ranks it ahead of the JDK's providers, so lookups of PBEWithMD5AndDES find
        // this one first.
        Security.insertProviderAt(android, 1);
        // Every sound the app plays reports a 120 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120, 0));
        Global.UserInfo.g_UserName = user;
        Global.UserInfo.g_Password = password;
        Global.UserInfo.g_UserClass = userClass;
        // The chained assignment clears all four fields to "".
        Global.UserInfo.g_FullName = Global.UserInfo.g_CustID = Global.UserInfo.g_CustName = Global.UserInfo.g_MUB = "";
        Global.SERVER_URL = server;
        Global.SETTING_BarcodeBeepOk = Global.SETTING_BarcodeBeepErr = true;
        // Saved so that what the app reads at start matches the fields above.
        Global.saveSettings(app);
        // a new process starts with no order
        TopArt.arts.clear();
        TopArt.currentInx = -1;
        MainActivity.InvInfo.idFakk = "";
        MainActivity.InvInfo.num = "";
    }

    /** Starts MainActivity as the launcher icon does and lets its first requests finish. */
    static MainActivity launch() throws Exception {
        // setup() runs create, start, resume and the first layout, so the start-up requests are
        // already queued when settle runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** A picker saved as user, with the user's order loaded from the menu. */
    static MainActivity loaded(String server, String user, String password) throws Exception {
        prepare(server, user, password, "Picker");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_load);
        yes();
        return activity;
    }

    /** Types code as a keyboard-wedge scanner does: its characters as key events, then ENTER. */
    static void type(MainActivity activity, String code) {
        // The virtual keyboard map turns each character into its down and up events, with shift
        // where needed.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            activity.dispatchKeyEvent(key);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** A scan, and what follows it. */
    static void scan(MainActivity activity, String code) throws Exception {
        type(activity, code);
        settle();
    }

    /**
     * A host at port on this machine (0: a free one) that takes connections and answers none, as a
     * network too slow to answer; it closes after ten seconds, which ends the requests that wait.
     */
    static ServerSocket silentHost(int port) throws IOException {
        // Backlog 50. Connections wait in the backlog and are never accepted, so a client's
        // connect succeeds and its read waits.
        ServerSocket host = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // A daemon timer, so it never keeps the JVM alive. Closing the socket after 10000 ms drops
        // the queued connections, which ends the waiting reads.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    host.close();
                } catch (IOException ignored) {
                }
            }
        }, 10000);
        return host;
    }

    /** The latest message box: its title, a new line, its text. */
    static String box() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    /** Answers Yes (the positive button) in the latest box and lets what follows finish. */
    static void yes() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The list's row at position, as it is on screen. */
    static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_Art);
        // getChildAt counts from the first visible row. A position scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(MainActivity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /** Waits for the background requests and then runs what they posted to the UI thread. */
    static void settle() throws Exception {
        // Four rounds, because a result run on the UI thread may start another request that posts
        // again. Chains deeper than four are not waited for.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks one at a time in order, so this latch opens only
            // after every task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A request still running after 30 seconds is not waited for; the round goes on.
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
