package com.renvora.apps.muhafiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the emergency types. A tap sends the call-out alert for that type, whose string resource
 * id goes to CallOutsAlertService as "emrg_id", and opens the emergency screen.
 */
public class CallOutsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_outs);

        setCallOut(findViewById(R.id.fireBTN), R.string.fire);
        setCallOut(findViewById(R.id.accidentBTN), R.string.accident);
        setCallOut(findViewById(R.id.medicalBTN), R.string.medical);
        setCallOut(findViewById(R.id.crimeBTN), R.string.crime);
    }

    /**
     * Same steps as DashBoard's panic button: with the interval service on, the repeating alarm
     * sends the alert for the stored type; otherwise the service is started at once.
     */
    private void setCallOut(Button button, final int emergencyId) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IN_EMERGENCY is set to "y" before either path, so it is set whether the alarm or
                // the service sends the alert.
                CommonUtils.putSharedPreferenceValue(CallOutsActivity.this, "IN_EMERGENCY", "y");

                if (CommonUtils.getSharedPreferenceValue(CallOutsActivity.this, "IS_TIME_INTERVAL_SER_ACTIVATED").equals("true")) {
                    new AlarmReceiver().setRepeatingAlarm(CallOutsActivity.this);
                    // The alarm path passes no extra. The type is stored here for the repeating
                    // alarm, which sends the alert for the stored type.
                    CommonUtils.putSharedPreferenceIntValue(CallOutsActivity.this, "PRV_EMRG_NAME", emergencyId);
                } else {
                    Intent intent = new Intent(CallOutsActivity.this, CallOutsAlertService.class);
                    intent.putExtra("emrg_id", emergencyId);
                    startService(intent);
                }

                // The emergency screen opens on both paths, right after the alert has been handed
                // off.
                Intent intent2 = new Intent(CallOutsActivity.this, ShowNearbyonEmergency.class);
                startActivity(intent2);
            }
        });
    }
}
