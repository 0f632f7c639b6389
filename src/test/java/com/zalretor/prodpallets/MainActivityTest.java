/*
 * Drives MainActivity against the stub server: each test registers replies, opens the screen,
 * types into a search field and fires its IME search action, then idles so the reply reaches the
 * views. It checks the displayed pallet, lot chips, totals, warnings and toasts along with the
 * recorded requests. The helpers build the pallet JSON, read text and visibility of views, and
 * list chip labels in grid order. Unanswered routes return 404, which the tests use to trigger
 * each error path before registering a success reply.
 */
package com.zalretor.prodpallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    private MainActivity activity;

    /** Pallet P1 (id 7, type 2, tolerance 5) as the server sends it, with lots "L1 (30)" and "L2 (10)". */
    private static String pallet(boolean full, boolean closed, String... extraLots) {
        // L1's quantity is a JSON string and L2's a number, so the screen must render both as
        // "(n)".
        StringBuilder lots = new StringBuilder("{\"processingv2id\":\"L1\",\"quantity\":\"30\"},{\"processingv2id\":\"L2\",\"quantity\":10}");
        for (String lot : extraLots) {
            // Each extra lot has quantity 1, which the removal test relies on for its total.
            lots.append(",{\"processingv2id\":\"").append(lot).append("\",\"quantity\":1}");
        }
        return "{\"data\":{\"palletid\":7,\"palletname\":\"P1\",\"quantity\":40,\"tolerance\":5,\"type\":2,"
                + "\"datetime\":\"2026-12-01T08:30:00\",\"full\":" + full + ",\"closed\":" + closed
                + ",\"processings\":[" + lots + "]}}";
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fires the same editor action as the keyboard's search key, then idles so the inline
     * request's reply is applied.
     */
    private void search(int field, String text) {
        EditText search = activity.findViewById(field);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Opens a fresh activity each time, so earlier views are discarded.
     */
    private void load(String pallet) {
        answer("GET pallet/P1/pallet.json", 200, pallet);
        open();
        search(R.id.search, "P1");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private List<String> chips() {
        GridLayout grid = activity.findViewById(R.id.processings);
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            chips.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return chips;
    }

    @Test
    public void startAttachesHandlersOnlyWithInternet() {
        open();
        activity.findViewById(R.id.newpallet).performClick();
        assertEquals(PalletForm.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After denying INTERNET, a reopened screen asks for the permission and its search sends
        // nothing, so the request count stays 0.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        open();
        assertEquals(Arrays.asList(Manifest.permission.INTERNET),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        search(R.id.search, "P1");
        assertEquals(0, requestCount());
    }

    @Test
    public void searchLoadsThePallet() {
        load(pallet(false, false));

        assertEquals("GET /prodpallets/pallet/P1/pallet.json", lastRequest());
        assertEquals("P1", text(R.id.palletname));
        assertEquals("40", text(R.id.quantity_pl));
        // Only the part of "datetime" before the "T" is shown.
        assertEquals("2026-12-01", text(R.id.datetime));
        assertEquals(Arrays.asList("L1 (30)", "L2 (10)"), chips());
        assertEquals("", text(R.id.warning));
        assertEquals(View.VISIBLE, visibility(R.id.full));
        assertEquals(View.VISIBLE, visibility(R.id.form));
        // The search box is cleared after a successful load.
        assertEquals("", text(R.id.search));
    }

    @Test
    public void searchShowsUnknownClosedAndFull() {
        open();
        // No reply is registered for P9, so the stub's 404 yields the not-found toast and the form
        // stays hidden.
        search(R.id.search, "P9");
        assertEquals("Palete não encontrada.", ShadowToast.getTextOfLatestToast());
        assertTrue(visibility(R.id.form) != View.VISIBLE);

        load(pallet(false, true));
        assertEquals("Esta palete está fechada", text(R.id.warning));
        assertEquals(View.VISIBLE, visibility(R.id.full));

        // With both full and closed set, the full warning wins and the full button is hidden.
        answer("GET pallet/P1/pallet.json", 200, pallet(true, true));
        search(R.id.search, "P1");
        assertEquals("Esta palete está cheia", text(R.id.warning));
        assertTrue(visibility(R.id.full) != View.VISIBLE);
    }

    @Test
    public void addLotPostsItAndRaisesTheTotal() throws Exception {
        load(pallet(false, false));
        answer("POST processingv2.json", 200, "{\"data\":{\"processingv2id\":\"L3\",\"quantity\":5}}");

        ((EditText) activity.findViewById(R.id.quantity)).setText("5");
        // The lot search appears only once a quantity has been entered.
        assertEquals(View.VISIBLE, visibility(R.id.search_processing));
        search(R.id.search_processing, "L3");

        assertEquals("POST /prodpallets/processingv2.json", lastRequest());
        JSONObject body = lastBody();
        assertEquals("L3", body.getString("processingv2id"));
        // The pallet's id, type and tolerance from the loaded pallet are carried into the lot
        // POST.
        assertEquals("7", body.getString("palletid"));
        assertEquals("5", body.getString("quantity"));
        assertEquals(2, body.getInt("type"));
        assertEquals(5, body.getInt("tolerance"));
        assertEquals(Arrays.asList("L1 (30)", "L2 (10)", "L3 (5)"), chips());
        // The new lot's quantity is added to the pallet total: 40 + 5 = 45.
        assertEquals("45", text(R.id.quantity_pl));
        assertEquals("", text(R.id.quantity));
        assertEquals("", text(R.id.search_processing));
        assertEquals(View.INVISIBLE, visibility(R.id.search_processing));
    }

    @Test
    public void addLotRefusesUnknownLotAndHidesWithoutQuantity() {
        load(pallet(false, false));
        EditText quantity = activity.findViewById(R.id.quantity);
        quantity.setText("5");
        // L9 gets the default 404, so a toast is shown and chips and total stay unchanged.
        search(R.id.search_processing, "L9");

        assertEquals("Lote não encontrado.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("L1 (30)", "L2 (10)"), chips());
        assertEquals("40", text(R.id.quantity_pl));

        // Clearing the quantity hides the lot search again.
        quantity.setText("");
        assertEquals(View.INVISIBLE, visibility(R.id.search_processing));
    }

    /**
     * Clicks chip 0 (the first L1), confirms the dialog's positive button, then idles for the
     * DELETE reply.
     */
    private void removeFirstChip() {
        ((GridLayout) activity.findViewById(R.id.processings)).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void removeLotDeletesEveryChipOfThatLot() throws Exception {
        // The extra "L1" makes three chips, two of them for lot L1.
        load(pallet(false, false, "L1"));
        removeFirstChip();
        // No DELETE reply is registered yet, so the 404 leaves all three chips in place.
        assertEquals("Erro ao apagar lote (Receção).", ShadowToast.getTextOfLatestToast());
        assertEquals(3, chips().size());

        answer("DELETE processingv2.json", 200, "{\"data\":{\"processingv2id\":\"L1\"}}");
        removeFirstChip();
        assertEquals("DELETE /prodpallets/processingv2.json", lastRequest());
        assertEquals("L1", lastBody().getString("processingv2id"));
        assertEquals("7", lastBody().getString("palletid"));
        assertEquals(Arrays.asList("L2 (10)"), chips());
        // Both L1 chips go and their quantities leave the total: 40 - 30 - 1 = 9.
        assertEquals("9", text(R.id.quantity_pl));
    }

    @Test
    public void fullButtonMarksThePalletFull() throws Exception {
        load(pallet(false, false));
        // The first click meets a 404, so the error toast shows and the button stays visible.
        activity.findViewById(R.id.full).performClick();
        idle();
        assertEquals("Erro ao marcar palete como cheia.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.full));

        answer("PUT full/pallet.json", 200, "{}");
        activity.findViewById(R.id.full).performClick();
        idle();
        assertEquals("PUT /prodpallets/full/pallet.json", lastRequest());
        assertEquals("7", lastBody().getString("palletid"));
        assertEquals("Esta palete está cheia", text(R.id.warning));
        // After success the button is INVISIBLE rather than GONE, and the warning switches to
        // full.
        assertEquals(View.INVISIBLE, visibility(R.id.full));
    }
}
