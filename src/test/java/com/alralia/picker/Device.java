package com.alralia.picker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.PickingServer;

/** The device's part for the tests and the start: its id, the user's grants, media, the setting. */
final class Device {
    static final String ANDROID_ID = "tablet-0007";

    private Device() {}

    /** A tablet as the user left it: permissions granted and the app pointed at server (host:port). */
    static void prepare(String server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120, 0));
        app.getSharedPreferences(Global.SETTINGS_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("SERVER_URL", server).commit();
        PickingServer.makeKeystore(Paths.get(System.getProperty("stub.keystore", "target/stub-host.p12")));
        // a new process starts with no order
        TopArt.arts.clear();
        TopArt.currentInx = -1;
        MainActivity.InvInfo.idFakk = "";
        MainActivity.InvInfo.num = "";
    }

    /** Starts MainActivity as the launcher icon does and lets its first requests finish. */
    static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Waits for the background requests and then runs what they posted to the UI thread. */
    static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
