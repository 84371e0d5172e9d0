/*
 * Exercises the order screen's other actions against the picking host. Most tests start from
 * Device.loaded, drive the screen with scans, menu clicks and dialog answers, and then check the
 * row views, TopArt.arts and the lines in the server log. The helpers here select a row and answer
 * the quantity and lot boxes, and each one settles so that queued requests finish before the next
 * step.
 */
package com.alralia.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order's other jobs: corrections, manual marks, lots, pallets, the list, done rows, the crash log. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    @Rule
    public final Device.PickingHost host = new Device.PickingHost();

    /**
     * The item id passed is the position itself; the click listener sees the same view the screen
     * shows.
     */
    static void select(MainActivity activity, int position) throws Exception {
        ListView list = activity.findViewById(R.id.lv_Art);
        list.performItemClick(Device.row(activity, position), position, position);
        Device.settle();
    }

    /** Types quantity into the open quantity box and confirms it. */
    static void enterQuantity(String quantity) throws Exception {
        // The quantity box is assumed to be the latest alert dialog; its field is filled before
        // Yes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_Quantity)).setText(quantity);
        Device.yes();
    }

    /** Chooses item in the open lot box and confirms it. */
    static void chooseLot(int item) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null view is enough for the lot list's click handler, and item serves as both position
        // and id.
        dialog.getListView().performItemClick(null, item, item);
        Device.yes();
    }

    @Test
    public void quantityCorrectionByEditCodeAndByIButton() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");
        select(activity, 2);

        // The edit code opens the quantity box, and a second Yes confirms the change.
        Device.scan(activity, "AlraliaEdit:ivan");
        enterQuantity("5");
        Device.yes();

        assertTrue(host.server.log.contains("ivan editrow 9003 5.0 ivan"));
        // The correction is logged as a quantity edit (5 parsed as 5.0) and also marks the row
        // checked.
        assertTrue(host.server.log.contains("ivan checked 9003"));
        assertEquals("5", Device.text(activity, 2, R.id.tv_KolBroj));

        select(activity, 0);
        // A code starting with '?' carries an iButton key, 17 here, which is logged with the
        // quantity.
        Device.scan(activity, "?17");
        enterQuantity("20");
        Device.yes();
        assertTrue(host.server.log.contains("ivan iButton 9001 20.0 17"));
        assertEquals(20, TopArt.arts.get(0).getQuantity(), 0);
    }

    @Test
    public void correctionsThatChangeNothing() throws Exception {
        Device.prepare(host.address, "ivan", "1234", "Picker");
        MainActivity activity = Device.launch();
        Device.scan(activity, "AlraliaPale:P-12");
        // A pallet scan with no order loaded shows a box titled with the scanned code.
        assertEquals("AlraliaPale:P-12\nЗаредете заявка", Device.box());

        shadowOf(activity).clickMenuItem(R.id.action_load);
        Device.yes();
        shadowOf(activity).clickMenuItem(R.id.action_Edit);
        // Edit with no row selected asks for an article first.
        assertEquals("Корекция на количество\nИзберете артикул", Device.box());

        select(activity, 2);
        Device.scan(activity, "AlraliaEdit:ivan");
        enterQuantity("7");
        // A quantity equal to the current one, 7, changes nothing.
        assertTrue(Device.box().startsWith("Няма нужда от промяна"));

        Device.scan(activity, "AlraliaEdit:ivan");
        enterQuantity("седем");
        // A quantity that is not a number is refused, so the stored quantity stays 7.
        assertTrue(Device.box().contains("Не разбирам това количество?"));
        assertEquals(7, TopArt.arts.get(2).getQuantity(), 0);
        // The only log line is the load, so neither refused correction reached the server.
        assertEquals(1, host.server.log.size());
    }

    @Test
    public void addressScanSetsThePlace() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");
        select(activity, 0);

        Device.scan(activity, "Alralia:B-09-9");
        Device.yes();

        // The new place is logged against the article id of row 0 and shown in that row.
        assertTrue(host.server.log.contains("ivan address 101 B-09-9"));
        assertEquals("B-09-9", Device.text(activity, 0, R.id.tv_Address));
    }

    @Test
    public void palletScanSetsTheOrdersPallet() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");

        Device.scan(activity, "AlraliaPale:P-12");
        Device.yes();

        assertEquals("Пале\nПалето е зададено успешно!", Device.box());
        assertTrue(host.server.log.contains("ivan pale 5001 P-12"));
    }

    @Test
    public void logisticLoadsADocumentByItsNumberAndReloadsIt() throws Exception {
        Device.prepare(host.address, "logist", "2222", "Logistic");
        MainActivity activity = Device.launch();

        // For a Logistic user, scanning a document number loads it directly, with no menu step.
        Device.scan(activity, "8100054321");
        assertEquals("З-1025", MainActivity.InvInfo.znum);
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_Art)).getAdapter().getCount());

        activity.findViewById(R.id.btnGo).performClick();
        Device.settle();
        // btnGo drops the done rows, leaving one article; the load from the menu brings back both.
        assertEquals(1, TopArt.arts.size());
        shadowOf(activity).clickMenuItem(R.id.action_load);
        Device.settle();
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_Art)).getAdapter().getCount());

        try (ServerSocket silent = Device.silentHost(0)) {
            // This host accepts but never answers, so the scanned request stays pending.
            Global.SERVER_URL = "127.0.0.1:" + silent.getLocalPort();
            Device.type(activity, "8000012345");
            // Still open means the request was waiting, not failed; leaving the try block closes
            // the host, which ends the request before the final settle.
            assertFalse(silent.isClosed());
        }
        Device.settle();
    }

    @Test
    public void theListSelectsShowsAndDropsDoneRows() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");
        ListView list = activity.findViewById(R.id.lv_Art);

        select(activity, 1);
        assertEquals(R.drawable.btn_green, shadowOf(Device.row(activity, 1).getBackground()).getCreatedFromResId());
        // The selected row gets the green background and the others black.
        assertEquals(R.drawable.btn_black, shadowOf(Device.row(activity, 0).getBackground()).getCreatedFromResId());

        list.getOnItemLongClickListener().onItemLongClick(list, Device.row(activity, 0), 0, 0);
        // A long click shows the article's box, and a click on the document number shows the
        // document box.
        assertTrue(Device.box().startsWith("Вода минерална 1.5л\nArt ID:\t101"));
        activity.findViewById(R.id.tv_Znum).performClick();
        assertTrue(Device.box().startsWith("З-1024\nМагазин Витоша"));

        Device.scan(activity, "3800002000010");
        activity.findViewById(R.id.btnGo).performClick();
        Device.settle();
        assertEquals(3, list.getAdapter().getCount());
        // After the scan and btnGo, both the adapter and the on-screen children drop to 3.
        assertEquals(3, list.getChildCount());
        // The row now at position 1 is a different row and shows unselected.
        assertEquals(R.drawable.btn_black, shadowOf(Device.row(activity, 1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void manualCheckAndUncheck() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");
        select(activity, 0);

        shadowOf(activity).clickMenuItem(R.id.action_Check);
        // A manual mark must first be confirmed in a warning box.
        assertTrue(Device.box().contains("няма да ви бъде платен!"));
        Device.yes();
        assertTrue(TopArt.arts.get(0).getStatus());

        shadowOf(activity).clickMenuItem(R.id.action_Uncheck);
        Device.settle();
        assertFalse(TopArt.arts.get(0).getStatus());
        // Entry 0 is the load; the manual mark is logged as checked2, distinct from a scan's
        // checked, and is followed by the uncheck.
        assertEquals("[ivan checked2 9001, ivan uncheck 9001]", host.server.log.subList(1, 3).toString());
    }

    @Test
    public void lotsFromThePalletAndFromTheArticle() throws Exception {
        MainActivity activity = Device.loaded(host.address, "maria", "3333");
        select(activity, 0);

        shadowOf(activity).clickMenuItem(R.id.action_OtPallet);
        Device.yes();
        chooseLot(0);
        // A lot taken from a pallet shows the lot with the pallet and its quantity in the row.
        assertEquals("2026-12-B\nпале P-07: 40", Device.text(activity, 0, R.id.tv_Lot));

        shadowOf(activity).clickMenuItem(R.id.action_lot);
        // The article's lot list comes from the server, so it must settle before a lot is chosen.
        Device.settle();
        chooseLot(0);
        assertEquals("2026-11-A\nгодна до 2027-05-01", Device.text(activity, 0, R.id.tv_Lot));
        assertTrue(host.server.log.contains("maria setLot 9101 L1032"));
        // Each choice is logged with its own lot id.
        assertTrue(host.server.log.contains("maria setLot 9101 L1031"));
    }

    @Test
    public void doneRowsShowsTheServersCount() throws Exception {
        MainActivity activity = Device.loaded(host.address, "ivan", "1234");
        Device.scan(activity, "3800002000010");

        shadowOf(activity).clickMenuItem(R.id.action_donerows);
        Device.settle();

        // The count shown comes from the server's reply after one scanned row.
        assertEquals("Info\nМаркирани редове: 1", Device.box());
    }

    @Test
    public void aCrashIsLoggedAndSentAtTheNextStart() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        // The password holds '/', a space, '#' and '?', characters that change a URL's meaning
        // unless encoded, yet the crash report must still arrive.
        Device.prepare(host.address, "nadia", "12/34 #5?", "Picker");
        MainActivity activity = Device.launch();

        // The default handler is called directly rather than by throwing, so the crash is recorded
        // while the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String log = activity.getSharedPreferences("picker_pref", Context.MODE_PRIVATE).getString("LOG_FILENAME", "");
        assertTrue(log.contains("IllegalStateException: boom"));

        Device.launch();

        assertTrue(host.server.log.get(host.server.log.size() - 1).contains("IllegalStateException: boom"));
        // The next launch sends the saved crash text to the server and clears the stored log to
        // "".
        assertEquals("", activity.getSharedPreferences("picker_pref", Context.MODE_PRIVATE).getString("LOG_FILENAME", ""));
    }
}
