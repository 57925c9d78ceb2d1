// Stand-in for the native EPUB markup importer (library "mccimportepub"): the natives of
// MCCImportEPUB, and in Conv those of MCCConvMeCLtoV2. Each HTML tag becomes the plain markup the
// engine stand-in (MeCLStandIn) reads back: a block or <br> ends a line with <BR />, an image (or
// an SVG <image>) is <IMG src="its path in the book" />, audio and video keep their attributes as
// <AUDIO …/> and <VIDEO …/>, each spine file after the first begins a new page with
// <KP />, script and style are skipped; text is passed on as the importer escaped it. The
// bookform is kept per handle; the setting converter writes it and the view flags as tables
// (formSetting.tbl, viewSetting.tbl). The text file is written to the .dat the caller names as it
// is. A file whose markup is a picture alone is a media page. Natives not listed here answer
// 0/null: no styles, no second kind of media page, no optimizer, no fonts, no SMIL overlays, no
// language codes.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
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
			for (int i = 0; start && attrs != null && i + 1 < attrs.length; i += 2) {
				if (attrs[i].equals("href")) return "<A href=\"" + attrs[i + 1] + "\">";
			}
			return start ? null : "</A>";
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
}
