/*
 * Builds the settings screen from four switches and a header whose back button finishes the
 * activity. bindSwitch gives each switch the value the application reports now and the preference
 * key it writes. A toggle writes the new boolean to the default shared preferences right away and
 * tags an analytics event with the attribute and a yes/no value. Every close goes through the
 * finish override, which adds a slide-right animation.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.util.Lytics;

/**
 * Shows and saves the settings the application reads: push notifications, their sound, game
 * start notifications and the sticker wheel's vibration.
 */
public class SettingsActivity extends ModelActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        GameOnHeader header = (GameOnHeader) findViewById(R.id.header);
        // Only the BACK position is handled; any other position the header reports does nothing
        // here.
        header.setTitle("Settings")
                .showBackButton()
                .showBottomDivider()
                .balance()
                .setListener((gameOnHeader, position) -> {
                    if (position == GameOnHeader.Position.BACK) {
                        finish();
                    }
                });

        bindSwitch(R.id.push_switch, GameOnApplication.KEY_PUSH, mApp.isPushEnabled(), Lytics.ATTR_SET_PUSH);
        bindSwitch(R.id.push_sound_switch, GameOnApplication.KEY_PUSH_SOUND, mApp.isPushSoundEnabled(),
                Lytics.ATTR_SET_NOTIFICATION_SOUND);
        bindSwitch(R.id.gamestart_switch, GameOnApplication.KEY_GAME_STARTS, mApp.areGameStartNotificationsEnabled(),
                Lytics.ATTR_SET_GAME_START_NOTIFICATIONS);
        bindSwitch(R.id.vibration_switch, GameOnApplication.KEY_WHEEL_VIBRATION, mApp.isWheelVibrationEnabled(),
                Lytics.ATTR_SET_STICKER_VIBATION);
    }

    /** Shows the setting's value and saves each change under its key. */
    private void bindSwitch(int id, String key, boolean value, String attr) {
        CompoundButton view = (CompoundButton) findViewById(id);
        // The checked state is set before the listener is attached, so showing the stored value
        // neither writes a preference nor tags an event.
        view.setChecked(value);
        view.setOnCheckedChangeListener((button, checked) -> {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a toggle does not block the UI thread.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, checked).apply();
            // The attribute names the switch that changed, and toYesNo turns the new checked state
            // into the event value.
            Lytics.tagEvent(Lytics.EVENT_EDIT_PROFILE, attr, Lytics.toYesNo(checked));
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Both the back button and the system back end here, so the slide to the right plays on
        // each close.
        animateActivityRight();
    }
}
