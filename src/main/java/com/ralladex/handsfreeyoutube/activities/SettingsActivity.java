package com.ralladex.handsfreeyoutube.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.ralladex.handsfreemusic.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
