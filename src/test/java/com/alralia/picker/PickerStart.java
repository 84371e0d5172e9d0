package com.alralia.picker;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: MainActivity opened as the launcher icon opens it, in Robolectric as the Android host.
 * Not run by the plain test command; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land") // a warehouse tablet
public class PickerStart {

    @Test
    public void start() throws Exception {
        Device.prepare(System.getProperty("picker.server", "127.0.0.1:7080"), "", "", "");
        MainActivity activity = Device.launch();

        System.out.println("title:    " + activity.getActionBar().getTitle());
        System.out.println("subtitle: " + activity.getActionBar().getSubtitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:   " + texts(dialog.getWindow().getDecorView()));
        }
        ViewGroup list = activity.findViewById(R.id.lv_Art);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ":    " + texts(list.getChildAt(i)));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/picker-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/picker-start.png");
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
