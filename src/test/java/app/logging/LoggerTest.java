/*
 * Checks, through Robolectric's ShadowLog, what Logger writes. A null message is logged at DEBUG
 * as a fixed placeholder text. A list is logged as one line with a tab after every item, nulls
 * shown as that same placeholder, and an empty list gives an empty line.
 */
package app.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Before
    public void clear() {
        // ShadowLog keeps entries from earlier tests, so it is emptied first to make index 0 this
        // test's own entry.
        ShadowLog.clear();
    }

    @Test
    public void logsNullAsPlaceholderAtDebug() {
        Logger.log("T", null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("gaali ah iruku", logs.get(0).msg);
    }

    @Test
    public void listsEndEachItemWithATab() {
        Logger.logList("L", Arrays.asList("a", null));
        Logger.logList("L", Collections.emptyList());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("L");
        assertEquals("a\tgaali ah iruku\t", logs.get(0).msg);
        assertEquals("", logs.get(1).msg);
    }
}
