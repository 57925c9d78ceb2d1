/*
 * Builds small EPUB zip files on disk and runs them through MCBookCacheManager.createCache with
 * Robolectric's async tasks redirected. It then inspects the cache tables and opens the result
 * with MeclDocumentManager. The helpers epub, begin, put, xhtml and png assemble each archive, and
 * createCache returns the code the listener received. One test walks a well-formed book through
 * metadata, pages, links and full-text search. The others check that a circular fallback chain and
 * broken archives both end with -3.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.ViewerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/** An EPUB goes through the viewer's cache job (BookUnpackTask) and opens in the engine. */
@RunWith(RobolectricTestRunner.class)
public class EpubBookTest {
    /**
     * Chapter one holds "lantern" twice; the second occurrence sits right before a note reference
     * whose digit becomes part of the text, and the image points at the PNG stored under
     * OEBPS/images.
     */
    static final String CH1 = "<p>The lantern was lit at dusk.</p>"
            + "<p>A second lantern<a epub:type=\"noteref\" href=\"ch2.xhtml#fn1\">1</a> burned.</p><p><img src=\"images/pic.png\" alt=\"pic\"/></p>";
    /**
     * Chapter two holds the third "lantern" and the footnote body fn1 that chapter one's reference
     * targets.
     */
    static final String CH2 = "<p>Morning came; the lantern went out.</p>"
            + "<aside epub:type=\"footnote\" id=\"fn1\"><p>Made of brass.</p></aside>";

    static File epub(File dir, String name, boolean withContainer) throws Exception {
        // A bare spine start tag sets no page direction.
        return epub(dir, name, withContainer, "<spine>");
    }

