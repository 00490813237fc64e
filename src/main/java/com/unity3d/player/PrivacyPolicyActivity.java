/*
 * Gates startup on privacy consent, stored as the "agreed" flag in the private "privacy_policy"
 * preferences. If consent was already given, onCreate starts the player at once without setting a
 * layout. Otherwise the policy layout is shown: agree saves consent and then starts the player,
 * while decline finishes and exits the process.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import com.unity3d.player.koudai.AntKoudai;

public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (IsUserAgreed()) {
            StartUnityPlayerActivity();
        } else {
            ShowPrivacyPolicy();
        }
    }

    private void ShowPrivacyPolicy() {
        setContentView(R.layout.privacy_policy_layout);

        Button btnAgree = findViewById(R.id.btn_agree);
        Button btnDecline = findViewById(R.id.btn_decline);

        btnAgree.setOnClickListener(v -> {
            SetUserAgree();
            StartUnityPlayerActivity();
        });

        btnDecline.setOnClickListener(v -> {
            finish();
            // Finishing alone would only close this screen, so the process is ended as well.
            System.exit(0);
        });
    }

    private void StartUnityPlayerActivity() {
        // AntKoudai is initialised only after consent and before the player activity starts, which
        // later calls AntKoudai in its own onCreate.
        AntKoudai.init(this);
        Intent intent = new Intent(this, AntUnityPlayerActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the player does not
        // return here.
        finish();
    }

    private boolean IsUserAgreed() {
        SharedPreferences prefs = getSharedPreferences("privacy_policy", MODE_PRIVATE);
        return prefs.getBoolean("agreed", false);
    }

    private void SetUserAgree() {
        SharedPreferences prefs = getSharedPreferences("privacy_policy", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("agreed", true);
        // apply updates the in-memory value at once and writes to disk in the background, so
        // IsUserAgreed sees the consent immediately within this process.
        editor.apply();
    }
}
