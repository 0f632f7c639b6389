/*
 * Collects a pallet's name, date, type and tolerance and posts them as JSON to the configured
 * server, then reacts to the reply. The three text watchers share one rule: the create button is
 * enabled only while name, type and tolerance are all non-empty, and the date is not part of that
 * check. The date field is filled only through a picker dialog. The button builds the request and
 * tags it with request code 1, and processFinish handles only replies carrying that id: a 201
 * opens MainActivity and closes this screen, while other outcomes show a toast.
 */
package com.zalretor.prodpallets;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PalletForm extends AppCompatActivity implements HTTPPost.AsyncResponse {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pallet_form);

        // The fields are final so the anonymous listeners below can read them.
        final EditText name = findViewById(R.id.palletname);
        final EditText date = findViewById(R.id.date);
        final EditText tolerance = findViewById(R.id.tolerance);
        final EditText type = findViewById(R.id.type);
        final Button newBtn = findViewById(R.id.newpallet);

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All three watchers repeat this check, so editing any one of the watched fields
                // re-evaluates the button from every field's current text.
                if (type.getText().toString().equals("") ||
                    tolerance.getText().toString().equals("") ||
                    name.getText().toString().equals("")
                ) {
                    newBtn.setEnabled(false);
                }
                else {
                    newBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Date currentDate = new Date();
        // Date.getYear counts from 1900, so 1900 is added back. The month stays zero-based, which
        // is the form DatePickerDialog expects.
        final int currentYear = currentDate.getYear()+1900;
        final int currentMonth = currentDate.getMonth();
        final int currentDay = currentDate.getDate();

        // Tapping the date field opens a picker that starts on today's date.
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog picker = new DatePickerDialog(PalletForm.this,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Zero-pad month and day to two digits
                        String m = "0" + Integer.toString(month+1);
                        // Prefixing "0" and then keeping the last two characters pads without a
                        // branch: month index 2 gives "03", and day 15 gives "015", which is cut
                        // to "15".
                        String d = "0" + Integer.toString(day);
                        // The text is written as year/month/day. The picker's month is zero-based,
                        // so month+1 was used above.
                        date.setText(Integer.toString(year)+"/"+m.substring(m.length() - 2)+"/"+d.substring(d.length() - 2));
                    }
                }, currentYear, currentMonth, currentDay);

                picker.show();
            }
        });

        type.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (type.getText().toString().equals("") ||
                    tolerance.getText().toString().equals("") ||
                    name.getText().toString().equals("")
                ) {
                    newBtn.setEnabled(false);
                }
                else {
                    newBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        tolerance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (type.getText().toString().equals("") ||
                    tolerance.getText().toString().equals("") ||
                    name.getText().toString().equals("")
                ) {
                    newBtn.setEnabled(false);
                }
                else {
                    newBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject palletJson = new JSONObject();
                    // The values are taken from the fields at click time, so later edits do not
                    // change a request that has already been sent.
                    palletJson.put("palletname",name.getText());
                    palletJson.put("date",date.getText());
                    palletJson.put("type",type.getText());
                    palletJson.put("tolerance",tolerance.getText());

                    HTTPPost posterPallet = new HTTPPost();
                    posterPallet.delegate = PalletForm.this;
                    // The code 1 marks this request, and processFinish ignores any id other than
                    // 1.
                    posterPallet.requestCode = 1;
                    // The three arguments are the endpoint URL, the JSON body and its content
                    // type, with the URL built from the configurable server base.
                    posterPallet.execute(
                        server()+"pallet.json",
                    palletJson.toString(),
                    "application/json"
                    );
                } catch (JSONException e) {
                    // If building the JSON fails, only a stack trace is printed, with no message
                    // shown and no request sent.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The pallet server's base address: the "server" setting, or the address this screen names.
     */
    private String server() {
        // When no "server" preference is stored, the built-in default address is used.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("server", "https://server.example/prodpallets/");
    }

    @Override
    public void processFinish(HTTPResponse response, Integer id) {
        // An Integer compared with 1 is unboxed here, so a null id would throw.
        if (id == 1) {
            // A 201 means the pallet was created. The name is read back from the field and passed
            // on to MainActivity, and finish removes this form from the back stack.
            if (response.statusCode == 201) {
                EditText pallet = findViewById(R.id.palletname);

                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("palletname", pallet.getText().toString());
                startActivity(mainIntent);
                finish();
            }
            else if (response.statusCode == 200) {
                try {
                    JSONObject result = new JSONObject(response.result);

                    if (result.getString("error").equals("PalletNameAlreadyExists")) {
                        Toast.makeText(getApplicationContext(), "Já existe uma palete com esse nome.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Erro ao criar palete.", Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    // A body that is not JSON, or that has no "error" key, ends here with no
                    // toast, so the user sees no feedback.
                    e.printStackTrace();
                }
            }
            else {
                // Any other status shows the same generic error message.
                Toast.makeText(getApplicationContext(), "Erro ao criar palete.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
