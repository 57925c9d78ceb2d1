// Stand-in for the native layout engine MeCL (library "mecl"). It opens a book folder as the EPUB
// importer writes it: contents.tbl, bookInfo.tbl, viewSetting.tbl, formSetting.tbl and per content
// directory Text/aText.dat (UTF-16LE markup as ImportEpubStandIn gives it), Info/link_m.tbl,
// link_h.tbl and Video/video.tbl. The text is laid out in plain fixed pages of plain horizontal
// lines for the display size and dpi given, in the character size and the character and line
// spacing of the bookform the viewer sends (one cell per character, half a cell below U+2E80); an
// image listed in Image/image.tbl takes a page of its own, fitted in it, and so does a video
// (<VIDEO …/>, its size fitted in); an audio (<AUDIO …/>) takes one cell in its line. A text number
// is the byte offset of the character in aText.dat, as the importer's tables count it. Sheet
// counts, composition data, text ranges (also the text read aloud), search, TOC, links (<A …>) and
// the book's viewer defaults are answered from that layout and those tables. Fonts registered with
// it are listed by number and label, but characters are drawn with the platform Paint. No rules,
// boxes, captions, gaiji or per-sheet fonts are laid out: those tables stay empty. Decode and copy
// helpers pass the data through unchanged.
// Version code 12. The shop-id check accepts only "no key" (null): the stand-in can verify no key.
package standin;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.co.dalvozo.mecl.MeCL", isInAndroidSdk = false)
public class MeCLStandIn {
	private String root;
	private String dir;
	private int width = 1, height = 1, dpi = 160, cell = 26, line = 39, size = 120, charFeed = 10, lineFeed = 15, sheet = 1, pages = 1, len = 0;
	private String text = "";
	private int[] pos = {}, x = {}, y = {}, page = {};
	private final Map<Integer, String> images = new TreeMap<>(), media = new TreeMap<>(), links = new TreeMap<>(), fonts = new TreeMap<>();

	@Implementation
	protected static int nativeGetVersionCode() { return 12; }

	@Implementation
	protected long nativeInitializeRootPath(String rootPath, AssetManager am, int mediumType, int magMode, int maxSplitFontNum, String t1, String t2, String t3, String t4, String t5, String t6) {
		root = rootPath;
		return 1;
	}

	@Implementation
	protected int nativeCheckShopId(long handle, String id) { return id == null ? 0 : -1; }

	@Implementation
	protected int nativeInitializeDoc(long handle, int w, int h, int dpi) {
		this.dpi = dpi;
		nativeUpdateDisplaySize(handle, w, h);
		return 0;
	}

	@Implementation
	protected void nativeUpdateDisplaySize(long handle, int w, int h) {
		width = w;
		height = h;
		layout();
	}

	@Implementation
	protected void nativeUpdateAreaSize(long handle, int w, int h) { nativeUpdateDisplaySize(handle, w, h); }

