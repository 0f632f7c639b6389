/*
 * Launches MainActivity once against a real server named by system properties and prints what it
 * displays, so the app can be run without a device. Permission, server setting and inline
 * AsyncTask execution are set up as in AppTest, then the pallet name is passed as an intent extra
 * so the activity loads it on start. After one idle, the pallet name, total, date, lot chips,
 * warning and latest toast are read from the views and printed as labeled lines.
 */
package com.zalretor.prodpallets;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (its name keeps it out of the test run; start.sh runs it): opens MainActivity
 * under Robolectric, Android's host here, with INTERNET granted as install grants it and the
 * "server" setting at -Dserver, loads the pallet -Dpalletname through the "palletname" intent extra,
 * and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", System.getProperty("server")).commit();
        // The request runs inside execute(); idle() then hands its reply to the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(app, MainActivity.class).putExtra("palletname", System.getProperty("palletname"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Delivers the load reply to the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        GridLayout chips = activity.findViewById(R.id.processings);
        StringBuilder lots = new StringBuilder();
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Chip labels are joined with ", " in grid order, giving an empty string when the
            // pallet has no lots.
            lots.append(i > 0 ? ", " : "").append(((TextView) chips.getChildAt(i)).getText());
        }
        // When no toast was shown the message line prints empty rather than "null".
        System.out.println("Palete: " + ((TextView) activity.findViewById(R.id.palletname)).getText()
                + "\nTotal: " + ((TextView) activity.findViewById(R.id.quantity_pl)).getText()
                + "\nData: " + ((TextView) activity.findViewById(R.id.datetime)).getText()
                + "\nLotes: " + lots
                + "\nAviso: " + ((TextView) activity.findViewById(R.id.warning)).getText()
                + "\nMensagem: " + (ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast()));
    }
}
