/*
 * Exercises the file explorer screen in export and import modes against a Knox policy holding two
 * installed packages. Export writes only the disabled packages to XML. Import disables the
 * packages listed in the file again and hands off to a result dialog. Browse fills the path field
 * from the file chooser. Async tasks run inline, and each run idles the main looper so the result
 * can be checked straight away.
 */
package ixdetec.tabs.com.iotapplication.cloud.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.safetytools.plugin.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.net.CloudTestSupport;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

@RunWith(RobolectricTestRunner.class)
public class FileexplorerActivityTest {

    /**
     * One of these two packages gets disabled, so the export file can be checked for what it
     * includes and what it leaves out.
     */
    private static final String DISABLED = "com.example.disabled";
    private static final String ENABLED = "com.example.enabled";
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    private final Context context = cloud.app;
    private KnoxPolicyManager policy;

    @Before
    public void setUp() {
        // The setup marks the user as logged in and installs both packages; both start enabled.
        AppController.setPrefBoolean(context, "is_logged_in", true);
        policy = cloud.knox();
        for (String name : new String[]{DISABLED, ENABLED}) {
            cloud.install(name);
        }
        // Async tasks run on the calling thread, so export and import finish inside the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The type extra picks export or import mode. The path is typed into the field and the action
     * button is pressed, then the main looper is idled for a second so delayed posts also run.
     */
    private FileexplorerActivity run(String type, String path) {
        Intent intent = new Intent(context, FileexplorerActivity.class).putExtra("importexport", type);
        FileexplorerActivity activity = Robolectric.buildActivity(FileexplorerActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText(path);
        activity.findViewById(R.id.button_export_import).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void exportsDisabledPackagesAndImportDisablesThemAgain() throws Exception {
        // The file goes in app-private storage, so it needs no storage permission.
        File file = new File(context.getFilesDir(), "disabledpackages.xml");
        policy.disableApp(DISABLED);

        run("export", file.getPath());
        String xml = new String(Files.readAllBytes(file.toPath()));
        assertTrue(xml.contains(DISABLED));
        assertFalse(xml.contains(ENABLED));

        // The package is re-enabled before the import, so only the import can disable it again.
        policy.enableApp(DISABLED);
        FileexplorerActivity activity = run("import", file.getPath());
        assertFalse(policy.isAppEnabled(DISABLED));
        // Import leaves packages that are not in the file untouched.
        assertTrue(policy.isAppEnabled(ENABLED));

        // The result dialog is fed the intent the import started, which shows how the count and
        // path travel through that intent.
        Robolectric.buildActivity(ExportResultDialogActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        Dialog result = ShadowAlertDialog.getLatestDialog();
        // The count is 1 because the file lists only DISABLED.
        assertEquals("1 Packages imported from " + file.getPath(),
                ((TextView) result.findViewById(R.id.TextView_error_msg)).getText().toString());
    }

    @Test
    public void browsePicksTheFileIntoThePath() throws Exception {
        // An empty list.xml in external storage is enough for the chooser to list it.
        File picked = new File(Environment.getExternalStorageDirectory(), "list.xml");
        Files.write(picked.toPath(), new byte[0]);
        Intent intent = new Intent(context, FileexplorerActivity.class).putExtra("importexport", "import");
        FileexplorerActivity activity = Robolectric.buildActivity(FileexplorerActivity.class, intent).setup().get();

        activity.findViewById(R.id.buttonFileSelect).performClick();
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.file_chooser_list);
        // The row is found by its file name, so the test does not depend on where the chooser
        // sorts it.
        shadowOf(files).performItemClick(((ArrayAdapter<String>) files.getAdapter()).getPosition("list.xml"));

        // Picking a row places the file's absolute path in the path field.
        assertEquals(picked.getAbsolutePath(), ((EditText) activity.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void emptyPathIsRefused() {
        // An empty path must neither finish the screen nor start a result activity.
        FileexplorerActivity activity = run("export", "");
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