	/** path is the content directory (relative to the book folder); start/end limit the text numbers read, -1 for all: callers hand a section's pointers + 2. */
	@Implementation
	protected int nativeSetTargetContent(long handle, String path, int start, int end) {
		byte[] b = read(file(path + "/Text/aText.dat"));
		if (b == null) return -1;
		dir = path;
		String s = new String(b, StandardCharsets.UTF_16LE);
		StringBuilder t = new StringBuilder();
		pos = new int[s.length()];
		len = 0;
		images.clear();
		media.clear();
		links.clear();
		String link = null;
		List<String[]> files = table(path + "/Image/image.tbl");
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			int p = k * 2;
			String img = null, av = null;
			if (c == '\\' && k + 1 < s.length()) {
				c = s.charAt(++k);
			} else if (c == '<') {
				int e = s.indexOf('>', k) < 0 ? s.length() : s.indexOf('>', k);
				String body = s.substring(k + 1, e), tag = body.replaceAll("^/", "").split("[ /]")[0].toUpperCase();
				k = e;
				c = tag.equals("KP") ? '\f' : tag.equals("SP") ? ' ' : tag.matches("BR|NOTE") ? '\n' : 0;
				if (tag.matches("AUDIO|VIDEO")) av = body;
				if (tag.equals("A")) link = attr(body, "href");
				for (String[] r : files) {
					if (tag.equals("IMG") && body.contains(" src=\"" + r[1] + "\"")) img = r[0];
				}
			} else if (c == '\r' || c == '\uFEFF') {
				c = 0;
			}
			if (img != null || av != null) c = '\uFFFC';
			if (c != 0 && (start < 0 || p + 2 >= start && p + 2 < end)) {
				if (img != null) images.put(len, img);
				if (av != null) media.put(len, av);
				if (link != null) links.put(len, link);
				t.append(c);
				pos[len++] = p;
			}
		}
		text = t.toString();
		layout();
		return 0;
	}

	private void layout() {
		cell = Math.max(8, dpi * size / 720);
		line = cell * lineFeed / 10;
		int cx = cell, cy = cell;
		x = new int[len];
		y = new int[len];
		page = new int[len];
		pages = 1;
		boolean empty = true;
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			boolean brk = c == '\n' || c == '\f';
			if (images.containsKey(i) || media.getOrDefault(i, "").startsWith("VIDEO")) {
				if (!empty) pages++;
				x[i] = cx = cell;
				y[i] = cell;
				page[i] = pages;
				cy = height;
				empty = false;
				continue;
			}
			if (brk && cx == cell && (c == '\n' || empty)) continue;
			if (brk || cx + w(c) > width - cell) {
				cx = cell;
				cy += line;
			}
			if (c == '\f' || cy + line > height - cell) {
				if (!empty) pages++;
				empty = true;
				cx = cell;
				cy = cell;
			}
			if (brk) continue;
			x[i] = cx;
			y[i] = cy;
			page[i] = pages;
			cx += w(c) * charFeed / 10;
			empty = false;
		}
		if (empty && pages > 1) pages--;
	}

	private int w(char c) { return c < 0x2E80 ? cell / 2 : cell; }

	@Implementation
	protected int nativeGetSheetCount(long handle) { return pages; }

	@Implementation
	protected int nativeCompositionBySheetNo(long handle, int sheetNo, int[] info) {
		if (sheetNo > pages) return -2;
		sheet = sheetNo;
		return height;
	}

	@Implementation
	protected int[] nativeGetDetailErrStatus(long handle) { return new int[5]; }

	@Implementation
	protected int nativeGetSheetNoFromTextNo(long handle, int textNo) {
		int s = 1;
		for (int i = 0; i < len && pos[i] <= textNo; i++) s = Math.max(s, page[i]);
		return s;
	}

	@Implementation
	protected int nativeGetTopTextNoFromSheetNo(long handle, int sheetNo) {
		for (int i = 0; i < len; i++) if (page[i] == sheetNo) return pos[i];
		return -1;
	}

	@Implementation
	protected int nativeGetLastTextNoFromSheetNo(long handle, int sheetNo) {
		for (int i = len - 1; i >= 0; i--) if (page[i] == sheetNo) return pos[i];
		return -1;
	}

	/** 21 ints per character of the composed sheet: text number, x, y, width, height, direction 0, kind 0, code. */
	@Implementation
	protected int nativeGetCharInfo(long handle, int charNo, int[] out) {
		int n = 0;
		for (int i = 0; i < len; i++) {
			if (page[i] != sheet || object(i)) continue;
			if (out != null) System.arraycopy(new int[] {pos[i], x[i], y[i], w(text.charAt(i)), cell, 0, 0, text.charAt(i)}, 0, out, n * 21, 8);
			n++;
		}
		return n;
	}

	/** 16 ints and the file name (in Image/) per image of the composed sheet; each fills the page, fitted in (mode 5). */
	@Implementation
	protected int nativeGetImgInfo(long handle, int[] out, String[] names) {
		int n = 0;
		for (int i : images.keySet()) {
			if (page[i] != sheet) continue;
			if (out != null) System.arraycopy(new int[] {pos[i], x[i], y[i], width - 2 * cell, height - 2 * cell, 1, 5}, 0, out, n * 16, 7);
			if (names != null) names[n] = images.get(i);
			n++;
		}
		return n;
	}

	private boolean object(int i) { return images.containsKey(i) || media.containsKey(i); }

	/** Per audio of the composed sheet: text number, x, y, width, height (one cell), autoplay, controls, loop; its src. */
	@Implementation
	protected int nativeGetAudioInfo(long handle, int[] out, String[] strs) { return media("AUDIO", out, strs); }

	/** Per video of the composed sheet (a page of its own, its size fitted in): text number, x, y, width, height, spread position 0, autoplay, controls, loop; src, poster. */
	@Implementation
	protected int nativeGetVideoInfo(long handle, int[] out, String[] strs) { return media("VIDEO", out, strs); }

	private int media(String kind, int[] out, String[] strs) {
		boolean video = kind.equals("VIDEO");
		int n = 0;
		for (Map.Entry<Integer, String> e : media.entrySet()) {
			int i = e.getKey();
			String b = e.getValue();
			if (page[i] != sheet || !b.startsWith(kind)) continue;
			int w = cell, h = cell;
			if (video) {
				w = Integer.parseInt(attr(b, "width").replaceAll("\\D", ""));
				h = Integer.parseInt(attr(b, "height").replaceAll("\\D", ""));
				float f = Math.min(1f, Math.min((width - 2f * cell) / w, (height - 2f * cell) / h));
				w = (int) (w * f);
				h = (int) (h * f);
			}
			int a = attr(b, "autoplay") != null ? 1 : 0, c = attr(b, "controls") != null ? 1 : 0, l = attr(b, "loop") != null ? 1 : 0;
			int[] v = video ? new int[] {pos[i], x[i], y[i], w, h, 0, a, c, l} : new int[] {pos[i], x[i], y[i], w, h, a, c, l};
			if (out != null) System.arraycopy(v, 0, out, n * v.length, v.length);
			if (strs != null) strs[video ? n * 2 : n] = attr(b, "src");
			if (strs != null && video) strs[n * 2 + 1] = attr(b, "poster");
			n++;
		}
		return n;
	}

	private static String attr(String body, String name) {
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	/** An image file of the content: two-pass, the length with a null buffer. */
	@Implementation
	protected int nativeGetGroupImage(long handle, String contentDir, String name, int imgNo, byte[] out, int flag) {
		return nativeGetImage(handle, contentDir + "/Image/" + name, out);
	}

	/** area: width, height, then ARGB pixels; colors: start, end, RGB colour triples over text numbers (alpha ignored). */
	@Implementation
	protected int nativeRasterizeChar(long handle, int[] area, int sheetNo, int ox, int oy, int baseVPos, float scale, int[] colors, int flag) {
		Bitmap bitmap = Bitmap.createBitmap(area[0], area[1], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(cell * scale * 0.9f);
		int n = 0;
		for (int i = 0; i < len; i++) {
			if (page[i] != sheetNo || object(i)) continue;
			paint.setColor(0xFF000000);
			for (int k = 0; colors != null && k + 2 < colors.length; k += 3) {
				if (pos[i] >= colors[k] && pos[i] <= colors[k + 1]) paint.setColor(0xFF000000 | colors[k + 2]);
			}
			canvas.drawText(text, i, i + 1, ox + x[i] * scale, oy + (y[i] + cell * 0.85f) * scale, paint);
			n++;
		}
		bitmap.getPixels(area, 2, area[0], 0, 0, area[0], area[1]);
		return n;
	}

	/** One rect (left, top, right, bottom) per line of the range on the composed sheet; the ends may come in either order. */
	@Implementation
	protected int nativeGetTextRangeRect(long handle, int start, int end, int[] textOffset, int[] rects) {
		if (textOffset != null && textOffset.length > 1) {
			textOffset[0] = start;
			textOffset[1] = end;
		}
		int n = 0, line = -1, lo = Math.min(start, end), hi = Math.max(start, end);
		for (int i = 0; i < len; i++) {
			if (page[i] != sheet || pos[i] < lo || pos[i] > hi) continue;
			if (y[i] != line) {
				if (rects != null) System.arraycopy(new int[] {x[i], y[i], 0, y[i] + cell}, 0, rects, n * 4, 4);
				line = y[i];
				n++;
			}
			if (rects != null) rects[n * 4 - 2] = x[i] + w(text.charAt(i));
		}
		return n;
	}

	@Implementation
	protected String nativeGetTextRangeStr(long handle, int start, int end, int dispCommand) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (pos[i] >= start && pos[i] <= end && text.charAt(i) != '\f') b.append(text.charAt(i));
		}
		return b.toString();
	}

	/**
	 * The link over a point of the composed sheet (a linked image covers its page), as the viewer dispatches it: out[0]
	 * gets its kind (as the importer tells it, 9 for the link the importer puts round an SVG picture, 8 for a video that
	 * Video/video.tbl lists, named Video/ and its original name there), out[1] its text number; a picture is named
	 * without its '#'. Null where there is none.
	 */
	@Implementation
	protected String nativeGetAnchorInfo(long handle, int px, int py, int[] out) {
		int i = 0;
		for (; i < len; i++) {
			boolean image = images.containsKey(i);
			int w = image ? width - 2 * cell : w(text.charAt(i)), h = image ? height - 2 * cell : line;
			if (page[i] == sheet && links.containsKey(i) && px >= x[i] && px < x[i] + w && py >= y[i] && py < y[i] + h) break;
		}
		if (i == len) return null;
		String link = links.get(i);
		out[0] = link.startsWith("altinfo:") ? 9 : ImportEpubStandIn.getLinkIndex(link);
		out[1] = pos[i];
		for (String[] r : table(dir + "/Video/video.tbl")) {
			if (link.equals("#" + r[1])) {
				out[0] = 8;
				return "Video/" + r[1];
			}
		}
		return out[0] == 3 ? link.substring(1) : link;
	}

	/** Text of a range to read aloud, null when it holds none; length[0] gets the text numbers it spans. */
	@Implementation
	protected String nativeGetReadableText(long handle, int start, int end, int dispCommand, int[] length) {
		String s = nativeGetTextRangeStr(handle, start, end, dispCommand).replace("\n", "");
		if (length != null) length[0] = s.isEmpty() ? 0 : pos[index(end + 1) - 1] + 2 - pos[index(start)];
		return s.isEmpty() ? null : s;
	}

	/** The text from text number top to bottom (to the end when bottom is negative), at most limit characters unless limit is negative. */
	@Implementation
	protected String nativeGetTextByTextPosition(long handle, int top, int bottom, int limit, int halfWidth) {
		int i = index(top), e = bottom < 0 ? len : Math.max(i, index(bottom + 1));
		String s = text.substring(i, e).replace("\f", "");
		return limit >= 0 && s.length() > limit ? s.substring(0, limit) : s;
	}

	@Implementation
	protected String nativeGetTextByTextPosition2(long handle, int textNo, int previous, int next, int halfWidth, int flag) {
		return nativeGetTextByTextPosition(handle, textNo, previous, next, halfWidth);
	}

	/** mode 2: the character after, 1: the one before, else the character itself. */
	@Implementation
	protected int nativeGetCharPos(long handle, int textNo, int mode) {
		int i = index(textNo) + (mode == 2 ? 1 : mode == 1 ? -1 : 0);
		return i >= 0 && i < len ? pos[i] : -1;
	}

	@Implementation
	protected int nativeTextNoFromPos(long handle, int px, int py) {
		for (int i = 0; i < len; i++) {
			if (page[i] == sheet && px >= x[i] && px < x[i] + w(text.charAt(i)) && py >= y[i] && py < y[i] + line) return pos[i];
		}
		return -1;
	}

	/** Matches from text number begin: result gets the first and last text number; the text number after the match (where the next search begins), -1 when none. */
	@Implementation
	protected int nativeFindText(long handle, String query, int begin, int[] result, int searchMode, int surrogatePair, int kana) {
		int i = text.indexOf(query, index(begin));
		if (i < 0 || query.isEmpty()) return -1;
		result[0] = pos[i];
		result[1] = pos[i + query.length() - 1];
		return result[1] + 2;
	}

	/** Hit count; with arrays, the text number and the character offset of each hit. mode 1 = regular expression. */
	@Implementation
	protected int nativeSearchFullText(long handle, String query, int[] textNo, int[] offset, int mode) {
		Matcher m = Pattern.compile(mode == 1 ? query : Pattern.quote(query)).matcher(text);
		int n = 0;
		while (m.find()) {
			if (m.end() == m.start()) continue;
			if (textNo != null && n < textNo.length) textNo[n] = pos[m.start()];
			if (offset != null && n < offset.length) offset[n] = m.start();
			n++;
		}
		return n;
	}

	private int index(int textNo) {
		int i = 0;
		while (i < len && pos[i] < textNo) i++;
		return i;
	}

	/** The TOC (link_m.tbl) of a content directory: linkPos[0] gets the count. */
	@Implementation
	protected int[] nativeGetLinkPos(long handle, String contentDir, int[] linkPos) {
		List<String[]> rows = table(contentDir + "/Info/link_m.tbl");
		linkPos[0] = rows.size();
		return rows.isEmpty() ? null : rows.stream().mapToInt(r -> Integer.parseInt(r[1])).toArray();
	}

	@Implementation
	protected String nativeGetLinkTitle(long handle, String contentDir, int index) {
		List<String[]> rows = table(contentDir + "/Info/link_m.tbl");
		return index >= 0 && index < rows.size() ? rows.get(index)[2] : null;
	}

	/** Position of an anchor label (link_h.tbl, then link_m.tbl) of the open content, -1 when none. */
	@Implementation
	protected int nativeGetLinkPosFromLabel(long handle, String label) {
		for (String name : new String[] {"link_h", "link_m"}) {
			for (String[] r : table(dir + "/Info/" + name + ".tbl")) if (r[0].equals(label)) return Integer.parseInt(r[1]);
		}
		return -1;
	}

	/** A font is kept under the number its callers pass fifth (1 for the bundled one, the font id for a download), as a kanji font (type 0). */
	@Implementation
	protected int nativeAddRawFont(long handle, String label, int[] info, int a, int b, int c, int d, int fontNo, int e, int f, int g, int h) {
		fonts.putIfAbsent(fontNo, label);
		return 0;
	}

	@Implementation
	protected int nativeAddStorageSplitFonts(long handle, String label, String path, int a, int b, int c, int d, int fontNo, int e, int f, int g, int h) {
		return nativeAddRawFont(handle, label, null, a, b, c, d, fontNo, e, f, g, h);
	}

	/** Type and number of each registered font; count[0] gets their count. */
	@Implementation
	protected int[] nativeGetFontInfo(long handle, int[] count) {
		count[0] = fonts.size();
		int[] info = new int[count[0] * 2];
		int i = 1;
		for (int no : fonts.keySet()) { info[i] = no; i += 2; }
		return info;
	}

	/** Label of the font at this index of the list nativeGetFontInfo gives. */
	@Implementation
	protected String nativeGetFontLabel(long handle, int index) { return new ArrayList<>(fonts.values()).get(index); }

	@Implementation
	protected String nativeGetBookInfo(long handle, int labelNo) {
		List<String[]> rows = table("bookInfo.tbl");
		return rows.isEmpty() || labelNo >= rows.get(0).length ? null : rows.get(0)[labelNo];
	}

	@Implementation
	protected int nativeGetContentNum(long handle) { return table("contents.tbl").size(); }

	@Implementation
	protected String nativeGetContentName(long handle, int i) { return table("contents.tbl").get(i)[0]; }

	@Implementation
	protected String nativeGetContentDir(long handle, int i) { return table("contents.tbl").get(i)[1]; }

	/** Bytes of text of the content. */
	@Implementation
	protected int nativeGetContentSize(long handle, int i) { return (int) file(nativeGetContentDir(handle, i) + "/Text/aText.dat").length(); }

	@Implementation
	protected String nativeGetMccVersion(long handle) {
		byte[] b = read(file("versionInfo.txt"));
		return b == null ? null : new String(b, StandardCharsets.UTF_16LE).replace("\uFEFF", "").trim();
	}

	/** The bookform as formSetting.tbl holds it, or zeros. */
	@Implementation
	protected int[] nativeLoadBookform(long handle) {
		List<String[]> rows = table("formSetting.tbl");
		return rows.isEmpty() ? new int[25] : Arrays.stream(rows.get(0)).mapToInt(Integer::parseInt).toArray();
	}

	/** The bookform the viewer sends: characters of slot 7's size (per cent of 10 pt), advanced by slot 8 and lines by slot 9 (tenths of the size); 0 keeps the default. */
	@Implementation
	protected int nativeSetBookform(long handle, int[] bookform) {
		size = bookform[7] > 0 ? bookform[7] : 120;
		charFeed = bookform[8] > 0 ? bookform[8] : 10;
		lineFeed = bookform[9] > 0 ? bookform[9] : 15;
		layout();
		return 0;
	}

	/** Every viewer setting may be changed: the book's tables lock none. */
	@Implementation
	protected static int[] nativeGetViewerValidityOnMemory(byte[] data) {
		int[] v = new int[14];
		Arrays.fill(v, 1);
		return v;
	}

	/**
	 * The book's defaults, from its viewSetting.tbl (data: column mode, vertical writing) and formSetting.tbl (form: the
	 * bookform): direction (1 vertical), ruby, no spread when the bookform has none, the column mode and count; the
	 * middle one of the five character sizes (the bookform gives none), black characters, blue links; zeros for the rest.
	 */
	@Implementation
	protected static int[] nativeGetViewerDefaultValueOnMemory(byte[] data, byte[] form) {
		int[] v = new int[22];
		List<String[]> view = rows(data), bookform = rows(form);
		if (!view.isEmpty()) {
			v[20] = Integer.parseInt(view.get(0)[0]);
			v[0] = Integer.parseInt(view.get(0)[1]);
		}
		if (!bookform.isEmpty()) {
			v[1] = Integer.parseInt(bookform.get(0)[14]);
			v[19] = bookform.get(0)[4].equals("0") ? 1 : 0;
			v[21] = Integer.parseInt(bookform.get(0)[5]);
		}
		v[9] = v[10] = v[11] = 2;
		v[15] = 0xFF000000;
		v[16] = v[17] = v[18] = 0xFF0000FF;
		return v;
	}

	@Implementation
	protected int[] nativeGetViewerValidity(long handle) { return nativeGetViewerValidityOnMemory(read(file("viewSetting.tbl"))); }

	@Implementation
	protected int[] nativeGetViewerDefaultValue(long handle) { return nativeGetViewerDefaultValueOnMemory(read(file("viewSetting.tbl")), read(file("formSetting.tbl"))); }

	/** A file of the book folder; two-pass: the length with a null buffer. */
	@Implementation
	protected int nativeGetImage(long handle, String name, byte[] out) {
		byte[] b = read(file(name));
		if (b == null) return 0;
		if (out != null) System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
		return b.length;
	}

	@Implementation
	protected String nativeGetUtf16Text(long handle, String path) {
		byte[] b = read(file(path));
		return b == null ? null : new String(b, StandardCharsets.UTF_16LE).replace("\uFEFF", "");
	}

	@Implementation
	protected byte[] nativeGetDecryptedBytesFromFile(long handle, String path) { return read(file(path)); }

	@Implementation
	protected int nativeWriteDecryptedFileFromFile(long handle, String src, String dst) { return nativeDecodeFileToFile(src, dst, 0); }

	@Implementation
	protected static byte[] nativeGetEncryptFileBytes(String path, int flag) { return read(new File(path)); }

	@Implementation
	protected static int nativeDecodeFileToFile(String src, String dst, int flag) {
		byte[] b = read(new File(src));
		return b == null ? -1 : write(b, dst);
	}

	@Implementation
	protected static int nativeDecodeMcryptStreamToStream(InputStream in, OutputStream out) {
		try {
			in.transferTo(out);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static int nativeDecodeStreamToFile(InputStream in, String dst, int flag) {
		try {
			return write(in.readAllBytes(), dst);
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static byte[] nativeReadMcryptInputStream(InputStream in, int flag) {
		try {
			return in.readAllBytes();
		} catch (Exception e) {
			return null;
		}
	}

	/** The original name a media table of the book (e.g. 0001/Audio/audio.tbl under the folder given) lists for the file, else the name itself. */
	@Implementation
	protected static String nativeGetOrgFileName(String magazineCode, String issueNum, String wisePath, String fileName) {
		// Sound/sound.tbl pairs a sync file with its sound file, not a stored name with an original one.
		if (wisePath.equals("Sound")) return fileName;
		byte[] b = read(new File(magazineCode + "/" + issueNum + "/" + wisePath, wisePath.toLowerCase() + ".tbl"));
		for (String line : b == null ? new String[0] : new String(b, StandardCharsets.UTF_16LE).split("\r\n")) {
			String[] r = line.split("\t");
			if (r.length > 1 && r[0].equals(fileName)) return r[1];
		}
		return fileName;
	}

	@Implementation
	protected static byte[] nativeUnicodeToSJIS(String s) { return s.getBytes(java.nio.charset.Charset.forName("Shift_JIS")); }

	@Implementation
	protected static byte[] nativeUnicodeToEUCJP(String s) { return s.getBytes(java.nio.charset.Charset.forName("EUC-JP")); }

	private File file(String path) { return new File(path).isAbsolute() ? new File(path) : new File(root, path); }

	private List<String[]> table(String path) { return rows(read(file(path))); }

	/** Rows of a UTF-16LE table after its version and header lines. */
	private static List<String[]> rows(byte[] b) {
		List<String[]> rows = new ArrayList<>();
		if (b == null) return rows;
		String[] lines = new String(b, StandardCharsets.UTF_16LE).replace("\uFEFF", "").split("\r\n");
		for (int i = 2; i < lines.length; i++) if (!lines[i].isEmpty()) rows.add(lines[i].split("\t", -1));
		return rows;
	}

	/** A file, joined with its "__" remainder when the file is split. */
	private static byte[] read(File f) {
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			File rest = new File(f.getPath() + "__");
			if (!rest.exists()) return b;
			byte[] r = Files.readAllBytes(rest.toPath());
			byte[] all = Arrays.copyOf(b, b.length + r.length);
			System.arraycopy(r, 0, all, b.length, r.length);
			return all;
		} catch (Exception e) {
			return null;
		}
	}

	private static int write(byte[] b, String dst) {
		try (OutputStream out = new FileOutputStream(dst)) {
			out.write(b);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
