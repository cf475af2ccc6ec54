package com.br.tallania;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells the user that the account is banned.
 */
public class AppBannedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_banned);
    }
}
