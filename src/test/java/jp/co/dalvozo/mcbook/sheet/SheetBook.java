package jp.co.dalvozo.mcbook.sheet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.dalvozo.mcbook.CacheFiles;
import jp.co.dalvozo.mcbook.MCBookCacheManager;
import jp.co.dalvozo.mcbook.MeclDocumentManager;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;

/**
 * A book made by the import job (MCBookCacheManager.createCache on an EPUB), opened in a
 * MeclDocumentManager, and a SheetView showing it in an activity window.
 */
final class SheetBook {
	/**
	 * The book's first sentence. Of its two chapters, the first is long enough for several pages
	 * and ends in a red picture.
	 */
	static final String FIRST = "Rain fell on the old harbour town.";
	static final String HARBOUR = "雨の港町に朝が来た。";

	final Context context = RuntimeEnvironment.getApplication();
	final MeclDocumentManager doc = new MeclDocumentManager();
	Activity activity;
	SheetView view;
	SelectionView selection;
	int shownPage = -1;

	static String chapter(String first, String word, int paragraphs) {
		StringBuilder b = new StringBuilder("<p>" + first + "</p><p>" + HARBOUR + "</p>");
		for (int i = 1; i <= paragraphs; i++) {
			b.append("<p>Paragraph ").append(i).append(" tells of the ").append(word).append(" and the sea.</p>");
		}
		return b.toString();
	}

	SheetBook open(String bookId) throws Exception {
		File epub = new File(context.getCacheDir(), bookId + ".epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">urn:test:harbour</dc:identifier>"
					+ "<dc:title>Harbour</dc:title><dc:language>en</dc:language></metadata><manifest>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"red\" href=\"red.png\" media-type=\"image/png\"/>"
					+ "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			put(zip, "OEBPS/nav.xhtml", xhtml("<nav epub:type=\"toc\"><ol><li><a href=\"c1.xhtml\">Rain</a></li><li><a href=\"c2.xhtml\">Sun</a></li></ol></nav>"));
			put(zip, "OEBPS/c1.xhtml", xhtml(chapter(FIRST, "rain", 30) + "<p><img src=\"red.png\" alt=\"red\"/></p>"));
			put(zip, "OEBPS/c2.xhtml", xhtml(chapter("The sun came back at noon.", "sun", 3)));
			BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 30; y++) {
				for (int x = 0; x < 40; x++) red.setRGB(x, y, 0xFF0000);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(red, "png", png);
			zip.putNextEntry(new ZipEntry("OEBPS/red.png"));
			zip.write(png.toByteArray());
			zip.closeEntry();
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		int[] result = {Integer.MIN_VALUE};
		new MCBookCacheManager(context).createCache(null, Uri.fromFile(epub), bookId, null, 0, code -> result[0] = code);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, result[0]);

		File book = CacheFiles.getCacheDirFor(context, bookId);
		assertEquals(0, doc.open(book.getAbsolutePath(), null, 480, 800, 160, null));
		assertEquals(0, doc.initialize());
		assertEquals(0, doc.setDataSource(doc.getViewerInfo().getContentDir(0), -1, -1));
		return this;
	}

	/**
	 * A SheetView given the document, in an activity window of 480 x 800, laid out and drawn. It
	 * gets the tap area and the selection view as the viewer sets them up.
	 */
	SheetView show(SheetParams params) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new SheetView(activity);
		SheetTapAreaRatioView tapArea = new SheetTapAreaRatioView(activity, new ViewSettings());
		view.addView(tapArea);
		view.setSheetTapArea(tapArea);
		selection = new SelectionView(activity);
		selection.setSheetViewCallback(view);
		selection.setSelectionCallback(view);
		view.addView(selection, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.setSheetSelection(selection);
		view.setOnPageUpdatedListener((v, pageIndex, pageCount, contentIndex) -> shownPage = pageIndex);
		view.initialize();
		view.setMeCLWrapper(doc);
		view.setSheetParams(params, false);
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(480, 800));
		activity.setContentView(root);
		idle();
		return view;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The text from the head to the tail of the shown page. */
	String pageText() {
		return doc.mecl.getTextRangeStr(view.getTextPositionHead(), view.getTextPositionTail(), false);
	}

	/** A tap at (x, y): down and up, then the double-tap wait. */
	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A press held past the long-press time at (x, y), then let go. */
	void longPress(int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A quick horizontal drag from x1 to x2 at height y. */
	void swipe(int x1, int x2, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y, 0));
		idle();
	}

	/**
	 * Frames of the window, 50 ms apart for two seconds, as a running page effect needs. The host's
	 * window draws nothing, so each frame sets the frame time the window would set (view
	 * animations read it as their drawing time) and draws the view.
	 */
	void frames() throws Exception {
		frames(40, null);
	}

	/** As frames(), count frames; the one before the last is saved under the name when given. */
	void frames(int count, String name) throws Exception {
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(view);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		for (int i = 0; i < count; i++) {
			drawingTime.setLong(info, SystemClock.uptimeMillis());
			Bitmap frame = draw();
			if (name != null && i == count - 2) save(frame, name);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The view as the window draws it. */
	Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void save(Bitmap bitmap, String name) throws Exception {
		File dir = new File("target/sheet");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String xhtml(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
				+ "<head><title>t</title></head><body>" + body + "</body></html>";
	}

	private static void put(ZipOutputStream zip, String name, String data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
