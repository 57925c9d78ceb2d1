/*
 * Converts the XHTML documents of an EPUB package, in spine order, into markup text, feeding each
 * document through three SmilVisitor parses: one into CssCollector for styles, one into
 * BodyTextCollector for a leading text block, and one into this class. The XmlHandler callbacks
 * pass body nodes to handleElement, which offers each node in turn to the audio and video
 * collectors, the SVG image handler and the footnote collector, then to convertToken. ConvertState
 * and CharacterState carry whitespace, ruby and paragraph state from node to node. writeFile may
 * reparse a document when EpubImporter detects a media page, then streams the leading block and
 * the converted file into the output. ProgressTracker can cut conversion off at a percentage of
 * the text, after which convert() ends the spine loop and writes the closing markers and
 * footnotes.
 */
package jp.co.dalvozo.epub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mccimportepub.CharacterState;
import jp.co.dalvozo.mccimportepub.MCCImportSMIL;
import jp.co.dalvozo.mccimportepub.PageLayoutState;
import jp.co.dalvozo.mecl.Bookform;

import org.xmlpull.v1.XmlPullParserException;

/**
 * EPUB内容をMeCL形式に変換するコンバータ。
 *
 * <p>{@link EpubContext}から提供されるEPUBのスパイン順にXHTMLを読み込み、
 * 音声・動画などの要素も含めてMeCLのテキストに変換して出力する。</p>
 */
public final class EpubConverter implements XmlHandler {
    /**
     * Conversion settings, never null after construction; the constructor substitutes a default
     * ConvertOptions when null is passed.
     */
    private EpubContext.ConvertOptions options = null;

    /**
     * Track whether the third parse is inside html and body; handleStartTag and handleEndTag use
     * them so that only the html element itself and the body subtree reach handleElement, and
     * writeFile resets both before each pass.
     */
    private boolean inHtml = false;
    private boolean inBody = false;

    private EmptyHolder rubyState = null;
    /**
     * Non-null from an audio (or video) start tag until its matching end tag; while set,
     * handleAudio or handleVideo consumes every node, so nested content is collected rather than
     * converted.
     */
    private AudioTag audioTag = null;
    private VideoTag videoTag = null;

    /**
     * Heading markup for an element id met inside a table; it is held until an end tag outside the
     * table, so that it is not written inside a cell.
     */
    private String pendingHeading = null;
    /**
     * Output text length when the latest table started; cleared when a td or th starts, so a value
     * still present at the table's end tag means no cell was found and the text is cut back to
     * this length.
     */
    private Integer tableCol = null;
    /**
     * Same as tableCol, but recorded at each tr start and used to drop rows that contain no td or
     * th.
     */
    private Integer tableRow = null;

    final EpubContext context;
    private FontRegistry resources;

    private final SvgImageHandler filter;
    private CssCollector collector;
    /**
     * Style key from the previous document; the compositor's CSS is replaced only when
     * CssCollector reports a different key, so consecutive documents with the same styles reuse
     * it.
     */
    private String lastKey;

    /**
     * Whitespace and ruby state shared by convertToken, normalizeSpaces, handleElement and the
     * media handlers; writeFile zeroes every field before the converting pass of each document.
     */
    private ConvertState convertState = new ConvertState();

    /**
     * True from the start of each pass until the file-level anchor has been registered with
     * appendText(null); that happens at the first image, the first visible text, the body start of
     * a media page, or at the end of writeFile if none occurred.
     */
    private boolean writing;
    /**
     * Collector for the second parse; created in convert() and reused for every document, with its
     * output buffer replaced before each parse.
     */
    private BodyTextCollector writeState;

    /**
     * Created in convert() only when options.scaleFactor is set; null otherwise, which disables
     * all cut-off logic in the handlers.
     */
    private ProgressTracker progress = null;

    /**
     * Page layout state shared with writeState (writeFile points writeState.target at it);
     * mediaPage is reset to 0 before each document and raised to 1 or 2 by detection in writeFile.
     */
    PageLayoutState smilState = new PageLayoutState();
    /**
     * Character attributes updated by EpubImporter.convertTag as nodes are converted and read back
     * here for skip, table, preformatted and line-break decisions.
     */
    private CharacterState lineState = new CharacterState();

    /**
     * Footnote collector taken from the importer; may be null, in which case every footnote step
     * is skipped.
     */
    private final FootnoteCollector notes;

    /**
     * コンストラクタ。
     *
     * @param ctx      EPUBコンテキスト（{@link EpubContext}）
     * @param rh リソースハンドラ（{@link FontRegistry}）
     * @param opts     コンバート設定（{@link EpubContext.ConvertOptions}）または null でデフォルト
     */
    public EpubConverter(EpubContext ctx, FontRegistry rh, EpubContext.ConvertOptions opts) {
        context = ctx;
        resources = rh;
        // A null opts argument yields a fresh default ConvertOptions, so later code can read
        // options without null checks.
        options = opts == null ? new EpubContext.ConvertOptions() : opts;
        filter = new SvgImageHandler(ctx.containerInfo);
        collector = new CssCollector(context, rh);
        lastKey = null;
        writing = false;
        // Footnotes are gathered into the importer's own collector, so convert() can read them
        // back after the spine loop.
        notes = context.containerInfo.noteIndex;
    }

    /**
     * Replaces no-break, narrow no-break, word-joiner and soft-hyphen characters with markup
     * elements. It runs after escapeMarkup in the text path, so the angle brackets it inserts are
     * not escaped.
     */
    private static String replaceSpecialSpaces(String s)
    {
        s = s.replace("\u00A0", "<SP width=\"sp\" nobreak=\"true\" />"); // NBSP
        s = s.replace("\u202F", "<SP width=\"8e\" nobreak=\"true\" />"); // NNBSP
        s = s.replace("\u2060", "<SP width=\"0mm\" nobreak=\"true\" />"); // WJ
        s = s.replace("\u00AD", "<HYPHEN kind=\"soft\" />"); // SHY
        return s;
    }

