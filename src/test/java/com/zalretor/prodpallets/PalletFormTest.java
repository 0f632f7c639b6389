/*
 * Exercises PalletForm against the stub server: a test fills the form, optionally picks a date,
 * submits, and idles for the reply. On success it checks the POST body and that the form finishes
 * and starts MainActivity with the new name, then replays that intent to confirm the pallet loads
 * without any typed search. On failure it checks the toast text and that the form stays open.
 */
package com.zalretor.prodpallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PalletFormTest extends AppTest {
    private PalletForm form;

    private void fill(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Opens the form with name and tolerance filled; type is left to the test. */
    private void open() {
        form = Robolectric.buildActivity(PalletForm.class).setup().get();
        fill(R.id.palletname, "P9");
        fill(R.id.tolerance, "5");
    }

    /**
     * Each call opens a fresh form, so successive failures in one test start from the same inputs.
     */
    private void create() {
        open();
        fill(R.id.type, "2");
        form.findViewById(R.id.newpallet).performClick();
        idle();
    }

    @Test
    public void createOpensTheNewPalletInMainActivity() throws Exception {
        open();
        assertFalse(form.findViewById(R.id.newpallet).isEnabled());
        fill(R.id.type, "2");
        assertTrue(form.findViewById(R.id.newpallet).isEnabled());

        form.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month index 9 appears as 10 in the field.
        picker.updateDate(2026, 9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026/10/05", ((TextView) form.findViewById(R.id.date)).getText().toString());

        // A 201 status counts as success.
        answer("POST pallet.json", 201, "{\"data\":{\"palletname\":\"P9\"}}");
        form.findViewById(R.id.newpallet).performClick();
        idle();
        assertEquals("POST /prodpallets/pallet.json", lastRequest());
        JSONObject body = lastBody();
        assertEquals("P9", body.getString("palletname"));
        assertEquals("2026/10/05", body.getString("date"));
        assertEquals("2", body.getString("type"));
        assertEquals("5", body.getString("tolerance"));
        assertTrue(form.isFinishing());

        Intent main = shadowOf(form).getNextStartedActivity();
        assertEquals("P9", main.getStringExtra("palletname"));
        answer("GET pallet/P9/pallet.json", 200, "{\"data\":{\"palletid\":8,\"palletname\":\"P9\",\"quantity\":0,\"tolerance\":5,"
                + "\"type\":2,\"datetime\":\"2026-10-05T00:00:00\",\"full\":false,\"closed\":false,\"processings\":[]}}");
        // The "palletname" extra alone makes MainActivity fetch that pallet on start; idle()
        // applies the reply.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        assertEquals("P9", ((TextView) activity.findViewById(R.id.palletname)).getText().toString());
    }

    @Test
    public void createShowsTakenNameAndOtherFailures() {
        // An "error" field in a 200 reply counts as failure; only PalletNameAlreadyExists gets its
        // own message.
        answer("POST pallet.json", 200, "{\"error\":\"PalletNameAlreadyExists\"}");
        create();
        assertEquals("Já existe uma palete com esse nome.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        answer("POST pallet.json", 200, "{\"error\":\"Other\"}");
        create();
        assertEquals("Erro ao criar palete.", ShadowToast.getTextOfLatestToast());

        // The next toast has the same text as the previous one, so resetting shows that the 500
        // case produced a new toast.
        ShadowToast.reset();
        answer("POST pallet.json", 500, "{}");
        create();
        assertEquals("Erro ao criar palete.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
