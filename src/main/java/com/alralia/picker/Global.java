/*
 * Holds the app's process-wide state and helpers in static fields: the server address, device and
 * version strings, the signed-in user's details and two barcode beep flags. loadSettings fills
 * these fields from one private SharedPreferences file, and saveSettings writes them back to it.
 * The password is kept there as ciphertext; encrypt and decrypt share a fixed passphrase, salt and
 * iteration count, so each reverses the other. postPars reads the user, version and device fields
 * at call time to build a form-encoded POST body. The rest are dialog wrappers, battery queries,
 * number and date formatting, and a log of installed-app changes kept in the same preferences
 * file.
 */
package com.alralia.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Global {
    /**
     * This one preferences file holds both the settings and the writeToFile entries, so keys from
     * both share one namespace.
     */
    public final static String SETTINGS_SHARED_PREFERENCES_FILE_NAME = "picker_pref";

    public static String getMAIN_URL () {return "http://" + SERVER_URL + "/alralia_PickerV2/";}
    /**
     * Default host and port; loadSettings replaces it with the stored value when one exists, and
     * the login dialog overwrites it from its text field.
     */
    public static String SERVER_URL = "server.example:7080";
    public static String APP_VERSION = "";
    /**
     * Sent as dev in every postPars body and compared with the server's deviceId at login; it
     * starts empty.
     */
    public static String DEVICE_ID = "";

    /**
     * Evaluated once when the class loads: the external storage root plus Picker and a trailing
     * separator, so file names can be appended directly.
     */
    public final static String FOLDER_Picker = Environment.getExternalStorageDirectory().toString() + File.separator + "Picker" + File.separator;
    public final static String FOLDER_Vendor = FOLDER_Picker;



    /**
     * Details of the signed-in user, held for the whole process; the login dialog fills them from
     * the server reply and saveSettings persists them.
     */
    public static class UserInfo {
        public static String g_UserName = "";
        public static String g_Password = "";
        public static String g_FullName = "";
        public static String g_UserClass = "";

        public static String g_CustID = "";
        public static String g_CustName = "";
        public static String g_MUB = "";
    }

    /**
     * Whether to beep on a good or a bad barcode scan; loadSettings defaults both to true when
     * nothing was saved.
     */
    public static boolean SETTING_BarcodeBeepOk;
    public static boolean SETTING_BarcodeBeepErr;

    /**
     * A missing key falls back to an empty string, to the current SERVER_URL, or to true for the
     * beep flags.
     */
    public static void loadSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Global.SETTINGS_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        UserInfo.g_UserName = pref.getString("userName", "");
        // decrypt returns an empty string on any failure, so a missing or damaged entry yields no
        // password rather than an exception.
        UserInfo.g_Password = decrypt(pref.getString("password", ""));
        UserInfo.g_FullName = pref.getString("fullName", "");
        UserInfo.g_UserClass = pref.getString("userClass", "");

        UserInfo.g_CustID = pref.getString("custID", "");
        UserInfo.g_CustName = pref.getString("custName", "");
        UserInfo.g_MUB = pref.getString("MUB", "");

        SERVER_URL = pref.getString("SERVER_URL", SERVER_URL);

        SETTING_BarcodeBeepOk = pref.getBoolean("SETTING_BarcodeBeepOk", true);
        SETTING_BarcodeBeepErr = pref.getBoolean("SETTING_BarcodeBeepErr", true);
    }
    /**
     * Uses the same keys as loadSettings; a key renamed in one method but not the other loses that
     * value on the next load.
     */
    public static void saveSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Global.SETTINGS_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("userName", UserInfo.g_UserName);
        // Stored as Base64 ciphertext that loadSettings passes back through decrypt; encrypt
        // throws a RuntimeException if the cipher cannot be set up.
        editor.putString("password", encrypt(UserInfo.g_Password));
        editor.putString("fullName", UserInfo.g_FullName);
        editor.putString("userClass", UserInfo.g_UserClass);
        editor.putString("custID", UserInfo.g_CustID);
        editor.putString("custName", UserInfo.g_CustName);
        editor.putString("MUB", UserInfo.g_MUB);
        editor.putString("SERVER_URL", SERVER_URL);
        editor.putBoolean("SETTING_BarcodeBeepOk", Global.SETTING_BarcodeBeepOk);
        editor.putBoolean("SETTING_BarcodeBeepErr", Global.SETTING_BarcodeBeepErr);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later loadSettings in this process already sees the new values.
        editor.apply();
    }

    public interface OnDialogResult {
        void OnDialogResult(boolean result);
    }

    private static OnDialogResult callBack;
    /**
     * Shows a non-cancelable Yes/No dialog with an HTML message and returns at once. The answer
     * reaches the caller only through clientCallback, which is kept in the static callBack field
     * that both button listeners read when clicked.
     */
    public static int myDialog(Context context, String title, String message, OnDialogResult clientCallback) {
        final int[] selected = {-1};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        callBack = clientCallback;
        builder.setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callBack.OnDialogResult(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callBack.OnDialogResult(false);
                        dialog.cancel();
                    }
                });
        builder.create().show();
        return selected[0];
    }

    /**
     * Receives the parsed quantity, or null when the user cancels.
     */
    public interface OnInputDialogResult {
        void OnInputDialogResult(Double quantity);
    }
    private static OnInputDialogResult callBackInput;
    /**
     * The field is pre-filled through doubleToStr with three decimals and trailing zeros removed,
     * so 5.0 shows as 5 and 1.25 as 1.25.
     */
    public static void myInputDialog(Context context, String title, String message, double quantity, OnInputDialogResult clientCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        callBackInput = clientCallback;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customLayout = inflater.inflate(R.layout.input_dialog, null);
        final EditText et_Quantity = customLayout.findViewById(R.id.et_Quantity);
        et_Quantity.setText(doubleToStr(quantity, 3, true));

        builder
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setView(customLayout)
                .setPositiveButton("Промени количеството",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If the text does not parse as a double (empty text included), an
                                // error box is shown and the callback is not called, so the caller
                                // keeps its old quantity.
                                try {
                                    Double quan = Double.valueOf(et_Quantity.getText().toString());
                                    callBackInput.OnInputDialogResult(quan);
                                } catch (Exception e) {
                                    Global.messageBox(context, "Грешка!", "Не разбирам това количество?" +
                                            " <p>Количеството остава <font color=red><b>непроменено!</b</font>");
                                }
                            }
                        })
                .setNegativeButton("Отказ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callBackInput.OnInputDialogResult(null);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private final static String MY_SEKRET = "dilar";
    protected static final String UTF8 = "utf-8";
    /**
     * Returns the Base64 text, without line breaks, of the UTF-8 bytes encrypted under a PBE key
     * from the fixed passphrase and salt. A null input is encrypted as zero bytes, and any
     * cryptographic failure is rethrown unchecked.
     */
    public static String encrypt(String pwd) {
        try {
            byte[] data = new byte[0];
            if (pwd != null) {
                data = pwd.getBytes(UTF8);
            }
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(MY_SEKRET.toCharArray()));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec("Alralia".getBytes(UTF8), 20));
            return new String(Base64.encode(pbeCipher.doFinal(data), Base64.NO_WRAP), UTF8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Reverses encrypt with the same key, salt and iteration count; Base64.DEFAULT also decodes
     * the NO_WRAP text that encrypt produces. Any failure, such as a malformed string, returns an
     * empty string instead of throwing.
     */
    public static String decrypt(String value) {
        try {
            byte[] data = new byte[0];
            if (value != null) {
                data = Base64.decode(value, Base64.DEFAULT);
            }
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(MY_SEKRET.toCharArray()));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec("Alralia".getBytes(UTF8), 20));
            return new String(pbeCipher.doFinal(data), UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing to further updates.
     */
    public static int getBatteryPercentage(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Level 57 with scale 100 gives 0.57, and the method returns 57; the int cast truncates,
        // so 0.579 also gives 57.
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }
    /**
     * True only for USB, AC or wireless charging; any other EXTRA_PLUGGED value, including 0 for
     * unplugged or -1 when no intent came back, gives false.
     */
    public static boolean getBatteryIsConnected(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int chargePlug = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        return usbCharge || acCharge || wirelessCharge;
    }

    /**
     * Builds a form-encoded body with the fields user, pass, cmd, ver and dev, with each key and
     * value URL-encoded, and adds data only when it is non-null. Returns the body as UTF-8 bytes,
     * or null if UTF-8 encoding fails.
     */
    public static byte[] postPars(String cmd, String data) {
        StringBuilder postData = new StringBuilder();
        try {
            postData.append(URLEncoder.encode("user", "UTF-8"));
            postData.append("=");
            postData.append(URLEncoder.encode(UserInfo.g_UserName, "UTF-8"));
            postData.append("&");

            postData.append(URLEncoder.encode("pass", "UTF-8"));
            postData.append("=");
            postData.append(URLEncoder.encode(UserInfo.g_Password, "UTF-8"));
            postData.append("&");

            postData.append(URLEncoder.encode("cmd", "UTF-8"));
            postData.append("=");
            // URL encoding turns a space into + and reserved characters into %XX, so a cmd of a&b
            // becomes a%26b and cannot break the key=value& layout.
            postData.append(URLEncoder.encode(cmd, "UTF-8"));
            postData.append("&");

            postData.append(URLEncoder.encode("ver", "UTF-8"));
            postData.append("=");
            postData.append(URLEncoder.encode(Global.APP_VERSION, "UTF-8"));
            postData.append("&");

            postData.append(URLEncoder.encode("dev", "UTF-8"));
            postData.append("=");
            postData.append(URLEncoder.encode(Global.DEVICE_ID, "UTF-8"));

            // No separator follows dev, so this & is the only one before data; when data is null,
            // dev stays the last field.
            if (data != null) {
                postData.append("&");
                postData.append(URLEncoder.encode("data", "UTF-8"));
                postData.append("=");

                // data is deflated, 100 KB at a time, and sent as Base64
                byte[] dataArr = data.getBytes("UTF-8");
                // The buffer is reused for every deflate call, and each pass writes only the byte
                // count deflate reports, so longer output is gathered across several passes.
                byte[] zipDataArr = new byte[1024 * 100];
                Deflater deflater = new Deflater();
                deflater.setInput(dataArr);
                // Without finish, the deflater keeps waiting for more input, finished() never
                // turns true and the loop below never ends.
                deflater.finish();
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                while (!deflater.finished()) {
                    zip.write(zipDataArr, 0, deflater.deflate(zipDataArr));
                }
                // Base64.DEFAULT inserts line breaks every 76 characters; URL encoding then turns
                // these into %0A, and turns + and / into %2B and %2F.
                String s = Base64.encodeToString(zip.toByteArray(), Base64.DEFAULT);
                postData.append(URLEncoder.encode(s, "UTF-8"));

                return postData.toString().getBytes("UTF-8");
            }
            return postData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Uses the device's default locale, so month names and digits follow it whenever the pattern
     * includes them.
     */
    public static String getDateTime(String format)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Date date = new Date();
        return (dateFormat.format(date));
    }

    public static String getDateTime()
    {
        return getDateTime("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Rounds half-up to decimalPoint places in plain notation; with removeZera it drops trailing
     * zeros and a bare point. For example (2.0005, 3, true) gives 2.001, (2.0, 3, true) gives
     * 2.000 and then 2, and (1.5, 3, false) gives 1.500.
     */
    public static String doubleToStr(double quantity, int decimalPoint, boolean removeZera)
    {
        // Going through Double.toString gives the short decimal form, so 0.1 stays 0.1 rather than
        // the long binary expansion that new BigDecimal(0.1) would hold, which can tip half-up
        // rounding.
        BigDecimal bd = new BigDecimal(Double.toString(quantity));
        bd = bd.setScale(decimalPoint, BigDecimal.ROUND_HALF_UP);
        String res = bd.toPlainString();
        // Only strings with a point are stripped, so whole numbers keep their zeros: with
        // decimalPoint 0, 100 stays 100 instead of becoming 1.
        if (res.contains(".") && removeZera)
            res = res.replaceAll("\\.?0*$", "");
        return res;
    }

    public void writeJSON()
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", "Jack Hack");
            obj.put("score", new Integer(200));
            obj.put("current", new Double(152.32));
            obj.put("nickname", "Hacker");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(obj);
    }

    /**
     * Non-cancelable HTML message with one OK button; the null listener means OK only closes the
     * dialog. The call does not wait, so code after it runs while the box is still open.
     */
    public static void messageBox(Context context, String title, String message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(Html.fromHtml(message));
        dialog.setCancelable(false);
        dialog.setNeutralButton("OK",null);
        dialog.show();
    }

    /**
     * Stores text under the key fName in the settings preferences, so fName must not clash with a
     * settings key such as password or userName.
     */
    public static void writeToFile(Context context, String fName, String text){
        SharedPreferences.Editor editor = context.getSharedPreferences(Global.SETTINGS_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(fName, text);
        editor.apply();
    }
    public static String readFromFile(Context context, String fName){
        SharedPreferences pref = context.getSharedPreferences(Global.SETTINGS_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(fName, "");
    }

    /**
     * Joins the labels of non-system apps one per line and compares them with the list saved last
     * time. On any difference, a log entry with the time, version, user and both lists replaces
     * the previous one under LOG_FILENAME, and then the new list is saved. The comparison covers
     * the whole string, so a change in order also counts.
     */
    public static void checkAdditionalSoftware(Context context) {
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        String allPacks = "";
        for (ApplicationInfo packageInfo : packages) {
            // FLAG_SYSTEM marks apps that come with the system image; only apps without it are
            // listed.
            if((packageInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                allPacks += pm.getApplicationLabel(packageInfo) + "\n";
            }
        }
        final String ADDITIONAL_SOFT_FILENAME = "ADDITIONAL_SOFT_FILENAME";
        String old = Global.readFromFile(context, ADDITIONAL_SOFT_FILENAME);
        if (!allPacks.equals(old)){
            final String LOG_FILENAME = "LOG_FILENAME";
            String log = getDateTime() +
                    "\nversion: " + Global.APP_VERSION +
                    "\nuser: " + Global.UserInfo.g_UserName +
                    "\nagent: " + Global.UserInfo.g_FullName +
                    "<hr>new soft:\n\n" + allPacks +
                    "<hr>old soft:\n\n" + old;
            Global.writeToFile(context, LOG_FILENAME, log);
            Global.writeToFile(context, ADDITIONAL_SOFT_FILENAME, allPacks);
        }
    }
    /**
     * Density is pixels per dp, so 16 dp at density 2.0 is 32 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    // Converts pixels value to dp.
    public static float dpFromPx(final Context context, final float px) {
        // For example 48 px at density 1.5 is 32 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

}