    /**
     * 目次項目のパスに一致する見出しを {@code <HSRT>} として返す。
     * {@link EpubContext.ConvertOptions#spreadMode} が true の場合のみ処理。
     *
     * @param path     ファイルのパス
     * @param id       要素のid。ファイル自体の場合は null
     * @return         見出しマークアップ、または null
     */
    private String buildTocHeading(String path, String id) {
        // Headings are produced only in spread mode; in every other mode this method returns null
        // and callers add nothing.
        if (options.spreadMode) {
            if (id != null) {
                // Builds the key "path_id" for an element, e.g. "text/ch1.xhtml" with id "s2"
                // gives "text/ch1.xhtml_s2"; a plain path is used for the file itself.
                path = String.format("%s_%s", path, id);
            }

            TocParser.Toc toc = context.contentInfo.epubTocResult;
            if (toc != null && toc.playOrderTocItemMap != null) {
                // Linear scan over the TOC items in play order; the first item whose path equals
                // the key supplies the text, and later duplicates are never examined.
                Iterator<TocParser.Toc.TocItem> it = toc.playOrderTocItemMap.values().iterator();
                String str2 = null;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    TocParser.Toc.TocItem next = it.next();
                    if (next != null && next.path != null && path.equals(next.path)) {
                        str2 = next.text;
                        if (str2 != null) {
                            str2 = str2.trim();
                            // Escapes the TOC text the same way as escapeMarkup, backslash first,
                            // so that the added backslashes are not doubled.
                            str2 = str2.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>");
                        }
                        break;
                    }
                }
                // For the file itself a heading is always emitted once a TOC exists, with empty
                // content when no item matched; for an element id a heading appears only when a
                // TOC entry with text matched.
                if (id == null) {
                    return String.format("<HSRT>%s</HSRT>\r\n", str2 != null ? str2 : "");
                }
                if (str2 != null) {
                    return String.format("<HSRT>%s</HSRT>\r\n", str2);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Converts one parsed node into markup through compositor.convertTag, or for text nodes
     * through escaping, whitespace folding and optional long-paragraph splitting. It updates state
     * so that spaces between nodes collapse to one. Returns null when nothing is to be written,
     * for example for skipped text or a text node with a null or empty value.
     */
    private static String convertToken(EpubImporter compositor, XmlNode element, ConvertState state, CharacterState attrs, EpubContext.ConvertOptions opts) {
        String tagName = element.nodeName;
        String result = null;
        if (element.nodeType == 2) {
            result = compositor.convertTag(element, state.inWord, attrs);
            // A paragraph start clears the word, break and character-count state, so leading
            // spaces of the new paragraph are dropped and the 30000-character split count starts
            // again.
            if (attrs.isParagTop) {
                state.inWord = false;
                state.afterBreak = false;
                state.charCount = 0;
                state.pendingSpace = false;
            }
            // An img or audio tag counts as a word, so a following text space is kept; with live
            // whitespace, a trailing space seen before it is no longer considered the previous
            // text's ending.
            if (!attrs.isSkip && isMediaTag(tagName)) {
                state.inWord = true;
                if (attrs.liveWhiteSpace != 0) {
                    state.trailingSpace = false;
                }
            }
            // A space deferred from the previous text is emitted before this tag only under live
            // whitespace, inside a word and not directly after a br; otherwise the pending space
            // is discarded.
            if (attrs.liveWhiteSpace != 0) {
                if (state.inWord && !state.afterBreak && state.pendingSpace) {
                    state.pendingSpace = false;
                    if (result == null) {
                        result = "";
                    }
                    result = " " + result;
                    state.afterRuby = false;
                    state.afterRt = false;
                }
            } else {
                // Without live whitespace, a space deferred before a tag is dropped rather than
                // carried past it.
                state.pendingSpace = false;
            }
            if (!attrs.isSkip) {
                if (isMediaTag(tagName)) {
                    state.inWord = true;
                    state.afterBreak = false;
                    state.afterRuby = false;
                    state.afterRt = false;
                }
                // Marks a line break so that a leading space in the next text is dropped by
                // normalizeSpaces.
                if (tagName.equalsIgnoreCase("br")) {
                    state.afterBreak = true;
                }
            }
        } else if (element.nodeType == 3) {
            // Type 3 nodes only convert the tag and reset paragraph state; unlike type 2 they do
            // not touch pendingSpace, so a deferred space survives an inline end tag.
            result = compositor.convertTag(element, state.inWord, attrs);
            if (attrs.isParagTop) {
                state.inWord = false;
                state.afterBreak = false;
                state.charCount = 0;
            }
        } else if ((element.nodeType == 4 || element.nodeType == 6 || element.nodeType == 5) && !attrs.isSkip) {
            // Text-like node types (4, 5 and 6) are converted only when the current attributes do
            // not mark the text as skipped.
            String nodeValue = element.nodeValue;
            if (nodeValue != null) {
                int len = nodeValue.length();
                if (len > 0) {
                    String nodeValueEsc = escapeMarkup(nodeValue);
                    // Preformatted text only loses tabs; other text turns tabs, CR and LF into
                    // spaces and folds runs of spaces into one, e.g. "a\n\t b" becomes "a b".
                    if (attrs.isPreForm) {
                        nodeValueEsc = nodeValueEsc.replace("\t", "");
                    } else {
                        nodeValueEsc = nodeValueEsc.replace("\t", " ").replace("\r", " ").replace("\n", " ").replaceAll(" +", " ");
                    }
                    StringBuilder ps = new StringBuilder();
                    // A leading space is normalised on its own first, so that it merges with a
                    // space deferred from the previous node instead of adding a second one.
                    if (nodeValueEsc.startsWith(" ")) {
                        String sp = normalizeSpaces(state, attrs, " ");
                        ps.append(sp);
                        nodeValueEsc = nodeValueEsc.substring(1);
                        if (nodeValueEsc.length() > 0) {
                            String str = normalizeSpaces(state, attrs, nodeValueEsc);
                            ps.append(str);
                        }
                    } else {
                        String str2 = normalizeSpaces(state, attrs, nodeValueEsc);
                        ps.append(str2);
                    }
                    String s = ps.toString();
                    if (s != null && s.length() > 0) {
                        StringBuilder sb = new StringBuilder();
                        // The effective-element markup from the compositor wraps the text, with
                        // afterNote passed in and then cleared so that only the first text after a
                        // note end sees it.
                        String eff = compositor.effectiveElement(attrs, true, state.afterNote);
                        if (eff != null) sb.append(eff);
                        state.afterNote = false;
                        // needBreak makes a newline markup precede this text.
                        if (attrs.needBreak) {
                            String nl = compositor.newlineMarkup(attrs);
                            if (nl != null) sb.append(nl);
                        }
                        String head = s;
                        if (opts.linkCss) {
                            // 長い段落は句点などの直後で区切り、改行を挟む
                            while (state.charCount + head.length() > 30000) {
                                // Example: with charCount 29990 and a 50-character head, ind is 10
                                // and min is 510; a 。 at index 20 makes min 21, so 21 characters
                                // are written, a newline follows, and the remaining 29 start a new
                                // count of 0.
                                int min = 30500 - state.charCount;
                                if (min < 0) min = 0;
                                int ind = 30000 - state.charCount;
                                if (ind < 0) ind = 0;
                                for (char ss : new char[]{'\u3002', '\uff1f', '\uff01'}) {
                                    int indexOf = head.indexOf(ss, ind);
                                    if (indexOf >= 0) {
                                        do {
                                            indexOf++;
                                            if (indexOf >= head.length()) break;
                                        } while (head.charAt(indexOf) == ss);
                                        if (min > indexOf) {
                                            min = indexOf;
                                        }
                                    }
                                }
                                // If no terminator is found and the 30500 cap lies beyond this
                                // text, the loop stops and the text is appended whole; charCount
                                // then exceeds 30000 and a later text is split sooner, at the
                                // latest where the running total reaches 30500.
                                if (min > head.length()) break;
                                String chunk = head.substring(0, min);
                                if (attrs.isPreForm) {
                                    chunk = replaceNewlines(compositor, attrs, chunk);
                                }
                                sb.append(chunk);
                                String nl2 = compositor.newlineMarkup(attrs);
                                if (nl2 != null) sb.append(nl2);
                                head = head.substring(min);
                                state.charCount = 0;
                            }
                        }
                        // The count carries over to following text nodes and is reset only by a
                        // split or a paragraph start.
                        state.charCount += head.length();
                        if (attrs.isPreForm) {
                            head = replaceNewlines(compositor, attrs, head);
                        }
                        sb.append(head);
                        String tail = compositor.effectiveElement(attrs, false, state.afterNote);
                        if (tail != null) sb.append(tail);
                        result = sb.toString();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns each LF, after normalising CRLF to LF, into the compositor's newline markup; if the
     * compositor returns no markup, the LFs are left in place.
     */
    private static String replaceNewlines(EpubImporter context, CharacterState attrs, String v) {
        String str = v.replace("\r\n", "\n");
        if (str.indexOf("\n") != -1) {
            String newLine = context.newlineMarkup(attrs);
            if (newLine != null) {
                str = str.replace("\n", newLine);
            }
        }
        return str;
    }

    /**
     * Folds whitespace at the edges of a text piece into state instead of writing it. A trailing
     * space is removed and recorded as pending, then written in front of the next non-empty text.
     * Example: "foo " yields "foo" with pendingSpace set, and then "bar" yields " bar".
     * Preformatted text passes through unchanged apart from special-space replacement. Empty input
     * only clears trailingSpace.
     */
    private static String normalizeSpaces(ConvertState state, CharacterState opts, String b) {
        StringBuilder sb = new StringBuilder();
        if (b == null || b.length() <= 0) {
            state.trailingSpace = false;
        } else {
            boolean pendingSpace;
            if (!opts.isPreForm) {
                boolean prev = state.trailingSpace;
                pendingSpace = state.pendingSpace;
                // A leading space is dropped at the start of a paragraph, after a br, after rt, or
                // when a space is already pending and more text follows, so " x" after "foo "
                // gives "foo x" rather than "foo  x".
                if (b.startsWith(" ") && (!state.inWord || state.afterBreak || (pendingSpace && b.length() > 1) || state.afterRt)) {
                    b = b.substring(1);
                }
                // A lone space that follows text which already ended in a space does not set a new
                // pending space; it only keeps trailingSpace true.
                if (b.length() > 0 && b.endsWith(" ")) {
                    String tail = b;
                    if (!prev || b.length() > 1) {
                        state.pendingSpace = true;
                    }
                    b = tail.substring(0, tail.length() - 1);
                    state.trailingSpace = true;
                } else {
                    state.trailingSpace = false;
                    state.pendingSpace = false;
                }
            } else {
                pendingSpace = false;
            }
            if (b.length() > 0) {
                // Text marked as hashira does not count as a word, so it leaves inWord and
                // afterBreak untouched for the text around it.
                if (!opts.isHashira) {
                    state.inWord = true;
                    state.afterBreak = false;
                }
                // The local pendingSpace holds the flag as it was before this piece, so the space
                // written here belongs to the previous text, not to this piece's trailing space.
                if (pendingSpace) {
                    sb.append(" ");
                }
                sb.append(replaceSpecialSpaces(b));
            }
        }
        return sb.toString();
    }

    /**
     * Converts one spine document and appends it to the output. Each pass resets the compositor,
     * gathers CSS with the first parse, builds the leading text with writeState, then runs this
     * class as the third parse into the compositor's text buffer. If the result is detected as a
     * media page, the document is converted again with mediaPage set to 1 or 2, so it is parsed at
     * most three times. The leading text, the optional separators and the buffered file are then
     * streamed into the compositor.
     */
    private void writeFile(EpubImporter compositor, String src, String text, int linear) throws IOException, XmlPullParserException {
        File file;
        String cmd;
        // メディアページと判定された場合は、その判定のまま最初から変換し直す
        while (true) {
            // With a link map configured, links from the previous pass are flushed first so that a
            // repeated pass does not keep stale entries.
            if (options.linkMapPath != null) {
                compositor.flushLinks();
            }
            compositor.currentFileId = src;
            if (compositor.noteIndex != null) {
                compositor.noteIndex.idPrefix = src;
            }
            if (compositor.textBuffer != null) {
                // Any text buffer left from an earlier pass is closed and dropped, so the third
                // parse starts a new one.
                ViewerUtils.closeQuietly(compositor.textBuffer.writer);
                compositor.textBuffer = null;
            }
            compositor.offsetBase = 0;
            // Re-armed on every pass so the file-level anchor is registered again by whichever
            // content the repeated pass reaches first.
            writing = true;
            if (context.cancelled) {
                return;
            }
            // First parse: CssCollector's per-document fields are cleared and refilled from this
            // document's head; nothing runs if the context was cancelled meanwhile.
            CssCollector cv = collector;
            if (!cv.context.cancelled) {
                cv.inHead = false;
                cv.inStyle = false;
                cv.cssPaths = Collections.synchronizedSet(new LinkedHashSet<>());
                cv.styleBlocks = Collections.synchronizedList(new ArrayList<>());
                cv.currentStyle = null;
                SmilVisitor xmlFilter = new SmilVisitor(cv);
                xmlFilter.parse(text, "UTF-8");
            }
            String key = collector.getStyles();
            // The CSS is handed to the compositor only when the style key differs from the
            // previous document's, e.g. two chapters with the same stylesheet set it once.
            if (lastKey == null || !lastKey.equals(key)) {
                compositor.setCss(collector.getStylesFrom(src));
                lastKey = key;
            }
            // Second parse: BodyTextCollector writes into a new StringBuilder using the shared
            // smilState; its output becomes the text placed in front of the file.
            BodyTextCollector ps = writeState;
            ps.target = smilState;
            ps.target.startProc = true;
            writeState.baseDir = src;
            writeState.inHtml = false;
            writeState.inBody = false;
            writeState.output = new StringBuilder();
            SmilVisitor xmlFilter2 = new SmilVisitor(writeState);
            xmlFilter2.parse(text, "UTF-8");
            cmd = writeState.output != null ? writeState.output.toString() : "";
            // 先頭に付けるテキストのUTF-16LEでのバイト数
            int offset2 = cmd.length() * 2;
            // The separator block is used only for non-linear spine items (linear value 2) that
            // are not media pages, matching the condition used when building the stream.
            if (smilState.mediaPage == 0 && linear == 2) {
                offset2 += "<BR /><HR /><BR />".length() * 2;
            }
            compositor.offsetBase = offset2;
            if (options.spreadMode) {
                String heading = buildTocHeading(src, null);
                if (heading != null) {
                    compositor.appendMarkup(heading);
                }
            }
            // Every field of the shared ConvertState and the tag-tracking fields are reset, so
            // state from a previous document or pass cannot leak into this one.
            ConvertState state = convertState;
            state.inWord = false;
            state.afterBreak = false;
            state.trailingSpace = false;
            state.pendingSpace = false;
            state.afterNote = false;
            state.afterRt = false;
            state.afterRuby = false;
            state.charCount = 0;
            inHtml = false;
            inBody = false;
            pendingHeading = null;
            tableCol = null;
            tableRow = null;
            // Third parse: this instance receives the callbacks and writes converted markup
            // through the compositor into its text buffer.
            SmilVisitor xmlFilter3 = new SmilVisitor(this);
            xmlFilter3.parse(text, "UTF-8");
            if (compositor.textBuffer != null) {
                file = compositor.textBuffer.getFile();
            } else {
                file = null;
            }
            // A document already converted as a media page leaves the loop; otherwise the primary
            // check on the written file raises mediaPage to 1 and the secondary check to 2, each
            // followed by a full reconversion.
            if (smilState.mediaPage != 0) {
                break;
            }
            if (compositor.detectPrimary(file.getAbsolutePath()) > 0) {
                smilState.mediaPage = 1;
                continue;
            }
            if (compositor.detectSecondary(file.getAbsolutePath()) <= 0) {
                break;
            }
            smilState.mediaPage = 2;
        }
        // If no content set the file anchor during the final pass, it is registered here, so every
        // document gets one.
        if (writing) {
            appendText(null);
            writing = false;
        }
        SequenceInputStream stream = null;
        try {
            // The output is the leading text, then the file, each in UTF-16LE, with the separator
            // block before and after the file for non-linear items; e.g. linear 2 gives prefix,
            // separator, file, separator.
            if (smilState.mediaPage == 0 && linear == 2) {
                byte[] bytes = "<BR /><HR /><BR />".getBytes("UTF-16LE");
                stream = new SequenceInputStream(new ByteArrayInputStream(cmd.getBytes("UTF-16LE")), new ByteArrayInputStream(bytes));
                stream = new SequenceInputStream(stream, new FileInputStream(file));
                stream = new SequenceInputStream(stream, new ByteArrayInputStream(bytes));
            } else {
                stream = new SequenceInputStream(new ByteArrayInputStream(cmd.getBytes("UTF-16LE")), new FileInputStream(file));
            }
            compositor.appendText(stream);
        } catch (Throwable th) {
            ViewerUtils.closeQuietly(stream);
            throw th;
        }
        ViewerUtils.closeQuietly(stream);
        // Links collected in this document move into linkEntries; pendingLinks is cleared so the
        // next document starts empty.
        if (options.linkMapPath != null && compositor.pendingLinks != null) {
            if (compositor.linkEntries == null) {
                compositor.linkEntries = new ArrayList<>();
            }
            compositor.linkEntries.addAll(compositor.pendingLinks);
            compositor.pendingLinks.clear();
        }
    }

    /**
     * Backslash is escaped first so that the backslashes added for < and > are not doubled; e.g.
     * a\<b becomes a\\\<b.
     */
    private static String escapeMarkup(String text) {
        return text.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>");
    }

    /**
     * Registers an anchor at the current output position for the document's last href, with str as
     * the element id or null for the file itself, and reports it to the tracker so a start id can
     * begin its target.
     */
    private void appendText(String str) {
        EpubImporter compositor = context.containerInfo;
        String docHref = compositor.lastDocHref();
        compositor.registerAnchor(docHref, str);
        ProgressTracker progressTracker = this.progress;
        if (progressTracker != null) {
            progressTracker.onPageLoaded(docHref, str);
        }
    }

    /**
     * Runs one node of the third parse through the special handlers in a fixed order: audio,
     * video, SVG image, footnote preparation, then convertToken. It then applies follow-up
     * effects: headings in spread mode, tracking for empty tables and rows, ruby spacing, file
     * anchors, and cut-off checks. Audio and video come first because while a media element is
     * open they must consume every node, including images.
     */
    private void handleElement(XmlNode node) throws IOException {
        String t = node.nodeName;
        EpubImporter compositor = context.containerInfo;
        if (handleAudio(node)) {
            return;
        }
        if (handleVideo(node)) {
            return;
        }
        SvgImageHandler ih = filter;
        if (ih != null && ih.handleNode(node, smilState.mediaPage == 1, convertState.inWord, lineState)) {
            return;
        }
        if (notes != null) {
            notes.prepareFootnote(node, compositor);
        }
        // Captured before convertToken, which passes lineState to convertTag, so these hold the
        // skip and table state from before this node was converted.
        boolean isSkip = lineState.isSkip;
        boolean isTd = lineState.isTable;
        String eff = convertToken(compositor, node, convertState, lineState, options);
        if (node.nodeType == 2) {
            // Any element with an id may carry a TOC heading; inside a table it is deferred until
            // the table has been left, otherwise it is written before the element's markup.
            if (options.spreadMode) {
                String elementId = node.getAttribute("id");
                if (elementId != null) {
                    String key = compositor.lastDocHref();
                    String heading = buildTocHeading(key, elementId);
                    if (heading != null) {
                        if (isTd) {
                            pendingHeading = heading;
                        } else {
                            compositor.appendMarkup(heading);
                        }
                    }
                }
            }
            if (!lineState.isSkip) {
                if (notes != null) {
                    notes.startElement(node);
                }
                // The first image ends the pending file-level anchor, so the anchor points before
                // the image rather than at later text.
                if (writing && t.equalsIgnoreCase("img")) {
                    appendText(null);
                    writing = false;
                }
                // Output length is remembered at table and tr starts; the next td or th clears
                // both values, so only tables or rows without cells get truncated at their end
                // tag.
                if (t.equalsIgnoreCase("table")) {
                    tableCol = compositor.textLength();
                } else if (t.equalsIgnoreCase("tr")) {
                    tableRow = compositor.textLength();
                }
                if (tableRow != null || tableCol != null) {
                    if (t.equalsIgnoreCase("td") || t.equalsIgnoreCase("th")) {
                        tableRow = null;
                        tableCol = null;
                    }
                }
                convertState.afterNote = false;
                // Ruby sets afterRuby; an rt start inside it writes a space before the reading,
                // sets afterRt and drops any pending space, so the base and reading stay separated
                // by exactly one space.
                if (t.equalsIgnoreCase("ruby")) {
                    convertState.afterRuby = true;
                } else if (t.equalsIgnoreCase("rt")) {
                    if (convertState.afterRuby) {
                        compositor.appendMarkup(" ");
                    }
                    convertState.afterRt = true;
                    convertState.pendingSpace = false;
                }
            }
        } else if (node.nodeType == 3) {
            // The type 3 branch uses the skip state from before conversion; it sets afterNote so
            // the next text's effective element knows an element just ended.
            if (!isSkip) {
                convertState.afterNote = true;
                // At the end of rt, another space is written after the reading, and afterRuby is
                // set again for a following rt.
                if (t.equalsIgnoreCase("rt")) {
                    convertState.pendingSpace = false;
                    if (convertState.afterRt) {
                        compositor.appendMarkup(" ");
                    }
                    convertState.afterRuby = true;
                    convertState.afterRt = false;
                }
            }
        } else if ((node.nodeType == 4 || node.nodeType == 6 || node.nodeType == 5) && !lineState.isSkip && !lineState.isHashira && eff != null && eff.length() > 0) {
            // Visible text sets skipCheck or forceCheck on the compositor when neither of the two
            // low bits of the feed type is set.
            if ((lineState.charFeedType & 3) == 0) {
                compositor.skipCheck = true;
            }
            if ((lineState.lineFeedType & 3) == 0) {
                compositor.forceCheck = true;
            }
            // The first visible text ends the pending file anchor, so it points before this text.
            if (writing) {
                appendText(null);
                writing = false;
            }
            // Visible body text marks the package session as ready, and ruby spacing state ends
            // with it.
            context.packageInfo.ready = true;
            convertState.afterRuby = false;
            convertState.afterRt = false;
        }
        // The converted markup is written after any heading or ruby space added above, so those
        // come before the element's own markup.
        if (eff != null) {
            compositor.appendMarkup(eff);
        }
        if (node.nodeType == 2) {
            // An element id gets an anchor after its markup has been written, at the current
            // output position.
            String id = node.getAttribute("id");
            if (id != null) {
                appendText(id);
            }
            ProgressTracker progressTracker = this.progress;
            // Once a limit exists, each converted node reports its line-break flag to the tracker,
            // which sets finished only at a line break past the limit.
            if (progressTracker != null && progressTracker.hasLimit()) {
                progressTracker.onFlags(lineState);
                return;
            }
            return;
        }
        if (node.nodeType == 3) {
            if (!lineState.isSkip) {
                // A row or table whose start length is still recorded had no cell, so the text
                // written since its start is cut away.
                if (tableRow != null && t.equalsIgnoreCase("tr")) {
                    compositor.truncateText(tableRow.intValue());
                    tableRow = null;
                }
                if (tableCol != null && t.equalsIgnoreCase("table")) {
                    compositor.truncateText(tableCol.intValue());
                    tableCol = null;
                }
            }
            // A heading deferred inside a table is written at the first non-skipped end tag where
            // the state no longer reports a table.
            if (!isSkip && pendingHeading != null && !lineState.isTable) {
                compositor.appendMarkup(pendingHeading);
                pendingHeading = null;
            }
            if (notes != null) {
                notes.endElement(compositor);
            }
            ProgressTracker tracker = this.progress;
            if (tracker != null && tracker.hasLimit()) {
                tracker.onFlags(lineState);
            }
        }
    }

    /**
     * Images and audio are treated as word content for spacing.
     */
    private static boolean isMediaTag(String s) {
        return s.equalsIgnoreCase("img") || s.equalsIgnoreCase("audio");
    }

    /**
     * Collects an audio element between its start and end tags: the chosen source, normalised
     * boolean attributes, and text found inside it, which is written as a fallback.
     */
    final class AudioTag {
        final XmlNode tag;
        private boolean sourceFound = false;
        StringBuilder fallbackText = null;

        public AudioTag(XmlNode node) {
            tag = node;
            addSource(tag.getAttribute("src"));
            // Each present boolean attribute is set to its own name, whatever its value, e.g.
            // loop="" becomes loop="loop".
            if (tag.getAttribute("autoplay") != null) {
                tag.setAttribute("autoplay", "autoplay");
            }
            if (tag.getAttribute("loop") != null) {
                tag.setAttribute("loop", "loop");
            }
            if (tag.getAttribute("muted") != null) {
                tag.setAttribute("muted", "muted");
            }
            if (tag.getAttribute("controls") != null) {
                tag.setAttribute("controls", "controls");
            }
        }

        /**
         * Picks the element's source from candidates in order of arrival. The first candidate
         * whose manifest media type is wav, mp3, mpeg or mpg is taken and ends the search. An
         * unplayable listed type is used only while no src has been set. Hrefs not in the manifest
         * are ignored.
         */
        final void addSource(String str) {
            if (!sourceFound && str != null) {
                ContentAnalyzer.PackageDocument.ManifestItem manifestItem = context.contentInfo.epubContentResult.manifest.itemsByHref.get(str);
                if (manifestItem != null) {
                    String mediaType = manifestItem.mediaType;
                    if (mediaType.equalsIgnoreCase("audio/wav") || mediaType.equalsIgnoreCase("audio/mp3") || mediaType.equalsIgnoreCase("audio/mpeg") || mediaType.equalsIgnoreCase("audio/mpg")) {
                        sourceFound = true;
                    }
                    if (sourceFound) {
                        tag.setAttribute("src", str);
                    } else if (tag.getAttribute("src") == null) {
                        tag.setAttribute("src", str);
                    }
                }
            }
        }
    }

    /**
     * Same as AudioTag for video elements, with mp4 and 3gpp as the accepted types.
     */
    final class VideoTag {
        final XmlNode tag;
        private boolean sourceFound = false;
        StringBuilder fallbackText = null;

        public VideoTag(XmlNode node) {
            tag = node;
            addSource(tag.getAttribute("src"));
            if (tag.getAttribute("autoplay") != null) {
                tag.setAttribute("autoplay", "autoplay");
            }
            if (tag.getAttribute("loop") != null) {
                tag.setAttribute("loop", "loop");
            }
            if (tag.getAttribute("muted") != null) {
                tag.setAttribute("muted", "muted");
            }
            if (tag.getAttribute("controls") != null) {
                tag.setAttribute("controls", "controls");
            }
        }

        /**
         * Same selection rule as AudioTag.addSource; the first mp4 or 3gpp manifest item wins, and
         * unlisted hrefs are ignored.
         */
        final void addSource(String str) {
            if (!sourceFound && str != null) {
                ContentAnalyzer.PackageDocument.ManifestItem manifestItem = context.contentInfo.epubContentResult.manifest.itemsByHref.get(str);
                if (manifestItem != null) {
                    String mediaType = manifestItem.mediaType;
                    if (mediaType.equalsIgnoreCase("video/mp4") || mediaType.equalsIgnoreCase("video/3gpp")) {
                        sourceFound = true;
                    }
                    if (sourceFound) {
                        tag.setAttribute("src", str);
                    } else if (tag.getAttribute("src") == null) {
                        tag.setAttribute("src", str);
                    }
                }
            }
        }
    }

    /**
     * Returns true for every node from an audio start tag up to the first audio end tag, so
     * handleElement does no other processing for them. Source children add candidates, and text is
     * collected as fallback. At the end the element is written, but only if it ended up with a
     * src. A nested audio start is absorbed without starting a new collection.
     */
    private boolean handleAudio(XmlNode node) throws IOException {
        EpubImporter compositor = context.containerInfo;
        if (audioTag == null && node.nodeType == 2) {
            String nodeName = node.nodeName;
            if (nodeName != null && nodeName.equalsIgnoreCase("audio")) {
                audioTag = new AudioTag(node);
            }
        }
        if (audioTag != null) {
            if (node.nodeType == 2) {
                String nodeName = node.nodeName;
                if (nodeName != null && nodeName.equalsIgnoreCase("source")) {
                    String src = node.getAttribute("src");
                    if (src != null && src.length() > 0) {
                        audioTag.addSource(src);
                    }
                }
            } else if (node.nodeType == 3) {
                String nodeName = node.nodeName;
                if (nodeName != null && nodeName.equalsIgnoreCase("audio")) {
                    String src = audioTag.tag.getAttribute("src");
                    if (src != null) {
                        // With embedFonts set, the audio is written as a link to "audio:"+src
                        // around the text ♪再生 (the label only when not skipped), built from
                        // synthetic a nodes converted like real tags.
                        if (this.options.embedFonts) {
                            XmlNode linkStart = new XmlNode(2, node.nodeDepth, "a", null, null, node.lineNumber, node.columnNumber);
                            linkStart.setAttribute("href", "audio:".concat(String.valueOf(src)));
                            String startTag = compositor.convertTag(linkStart, this.convertState.inWord, this.lineState);
                            if (startTag != null) {
                                compositor.appendMarkup(startTag);
                            }
                            if (!this.lineState.isSkip) {
                                compositor.appendMarkup("♪再生");
                            }
                            XmlNode linkEnd = new XmlNode(3, node.nodeDepth, "a", null, null, node.lineNumber, node.columnNumber);
                            String endTag = compositor.convertTag(linkEnd, convertState.inWord, lineState);
                            if (endTag != null) {
                                compositor.appendMarkup(endTag);
                            }
                        } else {
                            // Otherwise the audio tag, its fallback text with line breaks stripped
                            // and escaped, and its end tag are written in that order.
                            String audTag = compositor.convertTag(audioTag.tag, convertState.inWord, lineState);
                            if (audTag != null) {
                                compositor.appendMarkup(audTag);
                            }
                            // afterNote is cleared for the fallback text and set after the end
                            // tag, as for an ordinary element end.
                            convertState.afterNote = false;
                            if (audioTag.fallbackText != null) {
                                String eff = compositor.effectiveElement(lineState, true, convertState.afterNote);
                                if (eff != null) {
                                    compositor.appendMarkup(eff);
                                }
                                compositor.appendMarkup(escapeMarkup(ViewerUtils.stripLineBreaks(audioTag.fallbackText.toString())));
                                String eff2 = compositor.effectiveElement(lineState, false, convertState.afterNote);
                                if (eff2 != null) {
                                    compositor.appendMarkup(eff2);
                                }
                            }
                            String audEndTag = compositor.convertTag(node, convertState.inWord, lineState);
                            if (audEndTag != null) {
                                compositor.appendMarkup(audEndTag);
                            }
                            convertState.afterNote = true;
                            if (!lineState.isSkip) {
                                convertState.inWord = true;
                                convertState.afterBreak = false;
                            }
                        }
                    }
                    // Cleared on every audio end tag, even one that wrote nothing, so the next
                    // audio starts a new collection.
                    audioTag = null;
                }
            } else if ((node.nodeType == 4 || node.nodeType == 6 || node.nodeType == 5) && !lineState.isSkip) {
                // Fallback text keeps its raw value; escaping and line-break stripping happen only
                // when it is written.
                String text = node.nodeValue;
                if (text != null) {
                    if (audioTag.fallbackText == null) {
                        audioTag.fallbackText = new StringBuilder();
                    }
                    audioTag.fallbackText.append(text);
                }
            }
            // Any node handled while audio is open is reported as consumed.
            return true;
        }
        return false;
    }

    /**
     * Same flow as handleAudio for video elements, without the link alternative: the tag, escaped
     * fallback text and end tag are written only when a src was chosen.
     */
    private boolean handleVideo(XmlNode node) throws IOException {
        EpubImporter compositor = context.containerInfo;
        if (videoTag == null && node.nodeType == 2) {
            String nodeName = node.nodeName;
            if (nodeName != null && nodeName.equalsIgnoreCase("video")) {
                videoTag = new VideoTag(node);
            }
        }
        if (videoTag != null) {
            if (node.nodeType == 2) {
                String nodeName = node.nodeName;
                if (nodeName != null && nodeName.equalsIgnoreCase("source")) {
                    String src = node.getAttribute("src");
                    if (src != null && src.length() > 0) {
                        videoTag.addSource(src);
                    }
                }
            } else if (node.nodeType == 3) {
                String nodeName = node.nodeName;
                if (nodeName != null && nodeName.equalsIgnoreCase("video")) {
                    String src = videoTag.tag.getAttribute("src");
                    if (src != null) {
                        String vidTag = compositor.convertTag(videoTag.tag, convertState.inWord, lineState);
                        if (vidTag != null) {
                            compositor.appendMarkup(vidTag);
                        }
                        convertState.afterNote = false;
                        if (videoTag.fallbackText != null) {
                            String vidEff = compositor.effectiveElement(lineState, true, convertState.afterNote);
                            if (vidEff != null) {
                                compositor.appendMarkup(vidEff);
                            }
                            compositor.appendMarkup(escapeMarkup(ViewerUtils.stripLineBreaks(videoTag.fallbackText.toString())));
                            String vidEff2 = compositor.effectiveElement(lineState, false, convertState.afterNote);
                            if (vidEff2 != null) {
                                compositor.appendMarkup(vidEff2);
                            }
                        }
                        String endTag = compositor.convertTag(node, convertState.inWord, lineState);
                        if (endTag != null) {
                            compositor.appendMarkup(endTag);
                        }
                        // Unlike audio, the video end does not set inWord or afterBreak.
                        convertState.afterNote = true;
                    }
                    videoTag = null;
                }
            } else if ((node.nodeType == 4 || node.nodeType == 6 || node.nodeType == 5) && !lineState.isSkip) {
                String s = node.nodeValue;
                if (s != null) {
                    if (videoTag.fallbackText == null) {
                        videoTag.fallbackText = new StringBuilder();
                    }
                    videoTag.fallbackText.append(s);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 指定した割合まで本文を読み進めた位置で変換を打ち切るための進捗管理。
     */
    final static class ProgressTracker {
        /**
         * totalSize is the byte total of the XHTML spine items and percent the requested share of
         * it.
         */
        private long totalSize = 0;
        private float percent = 0.0f;
        private String startId = null;
        /**
         * Byte position at which conversion should end; null until computed, either at
         * construction or when the start id's anchor is reached.
         */
        private Long target = null;
        /**
         * bodySize is the byte size of the current file, bodyCount its text characters counted by
         * CharCounter, and position the byte total up to and including the current file.
         */
        long bodySize = 0;
        long bodyCount = 0;
        long position = 0;
        /**
         * Character count within the current file after which a line break finishes the
         * conversion; stays null until the target falls inside the current file.
         */
        private Long limit = null;
        /**
         * Text characters seen so far in the current file, reset for each file and increased by
         * handleText.
         */
        long current = 0;
        boolean finished = false;
        /**
         * Names of elements opened after finishing, popped by their end tags, so only elements
         * open before the cut get their end tags converted.
         */
        ArrayList<String> idStack = new ArrayList<>();

        /**
         * Counts the characters of all text nodes in a document, including head text, the same way
         * handleText advances current, so limits and counts use one scale.
         */
        final class CharCounter implements XmlHandler {
            long count = 0;

            private CharCounter() {}

            @Override
            public final boolean handleStartTag(XmlNode element) {
                return true;
            }

            @Override
            public final boolean handleEndTag(XmlNode node) {
                return true;
            }

            @Override
            public final boolean handleText(XmlNode node) {
                String nodeValue = node.nodeValue;
                if (nodeValue != null) {
                    count += nodeValue.length();
                }
                return true;
            }
        }

        /**
         * Without a start id the target is computed at once from position 0; e.g. totalSize 1000
         * and progress 10 give a target of 100.
         */
        public ProgressTracker(long totalSize, float progress, String startId) {
            this.totalSize = totalSize;
            this.percent = progress;
            this.startId = startId;
            if (startId == null) {
                computeTarget();
                computeLimit();
            }
        }

        /**
         * Maps the current point to a byte position (the current file's start plus its share read,
         * current/bodyCount of bodySize), then moves percent of the remaining bytes further.
         * Example: position 600, bodySize 200, current 50 of 100 characters gives base 500; with
         * totalSize 1000 and 10 percent the target is 550.
         */
        private void computeTarget() {
            long base = this.position - this.bodySize;
            long fileSize = this.bodyCount;
            if (fileSize != 0) {
                base += this.bodySize * this.current / fileSize;
            }
            this.target = (long) (base + (this.totalSize - base) * this.percent / 100.0F);
        }

        /**
         * True only after more text than the limit has been seen in the current file.
         */
        private boolean reachedLimit() {
            Long l = this.limit;
            return l != null && this.current > l.longValue();
        }

        /**
         * Sets the limit when the target lies inside the current file, scaling bytes to
         * characters. Example: target 100, position 300, bodySize 300 and 150 characters give
         * 150×(100−0)/300 = 50 characters. If the file ends before the target, the limit stays
         * unset and the next file is checked.
         */
        final void computeLimit() {
            if (this.bodySize > 0 && this.bodyCount > 0 && this.target != null && this.position > this.target.longValue()) {
                this.limit = (long) (this.bodyCount * ((float) (this.target.longValue() - (this.position - this.bodySize)) / this.bodySize));
            }
        }

        /**
         * With a startId, the target is only computed when the anchor key matches it. The key is
         * built as path or path_id, the same form buildTocHeading uses. The anchor for the file
         * itself comes from appendText(null).
         */
        public final void onPageLoaded(String baseId, String id) {
            if (this.startId != null && this.target == null) {
                String key;
                if (id != null) {
                    key = String.format("%s_%s", baseId, id);
                } else {
                    key = baseId;
                }
                // The key is compared without case; only the first match computes a target, since
                // target is then no longer null.
                if (this.startId.equalsIgnoreCase(key)) {
                    computeTarget();
                    computeLimit();
                }
            }
        }

        /**
         * Finishing waits for a line-break flag, so the cut falls at a line end rather than in the
         * middle of a line.
         */
        public final void onFlags(CharacterState flags) {
            if (!this.finished && reachedLimit() && flags.isLineBreak) {
                this.finished = true;
            }
        }

        public final boolean hasLimit() {
            return this.limit != null;
        }
    }

    /**
     * Spacing and ruby state carried from node to node: inWord and afterBreak control leading
     * spaces, trailingSpace and pendingSpace hold deferred spaces, afterNote flags the first text
     * after an end tag, afterRt and afterRuby drive ruby spacing, and charCount drives paragraph
     * splitting.
     */
    public static final class ConvertState {
        public boolean inWord = false;
        public boolean afterBreak = false;
        public boolean trailingSpace = false;
        public boolean pendingSpace = false;
        public boolean afterNote = false;
        public boolean afterRt = false;
        public boolean afterRuby = false;
        public int charCount = 0;
    }

    /**
     * Configures the book form from options and package metadata, sets up the optional progress
     * tracker and link map, then converts each XHTML spine item with writeFile, handling media
     * overlays around it. It stops early on cancellation or once the tracker has a limit. It ends
     * with the closing markers, the footnote section and the final book form flags. A spine item
     * with another media type aborts with an exception.
     */
    public final void convert() throws Exception {
        if (context.cancelled) {
            return;
        }
        EpubImporter ctx = context.containerInfo;
        Bookform bookform = ctx.getBookform();
        bookform.setbNoAdjustBoxline(1);
        bookform.setbAutoRepQuote(options.autoRepQuote ? 1 : 0);
        if (options.kinsoku != null) {
            bookform.setnKinsoku(options.kinsoku);
        }
        // The body-text collector must exist before writeFile, which reuses it for every document.
        writeState = new BodyTextCollector(ctx, options);
        ContentAnalyzer.PackageDocument pkg = context.contentInfo.epubContentResult;
        ContentAnalyzer.PackageDocument.Metadata meta = pkg.metadata;
        ContentAnalyzer.PackageDocument.Manifest manifest = pkg.manifest;
        ContentAnalyzer.PackageDocument.Spine spine = pkg.spine;
        // An explicit option wins; otherwise the guide version decides, e.g. "1.2" gives 10200 and
        // so 1, while "1.0.9" gives 10009 and so 0; without such metadata the value is 1.
        if (options.vertRev != null) {
            bookform.setVertRev(options.vertRev);
        } else if (meta.ebpajCompatible && meta.ebpajGuideVersion != null) {
            // "1.1.3" のような版数を 10103 のような数値にする
            String[] split = meta.ebpajGuideVersion.split("\\.");
            int v = 0;
            for (int i = 0; i < split.length; i++) {
                try {
                    int n = Integer.parseInt(split[i]);
                    if (i == 0) {
                        v += n * 10000;
                    } else if (i == 1) {
                        v += n * 100;
                    } else if (i == 2) {
                        v += n * 1;
                    }
                } catch (NumberFormatException e) {
                    // 数値でない要素は無視する
                }
            }
            if (v < 10103) {
                bookform.setVertRev(0);
            } else {
                bookform.setVertRev(1);
            }
        } else {
            bookform.setVertRev(1);
        }
        // Layout state is reset once per book; firstPage stays true until the first document has
        // been written.
        smilState.firstPage = true;
        smilState.mediaPage = 0;
        smilState.spreadPosition = 0;
        smilState.startProc = true;
        smilState.dependFirstPage = false;
        smilState.spreadNoneToOdd = false;
        smilState.lang = 0;
        // Metadata flags take priority and compatibilityMode 1 gives 0; the resulting value 1
        // selects setting 2 on the book form, and any other value selects 0.
        if (!meta.ebpajCompatible) {
            if (meta.mcbookCompatible) {
                smilState.dependGuide = 2;
            } else if (options.compatibilityMode == 1) {
                smilState.dependGuide = 0;
            } else {
                smilState.dependGuide = 1;
            }
        } else {
            smilState.dependGuide = 1;
        }
        if (smilState.dependGuide == 1) {
            bookform.setbCompati_MCBook(2);
        } else {
            bookform.setbCompati_MCBook(0);
        }
        int qualIndex = 0;
        // A page direction of 1 or 2 fixes the index at 0 or 1; otherwise the quality option is
        // used, and if it is absent the index stays 0 and layout depends on the first page.
        if (spine.pageDirection == 1) {
            qualIndex = 0;
        } else if (spine.pageDirection == 2) {
            qualIndex = 1;
        } else if (options.quality != null) {
            qualIndex = options.quality.intValue();
        } else {
            smilState.dependFirstPage = true;
        }
        bookform.setTextDir(qualIndex);
        bookform.setnToji(qualIndex);
        ctx.setBookform(bookform);
        // The language code is applied only when the native analysis returns a non-negative value;
        // otherwise lang stays 0.
        if (meta.language != null && meta.language.length() != 0) {
            int langCode = ctx.nativeMCCUtilAnalyzeLangCode(meta.language);
            if (langCode >= 0) {
                smilState.lang = langCode;
            }
        }
        // The tracker's total is the sum of manifest file sizes of XHTML spine items, the same
        // sizes later added per file, so target positions and file positions share one scale.
        if (options.scaleFactor != null) {
            int size = 0;
            for (ContentAnalyzer.PackageDocument.Spine.SpineItemRef ref : spine.itemRefs) {
                ContentAnalyzer.PackageDocument.ManifestItem obj = manifest.itemsById.get(ref.idRef);
                if (obj != null) {
                    ContentAnalyzer.PackageDocument.ManifestItem found = manifest.findXhtmlItem(obj);
                    if (found.mediaType != null && found.mediaType.equalsIgnoreCase("application/xhtml+xml")) {
                        size = (int) (size + found.fileSize);
                    }
                }
            }
            String bodyMatterHref = null;
            TocParser.Toc toc = context.contentInfo.epubTocResult;
            List<TocParser.Toc.LandmarksItem> landmarksList;

            // If several landmarks have the type bodymatter, the last one wins; its href becomes
            // the start id, which defers the target until that anchor is registered.
            if (toc != null && (landmarksList = toc.landmarksList) != null) {
                int count = landmarksList.size();
                for(int i = 0; i < count; i++) {
                    TocParser.Toc.LandmarksItem landmarksItem = landmarksList.get(i);
                    if(landmarksItem != null  && landmarksItem.type != null && landmarksItem.type.equalsIgnoreCase("bodymatter")) {
                        bodyMatterHref = landmarksItem.href;
                    }
                }
            }

            progress = new ProgressTracker(size, options.scaleFactor, bodyMatterHref);
        }
        // The link map file is deleted and recreated with a header line, so entries appended later
        // start from a fresh file.
        if (options.linkMapPath != null && ctx.options.linkMapPath != null) {
            File file = new File(ctx.options.linkMapPath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            byte[] bytes = null;
            try {
                bytes = "2.0.400.200\r\nMeCLテキスト番号\txhtmlファイル名\t行番号\t列番号\tタグ名\r\n".getBytes("UTF-8");
            } catch (Exception ex) {
            }
            if (bytes != null) {
                FileOutputStream fileStream = null;
                try {
                    fileStream = new FileOutputStream(file, true);
                    fileStream.write(bytes);
                } catch (IOException ex) {
                } finally {
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        SmilSession session = context.packageInfo;
        int spreadPos = 0;
        // Cancellation is checked before each item and after each writeFile, leaving output
        // partial but stopping further work.
        for (ContentAnalyzer.PackageDocument.Spine.SpineItemRef spineItemRef : spine.itemRefs) {
            if (context.cancelled) {
                return;
            }
            ContentAnalyzer.PackageDocument.ManifestItem manifestItem = manifest.itemsById.get(spineItemRef.idRef);
            if (manifestItem == null) {
                continue;
            }
            ContentAnalyzer.PackageDocument.ManifestItem found = manifest.findXhtmlItem(manifestItem);
            // Any resolved spine item that is not XHTML aborts the whole conversion with an OPF
            // error naming its media type.
            if (found.mediaType == null || !found.mediaType.equalsIgnoreCase("application/xhtml+xml")) {
                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.OPF_FILE_ERROR, EPUBError.DETAIL_ERROR_CODE.SPINE_UNSUPPORTED_MEDIA_TYPE, found.mediaType));
            }
            if (found.mediaType == null || !found.mediaType.equalsIgnoreCase("application/xhtml+xml")) {
                continue;
            }
            ContentAnalyzer.PackageDocument.ManifestItem manifestItemMediaOverlay = null;
            String href = found.href;
            // Every converted document's href is recorded in order.
            ctx.state.docList.add(href);
            if (found.mediaOverlay != null) {
                manifestItemMediaOverlay = manifest.itemsById.get(found.mediaOverlay);
            }
            // A media overlay item is started and parsed into the session before its document is
            // converted; parse errors are ignored, and the overlay is ended after writeFile.
            if (manifestItemMediaOverlay != null) {
                ContentSource fileReader = context.fileReader;
                String overlayHref = manifestItemMediaOverlay.href;
                if (session.smil != null) {
                    session.filePath = overlayHref;
                    session.ready = false;
                    if (session.filePath != null) {
                        MCCImportSMIL smil = session.smil;
                        if (smil.handle != 0L) {
                            smil.nativeStart(smil.handle);
                        }
                        try {
                            String contents = FileUtils.readString(fileReader, overlayHref, "UTF-8");
                            if (session.smil != null) {
                                if (session.smilElementParser == null) {
                                    session.smilElementParser = new SmilVisitor(session.visitor);
                                }
                                session.smilElementParser.parse(contents, "UTF-8");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // Values 1 to 3 are copied; any other page-spread value becomes 0.
            switch (spineItemRef.pageSpread) {
                case 1:
                    smilState.spreadPosition = 1;
                    break;
                case 2:
                    smilState.spreadPosition = 2;
                    break;
                case 3:
                    smilState.spreadPosition = 3;
                    break;
                default:
                    smilState.spreadPosition = 0;
                    break;
            }
            // The previous item's spread position is passed along, with 0 for the first item.
            smilState.prevSpreadPosition = spreadPos;
            spreadPos = smilState.spreadPosition;
            // Only the first item sets this flag: 2 when its spread is 1 with direction 2 or
            // spread 2 with direction 1, and 1 in every other case.
            if (smilState.firstPage) {
                Bookform bookform12 = ctx.getBookform();
                boolean spreadMatchesDirection = false;
                if (smilState.spreadPosition == 1 && spine.pageDirection == 2) {
                    spreadMatchesDirection = true;
                } else if (smilState.spreadPosition == 2 && spine.pageDirection == 1) {
                    spreadMatchesDirection = true;
                }
                if (spreadMatchesDirection) {
                    bookform12.setbMihiraki(2);
                } else {
                    bookform12.setbMihiraki(1);
                }
                ctx.setBookform(bookform12);
            }
            String resolveRelativePath = EpubContext.resolveRelativePath(".", found.href);
            String contents = FileUtils.readString(this.context.fileReader, resolveRelativePath, "UTF-8");
            if (contents == null) {
                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.EPUB_FILE_ERROR, EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, resolveRelativePath));
            }
            // Before conversion the tracker learns this file's byte size and text length, resets
            // its character count and moves position to the file's end; computeLimit then sets a
            // limit if the target falls inside this file.
            if (this.progress != null) {
                ProgressTracker tracker = this.progress;
                long fileSize = found.fileSize;
                tracker.bodySize = fileSize;
                ProgressTracker.CharCounter counter = tracker.new CharCounter();
                try {
                    new SmilVisitor(counter).parse(contents, "UTF-8");
                } catch (Exception ignored) {
                }
                tracker.bodyCount = counter.count;
                tracker.current = 0;
                tracker.position += fileSize;
                tracker.computeLimit();
            }
            // Each document starts as a non-media page; writeFile may raise this.
            smilState.mediaPage = 0;
            writeFile(ctx, found.href, contents, spineItemRef.linear);
            if (this.context.cancelled) {
                return;
            }
            smilState.firstPage = false;
            if (manifestItemMediaOverlay != null && session.smil != null) {
                if (session.filePath != null) {
                    MCCImportSMIL smil = session.smil;
                    long smilContext = smil.handle;
                    if (smilContext != 0) {
                        smil.nativeEnd(smilContext);
                    }
                }
                session.filePath = null;
            }
            // Once a limit exists the file just written is the last: the optional closing text is
            // appended, escaped, after two breaks, and the loop ends.
            if (this.progress != null && this.progress.hasLimit()) {
                if (options.closingText != null) {
                    ctx.appendString("<BR /><BR />");
                    ctx.appendString(escapeMarkup(options.closingText));
                }
                ctx.recordOffset();
                break;
            }
            ctx.recordOffset();
        }
        // The end of the body is marked with <KP /> and an offset is recorded, whether or not the
        // loop stopped early.
        ctx.appendString("<KP />");
        ctx.recordOffset();
        if (notes != null) {
            FootnoteCollector noteIndex = notes;
            int noteCount = noteIndex.count();
            if (noteCount > 0) {
                // The footnote section starts here; each note is written as a NOTE element between
                // <KP /> blocks, and its output offsets before and after the element are stored in
                // start and end.
                noteIndex.startPos = ctx.state.mccDataOffset;
                ctx.appendString("\r\n<KP />\r\n");
                int index = 0;
                while (index < noteCount) {
                    int j = ctx.state.mccDataOffset;
                    String text = null;
                    if (!(index < 0 && index >= notes.footnotes.size())) {
                        FootnoteCollector.Footnote footnote = notes.footnotes.get(index);
                        if (footnote != null && footnote.text != null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("<NOTE");
                            if (footnote.name != null) {
                                sb.append(String.format(" name=\"%s\"", footnote.name));
                            }
                            if (footnote.title != null) {
                                sb.append(String.format(" title=\"%s\"", footnote.title));
                            }
                            if (footnote.titleKana != null) {
                                sb.append(String.format(" titlekana=\"%s\"", footnote.titleKana));
                            }
                            sb.append(">\r\n");
                            sb.append(footnote.text);
                            sb.append("\r\n");
                            sb.append("</NOTE>");
                            text = sb.toString();
                        }
                    }
                    // A footnote with no text yields null here, and only the surrounding markers
                    // are written for it.
                    ctx.appendString(text);
                    int k = ctx.state.mccDataOffset;
                    if (index >= 0 || index < notes.footnotes.size()) {
                        FootnoteCollector.Footnote footnote = notes.footnotes.get(index);
                        if (footnote != null && footnote.text != null) {
                            footnote.start = j;
                            footnote.end = k;
                        }
                    }
                    ctx.appendString("\r\n<KP />\r\n");
                    index++;
                }
                notes.endPos = ctx.state.mccDataOffset;
                ctx.recordOffset();
            }
        }
        // The four book form values are set to 0 after all text has been written.
        Bookform bookform4 = ctx.getBookform();
        bookform4.setfNoKjHashira(0);
        bookform4.setfNoKnHashira(0);
        bookform4.setfNoRoHashira(0);
        bookform4.setfNoNombre(0);
        ctx.setBookform(bookform4);
    }

    @Override
    public final boolean handleStartTag(XmlNode element) throws IOException {
        if (progress != null && progress.hasLimit()) {
            String element2 = element.nodeName;
            boolean xb = false;
            if (!progress.finished) {
                xb = true;
            } else if (element2 != null) {
                progress.idStack.add(element2);
            }
            if (!xb) {
                return true;
            }
        }
        context.containerInfo.rewriteLinks(element);
        String name = element.nodeName;
        boolean processElement = false;
        if (!inBody) {
            if (inHtml) {
                if (name.equalsIgnoreCase("body")) {
                    inBody = true;
                    processElement = true;
                    if (writing && smilState.mediaPage != 0) {
                        appendText(null);
                        writing = false;
                    }
                }
            } else if (name.equalsIgnoreCase("html")) {
                inHtml = true;
                processElement = true;
            }
        } else {
            processElement = true;
        }
        if (processElement) {
            handleElement(element);
        }
        return true;
    }

    @Override
    public final boolean handleEndTag(XmlNode node) throws IOException {
        if (progress != null && progress.hasLimit()) {
            String nodeName = node.nodeName;
            boolean doProcess = true;
            if (progress.finished) {
                int depth = progress.idStack.size();
                if (depth > 0) {
                    if (nodeName != null) {
                        if (nodeName.equalsIgnoreCase(progress.idStack.get(depth - 1))) {
                            progress.idStack.remove(depth - 1);
                        }
                    }
                    doProcess = false;
                }
            }
            if (!doProcess) {
                return true;
            }
        }
        String tag = node.nodeName;
        boolean doProcess2 = false;
        if (inBody) {
            doProcess2 = true;
            if (tag.equalsIgnoreCase("body")) {
                inBody = false;
            }
        } else if (inHtml && tag.equalsIgnoreCase("html")) {
            doProcess2 = true;
            inHtml = false;
        }
        if (doProcess2) {
            handleElement(node);
        }
        return true;
    }

    @Override
    public final boolean handleText(XmlNode element) throws IOException {
        if (progress != null) {
            String v = element.nodeValue;
            if (v != null) {
                progress.current += v.length();
            }
            if (progress.finished) {
                element.nodeValue = null;
            }
        }
        if (inBody) {
            handleElement(element);
        }
        return true;
    }
}
