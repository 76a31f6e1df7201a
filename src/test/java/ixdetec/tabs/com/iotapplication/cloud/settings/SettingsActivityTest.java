/*
 * Checks that choices made on the settings screen reach both the backend and the main screen. A
 * cloud login yields a session token and two packages are installed; then rows of the settings
 * fragment are tapped through click, which behaves like a user tapping a row. The new password is
 * expected to appear as the profile's pin on the server. The second sort-order choice is expected
 * to list Beta before Alpha on the main screen, which in turn is expected to send the user to a
 * password gate that the new password opens.
 */
package ixdetec.tabs.com.iotapplication.cloud.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.safetytools.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import app.net.CloudTestSupport;

import ixdetec.tabs.com.iotapplication.cloud.activity.MainActivity;
import ixdetec.tabs.com.iotapplication.cloud.activity.MainScreenTestBase;
import ixdetec.tabs.com.iotapplication.cloud.startup.PasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends MainScreenTestBase {

    @Test
    public void passwordAndSortOrderChosenInSettingsTakeEffect() throws Exception {
        String token = cloud.login("2099-12-31", "fcm-1");
        install("com.example.alpha", "Alpha", null);
        install("com.example.beta", "Beta", null);
        SettingsActivity settings = start(Robolectric.buildActivity(SettingsActivity.class));
        // The default preferences hold 0000 before anything is tapped, so the later value 4321 can
        // only come from the edit below.
        assertEquals("0000", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(settings.getString(R.string.key_password_name), null));
        click(settings, R.string.key_enable_disable_password);
        EditTextPreference password = (EditTextPreference) click(settings, R.string.key_password_name);
        password.getEditText().setText("4321");
        // Pressing OK on the latest dialog commits the text typed into the preference's edit box.
        // The upload is not assumed to have finished when the click returns, so the test polls the
        // server profile until a pin appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudTestSupport.waitFor(() -> CloudTestSupport.profile(token).has("pin"));
        assertEquals("4321", CloudTestSupport.profile(token).get("pin").getAsString());
        click(settings, R.string.key_sort_order);
        // Position 1 picks the second entry of the sort-order list dialog; the check on the main
        // screen expects that order to put Beta ahead of Alpha.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();

        MainActivity main = startMain();
        List<String> shown = shownPackages(main);
        assertTrue(shown.indexOf("com.example.beta") < shown.indexOf("com.example.alpha"));
        // The main screen is expected to start the password gate as its next activity, and that
        // same intent is reused below to build the gate.
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), gate.getComponent().getClassName());

        // Building the gate from the main screen's own intent keeps any extras that screen put on
        // it.
        PasswordActivity passwordScreen = start(Robolectric.buildActivity(PasswordActivity.class, gate));
        ((EditText) passwordScreen.findViewById(R.id.info_permission)).setText("4321");
        // On this path the login button is pressed, not the OK button, and a correct password is
        // expected to finish the gate.
        passwordScreen.findViewById(R.id.button_password_login).performClick();
        assertTrue(passwordScreen.isFinishing());
    }

    /** Taps the preference's row on the settings screen; returns the preference. */
    private static Preference click(SettingsActivity settings, int keyRes) {
        // The preference fragment is looked up in android.R.id.content, where the settings
        // activity is expected to have placed it.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(settings.getString(keyRes));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are compared by identity, so only the very object the fragment returned is clicked,
        // with its position used as both position and id. If the preference is not in the adapter,
        // nothing is clicked and the preference is still returned.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        // Running idle before returning lets callers read the dialog or value the tap produced
        // straight away.
        idle();
        return preference;
    }
}
