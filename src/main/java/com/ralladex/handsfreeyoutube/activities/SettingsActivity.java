/*
 * Builds a settings screen of three on/off switches, loads each from stored values and writes each
 * change back. onCreate sets the toolbar's up arrow to act as back, then initSetting shows each
 * stored state and attaches a SettingListener. The listener passes the item's view id and new
 * state to saveSetting, which uses the id to choose where to store it: AppPreferences for autoplay
 * and start screen, and the "settings" shared preferences under "dark_theme" for the theme.
 */
package com.ralladex.handsfreeyoutube.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppPreferences;
import com.ralladex.handsfreeyoutube.views.MySettingItem;

/**
 * Switches for autoplay, the start screen and the dark theme of the About and Help screens.
 */
public class SettingsActivity extends BaseActivity {

    private AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Routing the arrow through onBackPressed makes leaving behave like the system back
        // button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This must be assigned before any listener is attached, or saveSetting would use a null
        // field.
        preferences = new AppPreferences(this);
        // The stored state is shown before the listener is set, so showing it writes nothing.
        initSetting(R.id.setting_autoplay, preferences.isAutoplay());
        initSetting(R.id.setting_start_screen, preferences.isStartScreenEnabled());
        initSetting(R.id.setting_dark_theme, isDarkThemeEnabled());
    }

    private void initSetting(int viewId, boolean checked) {
        MySettingItem item = findViewById(viewId);
        item.setChecked(checked);
        item.setOnChangeListener(new SettingListener());
    }

    /**
     * An id not listed here writes nothing; apply() saves the theme flag asynchronously.
     */
    private void saveSetting(int viewId, boolean enabled) {
        switch (viewId) {
            case R.id.setting_autoplay:
                preferences.setAutoplay(enabled);
                break;
            case R.id.setting_start_screen:
                preferences.setStartScreenEnabled(enabled);
                break;
            case R.id.setting_dark_theme:
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("dark_theme", enabled).apply();
                break;
        }
    }

    /**
     * Holds no state, since the view id in each callback identifies the setting.
     */
    private class SettingListener implements MySettingItem.ChangeListener {

        @Override
        public void onEnabled(int viewId) {
            saveSetting(viewId, true);
        }

        @Override
        public void onDisabled(int viewId) {
            saveSetting(viewId, false);
        }
    }
}
