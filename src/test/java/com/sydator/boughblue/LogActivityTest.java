/*
 * Robolectric tests for the log screen, which pages the entries of BleService.logList into a list,
 * saves them to a text file in a BoughBlue folder on external storage and clears them. The tests
 * fill logList before building the screen, then check the paging counts, the saved file's name and
 * line endings, the toast after saving, and the result when the folder cannot be written.
 */
package com.sydator.boughblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydator.boughblue.domain.LogContent;
import com.sydator.boughblue.service.BleService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LogActivityTest extends AppTestBase {

    @Test
    public void logPagesSavesAndClears() throws Exception {
        // 25 entries: a full page of 20 and 5 on the next page.
        for (int i = 1; i <= 25; i++) {
            LogContent entry = new LogContent();
            entry.setTime("time " + i);
            entry.setContent("entry " + i);
            BleService.logList.add(entry);
        }
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_log);
        // 22 rows: one row before the entries, 20 entries and the more row; after clear only those
        // 2 extra rows remain.
        idleUntil("the first page", 2000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 22);
        ListAdapter rows = list.getAdapter();
        assertEquals("entry 1", ((TextView) rows.getView(1, null, list).findViewById(R.id.tv_log_content)).getText().toString());
        View more = rows.getView(21, null, list).findViewById(R.id.more_id);
        assertEquals("more", ((TextView) more).getText().toString());
        more.performClick();
        // 27 rows are the 25 entries plus the same two rows, and more stays visible afterwards.
        idleUntil("the next page", 6000, () -> list.getAdapter().getCount() == 27 && more.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.bt_save).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "BoughBlue");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is eight digits, an underscore, six digits, then Log.txt.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{8}_\\d{6}Log\\.txt"));
        String text = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        // Each entry is written as time, CRLF, content, CR, CRLF, in log order.
        assertTrue(text.startsWith("time 1\r\nentry 1\r\r\ntime 2\r\n") && text.endsWith("time 25\r\nentry 25\r\r\n"));
        // The toast ends with the folder path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(folder.getPath()));

        activity.findViewById(R.id.bt_clear).performClick();
        assertEquals(0, BleService.logList.size());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void eachSaveHoldsTheLogOnceAndAFailedOneSaysSo() throws Exception {
        LogContent entry = new LogContent();
        entry.setTime("time 1");
        entry.setContent("entry 1");
        BleService.logList.add(entry);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        File folder = new File(Environment.getExternalStorageDirectory(), "BoughBlue");
        // File names go down to the second, so two quick saves may land in one file or two; every
        // file must still hold the entry exactly once.
        activity.findViewById(R.id.bt_save).performClick();
        activity.findViewById(R.id.bt_save).performClick();
        for (File saved : folder.listFiles()) {
            assertEquals("time 1\r\nentry 1\r\r\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            assertTrue(saved.delete());
        }

        // a file where the folder should be: nothing can be written
        assertTrue(folder.delete() && folder.createNewFile());
        activity.findViewById(R.id.bt_save).performClick();
        // The save-failed toast text.
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }
}