    /** The book with the spine's start tag given (it may set the page direction). */
    static File epub(File dir, String name, boolean withContainer, String spine) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The manifest lists both chapters and the image, with begin adding the nav item; the
            // spine orders c1 before c2.
            begin(zip, withContainer, "<dc:identifier id=\"id\">urn:test:1</dc:identifier><dc:title>Lanterns</dc:title><dc:creator>A. Writer</dc:creator>",
                    "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/>",
                    spine + "<itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>");
            // Two table-of-contents entries, which the engine later reports as the link titles
            // Dusk and Morning.
            put(zip, "OEBPS/nav.xhtml", xhtml("<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Dusk</a></li>"
                    + "<li><a href=\"ch2.xhtml\">Morning</a></li></ol></nav>"));
            put(zip, "OEBPS/ch1.xhtml", xhtml(CH1));
            put(zip, "OEBPS/ch2.xhtml", xhtml(CH2));
            put(zip, "OEBPS/images/pic.png", png());
        }
        return file;
    }

    /** The mimetype, META-INF/container.xml (when asked for) and OEBPS/content.opf: the given identifier, title and creators, an English book with the nav item before the given items, and the spine element. */
    static void begin(ZipOutputStream zip, boolean withContainer, String names, String items, String spine) throws Exception {
        // The mimetype entry is written first, where EPUB readers look for it.
        put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
        // Leaving this file out is how brokenArchivesGiveMinus3 builds a book the cache job
        // refuses.
        if (withContainer) {
            put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
        }
        // The package's unique-identifier refers to the element with id "id", so every names
        // string passed in carries a dc:identifier with that id.
        put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + names + "<dc:language>en</dc:language>"
                + "<meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta></metadata><manifest>"
                + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + items + "</manifest>" + spine + "</package>").getBytes(StandardCharsets.UTF_8));
    }

    /** A black 40x30 PNG. */
    static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts with all pixels zero, hence black; these bytes become
        // the expected image content.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    static byte[] xhtml(String body) {
        // Declares the epub namespace so the epub:type attributes in chapter bodies resolve.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<head><title>t</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** MCBookCacheManager.createCache as the viewer calls it; the listener's result. */
    static int createCache(Context context, File epub, String bookId) {
        // Running AsyncTask work inline on the calling thread finishes the background step before
        // createCache returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The sentinel remains if the listener never runs, so a missing callback fails the
        // assertion instead of passing as a default 0.
        int[] result = {Integer.MIN_VALUE};
        // The book id passed here also names the cache folder, which getCacheDirFor later finds
        // under the same id.
        new MCBookCacheManager(context).createCache(null, Uri.fromFile(epub), bookId, null, 0, code -> result[0] = code);
        // Idling the main looper delivers the post-execute step that calls the listener with its
        // code.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    static String table(File file) throws Exception {
        // Cache tables are UTF-16LE text, with tab-separated fields, as the contains checks rely
        // on.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16LE);
    }

    @Test
    public void epubBecomesABookTheEngineOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File epub = epub(context.getCacheDir(), "lanterns.epub", true);
        // The listener reports 0 when the cache was built.
        assertEquals(0, createCache(context, epub, "book1"));

        File book = CacheFiles.getCacheDirFor(context, "book1");
        // The link table holds the second chapter's archive path followed by a tab.
        assertTrue(table(new File(book, "0001/Info/link_m.tbl")).contains("OEBPS/ch2.xhtml\t"));
        // The image table maps the cached name 0001.dat to pic.png's archive path.
        assertTrue(table(new File(book, "0001/Image/image.tbl")).contains("0001.dat\tOEBPS/images/pic.png\t"));
        byte[] png;
        try (ZipFile zip = new ZipFile(epub)) {
            png = zip.getInputStream(zip.getEntry("OEBPS/images/pic.png")).readAllBytes();
        }
        // The cached image is a byte-for-byte copy of the PNG inside the archive.
        assertArrayEquals(png, Files.readAllBytes(new File(book, "0001/Image/0001.dat").toPath()));
        // The note table keys the footnote by file path and id joined with an underscore.
        assertTrue(table(new File(book, "0001/Info/note.tbl")).contains("OEBPS/ch2.xhtml_fn1\t"));

        MeclDocumentManager doc = new MeclDocumentManager();
        // The engine is used in this order: open and initialize, each returning 0, then read the
        // viewer info, choose a content folder, and load and apply the book form before counting
        // pages.
        assertEquals(0, doc.open(book.getAbsolutePath(), null, 480, 800, 160, null));
        assertEquals(0, doc.initialize());
        ViewerInfo info = doc.getViewerInfo();
        // The OPF names them in dc: elements.
        assertEquals("Lanterns", info.getBIContentName());
        assertEquals("A. Writer", info.getBIAuthor1());
        String dir = info.getContentDir(0);
        assertEquals(0, doc.setDataSource(dir, -1, -1));
        doc.setBookform(doc.loadBookform());

        // Each spine file starts a page, the image takes one, the footnote section another one.
        assertEquals(4, doc.mecl.getSheetCount());
        // Sheet numbers start at 1: sheet 1 is chapter one's text, sheet 2 its image, sheet 3
        // chapter two, leaving sheet 4 for the footnote section.
        SheetInfo picture = doc.getSheetInfoBySheetNo(2);
        assertEquals(1, picture.getImgCount());
        // The engine returns the same bytes as the archive's PNG.
        assertArrayEquals(png, picture.getImgInfo(0).getImgFile());
        SheetInfo first = doc.getSheetInfoByTextNo(0);
        // The paragraphs join with a newline and the note reference keeps its digit, giving
        // "lantern1"; trim removes surrounding whitespace.
        assertEquals("The lantern was lit at dusk.\nA second lantern1 burned.",
                doc.mecl.getTextRangeStr(first.getTopTextNo(), first.getLastTextNo(), false).trim());

        // One link per nav entry.
        assertEquals(2, info.getLinkCount(dir));
        assertEquals("Dusk", info.getLinkTitle(dir, 0));
        assertEquals("Morning", info.getLinkTitle(dir, 1));
        // Link positions are text numbers; the second one lands on sheet 3, chapter two's first
        // page.
        int morning = info.getLinkPositions(dir)[1];
        assertEquals(3, doc.getSheetNoFromTextNo(morning));
        // The seven characters at that position begin "Morning came;", so the link points at the
        // top of chapter two.
        assertTrue(doc.getTextByPosition(morning, -1, 7).equals("Morning"));

        // "lantern" three times in the text: twice on the first page, once in the second chapter.
        int count = doc.searchFullText("lantern", null, null);
        assertEquals(3, count);
        int[] hits = new int[count];
        doc.searchFullText("lantern", hits, new int[count]);
        // hits[1], the "lantern1" occurrence, stays on page 1, while hits[2] sits on page 3, past
        // the image page.
        assertEquals(1, doc.getSheetNoFromTextNo(hits[1]));
        assertEquals(3, doc.getSheetNoFromTextNo(hits[2]));
        int[] found = new int[2];
        // The search goes on after the match it tells of.
        int next = doc.findText("lantern", hits[1] + 1, found, true, true, false);
        assertEquals(hits[2], found[0]);
        assertEquals(found[1] + 2, next);
        assertEquals("lantern", doc.mecl.getTextRangeStr(found[0], found[1], false));
        // Frees the engine's document; doc is not used after this.
        doc.release();
    }

    /** A fallback chain that runs in a circle ends: with no page to show for its item, the book is refused. */
    @Test
    public void circularFallbacksEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "circle.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // s1 falls back to s2, s2 to s3 and s3 back to s2, so following fallbacks from the
            // spine's s1 loops between s2 and s3.
            begin(zip, true, "<dc:identifier id=\"id\">urn:test:2</dc:identifier><dc:title>Circle</dc:title>",
                    "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"s1\" href=\"s1.svg\" media-type=\"image/svg+xml\" fallback=\"s2\"/>"
                    + "<item id=\"s2\" href=\"s2.svg\" media-type=\"image/svg+xml\" fallback=\"s3\"/>"
                    + "<item id=\"s3\" href=\"s3.svg\" media-type=\"image/svg+xml\" fallback=\"s2\"/>",
                    "<spine><itemref idref=\"c1\"/><itemref idref=\"s1\"/></spine>");
            put(zip, "OEBPS/nav.xhtml", xhtml("<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Dusk</a></li></ol></nav>"));
            put(zip, "OEBPS/ch1.xhtml", xhtml("<p>The lantern was lit at dusk.</p>"));
            // All three SVG files are present, so no entry the manifest names is absent from the
            // archive.
            for (String svg : new String[] {"s1", "s2", "s3"}) {
                put(zip, "OEBPS/" + svg + ".svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"/>".getBytes(StandardCharsets.UTF_8));
            }
        }
        // The import runs on a worker thread here, so that a loop that never ends fails the test.
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        ShadowPausedAsyncTask.overrideExecutor(worker);
        int[] result = {Integer.MIN_VALUE};
        new MCBookCacheManager(context).createCache(null, Uri.fromFile(file), "book4", null, 0, code -> result[0] = code);
        // shutdown lets the queued job finish; awaitTermination waits up to 60 seconds and returns
        // false otherwise, which fails the test.
        worker.shutdown();
        assertTrue(worker.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS));
        // With the worker done, idling the main looper delivers the listener call.
        shadowOf(Looper.getMainLooper()).idle();
        // The refused book reports -3, the same code as a broken archive.
        assertEquals(-3, result[0]);
    }

    @Test
    public void brokenArchivesGiveMinus3() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without META-INF/container.xml, the file is still a valid zip but names no package
        // document.
        assertEquals(-3, createCache(context, epub(context.getCacheDir(), "broken.epub", false), "book2"));
        File garbage = new File(context.getCacheDir(), "garbage.epub");
        // Plain text that is not a zip at all also yields -3.
        Files.write(garbage.toPath(), "not a zip archive".getBytes(StandardCharsets.US_ASCII));
        assertEquals(-3, createCache(context, garbage, "book3"));
    }
}
