/*
 * Builds a dialog with no title that holds a path label and a list fed by a single ArrayAdapter of
 * names. currentDir is the shared state: refresh sets it, and the click handler resolves names
 * against it. The setters only store values, and nothing is read from disk until show() calls
 * refresh. currentDir starts at "/" unless setStartDirectory named an existing directory. A tap on
 * a directory reopens the list there, while a tap on anything else is reported to the optional
 * listener and closes the dialog.
 */
package app.filechooser;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.safetytools.plugin.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses the file system from a start directory: a tap on a folder opens it, a tap
 * on ".." goes up, and a tap on a file hands it to the FileSelectedListener and closes the dialog.
 */
public class FileChooser {

    private static final String PARENT_DIR = "..";

    public enum FileType {
        ALL_FILES
    }

    private final Dialog dialog;
    private final ListView listView;
    private final TextView pathView;
    private final ArrayAdapter<String> adapter;
    private File currentDir;
    private FileSelectedListener fileListener;

    public static FileChooser create(Context context) {
        return new FileChooser(context);
    }

    private FileChooser(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The view is inflated without a parent because the dialog gives it one through
        // setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_file_chooser, null);
        dialog.setContentView(view);
        pathView = view.findViewById(R.id.file_chooser_path);
        listView = view.findViewById(R.id.file_chooser_list);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String name = adapter.getItem(position);
                // ".." always has a parent directory, because refresh lists it only when
                // getParentFile() is not null.
                File chosen = PARENT_DIR.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                // Any path that is not a directory counts as a file, including one deleted since
                // it was listed.
                if (chosen.isDirectory()) {
                    refresh(chosen);
                } else {
                    if (fileListener != null) {
                        fileListener.onFileSelected(chosen, chosen.getAbsolutePath());
                    }
                    dialog.dismiss();
                }
            }
        });
        currentDir = new File("/");
    }

    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public FileChooser setStartDirectory(String path) {
        File dir = new File(path);
        // A path that is not an existing directory is ignored, so the earlier start, "/" by
        // default, stays.
        if (dir.isDirectory()) {
            currentDir = dir;
        }
        return this;
    }

    /**
     * Every file is listed; ALL_FILES is the one type.
     */
    public FileChooser setFileType(FileType fileType) {
        return this;
    }

    public void show() {
        refresh(currentDir);
        dialog.show();
    }

    /**
     * Lists the folder: ".." first (unless at the top), then sub-folders, then files, each by name.
     */
    private void refresh(File dir) {
        currentDir = dir;
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // listFiles returns null for a folder that cannot be read. The list then shows only "..",
        // or nothing at all at the top.
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                (entry.isDirectory() ? dirs : files).add(entry.getName());
            }
        }
        String[] sortedDirs = dirs.toArray(new String[0]);
        String[] sortedFiles = files.toArray(new String[0]);
        // Sorting ignores case, so "b.txt" comes before "C.txt". Folders always come before files
        // because the two lists are added separately.
        Arrays.sort(sortedDirs, String.CASE_INSENSITIVE_ORDER);
        Arrays.sort(sortedFiles, String.CASE_INSENSITIVE_ORDER);

        adapter.clear();
        if (dir.getParentFile() != null) {
            adapter.add(PARENT_DIR);
        }
        adapter.addAll(sortedDirs);
        adapter.addAll(sortedFiles);
        adapter.notifyDataSetChanged();
        pathView.setText(dir.getAbsolutePath());
    }
}
