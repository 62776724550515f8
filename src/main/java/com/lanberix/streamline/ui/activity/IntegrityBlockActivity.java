package com.lanberix.streamline.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.lanberix.streamline.R;

/**
 * Block screen shown when the integrity check fails at application start. While it is in force the
 * main screen closes itself ({@link #isBlocking()}), and the application's watchdog ends the
 * process if this screen could not be shown ({@link #isShown()}). Leaving it closes the task; the
 * block stays until the process ends.
 */
public class IntegrityBlockActivity extends Activity {

    private static volatile boolean blocking;
    private static volatile boolean shown;

    public static void start(Context context) {
        blocking = true;
        Intent intent = new Intent(context, IntegrityBlockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static boolean isShown() {
        return shown;
    }

    public static boolean isBlocking() {
        return blocking;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blocking = true;

        TextView message = new TextView(this);
        message.setText(R.string.integrity_block_message);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setTextColor(Color.WHITE);
        message.setBackgroundColor(Color.BLACK);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        message.setPadding(padding, padding, padding, padding);
        setContentView(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
