package ixdetec.tabs.com.iotapplication.cloud.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.safetytools.plugin.R;

import app.net.ApiManager;

/**
 * The app settings: password on/off and its value, hiding system packages, the sort field and
 * order of the lists, and the sections the package detail shows. They are kept in the default
 * shared preferences, where the screens read them.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // A new password is handed to the dashboard as the profile's PIN.
            findPreference(getString(R.string.key_password_name)).setOnPreferenceChangeListener((preference, newValue) -> {
                new ApiManager(getActivity()).updateProfilePin((String) newValue);
                return true;
            });
        }
    }
}
