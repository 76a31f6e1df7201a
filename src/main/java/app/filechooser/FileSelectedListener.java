package app.filechooser;

import java.io.File;

/**
 * Told which file the user picked in a FileChooser.
 */
public interface FileSelectedListener {

    void onFileSelected(File file, String path);
}
