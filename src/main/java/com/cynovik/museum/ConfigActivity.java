/*
 * Lets the user view and change tuning values that live in static fields of other classes, and
 * stores them in the default shared preferences. The port field, the switch and the spinner write
 * straight into NttSettings. The plus and minus buttons step the beacon filter counts, the scan
 * period and the pending seconds, then refresh their text views. Because the values are static,
 * each change is visible to other code at once. saveData runs on every pause, and loadData reads
 * the same keys back.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.radius.RadiusManager;

import org.apache.commons.lang3.StringUtils;

public class ConfigActivity extends AppCompatActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "ConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Configuration");
        setContentView(R.layout.activity_config);

        EditText nttPort = findViewById(R.id.ntt_port);
        nttPort.setText(String.valueOf(NttSettings.getNttPort()));
        nttPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is applied at once. Blank text, or text that does not parse (such as
                // a number beyond the int range), leaves the stored port as it was.
                String strText = s.toString();
                if (StringUtils.isNotBlank(strText)) {
                    try {
                        NttSettings.setNttPort(Integer.parseInt(strText));
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        Switch togAutoDirMode = findViewById(R.id.switch_auto_dir_mode);
        togAutoDirMode.setChecked(NttSettings.isAutoDirMode());
        togAutoDirMode.setOnCheckedChangeListener((v, isChecked) -> NttSettings.setAutoDirMode(isChecked));

        Spinner spStimPattern = findViewById(R.id.spinner_stim_pattern);
        ArrayAdapter<String> list = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[] {"Continuous vibration", "Intermittent vibration", "Sinusoidal amplitude modulation"});
        list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStimPattern.setAdapter(list);
        // Patterns are numbered from 1 while spinner positions start at 0, so pattern 1 selects
        // the first entry and choosing position 2 stores 3.
        spStimPattern.setSelection(NttSettings.getStimPattern() - 1);
        spStimPattern.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                NttSettings.setStimPattern(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView scanPeriod = findViewById(R.id.scan_period);
        // These four values are only shown here; they change through the buttons handled in
        // onClick.
        scanPeriod.setText(String.valueOf(RadiusManager.sScanPeriod));

        TextView txtMaxBadData = findViewById(R.id.max_bad_data);
        txtMaxBadData.setText(String.valueOf(BeaconFilter.sMaxBadData));

        TextView txtRecentGoodData = findViewById(R.id.recent_good_data);
        txtRecentGoodData.setText(String.valueOf(BeaconFilter.sRecentGoodData));

        TextView txtPendingTime = findViewById(R.id.pending_time);
        txtPendingTime.setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared handler for the plus and minus buttons, picked by view id; each branch changes one
     * static value and shows the new value in its text view.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.plus_scan_period:
                RadiusManager.sScanPeriod += 100;
                ((TextView) findViewById(R.id.scan_period)).setText(String.valueOf(RadiusManager.sScanPeriod));
                break;
            case R.id.minus_scan_period:
                // The scan period moves in steps of 100 and only drops while at least 100 remains,
                // so it never turns negative: 150 becomes 50, and a further press leaves 50.
                if (RadiusManager.sScanPeriod >= 100) {
                    RadiusManager.sScanPeriod -= 100;
                    ((TextView) findViewById(R.id.scan_period)).setText(String.valueOf(RadiusManager.sScanPeriod));
                }
                break;
            case R.id.minus_pending_data:
                // The count values step by one and stop at zero.
                if (FloorPlanFrag.sMaxPendingActiveSeconds > 0) {
                    FloorPlanFrag.sMaxPendingActiveSeconds--;
                    ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
                }
                break;
            case R.id.plus_pending_data:
                FloorPlanFrag.sMaxPendingActiveSeconds++;
                ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
                break;
            case R.id.minus_max_bad_data:
                if (BeaconFilter.sMaxBadData > 0) {
                    BeaconFilter.sMaxBadData--;
                    ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
                }
                break;
            case R.id.plus_max_bad_data:
                BeaconFilter.sMaxBadData++;
                ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
                break;
            case R.id.minus_recent_good_data:
                if (BeaconFilter.sRecentGoodData > 0) {
                    BeaconFilter.sRecentGoodData--;
                    ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
                }
                break;
            case R.id.plus_recent_good_data:
                BeaconFilter.sRecentGoodData++;
                ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the preferences in step with the static values whenever the
        // screen is left.
        saveData(this);
    }

    /**
     * Copies stored values into the static fields. The first four fall back to fixed defaults, so
     * a missing key resets them; the NttSettings values fall back to their current values and stay
     * as they are when their key is absent. Keys and value types must match saveData, because a
     * value stored under a key with another type cannot be read back with these getters.
     */
    public static void loadData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        FloorPlanFrag.sMaxPendingActiveSeconds = sp.getInt("max_pending_active_seconds", FloorPlanFrag.DEFAULT_MAX_PENDING_ACTIVE_SECONDS);
        BeaconFilter.sMaxBadData = sp.getInt("max_bad_data", 0);
        BeaconFilter.sRecentGoodData = sp.getInt("recent_good_data", 1);
        RadiusManager.sScanPeriod = sp.getLong("scan_period", 2000);

        NttSettings.setNttPort(sp.getInt("ntt_port", NttSettings.getNttPort()));
        NttSettings.setAutoDirMode(sp.getBoolean("auto_dir_mode", NttSettings.isAutoDirMode()));
        NttSettings.setStimPattern(sp.getInt("stim_pattern", NttSettings.getStimPattern()));
    }

    public static void saveData(Context context) {
        // All seven values go into one editor, and apply writes them to disk in the background, so
        // this returns before they are persisted.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("max_pending_active_seconds", FloorPlanFrag.sMaxPendingActiveSeconds);
        editor.putInt("max_bad_data", BeaconFilter.sMaxBadData);
        editor.putInt("recent_good_data", BeaconFilter.sRecentGoodData);
        editor.putLong("scan_period", RadiusManager.sScanPeriod);

        editor.putInt("ntt_port", NttSettings.getNttPort());
        editor.putBoolean("auto_dir_mode", NttSettings.isAutoDirMode());
        editor.putInt("stim_pattern", NttSettings.getStimPattern());
        editor.apply();
    }
}
