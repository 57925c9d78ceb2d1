// Stand-in for the native EPUB markup importer (library "mccimportepub"): the natives of
// MCCImportEPUB, in Conv those of MCCConvMeCLtoV2 and in Smil those of MCCImportSMIL. Each HTML tag
// becomes the plain markup the engine stand-in (MeCLStandIn) reads back: a block or <br> ends a
// line with <BR />, an image (or an SVG <image>) is <IMG src="its path in the book" />, audio and
// video keep their attributes as <AUDIO …/> and <VIDEO …/>, a link keeps its target as the importer
// rewrote it round its text (<A href="…">…</A>), each spine file after the first begins a new page
// with <KP />, script and style are skipped; text is passed on as the importer escaped it. The
// bookform is kept per handle; the setting converter writes it and the view flags as tables
// (formSetting.tbl, viewSetting.tbl). The text file is written to the .dat the caller names as it
// is. A file whose markup is a picture alone is a media page. The SMIL importer builds the sync
// tables of media overlays (see Smil). Natives not listed here answer 0/null: no styles, no second
// kind of media page, no optimizer, no fonts, no language codes.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.co.dalvozo.mccimportepub.MCCImportEPUB", isInAndroidSdk = false)
public class ImportEpubStandIn {
	private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li dt dd tr blockquote pre aside section figure figcaption hr ";
	static final Map<Long, int[]> bookforms = new HashMap<>();
	static long handles = 0;

	@Implementation
	protected long nativeOpen(int[] settings) { return ++handles; }

	@Implementation
	protected long nativeNewBookform() {
		bookforms.put(++handles, new int[25]);
		return handles;
	}

	@Implementation
	protected int[] nativeGetBookform(long bookform) { return bookforms.get(bookform).clone(); }

	@Implementation
	protected void nativeSetBookform(long bookform, int[] values) { bookforms.put(bookform, values.clone()); }

	/** args[2] is the first-page flag, args[11] the result (1 = go on reading the file). */
	@Implementation
	protected String nativePreProc(long handle, String tag, String[] attrs, long[] args, int startTag) {
		args[11] = 1;
		return startTag == 1 && tag.equalsIgnoreCase("body") && args[2] == 0 ? "<KP />" : null;
	}

	/** state: 0 skip, 2 paragraph top, 7 live white space (see CharacterState). */
	@Implementation
	protected String nativeConvTag(long handle, String tag, String[] attrs, int[] state, int tagFlag) {
		String name = " " + tag.toLowerCase() + " ";
		boolean start = (tagFlag & 1) != 0;
		state[2] = 0;
		state[7] = 1;
		if (" script style ".contains(name)) {
			state[0] = start ? 1 : 0;
		} else if (name.equals(" br ")) {
			return start ? "<BR />" : null;
		} else if (name.matches(" (img|image) ") && start) {
			for (int i = 0; attrs != null && i + 1 < attrs.length; i += 2) {
				if (attrs[i].matches("src|xlink:href")) return "<IMG src=\"" + attrs[i + 1] + "\" />";
			}
		} else if (name.equals(" a ")) {
			String href = attr(attrs, "href");
			return !start ? "</A>" : href == null ? null : "<A href=\"" + href + "\">";
		} else if (name.matches(" (audio|video) ") && start) {
			StringBuilder b = new StringBuilder("<" + tag.toUpperCase());
			for (int i = 0; attrs != null && i + 1 < attrs.length; i += 2) b.append(' ').append(attrs[i]).append("=\"").append(attrs[i + 1]).append('"');
			return b + " />";
		} else if (BLOCKS.contains(name)) {
			state[2] = start ? 1 : 0;
			return start ? null : "<BR />";
		}
		return null;
	}

	/** A media page: the markup of the file shows a picture and no text. */
	@Implementation
	protected int detectPrimary(String markupPath) throws Exception {
		String markup = new String(Files.readAllBytes(new File(markupPath).toPath()), "UTF-16LE");
		return markup.contains("<IMG") && markup.replaceAll("<[^>]*>|\\s", "").isEmpty() ? 1 : 0;
	}

	/** The value of the named attribute of name/value pairs, null when they have none. */
	static String attr(String[] attrs, String name) {
		for (int i = 0; attrs != null && i + 1 < attrs.length; i += 2) {
			if (attrs[i].equals(name)) return attrs[i + 1];
		}
		return null;
	}

	@Implementation
	protected String nativeNewlineMarkup(long handle, int[] state) { return "<BR />"; }

	@Implementation
	protected int nativeMCCUtilAnalyzeLangCode(String language) { return -1; }

	/** The kind of a link target in the form the import rewrote it (rewriteLinks), as the viewer dispatches a link on it: 1 in the book, 2 web, 3 picture, 6 sound, 7 note; 0 unknown. */
	@Implementation
	protected static int getLinkIndex(String link) {
		if (link.startsWith("note:")) return 7;
		if (link.startsWith("audio:")) return 6;
		if (link.startsWith("#")) return link.matches("(?i).*\\.(png|jpe?g|gif|bmp)") ? 3 : 1;
		return link.matches("[A-Za-z][\\w+.-]*:.+") ? 2 : 0;
	}

