/*
 * Shows the login form, pre-filled from the saved settings, and checks the entered credentials
 * against the server. On login, the typed server goes into Global.SERVER_URL and the user URL is
 * requested. The JSON reply then either shows an error or, when its deviceId matches this device,
 * fills Global.UserInfo, saves all settings and reports success to the caller before closing. A
 * logout button clears the stored password after confirmation, and a checkbox also starts a
 * download of vendor images.
 */
package com.alralia.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog {

    public EditText et_UserName, et_Password, et_Server;

    /**
     * Called with true after a successful login, just before the dialog closes; the shown code
     * never passes false.
     */
    public interface OnResult {
        void OnResult(boolean changed);
    }
    public CheckBox cb_LoadLogos, cb_BarcodeBeepOk, cb_BarcodeBeepErr;

    public LoginDialog(final Context context, final OnResult callBack) {
        super(context);
        setContentView(R.layout.dialog_login);
        setTitle("Login");

        TextView tv_info = findViewById(R.id.tv_Info);
        StringBuilder sb = new StringBuilder();
        // Groups the device id in threes for easier reading, so ABCDEFG becomes ABC DEF G, with a
        // trailing space when the length is a multiple of three.
        for (int i = 0; i < Global.DEVICE_ID.length(); i++) {
            sb.append(Global.DEVICE_ID.charAt(i));
            if((i + 1) % 3 == 0){
                sb.append(" ");
            }
        }
        tv_info.setText("ID: " + sb.toString());

        et_UserName = findViewById(R.id.et_UserName);
        et_Password = findViewById(R.id.et_Password);
        et_Server = findViewById(R.id.et_Server);
        cb_LoadLogos = findViewById(R.id.cb_LoadLogos);
        cb_BarcodeBeepOk = findViewById(R.id.cb_BarcodeBeepOk);
        cb_BarcodeBeepErr = findViewById(R.id.cb_BarcodeBeepError);


        // Runs before the views are filled, so they show the last saved user, password, server and
        // beep flags.
        Global.loadSettings(context);

        et_UserName.setText(Global.UserInfo.g_UserName);
        et_Password.setText(Global.UserInfo.g_Password);
        et_Server.setText(Global.SERVER_URL);
        cb_BarcodeBeepOk.setChecked(Global.SETTING_BarcodeBeepOk);
        cb_BarcodeBeepErr.setChecked(Global.SETTING_BarcodeBeepErr);

        Button btn_Logout = findViewById(R.id.btn_Logout);
        btn_Logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation does not block; the password is cleared only in the callback,
                // when Yes is chosen.
                Global.myDialog(getContext(), "Внимание!", "Изтриване на парола в таблета!" +
                        "\n\nНаистина ли искате да изтриете запомнената парола?", new Global.OnDialogResult() {
                        @Override
                        public void OnDialogResult(boolean result) {
                            if (result) {
                                // Only the stored password entry and the field are cleared; the
                                // user name, server and other saved values stay.
                                SharedPreferences.Editor editor = getContext().getSharedPreferences(Global.SETTINGS_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
                                editor.putString("password", "");
                                editor.apply();
                                ((EditText) findViewById(R.id.et_Password)).setText("");
                            }
                        }
                });
            }
        });
        final Button btn_Login = findViewById(R.id.btn_Login);
        btn_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InternetTest it = new InternetTest();
                if (!it.isConnected(getContext())){
                    Global.messageBox(getContext(), "Внимание!", "Трябва връзка с Интернет!");
                } else {
                    final String pass = et_Password.getText().toString();
                    final String user = LoginDialog.this.et_UserName.getText().toString();
                    final String server = LoginDialog.this.et_Server.getText().toString();
                    final String vendImgAdd = ((EditText)LoginDialog.this.findViewById(R.id.et_VendImgAdd)).getText().toString();
                    // Set before the request because getMAIN_URL reads SERVER_URL when it builds
                    // the address.
                    Global.SERVER_URL = server;

                    try {
                        // The password is URI-encoded so that characters such as / or ? cannot
                        // split the path, e.g. pa/ss becomes pa%2Fss; the reply text arrives in
                        // OnResult.
                        new DownloadText(Global.getMAIN_URL() + user + "/" + Uri.encode(pass) + "/user", new DownloadText.OnResult() {
                            @Override
                            public void OnResult(String st) {
                                try {
                                    JSONObject jObject = new JSONObject(st);

                                    // A message key marks a server-side error, and its text is
                                    // shown as received.
                                    if (jObject.has("message")){
                                        Global.messageBox(getContext(), "Error db", "Възникна грешка:<br>"+jObject.getString("message"));
                                    } else {
                                        final String deviceId;
                                        if (jObject.has("deviceId"))
                                            deviceId = jObject.getString("deviceId");
                                        else {
                                            // A reply without deviceId gets placeholder text,
                                            // which fails the device check below unless DEVICE_ID
                                            // happens to equal it.
                                            deviceId = "no deviceId?";
                                        }

                                        // "%" allows the user on any device
                                        if(deviceId.equals(Global.DEVICE_ID) || deviceId.equals("%")){
                                            Global.UserInfo.g_UserName = user;
                                            Global.UserInfo.g_Password = pass;
                                            // Missing fields get placeholder text instead of
                                            // failing the login.
                                            Global.UserInfo.g_FullName = jObject.has("name") ? jObject.getString("name") : "no name?";
                                            Global.UserInfo.g_UserClass = jObject.has("class") ? jObject.getString("class") : "no calss?";

                                            Global.UserInfo.g_CustID = jObject.has("id") ? jObject.getString("id") : "no Id?";
                                            Global.UserInfo.g_CustName = jObject.has("cust") ? jObject.getString("cust") : "no cust?";
                                            Global.UserInfo.g_MUB = jObject.has("mub") ? jObject.getString("mub") : "no mub?";

                                            // Settings are saved only on this branch, so a
                                            // rejected attempt leaves the stored values unchanged,
                                            // even though SERVER_URL in memory already holds the
                                            // typed server.
                                            Global.SERVER_URL = server;
                                            Global.SETTING_BarcodeBeepOk = LoginDialog.this.cb_BarcodeBeepOk.isChecked();
                                            Global.SETTING_BarcodeBeepErr = LoginDialog.this.cb_BarcodeBeepErr.isChecked();

                                            // Saved before the caller is told, so anything the
                                            // callback does already finds the new values in
                                            // preferences.
                                            Global.saveSettings(getContext());
                                            callBack.OnResult(true);
                                            dismiss();
                                        }
                                        else {
                                            Global.messageBox(getContext(), "Error:", "Възникна грешка:<br>" +
                                                    "Нямате право да ползвате този таблет!<br>" +
                                                    Global.DEVICE_ID);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not valid JSON is shown raw, along with the
                                    // parse error.
                                    Global.messageBox(getContext(), "Error", "Възникна грешка:<br>"+st+"<br>"+e.getMessage());
                                }
                            }
                        }).execute();
                        // Started right after the login request is issued and does not depend on
                        // its answer, so images are requested even if the login is later rejected.
                        if (LoginDialog.this.cb_LoadLogos.isChecked() == true) {
                            String[] urls = new String[100];
                            // Fills in the names v100.png through v198.png; i = 0 gives v100.png.
                            for (int i = 0; i < 99; i++) {
                                urls[i] = "v" + (100 + i) + ".png";
                            }
                            // The base address is https plus the host typed in et_VendImgAdd, and
                            // FOLDER_Vendor is the target folder.
                            DownloadPng dPng = new DownloadPng(getContext(), "Изтегляне: изображения на доставчиците", "https://" + vendImgAdd + "/", Global.FOLDER_Vendor);
                            dPng.execute(urls);
                        }

                    } catch (Exception e) {
                        // Any exception while starting the requests is shown to the user instead
                        // of escaping the click handler.
                        Global.messageBox(getContext(), "Error", e.getMessage());
                    }
                }
            }
        });
    }
}
