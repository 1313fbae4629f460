// Stand-in for the consent SDK's preference centre (the vendor SDK is not served here): a plain
// screen built in code with one on/off switch per consent group. Each change is kept and sent as
// this app's broadcast with the group id as its action and int extra "eventStatus" (1 on, 0 off),
// which OneTrustUserConsentHelper passes on to Dart. Close answers RESULT_OK, back RESULT_CANCELED.
package com.lansano.otpublisherssdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

// The SDK's view ids are merged into the app's resources, as a library's are.
import com.sollario.feedapp.R;

public class PreferenceCenterActivity extends Activity {
    static final String EXTRA_SHOW_SETTINGS = "showSettings";

    private static final String[] GROUPS = {"C0001", "C0002", "C0003", "C0004", "C0005"};
    private static final String[] NAMES = {"Strictly necessary", "Performance", "Functional", "Targeting", "Social media"};
    private static final int[] IDS = {R.id.consent_C0001, R.id.consent_C0002, R.id.consent_C0003,
            R.id.consent_C0004, R.id.consent_C0005};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences choices = getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", MODE_PRIVATE);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(22);
        title.setText(getIntent().getBooleanExtra(EXTRA_SHOW_SETTINGS, false) ? "Privacy settings" : "Your privacy choices");
        layout.addView(title);

        for (int i = 0; i < GROUPS.length; i++) {
            String group = GROUPS[i];
            Switch toggle = new Switch(this);
            toggle.setId(IDS[i]);
            toggle.setText(group + "  " + NAMES[i]);
            toggle.setPadding(0, pad, 0, pad);
            // Strictly necessary cookies are on until the user says otherwise; the rest are off.
            toggle.setChecked(choices.getInt(group, i == 0 ? 1 : 0) == 1);
            toggle.setOnCheckedChangeListener((view, on) -> {
                choices.edit().putInt(group, on ? 1 : 0).apply();
                sendBroadcast(new Intent(group).setPackage(getPackageName()).putExtra("eventStatus", on ? 1 : 0));
            });
            layout.addView(toggle);
        }

        Button close = new Button(this);
        close.setId(R.id.consent_close);
        close.setText("Close");
        close.setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(close);
        setContentView(layout);
    }
}
