/*
 * Drives an order-picking screen: the lines of a loaded order are shown in a list, and each
 * scanned code is collected into scannerBarcode and handed to go(). Codes arrive either as key
 * events typed by a keyboard-style scanner through dispatchKeyEvent, or over Bluetooth through
 * btHandler. go() either treats the code as a command prefix (quantity edit, address change,
 * pallet assignment), loads a document for Logistic users, or finds the matching line and marks it
 * through setStatus. Every server action is a DownloadText request whose URL carries the user name
 * and encoded password, and whose JSON reply counts as a refusal when it has a "message" key.
 * TopArt.currentInx is the shared selection that list taps, scans and menu items all read and
 * write, and crashes are logged to a file that onStart uploads.
 */
package com.alralia.picker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    TextView tv_Znum;
    /**
     * Shows TopArt.arts; almost every status, lot or address change ends by invalidating this list
     * so its rows redraw from the shared data.
     */
    static ListView lv_Art;
    TextView tv_Count;
    /**
     * Recreated in every onCreate; a message whose what is 1973 carries one scanned code as a
     * String and is treated exactly like a finished keyboard scan.
     */
    public static Handler btHandler;
    static Activity activity;
    /**
     * Set to this activity in onCreate and used for every dialog, toast, file and request below,
     * including from callbacks that run after the method that started them has returned.
     */
    static Context context;

    /**
     * Saved by onCreateOptionsMenu; showOrder changes the icon of its first item, so it must not
     * be null when an order is shown.
     */
    private Menu menu;
    Toast myToastCustom;

    Bluetooth bt;
    /**
     * Collects the characters of the scan in progress; every exit path of go() resets it to empty
     * so the next scan starts clean.
     */
    String scannerBarcode = "";

    static final int WHO_ERROR_LOG = 9000;
    // a beep's player is released once it has played
    private final MediaPlayer.OnCompletionListener releaseBeep = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };
    /**
     * The platform's handler, saved in onCreate before handlerUEH replaces it, so a crash can
     * still be passed on to it after being logged.
     */
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        activity =this;

        Global.loadSettings(this);

        try {
            // Produces strings like "v.4.2" for versionName "4.2"; the update check below compares
            // the server's reply to this exact string, so the prefix must match what the server
            // sends.
            Global.APP_VERSION =  "v." + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Global.APP_VERSION =  "v.???";
            e.printStackTrace();
        }

        // Runtime permissions exist only from API 23 on, so older devices skip the check; the
        // permissions are then granted at install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String PERMISSIONS[] = {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
            List<String> needPermission = new ArrayList<String>();
            // Collects only the permissions not yet granted, so the request dialog asks for just
            // those.
            for (int i = 0; i < PERMISSIONS.length; i++) {
                String onePermission = PERMISSIONS[i];
                int permissionCheck = PermissionHelper.checkPermission(this, onePermission);

                // Checked one of the permissions.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Box up ungranted permission in List object.
                    needPermission.add(onePermission);
                }
            }
            // If you have ungranted permission
            if (needPermission.size() > 0) {
                String[] array = needPermission.toArray(new String[0]);
                PermissionHelper.requestPermissions(this, array, 0);
                activity.finish();
            }
        }
        // The device's ANDROID_ID is kept globally.
        Global.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Read before replacing: the saved handler is what handlerUEH hands the crash to at the
        // end.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handlerUEH);
        initTitle();

        initComponents();

        // Check for new version
        try {
            // The reply is a version string such as "v.4.3"; any reply that differs from
            // APP_VERSION and holds no "message" text triggers the update notice, while an equal
            // reply shows nothing.
            final DownloadText getversion = new DownloadText("https://updates.example/p4.ver", new DownloadText.OnResult() {
                @Override
                public void OnResult(String result) {
                    if (!result.equals(Global.APP_VERSION) && !result.contains("message")) {
                        Global.messageBox(context, "Info - " + Global.APP_VERSION, "Има нова версия (" + result + ") на програмата.<br>Моля, обновете от менюто <i>'Обновяване'</i>!");
                    }
                }
            });
            // The check runs in the background; its result arrives later through OnResult, after
            // onCreate has finished.
            getversion.execute();
        }catch (Exception e)
        {
            Global.messageBox(context, "Грешка при проверка за нова версия", e.getMessage());
        }

        // Handler for data received over Bluetooth
        btHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                if (msg.what == 1973) {
                    // Any CR and LF are stripped so they don't become part of the code; the value
                    // replaces scannerBarcode rather than appending to it, so a half-typed
                    // keyboard scan is discarded.
                    String text = ((String) msg.obj).replace("\r", "").replace("\n", "");
                    scannerBarcode = text;
                    go();
                    Log.e("ZZZ", "RX2: " + text);
                }
            }
        };
    }
    //------------------
    private Thread.UncaughtExceptionHandler handlerUEH =
            new Thread.UncaughtExceptionHandler() {
                // Builds a report of time, version and user fields plus the stack trace, stores it
                // under the same key onStart reads, shows it as a toast, then passes the crash on.
                public void uncaughtException(Thread t, Throwable e) {
                    // 1. Get info
                    String errorinfo = Global.getDateTime() + "\n" +
                            "version: " + Global.APP_VERSION + "\n" +
                            "user: " + Global.UserInfo.g_UserName + "\n" +
                            "agent: " + Global.UserInfo.g_FullName + "\n" +
                            "custname: " + Global.UserInfo.g_CustName + "\n\n" +
                            Log.getStackTraceString(e);

                    // 2. save LOG
                    Global.writeToFile(context, "LOG_FILENAME", errorinfo);
                    // 3. User message
                    myToast(Log.getStackTraceString(e));
                    Log.e("zzz", Log.getStackTraceString(e));
                    // 4. do defaultbehaviour (stop app)
                    if (androidDefaultUEH != null) {
                        // Handing the crash to the saved handler lets the platform end the process
                        // as it normally would; the null check covers a device that had no default
                        // handler set.
                        androidDefaultUEH.uncaughtException(t, e);
                    }
                }
            };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bluetooth is reconnected on every start, paired with closeBT in onStop, so the scanner
        // link lives only while the screen is visible.
        Global.checkAdditionalSoftware(context);

        connetToBluetooth();

        // A non-empty log is uploaded only when the device is online; the file is cleared only
        // when the reply is exactly "done", so a failed upload is tried again on the next start.
        String log = Global.readFromFile(context, "LOG_FILENAME");
        if (log.length() > 0) {
            if (new InternetTest().isConnected(context)) {

                String encodedLog = "";
                try {
                    // The log is URL-encoded because it travels as the txt query parameter; if
                    // encoding fails the request still goes out with an empty txt.
                    encodedLog = URLEncoder.encode(log, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Same URL shape as every server call here: MAIN_URL, user name, encoded password,
                // then the endpoint and its arguments.
                String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/errorLog/?txt=" + encodedLog;
                new DownloadText(url, new DownloadText.OnResult() {
                    @Override
                    public void OnResult(String result) {
                        if (result.equals("done")) {
                            Global.writeToFile(context, "LOG_FILENAME", "");
                        }
                    }
                }).execute();
            }
        }
    }

    @Override
    protected void onStop() {
        // The Bluetooth link is closed before the activity stops; an IOException here is only
        // printed.
        if (bt!=null){ try { bt.closeBT(); } catch (IOException e) { e.printStackTrace();} }
        super.onStop();
    }

    // =========================================================================================================
    private void initTitle() {
        // getActionBar() returns null when the theme has no action bar, in which case the title is
        // left alone.
        if (this.getActionBar() != null) {
            // Called again after a login, so the title and subtitle always reflect the current
            // Global.UserInfo.
            getActionBar().setTitle("Picker " + Global.APP_VERSION + "       .: " + Global.UserInfo.g_UserName + " :.");
            getActionBar().setSubtitle(Global.UserInfo.g_UserClass + ": " + Global.UserInfo.g_FullName + " / " + Global.UserInfo.g_CustName);
            if (Global.UserInfo.g_UserClass.equals("Logistic"))
                getActionBar().setIcon(R.drawable.ic_download);
        }
    }

    private void initComponents()
    {
        tv_Znum = findViewById(R.id.tv_Znum);
        // Tapping the order number shows the order summary from InvInfo; all its fields are empty
        // strings until showOrder has filled them.
        tv_Znum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.messageBox(context, InvInfo.znum,
                        "<b>" + InvInfo.cust + "</b><br>" +
                                "<i>" + InvInfo.adres + "</i><br><br>" +
                                "документ №: " + InvInfo.num + " - " + InvInfo.suma + " лв.<br>" +
                                "стекове/кашони: " + InvInfo.kol2 + "<br>" +
                                "редове за правене: <b>" + InvInfo.count + "</b><i> от " + InvInfo.rows);
            }
        });

        lv_Art = findViewById(R.id.lv_Art);
        // Single choice mode lets the list mark one row; the picking logic itself tracks the
        // chosen line through TopArt.currentInx.
        lv_Art.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        lv_Art.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore invalid positions
                if (position < 0) return false;

                // The details popup computes the line total as quantity times price, for example 3
                // × 1.50 = 4.50 shown with two decimals.
                TopArt.Art art = TopArt.arts.get(position);
                String artInfo = "Art ID:\t<b>" + art.getId() + "</b><br>" +
                                "Адрес:\t<b>" + art.getAddress() + "</b><p>" +

                                "количество:\t<b>" + Global.doubleToStr(art.getQuantity(), 2, true) + "</b> " + art.getMere1() + "<br>" +
                                "разфасовка:\t<b>" + Global.doubleToStr(art.getRazf(), 2, true) + "</b> " + art.getMere1() + " в " + art.getMere2() + "<p>" +

                                "наличност:\t<b>" + Global.doubleToStr(art.getNal(), 2, true) + "</b> " + art.getMere1() + "<p>" +
                                "ед. цена: &nbsp;\t<b>" + Global.doubleToStr(art.getPrice(), 2, false) + "</b> лв.<br>" +
                                "обща сума:\t<b>" + Global.doubleToStr(art.getQuantity() * art.getPrice(), 2, false) + "</b> лв.<p>" +

                                "партида:\t<b>" + art.getLotName() + "</b><p>" +
                                "баркод:\t" + art.barcodeToString();

                Global.messageBox(context, art.getName(), artInfo);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        lv_Art.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped row as the current line, which the menu actions and go() act
                // on.
                TopArt.currentInx = position;
                Log.d("zzz", "new pos -> " + position);
                // Redraws every row so the new current index can be shown.
                lv_Art.invalidateViews();
            }
        });

        Button btnGo = findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the finished lines from TopArt.arts, then redraws on a posted runnable so
                // it happens after the current UI event.
                TopArt.removeDone();
                lv_Art.post(new Runnable() {
                    @Override public void run() {
                        lv_Art.invalidateViews();
                    }
                });
            }
        });
        //-----------------
        tv_Count = findViewById(R.id.tv_Count);

        // Set custom view to Toast
        LayoutInflater inflater = getLayoutInflater();
        // The toast layout must have a LinearLayout root whose first child is a TextView, because
        // myToast casts to both.
        View layout = inflater.inflate(R.layout.mytoast, null);

        // За да покажем custom toast-a
        myToastCustom = new Toast(context);
        myToastCustom.setView(layout);
        myToastCustom.setGravity(Gravity.CENTER, 0, 0);
        myToastCustom.setDuration(Toast.LENGTH_LONG);
    }

    // =========================================================================================================
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only Enter and keys that produce a character are treated as scanner input; other keys
        // keep their normal behaviour.
        if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER && event.getUnicodeChar() <= 0) {
            return super.dispatchKeyEvent(event); // back, volume and the other keys that a scan has none of
        }
        // Scanner keys are handled on ACTION_UP only, so each key counts once; their ACTION_DOWN
        // events are still consumed by the return below.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { // KEYCODE_ENTER == 66
                go();
            } else {
                if (event.getUnicodeChar() > 0) {
                    // A scan of "4", "2" and Enter builds "4" then "42" here, and the Enter
                    // releases it to go().
                    scannerBarcode += (char) event.getUnicodeChar();
                }
            }
        }
        // Consuming the scanner keys keeps them out of focused views, so a scan never types into
        // the list or dialogs.
        return true;
    }

    private void check_uncheck(final  boolean check) {
        // Warns to plug in at 15% or less while unplugged, and to unplug at 99% or more while
        // charging; these checks run before the selection guard, so they appear even with no line
        // chosen.
        boolean batteryIsConnected = Global.getBatteryIsConnected(context);
        int batteryPercentage = Global.getBatteryPercentage(context);
        if (!batteryIsConnected && batteryPercentage <=15) {
            Global.messageBox(context, "Батерия " + String.valueOf(batteryPercentage) + "%", "ВКЛЮЧИ захранването на таблета");
        }
        if (batteryIsConnected && batteryPercentage >= 99) {
            Global.messageBox(context, "Батерия " + String.valueOf(batteryPercentage) + "%", "ИЗКЛЮЧИ захранването на таблета");
        }

        // With no current line there is nothing to mark, and scannerBarcode is left as it is.
        if (TopArt.currentInx < 0) return;

        // Manual marking sends "checked2" rather than the "checked" a scan sends, while setStatus
        // treats both as marking the line done.
        if (check) {
            setStatus("checked2");
        } else {
            setStatus("uncheck");
        }
        lv_Art.post(new Runnable() {
            @Override public void run() {
                lv_Art.invalidateViews();
            }
        });
        scannerBarcode = "";
    }

    // =========================================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so showOrder can swap the first item's icon when an order needs lots.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_bluetooth:
                connetToBluetooth();
                return true;

            case R.id.action_load:
                loadOrder();
                return true;

            case R.id.action_Check:
                // Logistic users mark a line at once; every other class first sees a warning that
                // a manual mark won't be paid and marks only on confirmation.
                switch (Global.UserInfo.g_UserClass) {
                    case "Logistic":
                        check_uncheck(true);
                    break;
                    default:
                        Global.myDialog(context, "Внимание!",
                                "Ако маркирате реда ръчно този <br>" +
                                        "<font color=red> няма да ви бъде платен!</font><br>" +
                                        "Желаете ли да маркирате ръчно?",
                                new Global.OnDialogResult() {
                                    public void OnDialogResult(boolean result) {
                                        if (result) {
                                            check_uncheck(true);
                                        }
                                    }
                                });
                    break;
                }
                return true;

            case R.id.action_Uncheck:
                check_uncheck(false);
                return true;

            case R.id.action_OtPallet:
            {
                // Picking from a pallet needs a current line; without one, the user is prompted
                // and the pending scan is cleared.
                if (TopArt.currentInx < 0) {
                    Global.messageBox(context, "Взето от пале", "Изберете артикул");
                    scannerBarcode = "";
                    return true;
                }
                final TopArt.Art art = TopArt.arts.get(TopArt.currentInx);
                // Also covers a null entry at the current index.
                if (art == null) {
                    Global.messageBox(context, "Взето от пале", "Изберете артикул");
                    scannerBarcode = "";
                    return true;
                }

                // The question shows the line's quantity with three decimals; getFromPallet runs
                // only when the user confirms.
                Global.myDialog(context, "Внимание!",
                        "Взехте ли <b>" + Global.doubleToStr(art.getQuantity(), 3, true) + " бр.</b> от<br><font color=red>" + art.getName() + "</font><br>" +
                                "директно от пале, а не от зоната за събиране?",
                        new Global.OnDialogResult() {
                            public void OnDialogResult(boolean result) {
                                if (result) {
                                    getFromPallet();
                                }
                            }
                });

            }
            return true;

            case R.id.action_Edit:
                // Reuses the scanned-edit path in go(), with the current user name as the editor
                // recorded by the server.
                scannerBarcode = "AlraliaEdit:" + Global.UserInfo.g_UserName;
                go();
                return true;

            case R.id.action_update:
                try {
                    // get() waits for the download task to finish, so the APK file is in place
                    // before the installer intent opens it; any failure is only printed.
                    new DownloadPng(context, "Version test", "https://updates.example/", Global.FOLDER_Picker).execute("p4.apk").get();
                    File file = new File(Global.FOLDER_Picker + "p4.apk");
                    Uri apkUri = Uri.fromFile(file);
                    Intent intentApk = new Intent(Intent.ACTION_VIEW);
                    intentApk.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    context.startActivity(intentApk);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case R.id.action_login:
                // The title is refreshed whatever the login result, so it shows whichever user is
                // now stored.
                new LoginDialog(context, new LoginDialog.OnResult() {
                    @Override
                    public void OnResult(boolean isLogged) {
                        initTitle();
                    }
                }).show();
                return true;

            case R.id.action_donerows:
                try {
                    // The reply's "message" is shown on refusal, otherwise its "done" text; a
                    // reply that is not JSON is reported through the JSONException branch.
                    String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/doneRows/";
                    new DownloadText(url, new DownloadText.OnResult() {
                        @Override
                        public void OnResult(String result) {
                            try {
                                JSONObject jObject = new JSONObject(result);
                                if (jObject.has("message")) {
                                    Global.messageBox(context, "Info", jObject.getString("message"));
                                } else {
                                    Global.messageBox(context, "Info", jObject.getString("done"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Global.messageBox(context, "Error get (done rows)", e.getMessage());
                            }
                        }
                    }).execute();
                } catch (Exception e) {
                    Global.messageBox(context, "Error get Info (done rows)", e.getMessage());
                }
                return true;

            case R.id.action_lot:
                try {
                    // Same current-line guard as the pallet action; the selected line's id is sent
                    // to fetch its lots.
                    if (TopArt.currentInx < 0) {
                        Global.messageBox(context, "Корекция на количество", "Изберете артикул");
                        scannerBarcode = "";
                        return true;
                    }
                    final TopArt.Art art = TopArt.arts.get(TopArt.currentInx);
                    if (art == null) {
                        Global.messageBox(context, "Корекция на количество", "Изберете артикул");
                        scannerBarcode = "";
                        return true;
                    }

                    String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/getLot/" + art.getId();
                    new DownloadText(url, new DownloadText.OnResult() {
                        @Override
                        public void OnResult(String result) {
                                try {
                                    JSONObject jObject = new JSONObject(result);
                                    if (jObject.has("message")) {
                                        Global.messageBox(context, "Info", jObject.getString("message"));
                                    } else {
                                        // The "lots" value is a '^'-separated string that
                                        // selectLot turns into the choice list.
                                        selectLot(art, jObject.getString("lots"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Global.messageBox(context, "Error getLot", e.getMessage());
                                }
                        }
                    }).execute();
                } catch (Exception e) {
                    Global.messageBox(context, "Error getLot", e.getMessage());
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Relies on TopArt.currentInx being a valid index; it is called only after the pallet action
     * checked that. The reply's "getFromPallet" value has the lot-string format and opens the same
     * lot chooser.
     */
    private void getFromPallet() {
        try {
            final TopArt.Art art = TopArt.arts.get(TopArt.currentInx);
            String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/getFromPallet/" + art.getIdsch();
            new DownloadText(url, new DownloadText.OnResult() {
                @Override
                public void OnResult(String result) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        if (jObject.has("message")) {
                            Global.messageBox(context, "Info", jObject.getString("message"));
                        } else {
                            selectLot(art, jObject.getString("getFromPallet"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Global.messageBox(context, "Error getFromPallet", e.getMessage());
                    }
                }
            }).execute();
        } catch (Exception e) {
            Global.messageBox(context, "Error getFromPallet", e.getMessage());
        }
    }

    void selectLot(final TopArt.Art art, String jsonLots) {
        final ArrayList<String> lotName = new ArrayList<>();
        final ArrayList<String> lotId =new ArrayList<>();

        // Lots arrive as "id|name|extra" entries joined by '^'.
        String[] tempLotsArray = jsonLots.split("\\^");
        for(String lotEntry : tempLotsArray) {
            try {
                // Appending "||dummi" guarantees at least three parts: "12|L7|5" gives id "12" and
                // label "L7\n5", while a bare "12" gives id "12" and label "\ndummi".
                String[] lotParts = (lotEntry+"||dummi").split("\\|");
                lotId.add(lotParts[0]);
                lotName.add(lotParts[1] + "\n" + lotParts[2]);

            } catch (Exception e) {
                Global.messageBox(context, "Възникна проблем...", e.getMessage()+"<br>"+lotEntry);
                e.printStackTrace();
                // Any entry that fails to parse stops the whole chooser, showing the error and the
                // entry.
                return;
            }
        }

        // A one-element array lets the anonymous listener change the choice while the variable
        // itself stays final.
        final int[] selectedItem = new int[1];

        // Initialize alert builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set title
        builder.setTitle("Партида за " + art.getName());
        // Init adapter
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.select_dialog_singlechoice, lotName);
        // set single choice items
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                selectedItem[0] = position;
            }
        });

        // set positive button
        builder.setPositiveButton("Окей", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                try {
                    // The line's idsch and the chosen lot id are sent; the local line is updated
                    // only after the server accepts.
                    String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/setLot/" + art.getIdsch() + "/" + lotId.get(selectedItem[0]);
                    new DownloadText(url, new DownloadText.OnResult() {
                        @Override
                        public void OnResult(String result) {
                                try {
                                    JSONObject jObject = new JSONObject(result);
                                    if (jObject.has("message")) {
                                        Global.messageBox(context, "Грешка", jObject.getString("message"));
                                    } else {
                                        // Id and label are taken from the same index, so the
                                        // displayed lot always matches the one sent.
                                        art.setLotId(lotId.get(selectedItem[0]));
                                        art.setLotName(lotName.get(selectedItem[0]));
                                        lv_Art.invalidateViews();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Global.messageBox(context, "Error get (done rows)", e.getMessage());
                                }
                        }
                    }).execute();
                } catch (Exception e) {
                    Global.messageBox(context, "Error getLot", e.getMessage());
                }

            }
        });
        // set negative button
        builder.setNegativeButton("Отказ", null);
        // show dialog
        builder.show();
    }
    //--------------------
    // BlueTooth
    private void connetToBluetooth() {
        // Reconnect to the Bluetooth device
        if (bt!=null){ try { bt.closeBT(); } catch (IOException e) { e.printStackTrace();} }
        // Any earlier connection was closed above, so only one Bluetooth object is open at a time.
        bt = new Bluetooth(context);

        // findBT must succeed before openBT is tried; on either failure bt becomes null, so onStop
        // and the next reconnect skip closeBT.
        if (bt.findBT()){
            Log.e("ZZZ", "Bluetooth Device Found");
            try {
                bt.openBT();
                myToast("OK");
            } catch (IOException e) {
                bt = null;
                Global.messageBox(context, "Bluetooth Error 1", "Неуспешно свързване към: '" + Global.UserInfo.g_MUB + "'");
                e.printStackTrace();
            }
        }else{
            Log.e("ZZZ", "Bluetooth Device Not Found 2");
            bt = null;
            Global.messageBox(context, "Bluetooth Error", "Неуспешно свързване към: '" + Global.UserInfo.g_MUB + "'");
        }
    }

    // =========================================================================================================
    private void loadOrder() {
        // Logistic
        if (Global.UserInfo.g_UserClass.equals("Logistic")) {
            // Logistic users reload by feeding the current document number back through go(); with
            // no document loaded nothing happens.
            if (InvInfo.num.length() <= 0) return;
            scannerBarcode = InvInfo.num;
            go();
            return;
        }

        Global.myDialog(context, "Презареждане", "Желаете ли да заредите заявка?", new Global.OnDialogResult() {
            public void OnDialogResult(boolean result) {
                if (result) {
                    try {
                        String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/get/" ;
                        new DownloadText(url, new DownloadText.OnResult() {
                            @Override
                            public void OnResult(String result) {
                                // Any reply containing "error" in any letter case is shown raw
                                // instead of being parsed as an order.
                                if (result.toLowerCase().contains("error")) {
                                    Global.messageBox(context, "Error loadOrder:get", result);
                                } else {
                                    showOrder(result);
                                }
                            }
                        }).execute();

                    } catch (Exception e) {
                        Global.messageBox(context, "Error loadOrder", e.getMessage());
                    }
                }
            }
        });
    }

    private int artSearchByCode(String barcode) {
        int res = -1;
        for(int i= 0; i < TopArt.arts.size(); i++) {
            TopArt.Art art = TopArt.arts.get(i);
            int box = art.barcodeGetBox(barcode);
            // barcodeGetBox returns a non-negative value when the code belongs to this line.
            if (box >= 0) {
                if (!art.getStatus()) {
                    res = i;
                    break;
                }
                res = i;
            }
        }
        return res;
    }

    // =========================================================================================================
    public static class InvInfo {
        public static String idFakk="";
        public static String num = "";
        public static String adres = "";
        public static String cust = "";
        public static String suma = "";
        public static String znum = "";
        public static String count = "";
        public static String rows = "";
        public static String kol2 = "";
        public static String needLots = "";
    }
    /**
     * Fills InvInfo and the header views from the reply, then rebuilds TopArt.arts from the same
     * JSON and attaches a fresh adapter; a reply with "message" is shown and nothing changes.
     */
    void showOrder(String jsonString) {
        try {
            JSONObject jObject = new JSONObject(jsonString);
            if (jObject.has("message")) {
                Global.messageBox(context, "Error showOrder:json", jObject.getString("message"));
                return;
            }


            // "inv" holds the order header as a JSON string, so it is parsed a second time.
            JSONObject zObject = new JSONObject(jObject.getString("inv"));

            InvInfo.num = zObject.getString("num");
            InvInfo.idFakk = zObject.getString("id");
            InvInfo.adres = zObject.getString("adres");
            InvInfo.cust = zObject.getString("cust");
            InvInfo.suma = zObject.getString("suma");
            InvInfo.znum = zObject.getString("znum");
            InvInfo.count = zObject.getString("count");
            InvInfo.rows = zObject.getString("rows");
            InvInfo.kol2 = zObject.getString("kol2");
            InvInfo.needLots = zObject.getString("lots");

            // An order needing lots gets an orange header and a different first-menu icon; any
            // other value gets the blue header.
            if (InvInfo.needLots.equals("Y")) {
                findViewById(R.id.lt_Invoice).setBackgroundResource(R.drawable.btn_orange);
                menu.getItem(0).setIcon(R.drawable.ic_label);// Tags
            } else {
                findViewById(R.id.lt_Invoice).setBackgroundResource(R.drawable.btn_blue);
                menu.getItem(0).setIcon(R.drawable.ic_label16gr);
            }


            tv_Znum.setText(InvInfo.znum);
            ((TextView) findViewById(R.id.tv_Inv)).setText(InvInfo.cust);
            // count is read as an int here; a non-numeric value throws and lands in the catch
            // below.
            tv_Count.setText("брой редове: " + zObject.getInt("count"));

            // The selection is cleared before the lines are replaced, so no index from the old
            // order is used on the new one.
            TopArt.currentInx = -1;
            TopArt.parseJson(context, jsonString);
            TopArt.ArtAdapter adapter = new TopArt.ArtAdapter(context, R.layout.art_list_row, TopArt.arts);
            // attach custom adapter
            lv_Art.setAdapter(adapter);
            lv_Art.invalidateViews();

        } catch (JSONException e) {
            Global.messageBox(context, "Error showOrder", e.getMessage());
        }
    }

    // =========================================================================================================
    void go () {
        boolean factQuantityByIButton = false;
            // A code starting with "?" comes from an iButton; each "?" becomes "AlraliaEdit:", so
            // "?u1" becomes "AlraliaEdit:u1" and the edit is sent to the iButton endpoint instead
            // of editrow.
            if (scannerBarcode.startsWith("?")) { // Вариант за изход от IButton
            scannerBarcode = scannerBarcode.replace("?", "AlraliaEdit:");
            factQuantityByIButton = true;
        }
        if (scannerBarcode.contains("AlraliaEdit:")) { // Корекция на количеството
            if (TopArt.currentInx < 0) {
                Global.messageBox(context, "Корекция на количество", "Изберете артикул");
                scannerBarcode = "";
                return;
            }
            final TopArt.Art art = TopArt.arts.get(TopArt.currentInx);
            if (art == null) {
                Global.messageBox(context, "Корекция на количество", "Изберете артикул");
                scannerBarcode = "";
                return;
            }
            // Whatever follows the prefix is the editor name, for example "u1" from
            // "AlraliaEdit:u1".
            final String whoEditThis = scannerBarcode.replace("AlraliaEdit:", "");
            // Copied to a final local so the nested dialog callbacks can read it.
            final boolean finalFactQuantityByIButton = factQuantityByIButton;

            String info = "Art Id: <b>" + art.getId() + "<p>" + art.getName() + "</b>" +
                                "<p>Количество:\t<font color=blue><b>" + Global.doubleToStr(art.getQuantity(), 3, true) + "</b></font>";
            Global.myInputDialog(context, "Промяна на количеството", info, art.getQuantity(), new Global.OnInputDialogResult() {
                public void OnInputDialogResult(final Double quantity) {
                    // A null quantity means the input dialog was cancelled.
                    if (quantity != null) {
                        // An unchanged quantity is rejected before any confirmation or request.
                        if (art.getQuantity() == quantity) {
                            Global.messageBox(context, "Няма нужда от промяна", "Новото и старото количество са еднакви!");
                            return;
                        }

                        String info = "Art Id: <b>" + art.getId() + "<p>" + art.getName() + "</b>" +
                                "<p>Промяна:<br>\t" +
                                "старо количество: " + Global.doubleToStr(art.getQuantity(), 3, true) + "<p>" +
                                "\tново количество : <font color=red><b>" + Global.doubleToStr(quantity, 3, true) + "</b></font>";
                        Global.myDialog(context, "Внимание! Промяна на Количеството", info, new Global.OnDialogResult() {
                            public void OnDialogResult(boolean result) {
                                if (result) {
                                    try {
                                        // The request sends idsch, new quantity and editor joined
                                        // by '=', for example "/editrow/" + idsch + "=5.0=u1".
                                        String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) +
                                                (finalFactQuantityByIButton ? "/iButton/" : "/editrow/")
                                                + art.getIdsch()+ "="+ quantity.toString() + "=" + whoEditThis;
                                        new DownloadText(url, new DownloadText.OnResult() {
                                            @Override
                                            public void OnResult(String result) {
                                                try {
                                                    JSONObject jObject = new JSONObject(result);
                                                    if (jObject.has("message")) {
                                                        Global.messageBox(context, "Промяна на Количеството", jObject.getString("message"));
                                                        return;
                                                    } else {
                                                        Global.messageBox(context, "Промяна на Количеството", jObject.getString("done"));
                                                        // After the server accepts, the local quantity is
                                                        // updated and setStatus("checked") also marks the
                                                        // line done.
                                                        art.setQuantity(quantity);
                                                        setStatus("checked");
                                                        lv_Art.post(new Runnable() {
                                                            @Override public void run() {
                                                                lv_Art.invalidateViews();
                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Global.messageBox(context, "Промяна на Количеството", e.getMessage());
                                                }
                                            }
                                        }).execute();
                                    } catch (Exception e) {
                                        Global.messageBox(context, "Error set quantity", e.getMessage());
                                    }
                                }
                            }
                        });
                    }
                }
            });

            // Cleared right away, while the dialogs are still open; the callbacks hold their own
            // copies of the values they need.
            scannerBarcode = "";
            return;
        }

        // "Alralia:" followed by a new address reassigns the current line's address after
        // confirmation.
        if (scannerBarcode.contains("Alralia:")) { // Промяна на адрес
            // Коректция на адреса
            if (TopArt.currentInx < 0) {
                Global.messageBox(context, scannerBarcode, "Изберете артикул");
                scannerBarcode = "";
                return;
            }
            final TopArt.Art art = TopArt.arts.get(TopArt.currentInx);
            if (art == null) {
                Global.messageBox(context, scannerBarcode , "Изберете артикул");
                scannerBarcode = "";
                return;
            }

            final String newAdress = scannerBarcode.replace("Alralia:", "");
            String info = "Art Id: <b>" + art.getId() + "<p>" + art.getName() + "</b>";
            info += "<p>Адрес:<br>\t" +
                    "стар:" + art.getAddress() + "<p>" +
                    "\tнов : <b>" + newAdress + "</b>";

            Global.myDialog(context, "Промяна на адрес", info, new Global.OnDialogResult() {
                public void OnDialogResult(boolean result) {
                    if (result) {
                        try {
                            // The line id and new address are joined by '='; the local address
                            // changes only after the server accepts.
                            String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/address/" + art.getId() + "=" + newAdress;
                            new DownloadText(url, new DownloadText.OnResult() {
                                @Override
                                public void OnResult(String result) {
                                    try {
                                        JSONObject jObject = new JSONObject(result);
                                        if (jObject.has("message")) {
                                            Global.messageBox(context, "Промяна на адрес", jObject.getString("message"));
                                            return;
                                        }
                                        Global.messageBox(context, "Промяна на адрес", "Новият адрес е зададен успешно!");
                                        art.setAddress(newAdress);
                                        lv_Art.invalidateViews();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Global.messageBox(context, "Промяна на адрес", e.getMessage());
                                    }
                                }
                            }).execute();
                        } catch (Exception e) {
                            Global.messageBox(context, "Error set address", e.getMessage());
                        }
                    }
                }
            });

            scannerBarcode = "";
            return;
        }

        // "AlraliaPale:" followed by a pallet code assigns that pallet to the whole loaded order,
        // so it needs an order rather than a current line.
        if (scannerBarcode.contains("AlraliaPale:")) { // Задание на пале
            if (InvInfo.idFakk.length() <= 0) {
                Global.messageBox(context, scannerBarcode, "Заредете заявка");
                scannerBarcode = "";
                return;
            }

            final String newPale = scannerBarcode.replace("AlraliaPale:", "");
            String info = "Заявка: <b>" + InvInfo.znum + "<p>";
            info += "<p>Пале : <b>" + newPale + "</b>";

            Global.myDialog(context, "Задаване на пале", info, new Global.OnDialogResult() {
                public void OnDialogResult(boolean result) {
                    if (result) {
                        try {
                            String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/pale/" + InvInfo.idFakk + "=" + newPale;
                            new DownloadText(url, new DownloadText.OnResult() {
                                @Override
                                public void OnResult(String result) {
                                    try {
                                        JSONObject jObject = new JSONObject(result);
                                        if (jObject.has("message")) {
                                            Global.messageBox(context, "Пале", jObject.getString("message"));
                                            return;
                                        }
                                        Global.messageBox(context, "Пале", "Палето е зададено успешно!");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Global.messageBox(context, "Пале", e.getMessage());
                                    }
                                }
                            }).execute();
                        } catch (Exception e) {
                            Global.messageBox(context, "Error set pale", e.getMessage());
                        }
                    }
                }
            });

            scannerBarcode = "";
            return;
        }

        if (Global.UserInfo.g_UserClass.equals("Logistic")) {
            // A 10-character code starting with "80", "81" or "08", for example "8012345678", is a
            // document number and loads that document instead of being searched among the lines.
            if (scannerBarcode.length() == 10) {
                // logistic
                // Това е номера на документа
                if (scannerBarcode.substring(0, 2).equals("80") ||
                        scannerBarcode.substring(0, 2).equals("81") ||
                        scannerBarcode.substring(0, 2).equals("08")) {
                    // The old number is cleared before the new document is requested; showOrder
                    // sets it again from the reply.
                    InvInfo.num = "";
                    nolack_doc(scannerBarcode);
                    // The adapter is rebuilt at once over the current TopArt.arts; showOrder
                    // attaches another one when the reply arrives.
                    lv_Art.post(new Runnable() {
                        @Override public void run() {
                            TopArt.ArtAdapter adapter = new TopArt.ArtAdapter(context, R.layout.art_list_row, TopArt.arts);
                            // attach custom adapter
                            lv_Art.setAdapter(adapter);
                            lv_Art.invalidateViews();
                        }
                    });
                    scannerBarcode = "";
                    return;
                }
            }
        }

        // The lookup result becomes the current line; -1 means the code is not in this order.
        TopArt.currentInx = artSearchByCode(scannerBarcode);
        if (TopArt.currentInx < 0) {
            // Copied before scannerBarcode is cleared, so the callback can still name the code.
            final String barcode = scannerBarcode;
            try {
                String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/getAddress/" + scannerBarcode;
                // The server's reply is shown only as extra text in the not-found notice; no line
                // changes.
                new DownloadText(url, new DownloadText.OnResult() {
                        @Override
                        public void OnResult(String result) {
                            try {
                                JSONObject jObject = new JSONObject(result);
                                if (jObject.has("message")) {
                                    Global.messageBox(context, "Здравей!", "Баркод '<b>"+barcode+"</b>' го няма в заявката!<br><br>" + jObject.getString("message"));
                                } else {
                                    Global.messageBox(context, "Здравей!", "Баркод '<b>"+barcode+"</b>' го няма в заявката!<br><br>нещо се обърка?!");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                }).execute();
            } catch (Exception e) {
                Global.messageBox(context, "Error get Address", e.getMessage());
            }
            // The error beep plays at once, without waiting for the server's answer.
            if (Global.SETTING_BarcodeBeepErr) {
                MediaPlayer beep = MediaPlayer.create(getApplicationContext(), R.raw.beep_err);
                beep.setOnCompletionListener(releaseBeep);
                beep.start();
            }
            scannerBarcode = "";
            return;
        }

        // A found code marks its line; setStatus warns instead when the line is already marked or
        // virtual.
        setStatus("checked");
        lv_Art.post(new Runnable() {
            @Override public void run() {
                lv_Art.invalidateViews();
            }
        });
        scannerBarcode = "";

    }

    private void movePos() {
        final int firstpos = lv_Art.getFirstVisiblePosition() + 1;
        final int lastpos = lv_Art.getLastVisiblePosition() - 1;
        if (TopArt.currentInx < firstpos || TopArt.currentInx > lastpos) {
            lv_Art.post(new Runnable() {
                @Override public void run() {
                    lv_Art.requestFocus();
                    lv_Art.setSelection(TopArt.currentInx);
                    lv_Art.smoothScrollToPosition(TopArt.currentInx);
                }
            });
        }
    }

    /**
     * The reply is passed straight to showOrder, which also handles a "message" refusal.
     */
    private void nolack_doc(final String barcode) {
        try {
            String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/"+Uri.encode(Global.UserInfo.g_Password)+"/nolack_doc/" + barcode + "/" ;
            new DownloadText(url, new DownloadText.OnResult() {
                @Override
                public void OnResult(String result) {
                    showOrder(result);
                }
            }).execute();
        } catch (Exception e) {
            Global.messageBox(context, "Error send command: nolack_doc", e.getMessage());
        }
    }

    /**
     * command is also the endpoint name: "checked" and "checked2" mark the line done, "uncheck"
     * clears it. The OK beep plays before any check, so it also sounds for virtual or
     * already-marked lines.
     */
    private void setStatus(final String command) {
        if (Global.SETTING_BarcodeBeepOk) {
            MediaPlayer beep = MediaPlayer.create(getApplicationContext(), R.raw.beep_ok);
            beep.setOnCompletionListener(releaseBeep);
            beep.start();
        }
        try {
            // With TopArt.currentInx at -1 this get throws and the outer catch shows the error.
            final TopArt.Art art = TopArt.arts.get(TopArt.currentInx);
            // Virtual lines are only scrolled to; nothing is sent.
            if (art.getVirtual()) {
                movePos();
                Global.messageBox(context, "Внимание!", art.getName() + "<br><b> Няма нужда от маркиране. Virtual!");
                return;
            }
            // The toast shows the quantity to pick, with two decimals.
            myToast(Global.doubleToStr(art.getQuantity(), 2, true));
            // A second scan of a marked line only warns; unchecking a marked line is allowed.
            if (art.getStatus() && (command.equals("checked") || command.equals("checked2"))) {
                movePos(); // за да се уцелим в текущата позиция
                Global.messageBox(context, "Внимание!", art.getName() + "<br><b> вече е маркиран!");
                return;
            }

            String url = Global.getMAIN_URL() + Global.UserInfo.g_UserName + "/" + Uri.encode(Global.UserInfo.g_Password) + "/" + command + "/" + art.getIdsch() + "/";
            new DownloadText(url, new DownloadText.OnResult() {
                @Override
                public void OnResult(String result) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        if (jObject.has("message")) {
                            Global.messageBox(context, "Error setStatus:json", jObject.getString("message"));
                            // On refusal the selection is cleared, so later actions must choose a
                            // line again.
                            TopArt.currentInx = -1;
                            return;
                        }
                        // Only after the server accepts does the local status change, true for
                        // either check command and false for "uncheck".
                        art.setStatus(command.equals("checked") || command.equals("checked2"));
                        movePos(); // за да се уцелим в текущата позиция
                        // A "count" reply is the number of lines still to do, and 0 shows the
                        // finish notice.
                        if (jObject.has("count")) {
                            int remaining = jObject.getInt("count");
                            tv_Count.setText("остават: " + remaining);
                            if (remaining == 0) {
                                Global.messageBox(context, "Finish", "Готово!");
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        Global.messageBox(context, "Error setStatus:Download", e.getMessage());
                    } finally {
                        lv_Art.invalidateViews();
                    }
                }
            }).execute();
        } catch (Exception e) {
            Global.messageBox(context, "Error setStatus", e.getMessage());
        }
    }
    void myToast(String text) {
        // Does nothing until initComponents has built the toast; the text goes into the first
        // child of the toast's layout.
        if (myToastCustom != null) {
            LinearLayout toastLayout = (LinearLayout) myToastCustom.getView();
            TextView tv = (TextView) toastLayout.getChildAt(0);
            tv.setText(text);
            myToastCustom.show();
        }
    }
}
