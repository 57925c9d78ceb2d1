/*
 * Writes table files under a temporary folder in the byte layout the readers expect, then builds
 * BookData2 for the book root or BookTables for one content folder and checks the parsed fields.
 * table writes one file per call and creates its parent folders, so a test sets up only the tables
 * it needs and the others are absent. The tests cover the book-level info and contents tables,
 * each per-folder table kind, and how voice parameters are chosen between the VTML table, the TTS
 * table and the defaults.
 */
package jp.co.dalvozo.mcbook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The book's table files read by BookData2 and BookTables, written as the EPUB import writes them:
 * UTF-16LE with a byte order mark, tab separated, two header lines.
 */
@RunWith(RobolectricTestRunner.class)
public class BookTablesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Data rows end in CRLF like the two fixed header lines; the bytes FF FE are written first as
	 * a byte order mark, since UTF_16LE encoding adds none.
	 */
	private void table(String path, String... rows) throws IOException {
		File file = new File(folder.getRoot(), path);
		// Creates nested folders such as 0001/Info before the file is opened.
		file.getParentFile().mkdirs();
		StringBuilder text = new StringBuilder("header\r\ncolumns\r\n");
		for (String row : rows) {
			text.append(row).append("\r\n");
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
			out.write(text.toString().getBytes(StandardCharsets.UTF_16LE));
		}
	}

	private String root() {
		return folder.getRoot().getPath();
	}

	@Test
	public void bookDataReadsBookInfoAndContents() throws IOException {
		// Nineteen tab-separated fields: bookName is column 0, publisherName column 6, id column
		// 14 and xhtmlTitleChange column 18, with columns 4 and 5 empty.
		table("bookInfo.tbl", "Title\tTitleYomi\tAuthor\tAuthorYomi\t\t\tPublisher\tPubYomi\tkw\ttarget\tgenre\tcover.jpg\tthumb.jpg\tISBN\t978\t2020\ttoc\t1\t0");
		// Each contents row pairs a label with the folder name that is read back as dirName.
		table("contents.tbl", "Volume 1\t0001", "Volume 2\t0002");

		BookData2 book = new BookData2(root(), null);
		assertEquals("Title", book.bookInfo.item.bookName);
		assertEquals("Publisher", book.bookInfo.item.publisherName);
		assertEquals("978", book.bookInfo.item.id);
		assertEquals("0", book.bookInfo.item.xhtmlTitleChange);
		assertEquals(2, book.contents.items.length);
		assertEquals("0002", book.contents.items[1].dirName);
	}

	@Test
	public void bookTablesReadTheTablesOfAContentDirectory() throws IOException {
		// Rows are written out of pointer order, and items come back sorted as 0, 100, 300;
		// findByTextPointer(250) gives the entry that starts at 100.
		table("0001/Info/link_m.tbl", "c\t300\tChapter 3", "a\t0\tChapter 1", "b\t100\tChapter 2");
		// Two rows give one item, yet findByPointer(535) still finds the row whose range 530 to
		// 540 holds 535.
		table("0001/Info/note.tbl", "n1\t500\t520\tNote 1\t0", "n2\t530\t540\tHidden\t1");
		// Each end is read back one less than written: 499 becomes 498 and 601 becomes 600.
		table("0001/Info/section.tbl", "s\t0\t499", "s\t500\t601");
		table("0001/Info/hashira.tbl", "Running head\t120");
		table("0001/Info/refImage.tbl", "40\tfig1.png\tFigure\tCaption");
		// The second column names another table file in the same Info folder, which is read as
		// that link's linkSVGArea.
		table("0001/Info/link_svg.tbl", "svg1\tarea1.tbl");
		// The area's height is read from the last field, 20.
		table("0001/Info/area1.tbl", "3\tto://x\trect\t1.5\t2\t10\t20");
		// The row maps the name in column 1 to the stored file in column 0, with dpi 96 in column
		// 2.
		table("0001/Image/image.tbl", "i0001.dat\tcover.png\t96\t600\t800");
		// A group row names a subfolder of Image, and that subfolder's own image.tbl becomes the
		// group's table.
		table("0001/Image/image_g.tbl", "group1\tg1");
		table("0001/Image/g1/image.tbl", "g0001.dat\tpage1.png\t72\t10\t20");
		table("0001/Gaiji/gaiji.tbl", "g001.dat\tgaiji1.png");
		table("0001/Audio/audio.tbl", "a001.dat\tsong.mp3");
		table("0001/Video/video.tbl", "v001.dat\tmovie.mp4");
		// The sound span 0 to 200 overlaps the asked range 150 to 300, so hasSoundAt is true.
		table("0001/Sound/sound.tbl", "sync1.dat\tvoice1.dat\t0\t200");
		// With no vtml_param.tbl, the VTML values are derived from this row: 1.5 and 0.8 become
		// speed 150 and pitch 80, column 5 gives speakerSetting 2, and column 3 gives endPause
		// 600.
		table("0001/Sound/tts_param.tbl", "1.5\t0.8\t1\t600\tdic.dat\t2\t1\t0");

		BookTables tables = new BookTables(root(), "0001", null);
		TocTable toc = tables.linkMokujiTable;
		assertEquals("Chapter 1", toc.items[0].title);
		assertEquals("Chapter 3", toc.items[2].title);
		assertEquals("Chapter 2", toc.findByTextPointer(250).title);
		assertEquals("b", toc.findByLabel("b").label);
		// No table for this field was written, so it is null rather than empty.
		assertNull(tables.linkHommonTable);

		assertEquals(1, tables.noteTable.items.length);
		assertEquals("Hidden", tables.noteTable.findByPointer(535).title);
		assertEquals(600, tables.sectionTable.items[1].endTextPointer);
		assertEquals(498, tables.sectionTable.items[0].endTextPointer);
		assertEquals(120, tables.hashiraTable.items[0].textPos);
		assertEquals("Caption", tables.refImageTable.items[0].caption);
		SvgAreaTable.SvgArea area = tables.linkSvgTable.items[0].linkSVGArea.items[0];
		assertEquals(1, area.kind);
		assertEquals(20f, area.height, 0f);

		assertEquals(96, tables.imageTable.itemMap.get("cover.png").dpi);
		assertEquals("g0001.dat", tables.imageGroupTable.findGroup("group1").mccContentImage.itemMap.get("page1.png").mccFileName);
		assertEquals("g001.dat", tables.gaijiTable.itemMap.get("gaiji1.png").mccFileName);
		assertEquals("a001.dat", tables.audioTable.itemMap.get("song.mp3").mccFileName);
		assertEquals("v001.dat", tables.videoTable.itemMap.get("movie.mp4").mccFileName);
		assertEquals(true, tables.soundTable.hasSoundAt(150, 300));

		assertEquals(600, tables.ttsParamTable.item.endPause);
		assertEquals(150, tables.vtmlParamTable.item.speed);
		assertEquals(80, tables.vtmlParamTable.item.pitch);
		assertEquals(2, tables.vtmlParamTable.item.speakerSetting);
	}

	@Test
	public void vtmlTableWinsOverTheTtsParameters() throws IOException {
		table("0001/Sound/tts_param.tbl", "1.5\t0.8\t1\t600\tdic.dat\t2\t1\t0");
		// When both tables exist, the VTML row is used as written: speed 90 from column 0,
		// commaPause 250 from column 4 and the user dictionary from column 5.
		table("0001/Sound/vtml_param.tbl", "90\t110\t100\t700\t250\tvdic.dat\t1\t0\t8");

		VtmlParamTable.VtmlParam vtml = new BookTables(root(), "0001", null).vtmlParamTable.item;
		assertEquals(90, vtml.speed);
		assertEquals(250, vtml.commaPause);
		assertEquals("vdic.dat", vtml.userDicFileName);
	}

	/** TTS parameters with no data line, and no VTML table, leave the default voice settings. */
	@Test
	public void emptyTtsParametersGiveTheDefaults() throws IOException {
		// The file holds only the two header lines and no data row.
		table("0001/Sound/tts_param.tbl");

		VtmlParamTable.VtmlParam vtml = new BookTables(root(), "0001", null).vtmlParamTable.item;
		// The defaults are speed 100 and endPause 800.
		assertEquals(100, vtml.speed);
		assertEquals(800, vtml.endPause);
	}
}