	@Implementation
	protected int convertTextFile(String datPath, String srcPath, int length) throws Exception {
		Files.write(new File(datPath).toPath(), Arrays.copyOf(Files.readAllBytes(new File(srcPath).toPath()), length));
		return length;
	}

	@Implements(className = "jp.co.dalvozo.mccimportepub.MCCConvMeCLtoV2", isInAndroidSdk = false)
	public static class Conv {
		@Implementation
		protected long nativeOpen() { return ++handles; }

		@Implementation
		protected String nativeConvViewSetting(long handle, long bookform, int danMode, int verticalWriting, int spreadView) {
			return String.format("2.0.400.200\r\nDanMode\tVertical\tSpread\r\n%d\t%d\t%d\r\n", danMode, verticalWriting, spreadView);
		}

		/** The bookform slots in order, one row (Bookform lists them). */
		@Implementation
		protected String nativeConvFormSetting(long handle, long bookform) {
			return "2.0.400.200\r\nBookform\r\n" + Arrays.toString(bookforms.get(bookform)).replaceAll("[\\[\\] ]", "").replace(',', '\t') + "\r\n";
		}
	}

	/**
	 * The natives of MCCImportSMIL: the text and audio of each <par> of an overlay are kept, and the start and end text
	 * numbers of each element with an id (file#id) of the text the importer converts. The tables give one row per run of
	 * pars read from the same sound file: its sync file (NNNN.dat, numbered as the caller writes them), the sound file,
	 * the first and last text number; the sync file holds 20 bytes per par (little-endian text bytes, line code 0,
	 * start and duration in 10 ms, text number from the row's first).
	 */
	@Implements(className = "jp.co.dalvozo.mccimportepub.MCCImportSMIL", isInAndroidSdk = false)
	public static class Smil {
		private final List<String[]> pars = new ArrayList<>();
		private final Map<String, int[]> spans = new HashMap<>();
		private final List<String> open = new ArrayList<>();
		private final List<String> sounds = new ArrayList<>();
		private final List<int[]> ranges = new ArrayList<>();
		private final List<ByteArrayOutputStream> syncs = new ArrayList<>();
		private String[] par;

		@Implementation
		protected long nativeOpen(int[] settings) { return ++handles; }

		/** Every element is taken (1), so the overlay is read to its end. */
		@Implementation
		protected int nativeVisitSMIL(long handle, String tag, String[] attrs, int startTag) {
			if (tag.equals("par")) {
				if (startTag == 1) par = new String[4];
				else if (par[0] != null && par[1] != null) pars.add(par);
			} else if (startTag == 1 && par != null && tag.equals("text")) {
				par[0] = attr(attrs, "src");
			} else if (startTag == 1 && par != null && tag.equals("audio")) {
				par[1] = attr(attrs, "src");
				par[2] = attr(attrs, "clipBegin");
				par[3] = attr(attrs, "clipEnd");
			}
			return 1;
		}

		/** flag bit 0 marks a start tag; an end tag closes the innermost open element. */
		@Implementation
		protected void nativeAddSyncElement(long handle, String[] attrs, int textPosition, int flag) {
			if ((flag & 1) != 0) {
				String id = attr(attrs, "id");
				open.add(id);
				if (id != null) spans.put(id, new int[] {textPosition, textPosition});
			} else if (!open.isEmpty()) {
				String id = open.remove(open.size() - 1);
				if (id != null) spans.get(id)[1] = textPosition;
			}
		}

		@Implementation
		protected void nativeCreateTables(long handle, int[] count) {
			for (String[] p : pars) {
				int[] span = spans.get(p[0]);
				if (span == null) continue;
				int n = sounds.size() - 1;
				if (n < 0 || !p[1].equals(sounds.get(n))) {
					sounds.add(p[1]);
					ranges.add(span.clone());
					syncs.add(new ByteArrayOutputStream());
					n++;
				}
				ranges.get(n)[1] = span[1];
				int begin = clock(p[2]);
				ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(span[1] - span[0]).putInt(0).putInt(begin).putInt(clock(p[3]) - begin).putInt(span[0] - ranges.get(n)[0]);
				syncs.get(n).writeBytes(b.array());
			}
			count[0] = sounds.size();
		}

		@Implementation
		protected void nativeGetSyncTable(long handle, String[] table) {
			StringBuilder b = new StringBuilder("2.0.400.200\r\nsync\tsound\tstart\tend\r\n");
			for (int i = 0; i < sounds.size(); i++) b.append(String.format("%04d.dat\t%s\t%d\t%d\r\n", i + 1, sounds.get(i), ranges.get(i)[0], ranges.get(i)[1]));
			table[0] = b.toString();
		}

		@Implementation
		protected void nativeGetSyncResult(long handle, byte[][] result, int page) { result[0] = syncs.get(page).toByteArray(); }

		/** A SMIL clock value (h:mm:ss.f, mm:ss.f, or a count in h, min, s or ms; s when none) in 10 ms. */
		static int clock(String value) {
			if (value == null) return 0;
			double t = 0;
			for (String part : value.split(":")) t = t * 60 + Double.parseDouble(part.replaceAll("[a-z]", ""));
			double unit = value.endsWith("ms") ? 0.001 : value.endsWith("min") ? 60 : value.endsWith("h") ? 3600 : 1;
			return (int) Math.round(t * unit * 100);
		}
	}
}
