/*
 * Checks that track lines written by TrackLogManager land in trck_ log files, are posted by
 * SendTrackIntentService and removed once sent, and that the number of log files is capped.
 * trackLines gathers lines from every file matching (work_)?trck_.+\.log, so lines held in work
 * files also count as not yet removed.
 */
package jp.co.renvelor.papylessapps.data.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renvelor.papylessapps.ShopSession;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import shopserver.ShopServer;

/** The daily app-use ping and the track lines are posted to the track server and removed once accepted. */
@RunWith(RobolectricTestRunner.class)
public class TrackLogTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	private List<String> trackLines() throws Exception {
		List<String> lines = new ArrayList<>();
		for (File f : app.getFilesDir().listFiles()) {
			if (f.getName().matches("(work_)?trck_.+\\.log")) {
				lines.addAll(Files.readAllLines(f.toPath()));
			}
		}
		return lines;
	}

	@Test
	public void bookshelfVisitLogsArePostedAndRemoved() throws Exception {
		Robolectric.buildActivity(BookshelfActivity.class).setup();
		TrackLogManager.writeTrackLog(app, TrackLogManager.TNO_SEL_TAB_SHOP, "");
		List<String> written = trackLines();
		// At least one line must have 1 in its middle field and an empty last field.
		assertTrue(written.toString(), written.stream().anyMatch(l -> l.matches("[0-9a-f]+-1-")));
		// Every line must have three dash-separated hex fields, of which only the last may be
		// empty.
		assertEquals(written.size(), written.stream().filter(l -> l.matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]*")).count());

		Intent send;
		int runs = 0;
		// Queued send services are run one by one until none is left, so every send that was
		// queued takes place.
		while ((send = ShopSession.nextService(SendTrackIntentService.class)) != null) {
			Robolectric.buildIntentService(SendTrackIntentService.class, send).create().get().onHandleIntent(send);
			runs++;
		}
		assertTrue(runs > 0);
		// Once all sends are accepted, no log line remains in any trck_ file.
		assertEquals(new ArrayList<String>(), trackLines());
	}

	/** Past 50 files the oldest are removed, and the new line goes to the newest file. */
	@Test
	public void tooManyLogFilesDropTheOldestAndKeepTheNewest() throws Exception {
		String uid = jp.co.renvelor.papylessapps.common.PapyUserDataManager.getUserData(app).getLatestUserID();
		// i runs from 0 to 50, so 51 files, each with one line "1-1-" and timestamps 1700000000 to
		// 1700000050.
		for (int i = 0; i <= 50; i++) {
			Files.write(app.getFileStreamPath("trck_" + (1700000000 + i) + "_" + uid + ".log").toPath(), "1-1-\n".getBytes());
		}
		TrackLogManager.writeTrackLog(app, TrackLogManager.TNO_SEL_TAB_SHOP, "");
		// The newest file gets the new line, giving it 2 lines, while the oldest file is deleted.
		assertEquals(2, Files.readAllLines(app.getFileStreamPath("trck_1700000050_" + uid + ".log").toPath()).size());
		assertFalse(app.getFileStreamPath("trck_1700000000_" + uid + ".log").exists());
		// 51 lines minus the deleted file's 1 plus the new 1 gives 51 lines in 50 files.
		assertEquals(51, trackLines().size());
	}
}
