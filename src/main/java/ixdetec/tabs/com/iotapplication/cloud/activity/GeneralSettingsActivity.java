/*
 * Shows fourteen switches that block or allow device restrictions through KnoxPolicyManager. Each
 * switch has a numeric setting id that applySetting turns into one policy call. Each switch starts
 * from an integer preference where 1 means blocked. syncSwitchStates copies those values into the
 * switches and reapplies each policy, at creation and whenever the local broadcast
 * "UPDATE_ADVANCE_SETTINGS" arrives. User toggles call applySetting but store no preference here.
 * On destroy the receiver is removed and ApiManager.syncAppStatus runs.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.safetytools.plugin.R;

import app.net.ApiManager;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

public class GeneralSettingsActivity extends AppCompatActivity {
    /**
     * A checked switch means its restriction is blocked.
     */
    Switch statusBarSwitch;
    Switch homeKeySwitch;
    Switch backKeySwitch;
    Switch recentsSwitch;
    Switch powerKeySwitch;
    Switch firmwareUpgradeSwitch;
    Switch factoryResetSwitch;
    Switch volumeKeySwitch;
    Switch volumeDownKeySwitch;
    Switch bluetoothSwitch;
    Switch wifiSwitch;
    Switch multiWindowSwitch;
    Switch usbDebuggingSwitch;
    Switch unknownSourceSwitch;
    ImageView backImage;
    /**
     * Set to the activity itself and passed to the hardware key calls in applySetting.
     */
    private Context context;
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // By the time a broadcast arrives the listeners are attached, so any setChecked that
            // changes a switch also fires its handler, and applySetting runs a second time for
            // that id.
            syncSwitchStates();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        context = this;

        // Views are looked up once; syncSwitchStates, called here and from the receiver, needs all
        // fourteen switches to be found.
        backImage = findViewById(R.id.iv_back);
        statusBarSwitch = findViewById(R.id.switchstatusbar);
        homeKeySwitch = findViewById(R.id.switchhomekey);
        backKeySwitch = findViewById(R.id.switchbackkey);
        recentsSwitch = findViewById(R.id.switchrecents);
        powerKeySwitch = findViewById(R.id.switchpowerkey);
        firmwareUpgradeSwitch = findViewById(R.id.switchfirmwareupgrade);
        volumeKeySwitch = findViewById(R.id.switchvolumekey);
        factoryResetSwitch = findViewById(R.id.switchfactoryreset);
        volumeDownKeySwitch = findViewById(R.id.switchdownvolumekey);
        bluetoothSwitch = findViewById(R.id.switchbluetooth);
        wifiSwitch = findViewById(R.id.switchwifi);
        multiWindowSwitch = findViewById(R.id.switchmultiwindow);
        usbDebuggingSwitch = findViewById(R.id.switchusbdebugging);
        unknownSourceSwitch = findViewById(R.id.switchunknownsource);

        backImage.setOnClickListener(this::onBackClicked);

        // Runs before setupSwitchListeners, so the initial setChecked calls fire no handlers;
        // syncSwitchStates calls applySetting itself instead.
        syncSwitchStates();

        // LocalBroadcastManager delivers only broadcasts sent within this app's process; onDestroy
        // unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver,
                new IntentFilter("UPDATE_ADVANCE_SETTINGS"));

        setupSwitchListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("GeneralSettings", "onDestroy: ");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        // Runs on every destroy, including one caused by a configuration change, after the
        // receiver is removed.
        new ApiManager(GeneralSettingsActivity.this).syncAppStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a logout while this screen is in the background sends the
        // user to LoginActivity on return.
        if (!AppController.getPrefBoolean(this, "is_logged_in")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK with CLEAR_TASK starts LoginActivity in a fresh task with earlier
            // activities cleared, so back cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each handler forwards only the new checked state under its fixed id; the volume-down switch
     * uses 15, after unknown source's 14.
     */
    private void onStatusBarToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(1, isChecked);
    }

    private void onHomeKeyToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(2, isChecked);
    }

    private void onBackKeyToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(3, isChecked);
    }

    private void onRecentsToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(4, isChecked);
    }

    private void onPowerKeyToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(5, isChecked);
    }

    private void onFirmwareUpgradeToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(6, isChecked);
    }

    private void onFactoryResetToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(7, isChecked);
    }

    private void onVolumeKeyToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(8, isChecked);
    }

    private void onVolumeDownKeyToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(15, isChecked);
    }

    private void onBluetoothToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(9, isChecked);
    }

    private void onWifiToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(10, isChecked);
    }

    private void onMultiWindowToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(12, isChecked);
    }

    private void onUsbDebuggingToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(13, isChecked);
    }

    private void onUnknownSourceToggled(CompoundButton buttonView, boolean isChecked) {
        applySetting(14, isChecked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * The lambdas only forward to the named handlers, which ignore the CompoundButton argument.
     */
    private void setupSwitchListeners() {
        statusBarSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onStatusBarToggled(buttonView, isChecked));
        homeKeySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onHomeKeyToggled(buttonView, isChecked));
        backKeySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBackKeyToggled(buttonView, isChecked));
        recentsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onRecentsToggled(buttonView, isChecked));
        powerKeySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPowerKeyToggled(buttonView, isChecked));
        firmwareUpgradeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFirmwareUpgradeToggled(buttonView, isChecked));
        factoryResetSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFactoryResetToggled(buttonView, isChecked));
        volumeKeySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVolumeKeyToggled(buttonView, isChecked));
        volumeDownKeySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVolumeDownKeyToggled(buttonView, isChecked));
        bluetoothSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBluetoothToggled(buttonView, isChecked));
        wifiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onWifiToggled(buttonView, isChecked));
        multiWindowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMultiWindowToggled(buttonView, isChecked));
        usbDebuggingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onUsbDebuggingToggled(buttonView, isChecked));
        unknownSourceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onUnknownSourceToggled(buttonView, isChecked));
    }

    /**
     * For each setting, a stored value of exactly 1 checks the switch and blocks the restriction;
     * any other value, such as 0 or 2, unchecks it and allows it. Each preference is read twice,
     * once for the switch and once for applySetting.
     */
    private void syncSwitchStates() {
        statusBarSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "status_bar_status") == 1);
        applySetting(1, AppController.getPrefInt(getApplicationContext(), "status_bar_status") == 1);

        homeKeySwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "home_key_status") == 1);
        applySetting(2, AppController.getPrefInt(getApplicationContext(), "home_key_status") == 1);

        backKeySwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "back_key_status") == 1);
        applySetting(3, AppController.getPrefInt(getApplicationContext(), "back_key_status") == 1);

        recentsSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "recents_key_status") == 1);
        applySetting(4, AppController.getPrefInt(getApplicationContext(), "recents_key_status") == 1);

        powerKeySwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "power_key_status") == 1);
        applySetting(5, AppController.getPrefInt(getApplicationContext(), "power_key_status") == 1);

        firmwareUpgradeSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "firmware_upgrade_status") == 1);
        applySetting(6, AppController.getPrefInt(getApplicationContext(), "firmware_upgrade_status") == 1);

        factoryResetSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "factory_reset_status") == 1);
        applySetting(7, AppController.getPrefInt(getApplicationContext(), "factory_reset_status") == 1);

        volumeKeySwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "volume_key_status") == 1);
        applySetting(8, AppController.getPrefInt(getApplicationContext(), "volume_key_status") == 1);

        volumeDownKeySwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "volume_down_key_status") == 1);
        applySetting(15, AppController.getPrefInt(getApplicationContext(), "volume_down_key_status") == 1);

        bluetoothSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "bluetooth_status") == 1);
        applySetting(9, AppController.getPrefInt(getApplicationContext(), "bluetooth_status") == 1);

        wifiSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "wifi_status") == 1);
        applySetting(10, AppController.getPrefInt(getApplicationContext(), "wifi_status") == 1);

        multiWindowSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "multi_window_status") == 1);
        applySetting(12, AppController.getPrefInt(getApplicationContext(), "multi_window_status") == 1);

        usbDebuggingSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "usb_debugging_status") == 1);
        applySetting(13, AppController.getPrefInt(getApplicationContext(), "usb_debugging_status") == 1);

        unknownSourceSwitch.setChecked(AppController.getPrefInt(getApplicationContext(), "unknown_source_status") == 1);
        applySetting(14, AppController.getPrefInt(getApplicationContext(), "unknown_source_status") == 1);
    }

    /**
     * settingId picks the restriction by the numbers used in the toggle handlers (1 to 10 and 12 to
     * 15); isChecked true blocks it, false allows it.
     */
    public void applySetting(int settingId, boolean isChecked) {
        try {
            // isKnoxSupported returns a Boolean that is unboxed here, so a null result throws and
            // lands in the catch below; false skips every policy call.
            Boolean isKnoxPresent = AppController.isKnoxSupported();
            if (isKnoxPresent) {
                KnoxPolicyManager knoxPolicyManager = KnoxPolicyManager.getInstance(this);
                // Both checks must pass before any policy changes; the boolean result of
                // resetStatusBarExpansion is the gate. LicenseErrorActivity reports the same
                // result as license activation.
                if (knoxPolicyManager.isKnoxAvailable() && knoxPolicyManager.resetStatusBarExpansion()) {
                    // Each id is tested by its own if, so an id that matches none of them, such as
                    // 11 or 0, makes no policy call.
                    if (settingId == 1) {
                        if (isChecked) {
                            // Checked means blocked, so in every branch below the allowed argument
                            // is the negation of isChecked.
                            knoxPolicyManager.setStatusBarExpansionAllowed(false);
                        } else {
                            knoxPolicyManager.setStatusBarExpansionAllowed(true);
                        }
                    }
                    // Hardware keys are identified by their KeyEvent key codes
                    if (settingId == 2) {
                        if (isChecked) {
                            // The hardware key calls take the KeyEvent code of the key and the
                            // activity context, unlike the other policy setters.
                            knoxPolicyManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_HOME, context);
                        } else {
                            knoxPolicyManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_HOME, context);
                        }
                    }
                    if (settingId == 3) {
                        if (isChecked) {
                            knoxPolicyManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_BACK, context);
                        } else {
                            knoxPolicyManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_BACK, context);
                        }
                    }
                    if (settingId == 4) {
                        if (isChecked) {
                            // The recents switch (id 4) acts on KEYCODE_MENU.
                            knoxPolicyManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_MENU, context);
                        } else {
                            knoxPolicyManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_MENU, context);
                        }
                    }
                    if (settingId == 5) {
                        if (isChecked) {
                            knoxPolicyManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_POWER, context);
                        } else {
                            knoxPolicyManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_POWER, context);
                        }
                    }
                    if (settingId == 6) {
                        if (isChecked) {
                            knoxPolicyManager.setFirmwareRecoveryAllowed(false);
                        } else {
                            knoxPolicyManager.setFirmwareRecoveryAllowed(true);
                        }
                    }
                    if (settingId == 7) {
                        if (isChecked) {
                            knoxPolicyManager.setFactoryResetAllowed(false);
                        } else {
                            knoxPolicyManager.setFactoryResetAllowed(true);
                        }
                    }
                    if (settingId == 8) {
                        if (isChecked) {
                            knoxPolicyManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_VOLUME_UP, context);
                        } else {
                            knoxPolicyManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_VOLUME_UP, context);
                        }
                    }
                    if (settingId == 15) {
                        if (isChecked) {
                            knoxPolicyManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_VOLUME_DOWN, context);
                        } else {
                            knoxPolicyManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_VOLUME_DOWN, context);
                        }
                    }
                    if (settingId == 9) {
                        if (isChecked) {
                            knoxPolicyManager.setBluetoothAllowed(false);
                        } else {
                            knoxPolicyManager.setBluetoothAllowed(true);
                        }
                    }
                    if (settingId == 10) {
                        if (isChecked) {
                            knoxPolicyManager.setWifiAllowed(false);
                        } else {
                            knoxPolicyManager.setWifiAllowed(true);
                        }
                    }
                    if (settingId == 12) {
                        if (isChecked) {
                            knoxPolicyManager.setMultiWindowAllowed(false);
                        } else {
                            knoxPolicyManager.setMultiWindowAllowed(true);
                        }
                    }
                    if (settingId == 13) {
                        if (isChecked) {
                            // The USB debugging switch (id 13) acts through
                            // setDeveloperModeAllowed.
                            knoxPolicyManager.setDeveloperModeAllowed(false);
                        } else {
                            knoxPolicyManager.setDeveloperModeAllowed(true);
                        }
                    }
                    if (settingId == 14) {
                        if (isChecked) {
                            // The unknown sources switch (id 14) acts through
                            // setNonMarketAppsAllowed.
                            knoxPolicyManager.setNonMarketAppsAllowed(false);
                        } else {
                            knoxPolicyManager.setNonMarketAppsAllowed(true);
                        }
                    }
                    if (settingId == 4) {
                        if (isChecked) {
                            knoxPolicyManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_MENU, context);
                        } else {
                            knoxPolicyManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_MENU, context);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed and dropped, and the switch keeps its new position even when no
            // policy was applied.
            e.printStackTrace();
        }
    }
}
