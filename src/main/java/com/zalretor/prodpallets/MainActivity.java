/*
 * Runs one pallet screen. It loads a pallet by name, shows its processing entries as tappable
 * chips, and adds entries, deletes them or marks the pallet full through the HTTP tasks. Each
 * request sets this activity as delegate with a requestCode, and processFinish switches on it: 1
 * loads, 2 adds, 3 deletes and 4 marks full. The pallet fields stay null until a code-1 reply
 * arrives, so the other actions expect a pallet to be loaded first. A chip's text, "id
 * (quantity)", is the only local record of its quantity, and deleting parses it back to lower the
 * total.
 */
package com.zalretor.prodpallets;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements HTTPGet.AsyncResponse, HTTPPost.AsyncResponse, HTTPPut.AsyncResponse, HTTPDelete.AsyncResponse {
    /**
     * Matched in onRequestPermissionsResult against the request made in
     * checkAndRequestPermissions.
     */
    final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;

    private EditText quantity, search, searchProcessing;
    private TextView palletname_txt, datetime_txt, quantity_pl_txt, warning_txt;
    private GridLayout processings_gl;
    private Button full_bt, newpallet_bt;

    /**
     * All null until a code-1 reply fills them; palletId must be set before any add, delete or
     * full request is built.
     */
    private Integer palletId, palletQt, type, tolerance;
    private String palletName, datetime;
    private Boolean full, closed;

    /**
     * Binds the views, loads the pallet named in the launching intent if there is one, and wires
     * the listeners; nothing is wired when the permission check returns false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        quantity = findViewById(R.id.quantity);
        search = findViewById(R.id.search);
        searchProcessing = findViewById(R.id.search_processing);
        palletname_txt = findViewById(R.id.palletname);
        datetime_txt = findViewById(R.id.datetime);
        quantity_pl_txt = findViewById(R.id.quantity_pl);
        warning_txt = findViewById(R.id.warning);
        processings_gl = findViewById(R.id.processings);
        full_bt = findViewById(R.id.full);
        newpallet_bt = findViewById(R.id.newpallet);

        if (checkAndRequestPermissions()) {

            // With a "palletname" extra the pallet loads at once, through the same code-1 request
            // a search makes.
            if(getIntent().getStringExtra("palletname") != null){

                HTTPGet httpRequest = new HTTPGet();
                httpRequest.delegate = this;
                httpRequest.requestCode = 1;
                // For name "P7" the URL is server() + "pallet/P7/pallet.json"; the name goes in as
                // typed, without encoding.
                httpRequest.execute(server()+"pallet/"+getIntent().getStringExtra("palletname")+"/pallet.json");

            }

            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action starts a lookup; returning true consumes
                    // that action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        HTTPGet httpRequest = new HTTPGet();
                        httpRequest.delegate = MainActivity.this;
                        httpRequest.requestCode = 1;
                        httpRequest.execute(server()+"pallet/"+search.getText()+"/pallet.json");

                        return true;
                    }
                    return false;
                }
            });

            quantity.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                // The processing field shows only while a quantity is typed, so adding an entry
                // starts with entering a quantity.
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if(quantity.getText().toString().equals("")){
                        searchProcessing.setVisibility(View.INVISIBLE);
                    } else {
                        searchProcessing.setVisibility(View.VISIBLE);
                    }

                }
            });

            searchProcessing.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        try {
                            JSONObject relation = new JSONObject();
                            relation.put("processingv2id", searchProcessing.getText());
                            relation.put("palletid", palletId.toString());
                            relation.put("quantity", quantity.getText());
                            // type and tolerance come from the loaded pallet and are sent back
                            // with each new entry.
                            relation.put("type", type);
                            relation.put("tolerance", tolerance);

                            HTTPPost httpRequest = new HTTPPost();
                            httpRequest.delegate = MainActivity.this;
                            httpRequest.requestCode = 2;
                            // The POST body is the JSON text; the reply is handled as code 2.
                            httpRequest.execute(server()+"processingv2.json", relation.toString(), "application/json");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                    return false;
                }
            });

            full_bt.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    try {
                        JSONObject relation = new JSONObject();
                        // Only the pallet id is sent; the code-4 reply sets the warning and hides
                        // this button.
                        relation.put("palletid", palletId.toString());

                        HTTPPut httpRequest = new HTTPPut();
                        httpRequest.delegate = MainActivity.this;
                        httpRequest.requestCode = 4;
                        httpRequest.execute(server()+"full/pallet.json", relation.toString(), "application/json");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });


            newpallet_bt.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    // Opens PalletForm on top of this screen.
                    Intent palletFormIntent = new Intent(MainActivity.this, PalletForm.class);
                    startActivity(palletFormIntent);

                }
            });

        }

    }

    /**
     * The pallet server's base address: the "server" setting, or the address this screen names.
     */
    private String server() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("server", "https://api.pallets.example/prodpallets/");
    }

    /**
     * Returns true when INTERNET is already granted. Otherwise it asks for the permission and
     * returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int internet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (internet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * Each request task calls this on the UI thread with the requestCode set on it. A JSON error
     * in any case is printed and stops that case at the point where it occurs.
     */
    public void processFinish (HTTPResponse response, Integer code){

        try {

            switch (code) {

                case 1:{

                    // Any other status only shows a toast, including the 404 the tasks report for
                    // network failures.
                    if (response.statusCode == 200) {

                        // Expects a "data" object with palletid, palletname, quantity, tolerance,
                        // type, datetime, full, closed and a "processings" array.
                        JSONObject pallet = new JSONObject(response.result);

                        palletId = pallet.getJSONObject("data").getInt("palletid");
                        palletName = pallet.getJSONObject("data").getString("palletname");
                        palletQt = pallet.getJSONObject("data").getInt("quantity");
                        tolerance = pallet.getJSONObject("data").getInt("tolerance");
                        type = pallet.getJSONObject("data").getInt("type");
                        // Keeps only the text before the first "T"; a value with no "T" is kept
                        // whole.
                        datetime = pallet.getJSONObject("data").getString("datetime").split("T")[0];
                        full = pallet.getJSONObject("data").getBoolean("full");
                        closed = pallet.getJSONObject("data").getBoolean("closed");

                        // A 2-pixel green frame: a white layer inset by 2 on each side over a
                        // green layer. Each chip gets its own copy of this drawable.
                        LayerDrawable border = getBorders(Color.WHITE, Color.GREEN, 2, 2, 2, 2);

                        // Old chips are cleared first, so reloading or switching pallets does not
                        // stack entries.
                        processings_gl.removeAllViews();

                        for(int p = 0; p<pallet.getJSONObject("data").getJSONArray("processings").length();p++){

                            String processingId = pallet.getJSONObject("data").getJSONArray("processings").getJSONObject(p).getString("processingv2id");
                            String quantity = pallet.getJSONObject("data").getJSONArray("processings").getJSONObject(p).getString("quantity");
                            final TextView processing = new TextView(this);
                            // delete and repeat parse this text back: for "A1 (40)", split(" ")[0]
                            // gives "A1" and split("[()]")[1] gives "40".
                            processing.setText(processingId + " (" + quantity + ")");
                            processing.setPadding(15, 15, 15, 15);
                            processing.setBackground(border.getConstantState().newDrawable());
                            LinearLayout.LayoutParams paramSet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            paramSet.setMargins(3, 3, 3, 3);
                            processing.setLayoutParams(paramSet);

                            processings_gl.addView(processing);

                            // Tapping a chip asks for confirmation before a delete is sent for its
                            // id.
                            processing.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("APAGAR lote (Receção)")
                                            .setMessage("Tem a certeza que quer apagar o lote "+processing.getText().toString().split(" ")[0]+" da palete?")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    try {

                                                        JSONObject relation = new JSONObject();
                                                        relation.put("processingv2id", processing.getText().toString().split(" ")[0]);
                                                        relation.put("palletid", palletId.toString());

                                                        HTTPDelete httpRequest = new HTTPDelete();
                                                        httpRequest.delegate = MainActivity.this;
                                                        httpRequest.requestCode = 3;
                                                        // DELETE with a JSON body holding the entry id and
                                                        // pallet id; the reply is handled as code 3.
                                                        httpRequest.execute(server()+"processingv2.json", relation.toString(), "application/json");

                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }

                                                }})
                                            .setNegativeButton(android.R.string.no, null).show();

                                }
                            });

                        }

                        palletname_txt.setText(palletName);
                        quantity_pl_txt.setText(palletQt.toString());
                        datetime_txt.setText(datetime);

                        // Cleared first so a pallet with neither flag shows no warning; when
                        // closed and full are both true, the full message is set later and wins.
                        warning_txt.setText("");
                        if (closed){
                            warning_txt.setText("Esta palete está fechada");
                        }

                        if(full){
                            warning_txt.setText("Esta palete está cheia");
                            full_bt.setVisibility(View.INVISIBLE);
                        }else{
                            full_bt.setVisibility(View.VISIBLE);
                        }

                        // Clearing the search and focusing quantity prepares the next entry.
                        search.setText("");

                        quantity.requestFocus();

                        // The form stays hidden until the first pallet loads.
                        LinearLayout form = findViewById(R.id.form);

                        form.setVisibility(View.VISIBLE);

                    } else {
                        // Any non-200 reply, a network failure included, shows "not found".
                        Toast.makeText(getApplicationContext(), "Palete não encontrada.", Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case 2:{

                    if (response.statusCode == 200) {

                        JSONObject json = new JSONObject(response.result);

                        // Only one chip is built here, so this drawable is used directly instead
                        // of being copied.
                        LayerDrawable border = getBorders(Color.WHITE, Color.GREEN, 2, 2, 2, 2);

                        String processingId = json.getJSONObject("data").getString("processingv2id");
                        // The quantity the server returns, not the typed one, is what goes into
                        // the total.
                        Integer processingQt = json.getJSONObject("data").getInt("quantity");
                        final TextView processing = new TextView(this);
                        processing.setText(processingId + " ("+processingQt.toString()+")");
                        processing.setPadding(15, 15, 15, 15);
                        processing.setBackground(border);
                        LinearLayout.LayoutParams paramSet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        paramSet.setMargins(3, 3, 3, 3);
                        processing.setLayoutParams(paramSet);

                        processings_gl.addView(processing);

                        processing.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("APAGAR lote (Receção)")
                                        .setMessage("Tem a certeza que quer apagar o lote "+processing.getText().toString().split(" ")[0]+" da palete?")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                try {

                                                    JSONObject relation = new JSONObject();
                                                    relation.put("processingv2id", processing.getText().toString().split(" ")[0]);
                                                    relation.put("palletid", palletId.toString());

                                                    HTTPDelete httpRequest = new HTTPDelete();
                                                    httpRequest.delegate = MainActivity.this;
                                                    httpRequest.requestCode = 3;
                                                    httpRequest.execute(server()+"processingv2.json", relation.toString(), "application/json");

                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }

                                            }})
                                        .setNegativeButton(android.R.string.no, null).show();

                            }
                        });

                        // The total is updated locally without a reload: 120 plus 40 shows 160.
                        // palletQt must already be set by a code-1 reply.
                        palletQt += processingQt;
                        quantity_pl_txt.setText(palletQt.toString());

                        quantity.requestFocus();
                        // Clearing quantity fires the watcher, which hides the processing field;
                        // the explicit hide below gives the same state.
                        quantity.setText("");

                        searchProcessing.setText("");
                        searchProcessing.setVisibility(View.INVISIBLE);

                    }else{

                        Toast.makeText(getApplicationContext(), "Lote não encontrado.", Toast.LENGTH_LONG).show();

                    }

                    break;
                }

                case 3:{

                    if (response.statusCode == 200) {

                        JSONObject json = new JSONObject(response.result);
                        // The id comes from the reply, not from the chip that was tapped.
                        String processingId = json.getJSONObject("data").getString("processingv2id");
                        // Removes every chip with this ID, not just one, and lowers the pallet
                        // total by their quantities.
                        repeat(processingId);
                        // repeat has already subtracted the quantity of every chip it removed.
                        quantity_pl_txt.setText(palletQt.toString());

                    } else {

                        Toast.makeText(getApplicationContext(), "Erro ao apagar lote (Receção).", Toast.LENGTH_LONG).show();

                    }

                    break;
                }

                case 4:{

                    if (response.statusCode == 200) {

                        // Only the local flag and the UI change; the pallet data is not fetched
                        // again.
                        full = true;
                        warning_txt.setText("Esta palete está cheia");
                        full_bt.setVisibility(View.INVISIBLE);

                    } else {

                        Toast.makeText(getApplicationContext(), "Erro ao marcar palete como cheia.", Toast.LENGTH_LONG).show();

                    }

                    break;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // INTERNET starts as granted, so results that do not include it count as granted.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);

                // An empty result, such as a cancelled request, changes nothing.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                        // If the system will still show a rationale the permission is requested
                        // again; otherwise a toast points the user to settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                            checkAndRequestPermissions();

                        } else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();

                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every chip whose leading ID equals processingId. Removing a view shifts the later
     * indices, so after each removal the scan restarts by recursing and the current loop breaks.
     * The recursion depth is the number of matches plus one. Each removed chip's quantity, the
     * number in its parentheses, is taken off palletQt.
     */
    public void repeat(String processingId){
        // The child count is read once; the loop ends right after its one removal, so the stale
        // count is never used.
        int nChildren = processings_gl.getChildCount();
        for(int k = 0; k < nChildren; k++) {
            final TextView processing = (TextView) processings_gl.getChildAt(k);
            String id = processing.getText().toString().split(" ")[0];
            if (id.equals(processingId)){
                // For chip "A1 (40)", split("[()]") gives "A1 " and "40", so 40 is taken off the
                // total.
                palletQt -= Integer.parseInt(processing.getText().toString().split("[()]")[1]);
                processings_gl.removeView(processing);
                repeat(processingId);
                break;
            }
        }
    }

    /**
     * Layer 0 is filled with borderColour and layer 1 with backgroundColour, inset by the given
     * pixels, so the border shows only in those strips. Later layers draw on top, which is why the
     * border comes first in the array.
     */
    protected LayerDrawable getBorders(int backgroundColour, int borderColour, int left, int top, int right, int bottom) {
        Drawable[] drawables = {new ColorDrawable(borderColour), new ColorDrawable(backgroundColour)};

        LayerDrawable borders = new LayerDrawable(drawables);
        borders.setLayerInset(1, left, top, right, bottom);
        return borders;
    }
}
