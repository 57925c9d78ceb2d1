/*
 * Runs SheetView on a real imported book through Robolectric with native graphics, so drawn
 * bitmaps hold real pixels that can be checked. Each test opens a fresh SheetBook under its own
 * book id and shows it with some SheetParams. It then drives the view by taps, swipes, long
 * presses, jumps or new parameters, and checks head and tail text positions, the page index the
 * listener reported, and pixels. Pixel checks first run frames() so any page effect has ended; the
 * window's output is then compared with pageCache.getCurrentPage(). find turns a search word into
 * a text position for the jump and selection tests.
 */
package jp.co.dalvozo.mcbook.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.sheet.animation.CurlAnimationView;
import jp.co.dalvozo.mcbook.sheet.animation.SimpleAnimator;

/** The page view on a book made by the import job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SheetViewTest {
	/** Text number of the first hit of the word. */
	static int find(SheetBook book, String word) {
		// Receives the position of the first hit; the second array passed below is an out value
		// this helper never reads.
		int[] hit = new int[1];
		// Asserting a positive result stops the test here when the word is missing, rather than
		// letting it go on with position 0.
		assertTrue(book.doc.searchFullText(word, hit, new int[1]) > 0);
		return hit[0];
	}

	@Test
	public void firstPageShowsTheBooksFirstText() throws Exception {
		SheetBook book = new SheetBook().open("first");
		SheetView view = book.show(new SheetParams());

		assertEquals(0, view.getTextPositionHead());
		// The page text is the failure message, so a failing run shows what the page held.
		assertTrue(book.pageText(), book.pageText().startsWith(SheetBook.FIRST));
		assertEquals(0, book.shownPage);
		book.frames();
		Bitmap shown = book.draw();
		SheetBook.save(shown, "first-page.png");
		// Once the frames have run, the window must show exactly the page bitmap the cache holds,
		// with no effect left over it.
		assertTrue(shown.sameAs(view.pageCache.getCurrentPage()));
		// Text pixels are drawn in the top left corner where the first line lies.
		int dark = 0;
		// Scans an 80 by 400 pixel band at the top left and counts pixels whose blue byte is below
		// 128. A black pixel 0xFF000000 gives 0 and counts; a white background gives 255 and does
		// not.
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 400; x++) {
				if ((shown.getPixel(x, y) & 0xFF) < 128) dark++;
			}
		}
		assertTrue("dark pixels: " + dark, dark > 100);
	}

	@Test
	public void tapAreasTurnPagesBothWays() throws Exception {
		SheetBook book = new SheetBook().open("taps");
		SheetView view = book.show(new SheetParams());
		// The tail of the first page; after a forward turn, the new head must lie past it.
		int tail = view.getTextPositionTail();

		// Horizontal text: the right strip turns forward, the left strip back.
		book.tap(460, 400);
		assertTrue(view.getTextPositionHead() > tail);
		// shownPage comes from the page listener and is zero-based, so the second page reports 1.
		assertEquals(1, book.shownPage);
		assertTrue(book.pageText(), book.pageText().startsWith("Paragraph "));
		book.frames();
		Bitmap second = book.draw();
		SheetBook.save(second, "second-page.png");
		assertTrue(second.sameAs(view.pageCache.getCurrentPage()));

		book.tap(20, 400);
		assertEquals(0, view.getTextPositionHead());
		assertEquals(0, book.shownPage);

		// The middle turns nothing; on the first page the left strip turns nothing either.
		book.tap(240, 400);
		book.tap(20, 400);
		assertEquals(0, view.getTextPositionHead());

		// The viewer's other tap area: the side cells of the middle rows, as the settings map them.
		view.setSheetTapArea(new SheetHitRegionResolver(new ViewSettings()));
		// With this resolver, x 440 at height 300 turns forward, x 240 turns nothing (the head
		// stays past tail), and x 40 turns back.
		book.tap(440, 300);
		assertTrue(view.getTextPositionHead() > tail);
		book.tap(240, 300);
		assertTrue(view.getTextPositionHead() > tail);
		book.tap(40, 300);
		assertEquals(0, view.getTextPositionHead());
	}

	@Test
	public void verticalTextTurnsTheOtherWay() throws Exception {
		SheetParams params = new SheetParams();
		// direction 1 is the right-to-left case, which the comments below describe.
		params.direction = 1;
		SheetBook book = new SheetBook().open("vertical");
		SheetView view = book.show(params);
		int tail = view.getTextPositionTail();

		// Right to left: the left strip and a swipe to the right turn forward.
		book.tap(20, 400);
		assertTrue(view.getTextPositionHead() > tail);
		book.tap(460, 400);
		assertEquals(0, view.getTextPositionHead());
		// A swipe from x 100 to x 400 goes right, and in this direction that turns forward.
		book.swipe(100, 400, 400);
		assertTrue(view.getTextPositionHead() > tail);
		book.swipe(400, 100, 400);
		assertEquals(0, view.getTextPositionHead());
	}

	@Test
	public void theLastPageTurnsNoFurther() throws Exception {
		SheetBook book = new SheetBook().open("last");
		SheetView view = book.show(new SheetParams());
		int last = view.getLastTextPosition();

		// Jumps so that the shown page holds the last text position, which lies in the short
		// second chapter.
		view.jumpToTextPosition(last, true);
		SheetBook.idle();
		assertTrue(book.pageText(), book.pageText().startsWith("The sun came back"));
		assertEquals(last, view.getTextPositionTail());
		assertEquals(last, view.getDisplayTextPosition());
		// At the end, showNextPage reports false, and a tap on the forward strip leaves the tail
		// where it was.
		assertFalse(view.showNextPage());
		book.tap(460, 400);
		assertEquals(last, view.getTextPositionTail());
		// Turning back still works from the last page and moves the tail below the last position.
		assertTrue(view.showPreviousPage());
		assertTrue(view.getTextPositionTail() < last);
	}

	@Test
	public void aLongPressOnTheTurnStripFastForwards() throws Exception {
		SheetBook book = new SheetBook().open("fast");
		SheetView view = book.show(new SheetParams());
		// The fast-forward view is wired as the view's callback target and registered before the
		// press, so a long press can show it.
		FastForwardView fast = new FastForwardView(book.activity);
		fast.setSheetViewCallback(view);
		fast.setFastForwardCallback(view);
		fast.setPopup(true);
		view.addView(fast, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.setSheetFastForward(fast);
		SheetBook.idle();

		// Held on the right strip: forward, faster the further right the finger is.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		// Holding for one second passes the long-press time, so the fast-forward view is visible
		// before the finger moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, fast.getVisibility());
		// Moving to x 470, near the right edge, speeds the run up; the second one-second hold lets
		// it reach the end.
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 470, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 470, 400, 0));
		SheetBook.idle();
		assertEquals(View.INVISIBLE, fast.getVisibility());
		// shownPage is zero-based, so on the last page it is one less than getSheetCount().
		assertEquals(book.doc.mecl.getSheetCount(), book.shownPage + 1);
		assertEquals(view.getLastTextPosition(), view.getTextPositionTail());
	}

	@Test
	public void newParametersKeepThePage() throws Exception {
		SheetBook book = new SheetBook().open("params");
		SheetView view = book.show(new SheetParams());
		// Moves off the first page, so keeping head 0 would not pass the test by chance.
		assertTrue(view.showNextPage());
		SheetBook.idle();
		int head = view.getTextPositionHead();

		// Copies the current parameters, so only nega and pageEffect differ from what is shown.
		SheetParams night = new SheetParams(view.getParams());
		night.nega = true;
		night.pageEffect = 3;
		view.updateParams(night);
		SheetBook.idle();
		book.frames();
		assertEquals(head, view.getTextPositionHead());
		// pageEffect 3 gives a curl animator, as curlEndsOnTheNewPage also expects.
		assertTrue(view.pageAnimator instanceof CurlAnimationView);
		Bitmap shown = book.draw();
		SheetBook.save(shown, "night.png");
		// With nega on, the corner pixel at (2, 2) is opaque black.
		assertEquals(0xFF000000, shown.getPixel(2, 2));
		assertTrue(shown.sameAs(view.pageCache.getCurrentPage()));
	}

	@Test
	public void aNewSizeKeepsTheTextShown() throws Exception {
		SheetBook book = new SheetBook().open("resize");
		SheetView view = book.show(new SheetParams());
		assertTrue(view.showNextPage());
		book.frames();
		int head = view.getTextPositionHead();

		// Swaps the 480 by 800 portrait size for 800 by 480 landscape.
		view.setLayoutParams(new FrameLayout.LayoutParams(800, 480));
		SheetBook.idle();
		book.frames();
		// The page may start elsewhere after the new layout, but the text that headed the old page
		// must still be on the shown page.
		assertTrue(view.getTextPositionHead() <= head && head <= view.getTextPositionTail());
		Bitmap shown = book.draw();
		assertEquals(800, shown.getWidth());
		assertTrue(shown.sameAs(view.pageCache.getCurrentPage()));
	}

	@Test
	public void aPictureGetsAPageOfItsOwn() throws Exception {
		SheetBook book = new SheetBook().open("picture");
		SheetView view = book.show(new SheetParams());
		// The start of the second chapter; the page before it is the red picture that ends the
		// first chapter.
		int chapter2 = find(book, "The sun");

		view.jumpToTextPosition(chapter2, true);
		SheetBook.idle();
		assertTrue(view.showPreviousPage());
		SheetBook.idle();
		assertTrue(view.isImageOnlyPage());
		assertEquals(1, view.getSheetImages().size());
		book.frames();
		Bitmap shown = book.draw();
		SheetBook.save(shown, "picture.png");
		// The centre of the 480 by 800 view must be the picture's opaque red.
		assertEquals(0xFFFF0000, shown.getPixel(240, 400));
	}

	@Test
	public void swipesTurnPagesBothWays() throws Exception {
		SheetBook book = new SheetBook().open("swipes");
		SheetView view = book.show(new SheetParams());
		int tail = view.getTextPositionTail();

		// In horizontal text a swipe to the left, from x 400 to x 100, turns forward.
		book.swipe(400, 100, 400);
		assertTrue(view.getTextPositionHead() > tail);
		book.swipe(100, 400, 400);
		assertEquals(0, view.getTextPositionHead());
	}

	@Test
	public void jumpsToAPositionAndToARange() throws Exception {
		SheetBook book = new SheetBook().open("jumps");
		SheetView view = book.show(new SheetParams());

		int position = find(book, "Paragraph 25 ");
		view.jumpToTextPosition(position, true);
		SheetBook.idle();
		assertTrue(view.getTextPositionHead() <= position && position <= view.getTextPositionTail());
		assertTrue(book.pageText().contains("Paragraph 25 tells"));

		int start = find(book, "The sun");
		// If "The sun" starts at p, "un came" starts at p + 5, so end is p + 7 and the selection
		// reads the seven characters "The sun".
		int end = find(book, "un came") + 2;
		view.jumpToTextRange(start, end);
		SheetBook.idle();
		assertTrue(book.pageText(), book.pageText().startsWith("The sun came back"));
		assertTrue(book.selection.hasSelection());
		assertEquals("The sun", book.doc.mecl.getTextRangeStr(book.selection.getSelectedStartPosition(), book.selection.getSelectedEndPosition(), false));

		// Without a section range the whole text counts; with one, its length and start.
		assertEquals(view.getLastTextPosition(), view.getSectionLength());
		// With the range 100 to 700, the section length is 700 − 100 = 600 and the text position
		// offset is its start, 100.
		view.setSectionRange(100, 700);
		assertEquals(100, view.getSectionRangeStart());
		assertEquals(700, view.getSectionRangeEnd());
		assertEquals(600, view.getSectionLength());
		assertEquals(100, view.getTextPositionOffset());
	}

	/** Turns forward and back with the page effect and checks the window shows the new page each time. */
	static void turnWithEffect(SheetBook book, Class<?> animator) throws Exception {
		SheetView view = book.view;
		// Checks which animator the parameters chose before turning with it.
		assertTrue(animator.isInstance(view.pageAnimator));
		int tail = view.getTextPositionTail();
		assertTrue(view.showNextPage());
		book.frames();
		// Forty frames at 50 ms span two seconds, after which the effect must no longer be
		// visible.
		assertFalse(view.pageAnimator.isEffectVisible());
		assertTrue(view.getTextPositionHead() > tail);
		assertTrue(book.draw().sameAs(view.pageCache.getCurrentPage()));

		assertTrue(view.showPreviousPage());
		book.frames();
		assertEquals(0, view.getTextPositionHead());
		assertTrue(book.draw().sameAs(view.pageCache.getCurrentPage()));
	}

	@Test
	public void curlEndsOnTheNewPage() throws Exception {
		SheetParams params = new SheetParams();
		params.pageEffect = 3;
		SheetBook book = new SheetBook().open("curl");
		book.show(params);
		// The first page as cached before any turn, kept to compare with a frame drawn while the
		// curl is under way.
		Bitmap first = book.view.pageCache.getCurrentPage();
		turnWithEffect(book, CurlAnimationView.class);
		// Under way, the curl shows neither page whole.
		book.view.showNextPage();
		// Three frames 50 ms apart, with the second one saved; the curl has not ended by then.
		book.frames(3, "curl.png");
		Bitmap second = book.view.pageCache.getCurrentPage();
		Bitmap midway = book.draw();
		assertFalse(midway.sameAs(first) || midway.sameAs(second));
	}

	@Test
	public void slideEndsOnTheNewPage() throws Exception {
		SheetBook book = new SheetBook().open("slide");
		book.show(new SheetParams());
		turnWithEffect(book, SimpleAnimator.class);
	}

	@Test
	public void longPressSelectsAWord() throws Exception {
		SheetBook book = new SheetBook().open("select");
		SheetView view = book.show(new SheetParams());
		// 港町 lies in the second paragraph of the first chapter, on the first page.
		int port = find(book, "港町");
		// The rectangle of the word's first character; the press goes at its centre.
		Rect rect = book.doc.getTextRects(port, port, null)[0];

		book.longPress(rect.centerX(), rect.centerY());
		assertTrue(book.selection.hasSelection());
		assertEquals("港町", book.doc.mecl.getTextRangeStr(book.selection.getSelectedStartPosition(), book.selection.getSelectedEndPosition(), false));
		// The selection is drawn over the word, and the word's characters in white over it.
		Bitmap shown = book.draw();
		SheetBook.save(shown, "selection.png");
		// The first rectangle of the range from 港 to 町.
		Rect word = book.doc.getTextRects(port, find(book, "町"), null)[0];
		int blue = 0, white = 0;
		// Insetting 3 pixels on each side keeps the rectangle's edge pixels out of both counts.
		for (int y = word.top + 3; y < word.bottom - 3; y++) {
			for (int x = word.left + 3; x < word.right - 3; x++) {
				int pixel = shown.getPixel(x, y);
				// The selection colour is matched exactly; the white test masks off alpha.
				if (pixel == 0xff4e93e8) blue++;
				if ((pixel & 0xFFFFFF) == 0xFFFFFF) white++;
			}
		}
		assertTrue("blue " + blue + " white " + white, blue > 100 && white > 20);
		// A tap clears it and turns no page.
		book.tap(rect.centerX(), rect.centerY());
		assertFalse(book.selection.hasSelection());
		// A head of 0 shows the tap only cleared the selection and did not turn the page.
		assertEquals(0, view.getTextPositionHead());
	}

	@Test
	public void longPressOnTheWordAfterAFullStopSelectsIt() throws Exception {
		SheetBook book = new SheetBook().open("stop");
		book.show(new SheetParams());
		// The word that follows the closing "。" of the harbour sentence; the selection must be the
		// word alone.
		int word = find(book, "Paragraph 1 ");
		Rect rect = book.doc.getTextRects(word, word, null)[0];
		book.longPress(rect.centerX(), rect.centerY());
		assertEquals("Paragraph", book.doc.mecl.getTextRangeStr(book.selection.getSelectedStartPosition(), book.selection.getSelectedEndPosition(), false));
	}
}
