package com.alralia.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Login, loading an order and scanning, against the picking server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PickingTest {

    @Rule
    public final Device.PickingHost host = new Device.PickingHost();

    private LoginDialog login(MainActivity activity, String user, String password) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_login);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        dialog.et_UserName.setText(user);
        dialog.et_Password.setText(password);
        dialog.et_Server.setText(host.address);
        dialog.findViewById(R.id.btn_Login).performClick();
        Device.settle();
        return dialog;
    }

    @Test
    public void loginSavesAndShowsTheUser() throws Exception {
        Device.prepare("127.0.0.1:1", "", "", "");
        MainActivity activity = Device.launch();

        login(activity, "ivan", "1234");

        assertEquals("Picker v.4.0       .: ivan :.", activity.getActionBar().getTitle());
        assertEquals("Picker: Иван Петров / Склад Алралия 1", activity.getActionBar().getSubtitle());
        Global.loadSettings(activity);
        assertEquals("1234", Global.UserInfo.g_Password);
        assertEquals("SCAN-01", Global.UserInfo.g_MUB);
        assertEquals(host.address, Global.SERVER_URL);
    }

    @Test
    public void aPasswordWithSlashSpaceAndHashLogsInAndPicks() throws Exception {
        Device.prepare("127.0.0.1:1", "", "", "");
        MainActivity activity = Device.launch();

        login(activity, "nadia", "12/34 #5?");
        shadowOf(activity).clickMenuItem(R.id.action_load);
        Device.yes();
        Device.scan(activity, "3800002000010");

        assertTrue(host.server.log.contains("nadia checked 9002"));
    }

    @Test
    public void aSlowServerHoldsUpNeitherTheScanNorTheLogin() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");
        try (ServerSocket silent = Device.silentHost(0)) {
            Global.SERVER_URL = "127.0.0.1:" + silent.getLocalPort();
            Device.type(activity, "3800002000010");
            assertFalse(silent.isClosed());

            shadowOf(activity).clickMenuItem(R.id.action_login);
            LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
            dialog.et_Server.setText(Global.SERVER_URL);
            dialog.findViewById(R.id.btn_Login).performClick();
            assertFalse(silent.isClosed());
        }
        Device.settle();
    }

    @Test
    public void loginRefusals() throws Exception {
        Device.prepare("127.0.0.1:1", "", "", "");
        MainActivity activity = Device.launch();

        login(activity, "ivan", "wrong");
        assertTrue(Device.box().startsWith("Error db\nВъзникна грешка:"));

        login(activity, "pesho", "1111");
        assertTrue(Device.box().contains("Нямате право да ползвате този таблет!"));

        assertEquals("", activity.getSharedPreferences("picker_pref", Context.MODE_PRIVATE).getString("userName", ""));
    }

    @Test
    public void logoutForgetsTheStoredPassword() throws Exception {
        Device.prepare(host.address, "ivan", "1234", "Picker");
        MainActivity activity = Device.launch();
        shadowOf(activity).clickMenuItem(R.id.action_login);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        assertEquals("1234", dialog.et_Password.getText().toString());

        dialog.findViewById(R.id.btn_Logout).performClick();
        Device.yes();

        assertEquals("", ((EditText) dialog.findViewById(R.id.et_Password)).getText().toString());
        Global.loadSettings(activity);
        assertEquals("", Global.UserInfo.g_Password);
    }

    @Test
    public void loadsTheOrderIntoTheList() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");

        assertEquals("З-1024", ((TextView) activity.findViewById(R.id.tv_Znum)).getText().toString());
        assertEquals("Магазин Витоша", ((TextView) activity.findViewById(R.id.tv_Inv)).getText().toString());
        assertEquals("брой редове: 4", ((TextView) activity.findViewById(R.id.tv_Count)).getText().toString());
        assertEquals(R.drawable.btn_blue, shadowOf(activity.findViewById(R.id.lt_Invoice).getBackground()).getCreatedFromResId());
        assertEquals(5, ((ListView) activity.findViewById(R.id.lv_Art)).getAdapter().getCount());
        // 25 pieces, 6 to a box: 4 boxes and 1 piece
        assertEquals("Вода минерална 1.5л", Device.text(activity, 0, R.id.tv_ArtName));
        assertEquals("(Без партида)", Device.text(activity, 0, R.id.tv_Lot));
        assertEquals("A-01-1", Device.text(activity, 0, R.id.tv_Address));
        assertEquals("4", Device.text(activity, 0, R.id.tv_KolBox));
        assertEquals("1", Device.text(activity, 0, R.id.tv_KolBroj));
    }

    @Test
    public void aRowWithoutLotOrBarcodeStillLoads() {
        String row = "{\"idsch\":\"1\",\"done\":\"0\",\"id\":\"7\",\"place\":\"A-1\",\"mere1\":\"БР\",\"mere2\":\"КАШОН\"}";
        TopArt.parseJson(RuntimeEnvironment.getApplication(), "{\"cont\":[" + row + "," + row + "]}");

        assertEquals(2, TopArt.arts.size());
        assertEquals("(Без партида)", TopArt.arts.get(0).getLotName());
        assertEquals(-1, TopArt.arts.get(0).barcodeGetBox("7"));
    }

    @Test
    public void anOrderThatNeedsLotsHasAnOrangeHeader() throws Exception {
        MainActivity activity = Device.loaded(host.address, "maria", "3333");

        assertEquals(R.drawable.btn_orange, shadowOf(activity.findViewById(R.id.lt_Invoice).getBackground()).getCreatedFromResId());
        assertEquals("2026-11-A", Device.text(activity, 0, R.id.tv_Lot));
    }

    @Test
    public void aScanMarksTheRowPicked() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");

        Device.scan(activity, "3800002000010");

        assertTrue(TopArt.arts.get(1).getStatus());
        assertTrue(host.server.log.contains("ivan checked 9002"));
        assertEquals("остават: 3", ((TextView) activity.findViewById(R.id.tv_Count)).getText().toString());
        assertTrue((((TextView) Device.row(activity, 1).findViewById(R.id.tv_ArtName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        for (String code : new String[] {"3800001000028", "3800003000019", "2900105000002"}) {
            Device.scan(activity, code);
        }
        assertEquals("Finish\nГотово!", Device.box());
        assertEquals(0xff008000, ((TextView) Device.row(activity, 1).findViewById(R.id.tv_ArtName)).getCurrentTextColor());
    }

    @Test
    public void scansThatMarkNothing() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");
        List<ShadowMediaPlayer> beeps = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
        Device.scan(activity, "3800002000010");

        Device.scan(activity, "3800002000010");
        assertTrue(Device.box().endsWith("вече е маркиран!"));

        Device.scan(activity, "0000000000104");
        assertTrue(Device.box().contains("Няма нужда от маркиране. Virtual!"));

        Device.scan(activity, "3800003000019X");
        assertEquals("Здравей!\nБаркод '3800003000019X' го няма в заявката!\n\nНяма артикул с този баркод", Device.box());
        assertEquals(1, host.server.log.stream().filter(line -> line.contains(" checked")).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, beeps.size());
        for (ShadowMediaPlayer beep : beeps) {
            assertEquals(ShadowMediaPlayer.State.END, beep.getState());
        }
    }

    @Test
    public void theBackKeyStillReachesAndroid() throws Exception {
        Device.prepare(host.address, "ivan", "1234", "Picker");
        MainActivity activity = Device.launch();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
    }
}
