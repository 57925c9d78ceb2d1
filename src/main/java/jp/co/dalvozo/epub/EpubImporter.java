/*
 * Converts the parsed content of an EPUB into the MCC book folder through the native MCCImportEPUB
 * binding. XML nodes pass through preProcessTag, rewriteLinks and convertTag, and the converted
 * text is buffered as UTF-16LE in state.mccDataStream, which is flushed to 0001/Text/aText.txt;
 * markup goes to a separate writer on aText.tmp. While text is produced, anchors, footnotes and
 * link-map entries record byte positions computed as state.mccDataOffset plus offsetBase plus
 * twice the markup length, and images, audio, video and SVG states are gathered into shared state.
 * finishText(…, true) closes the text, can run native optimization chunk by chunk between the
 * offsets saved by recordOffset, remaps the positions gathered by collectOffsets, and converts the
 * result to aText.dat. The write*Table methods then emit tab-separated tables, and release frees
 * the native handles and deletes the temp file.
 */
package jp.co.dalvozo.epub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.dalvozo.epub.ContentAnalyzer.PackageDocument.Manifest;
import jp.co.dalvozo.epub.ContentAnalyzer.PackageDocument.ManifestItem;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mccimportepub.CharacterState;
import jp.co.dalvozo.mccimportepub.MCCImportEPUB;
import jp.co.dalvozo.mccimportepub.MCCImportSMIL;
import jp.co.dalvozo.mccimportepub.OptimizeOptions;
import jp.co.dalvozo.mccimportepub.PageLayoutState;
import jp.co.dalvozo.mccimportepub.StringPair;

/**
 * Passes the inherited nativeHandle and bookformHandle into the native calls it wraps, and
 * exchanges state with them through flat int, long and String arrays.
 */
public final class EpubImporter extends MCCImportEPUB {

    static final class Sentinel {
    }

    /**
     * One row of the link map that flushLinks writes. The fields are public and mutable because
     * applyOffsets rewrites textNo after the text has been optimized.
     */
    public static final class LinkEntry {
        public int textNo;
        public String fileName;
        public int lineNumber;
        public int columnNumber;
        public String tagName;
        public boolean isEndTag;

        public LinkEntry(int textNo, String fileName, int lineNumber, int columnNumber, String tagName, boolean isEndTag) {
            this.textNo = textNo;
            this.fileName = fileName;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.tagName = tagName;
            this.isEndTag = isEndTag;
        }
    }

    private final Sentinel cache = null;
    private final File spareFile = null;
    /**
     * Created on the first appendMarkup call, on tmpFile. Its position counts UTF-16 characters,
     * so each byte position computed in this class adds position * 2.
     */
    TextFileWriter textBuffer = null;
    /**
     * Byte offsets taken from state.mccDataOffset by recordOffset. optimizeRange cuts aText.txt at
     * these offsets, and an entry not greater than the bytes already read starts no chunk, so
     * duplicates and backward values are skipped.
     */
    List<Integer> breakPoints = new ArrayList<>();
    /**
     * Set only in the constructor, and only when options.verifyFiles is set. While it is null,
     * footnote positions, noteref rewriting and note.tbl are all skipped.
     */
    public FootnoteCollector noteIndex = null;
    /**
     * Added to state.mccDataOffset wherever a text position is taken (registerAnchor,
     * addPendingLink, convertTag); this class only reads it.
     */
    int offsetBase = 0;
    public boolean skipCheck = false;
    public boolean forceCheck = false;
    /**
     * Filled by addSvgTable and written in insertion order by writeSvgTables.
     */
    private final List<SvgImageHandler.SvgState> svgTables = new ArrayList<>();
    private ArrayList<String> pendingNames = null;
    /**
     * Used as the file name of link entries and as the prefix of SMIL id values in convertTag.
     */
    String currentFileId = null;
    /**
     * Walked by collectOffsets, applyOffsets and flushLinks; addPendingLink fills the separate
     * pendingLinks list, not this one.
     */
    List<LinkEntry> linkEntries = null;
    /**
     * Created on first use by addPendingLink and emptied by clearPendingLinks, which flushLinks
     * calls at its end.
     */
    List<LinkEntry> pendingLinks = null;
    public EpubContext.ConvertOptions options = null;

    public final EpubContext context;
    public final String bookId;
    public final EpubMccData state;
    /**
     * Same path as the "0001/Text/aText.tmp" that finishText uses as the optimization output;
     * release deletes it.
     */
    private final File tmpFile;

    /**
     * bookId is the root of every path the writers below build. A null options argument becomes a
     * fresh ConvertOptions, so later option checks need no null test.
     */
    public EpubImporter(EpubContext context, EpubContext.ConvertOptions options) {
        this.context = context;
        this.options = options != null ? options : new EpubContext.ConvertOptions();
        this.bookId = context.contentInfo.convBookDir;
        this.state = new EpubMccData();

        // The relative "0001/Text/aText.tmp" is resolved first and then placed under the book
        // folder.
        String tmpRel = ContentSources.resolveRelativePath("0001", "Text/aText.tmp");
        String tmpPath = FileUtils.normalizePath(ContentSources.resolveRelativePath(this.bookId, tmpRel));
        this.tmpFile = new File(tmpPath);
        if (this.options.verifyFiles) {
            this.noteIndex = new FootnoteCollector();
        }
    }

    /**
     * Splits inputPath at the breakPoints offsets into files named "<input>_NNNN", runs the native
     * optimizeTextFile on each chunk together with the rangeArray positions that fall in it, and
     * appends the chunk outputs to outputPath. rangeArray is rewritten in place to positions in
     * the output. It returns the last native result, or at once the first result that is 0 or
     * less. With no usable break points no chunk runs and 0 is returned, which finishText reports
     * as an optimize error.
     */
    private int optimizeRange(String inputPath, String outputPath, int[] rangeArray, OptimizeOptions params)
            throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(inputPath);
            fos = new FileOutputStream(outputPath);
            // 区切り位置ごとにテキストを分割して最適化し、rangeArray の位置を出力側の位置に合わせて更新する。
            int result = 0;
            // rangeArray is overwritten while chunks are processed, so selecting positions and
            // shifting the tail both read the original values from this copy.
            int[] copy = rangeArray != null ? Arrays.copyOf(rangeArray, rangeArray.length) : null;
            List<Integer> subset = new ArrayList<>();
            int totalChunks = breakPoints.size();
            int readTotal = 0;
            int writeTotal = 0;
            // Stays 1 until a chunk succeeds. Every later chunk gets a byte order mark on its
            // input file, and its output has that mark dropped and replaced by a CRLF separator.
            int firstChunk = 1;
            int lastPrev = 0;
            for (int i = 0; i < totalChunks; i++) {
                int end = breakPoints.get(i);
                if (end > readTotal) {
                    // With inputPath ".../aText.txt" and i = 3 the chunk file is
                    // ".../aText.txt_0003", and the output chunk gets the same suffix.
                    String subIn = String.format("%s_%04d", inputPath, i);
                    String subOut = String.format("%s_%04d", outputPath, i);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(subIn);
                        if (firstChunk == 0) {
                            // FF FE is the UTF-16LE byte order mark; it shifts every position in
                            // this chunk file by 2 bytes, which the offset steps below add back.
                            out.write(new byte[]{(byte)0xFF, (byte)0xFE});
                        }
                        byte[] buf = new byte[8192];
                        int want;
                        // Copies exactly end - readTotal bytes in blocks of at most 8192, stopping
                        // early at the end of the input.
                        while ((want = end - readTotal) > 0) {
                            if (want >= buf.length) want = buf.length;
                            int r = fis.read(buf, 0, want);
                            if (r < 0) break;
                            out.write(buf, 0, r);
                            readTotal += r;
                        }
                    } finally {
                        ViewerUtils.closeQuietly(out);
                    }
                    subset.clear();
                    if (copy != null) {
                        for (int k = 0; k < copy.length; k++) {
                            int o = copy[k];
                            // A position belongs to this chunk when lastPrev <= o < end; with
                            // lastPrev 100 and end 300, 250 is taken here and 300 is left for the
                            // next chunk.
                            if (o >= lastPrev && o < end) subset.add(k);
                        }
                    }
                    int[] subsetOffsets = new int[subset.size()];
                    for (int k = 0; k < subsetOffsets.length; k++) {
                        int idx = subset.get(k);
                        // Turned into a position inside the chunk file: 250 with lastPrev 100
                        // becomes 150, or 152 when the chunk starts with the 2-byte mark.
                        subsetOffsets[k] = copy[idx] - lastPrev;
                        if (firstChunk == 0) subsetOffsets[k] += 2;
                    }
                    // The second array holds the level followed by 15 flags as 1 or 0, in the
                    // order standardRules, then extendedRule1 to extendedRule14. subsetOffsets is
                    // read again after the call as positions inside subOut.
                    result = optimizeTextFile(subIn, subOut, subsetOffsets,
                            new int[]{params.level, params.standardRules ? 1 : 0, params.extendedRule1 ? 1 : 0,
                            params.extendedRule2 ? 1 : 0, params.extendedRule3 ? 1 : 0, params.extendedRule4 ? 1 : 0,
                            params.extendedRule5 ? 1 : 0, params.extendedRule6 ? 1 : 0, params.extendedRule7 ? 1 : 0,
                            params.extendedRule8 ? 1 : 0, params.extendedRule9 ? 1 : 0, params.extendedRule10 ? 1 : 0,
                            params.extendedRule11 ? 1 : 0, params.extendedRule12 ? 1 : 0,
                            params.extendedRule13 ? 1 : 0, params.extendedRule14 ? 1 : 0});
                    // A positive result means success; any other value ends the whole run and is
                    // returned without touching later chunks.
                    if (result > 0) {
                        for (int k = 0; k < subsetOffsets.length; k++) {
                            int idx = subset.get(k);
                            // The new position is the output size before this chunk plus the chunk
                            // position, plus 2 for later chunks: their 2-byte mark is dropped and
                            // a 4-byte CRLF added. With writeTotal 1000 and offset 152 the result
                            // is 1154, i.e. 1000 + 4 + 150.
                            int newPos = writeTotal + subsetOffsets[k];
                            if (firstChunk == 0) newPos += 2;
                            rangeArray[idx] = newPos;
                        }
                        FileInputStream sub = null;
                        try {
                            sub = new FileInputStream(subOut);
                            if (firstChunk == 0) {
                                // Skips the output's own 2-byte mark and writes "\r\n" in UTF-16LE
                                // (4 bytes) in its place, counting those bytes in writeTotal.
                                sub.skip(2);
                                byte[] crlf = "\r\n".getBytes("UTF-16LE");
                                fos.write(crlf);
                                writeTotal += crlf.length;
                            }
                            byte[] tbuf = new byte[8192];
                            int n;
                            while ((n = sub.read(tbuf)) >= 0) {
                                fos.write(tbuf, 0, n);
                                writeTotal += n;
                            }
                        } finally {
                            ViewerUtils.closeQuietly(sub);
                        }
                        // The chunk files are deleted only after their output has been appended.
                        new File(subIn).delete();
                        new File(subOut).delete();
                        firstChunk = 0;
                    } else {
                        return result;
                    }
                    lastPrev = end;
                }
            }
            // Positions at or after the last break point were in no chunk and are moved by the net
            // change in size: with lastPrev 300 and writeTotal 280, position 310 becomes 290.
            if (rangeArray != null && copy != null) {
                for (int i = 0; i < rangeArray.length; i++) {
                    if (copy[i] >= lastPrev) {
                        rangeArray[i] = rangeArray[i] - lastPrev + writeTotal;
                    }
                }
            }
            return result;
        } finally {
            ViewerUtils.closeQuietly(fis);
            ViewerUtils.closeQuietly(fos);
        }
    }

    /**
     * Reads the array in exactly the order collectOffsets built it: hrefPosMap values in map
     * order, the note start and end when hasPositions, each footnote's start and end, then each
     * link entry's textNo. A change to either method must be mirrored in the other, and none of
     * these collections may change between the two calls.
     */
    private void applyOffsets(int[] offsets) {
        int i = 0;
        for (Map.Entry<String, Integer> e : state.hrefPosMap.entrySet()) {
            e.setValue(offsets[i++]);
        }
        if (noteIndex != null) {
            if (noteIndex.hasPositions()) {
                noteIndex.startPos = offsets[i++];
                noteIndex.endPos = offsets[i++];
            }
            if (noteIndex.footnotes != null) {
                for (FootnoteCollector.Footnote fn : noteIndex.footnotes) {
                    fn.start = offsets[i++];
                    fn.end = offsets[i++];
                }
            }
        }
        if (linkEntries != null) {
            for (LinkEntry le : linkEntries) {
                le.textNo = offsets[i++];
            }
        }
    }

    /**
     * Encodes as UTF-16LE and, when isEpub3 is true, puts FF FE in front: "A" gives 41 00, or FF
     * FE 41 00.
     */
    private static byte[] toUtf16Bytes(String str, boolean isEpub3) throws UnsupportedEncodingException {
        byte[] bytes = str.getBytes("UTF-16LE");
        if (isEpub3) {
            byte[] ret = new byte[bytes.length + 2];
            ret[0] = (byte)0xFF;
            ret[1] = (byte)0xFE;
            System.arraycopy(bytes, 0, ret, 2, bytes.length);
            return ret;
        }
        return bytes;
    }

    /**
     * Returns null when the conversion is cancelled or the read throws; writeFontTable then
     * records an empty font data file.
     */
    private byte[] readFontBytes(FontReader.FontFile font) {
        if (context.cancelled) return null;
        byte[] data = null;
        try {
            data = FileUtils.readEntry(context.fileReader, font.fontFile);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Returns null when the node has no attributes, even if imgInfo is given. With imgInfo, the
     * last two pairs carry the image's original width and height for the native side.
     */
    public static StringPair[] buildTagAttributes(XmlNode node, ImageData imgInfo) {
        Map<String, String> map = node.attrMap;
        int size = map.size();
        StringPair[] pairs = null;
        if (size > 0) {
            int idx = 0;
            if (imgInfo != null) {
                pairs = new StringPair[size + 2];
                pairs[size] = new StringPair("-mor-epub-orgwidth", Integer.toString(imgInfo.width));
                pairs[size + 1] = new StringPair("-mor-epub-orgheight", Integer.toString(imgInfo.height));
            } else {
                pairs = new StringPair[size];
            }
            String tag = node.nodeName;
            for (Map.Entry<String, String> e : map.entrySet()) {
                String k = e.getKey();
                String v = e.getValue();
                // In an img alt value, backslashes are doubled first, so the backslash added
                // before ">" is not doubled again; '"' becomes the fullwidth quotation mark
                // U+FF02. For example a>b" becomes a\>b＂.
                if (tag != null && tag.equals("img") && k != null && k.equals("alt")) {
                    v = v.replace("\\", "\\\\")
                         .replace(">", "\\>")
                         .replace("\"", "\uff02");
                }
                pairs[idx++] = new StringPair(k, v);
            }
        }
        return pairs;
    }

    /**
     * Builds a 2956-byte table of 1478 advance widths, each 2 bytes little-endian and scaled to
     * 1000 units per em. The glyph read for index cp is cp plus the offset of the first
     * CharRangeTable range that holds cp, with rangeFour as the fallback. It stops at the first
     * glyph past the hmtx entries, leaving the rest zero, and returns null when there are no
     * metrics.
     */
    private static byte[] buildGlyphTable(FontReader.FontFile font) {
        int[][] advances = font.hmtxTable.hMetrics;
        if (advances != null && advances.length > 0) {
            byte[] table = new byte[2956];
            int units = font.headTable.unitsPerEm;
            for (int cp = 0; cp < 1478; ++cp) {
                int offset;
                if (cp >= CharRangeTable.rangeOne[0] && cp <= CharRangeTable.rangeOne[1]) {
                    offset = CharRangeTable.rangeOne[2];
                } else if (cp >= CharRangeTable.rangeTwo[0] && cp <= CharRangeTable.rangeTwo[1]) {
                    offset = CharRangeTable.rangeTwo[2];
                } else if (cp >= CharRangeTable.rangeThree[0] && cp <= CharRangeTable.rangeThree[1]) {
                    offset = CharRangeTable.rangeThree[2];
                } else {
                    offset = CharRangeTable.rangeFour[2];
                }
                int glyph = cp + offset;
                if (glyph >= advances.length) break;
                int w = advances[glyph][0];
                // No scaling at 1000 units per em. Otherwise the width is scaled and truncated:
                // 600 at 2048 units gives 292.
                if (units != 1000.0f) w = (int)((float)w * (1000.0f / (float)units));
                // Low byte first, then high byte; only the lower 16 bits of the width are kept.
                table[cp * 2]     = (byte)(w & 0xFF);
                table[cp * 2 + 1] = (byte)((w & 0xFF00) >> 8);
            }
            return table;
        }
        return null;
    }

    /**
     * Only hrefs starting with "#" change, and these are the local forms rewriteFragment produces,
     * "#path" or "#path_fragment". An audio target, judged by manifest media type or by a .wav or
     * .mp3 ending, becomes "audio:path", as "#Audio/a.mp3" gives "audio:Audio/a.mp3"; other
     * targets go through resolveResourcePath. The lookup key keeps any "_fragment" suffix.
     */
    private String resolveLinkHref(String rawHref) {
        String href = rawHref;
        if (href.startsWith("#")) {
            String pathOnly = href.substring(1);
            ManifestItem item = context.contentInfo.epubContentResult.manifest.itemsByHref.get(pathOnly);
            boolean isAudio = (item != null && item.mediaType != null && item.mediaType.startsWith("audio/"));
            if (pathOnly.endsWith(".wav") || pathOnly.endsWith(".mp3") || isAudio) {
                href = "audio:" + pathOnly;
            } else {
                String resolved = resolveResourcePath(pathOnly);
                href = "#" + resolved;
            }
        }
        return href;
    }

    /**
     * Paths missing from the manifest come back unchanged. With titlePage set the item's own href
     * is used, otherwise the href of the item that manifest.findNonSvgItem returns for it.
     */
    private String resolveResourcePath(String relPath) {
        Manifest manifest = context.contentInfo.epubContentResult.manifest;
        ManifestItem item = manifest.itemsByHref.get(relPath);
        String result;
        if (item != null) {
            if (options.titlePage) {
                result = item.href;
            } else {
                ManifestItem nonSvg = manifest.findNonSvgItem(item);
                result = nonSvg.href;
            }
        } else {
            result = relPath;
        }
        return result;
    }

    /**
     * Active only with options.keepOriginal. An image/svg+xml target (case-insensitive match)
     * aborts the conversion with a DISABLE_SVG error carrying the path, thrown through sneakyThrow
     * so that callers such as rewriteLinks need no throws clause.
     */
    private void checkSvgDisabled(String path) {
        if (!options.keepOriginal) return;
        ManifestItem item = context.contentInfo.epubContentResult.manifest.itemsByHref.get(path);
        if (item != null && item.mediaType != null && item.mediaType.equalsIgnoreCase("image/svg+xml")) {
            throw sneakyThrow(new Exception(EPUBError.buildMessage(
                    EPUBError.ERROR_CODE.DISABLE_SVG, EPUBError.DETAIL_ERROR_CODE.NONE, path)));
        }
    }

    /**
     * Flattens every position to be remapped into one array; see applyOffsets for the order. Two
     * anchors, a note with positions, one footnote and one link entry give 2 + 2 + 2 + 1 = 7
     * values.
     */
    private int[] collectOffsets() {
        List<Integer> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : state.hrefPosMap.entrySet()) {
            list.add(e.getValue());
        }
        if (noteIndex != null) {
            if (noteIndex.hasPositions()) {
                list.add(noteIndex.startPos);
                list.add(noteIndex.endPos);
            }
            if (noteIndex.footnotes != null) {
                for (FootnoteCollector.Footnote fn : noteIndex.footnotes) {
                    list.add(fn.start);
                    list.add(fn.end);
                }
            }
        }
        if (linkEntries != null) {
            for (LinkEntry le : linkEntries) {
                // textNo holds the text byte position given by addPendingLink, so it is remapped
                // here with the other positions.
                list.add(le.textNo);
            }
        }
        int[] arr = new int[list.size()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = list.get(i);
        }
        return arr;
    }

    /**
     * Splits at the first "#". An empty path part counts as local and keeps baseHref; any other
     * path is URL-decoded, resolved against baseHref and counted as local only when a manifest
     * item has exactly that href. Local links become "#<path>_<fragment>" or "#<path>", the same
     * "href_id" form that registerAnchor uses for keys. Any other link is returned as given.
     */
    public final String rewriteFragment(String baseHref, String rawHref) {
        String pathPart = null;
        String fragPart = null;
        boolean isLocal = false;
        int idx = rawHref.indexOf("#");
        String basePath;
        if (idx != -1) {
            pathPart = rawHref.substring(0, idx);
            fragPart = rawHref.substring(idx + 1, rawHref.length());
            basePath = pathPart;
        } else {
            basePath = rawHref;
        }
        // 既知ドキュメントか判定
        if (basePath.length() == 0) {
            isLocal = true;
        } else {
            baseHref = EpubContext.resolveRelativePath(baseHref, FileUtils.urlDecode(basePath));
            // A linear scan comparing hrefs of all items by id, not a lookup in itemsByHref.
            for (Map.Entry<String, ManifestItem> e : context.contentInfo.epubContentResult.manifest.itemsById.entrySet()) {
                ManifestItem item = e.getValue();
                if (item.href != null && item.href.equals(baseHref)) {
                    isLocal = true;
                    break;
                }
            }
        }
        String out = rawHref;
        if (isLocal) {
            if (fragPart != null) {
                out = String.format("#%s_%s", baseHref, fragPart);
            } else {
                out = String.format("#%s", baseHref);
            }
        }
        return out;
    }

    /**
     * Packs the page layout into slots 0 to 10 of a long array for the native pre-processor, then
     * reads slot 1 back as the new internalHandle and slot 11 as returnValue;
     * PageLayoutState.DEFAULT_SIZE must therefore be at least 12.
     */
    public final String preProcessTag(XmlNode node, PageLayoutState page, int flag) {
        StringPair[] attrs = buildTagAttributes(node, null);
        String name = node.nodeName;
        long[] args = new long[PageLayoutState.DEFAULT_SIZE];
        int k = 0;
        args[k++] = bookformHandle;
        args[k++] = page.internalHandle;
        args[k++] = page.firstPage ? 1L : 0L;
        args[k++] = page.mediaPage;
        args[k++] = page.spreadPosition;
        args[k++] = page.prevSpreadPosition;
        args[k++] = page.startProc ? 1L : 0L;
        args[k++] = page.dependFirstPage ? 1L : 0L;
        args[k++] = page.spreadNoneToOdd ? 1L : 0L;
        args[k++] = page.lang;
        args[k++] = page.dependGuide;
        String[] flat = StringPair.flatten(attrs);
        String res = super.nativePreProc(nativeHandle, name, flat, args, flag);
        page.internalHandle = args[1];
        page.returnValue = (int)args[11];
        return res;
    }

    /**
     * Returns null without a native call once cancelled, and for node types other than 2 and
     * 3. Bit 1 of tagFlag carries hasText, giving 3/1 for type 2 and 2/0 for type 3.
     */
    public final String convertTag(XmlNode node, boolean hasText, CharacterState state) {
        if (context.cancelled) return null;
        String res = null;
        int tagFlag = 0;
        StringPair[] attrs = null;
        ImageData imgInfo = null;
        boolean matched = false;
        String audioRel = null;
        String videoRel = null;
        String vidSrc = null;

        // Type 3 nodes are the ones addPendingLink marks as end tags; only types 2 and 3 reach the
        // native converter.
        if (node.nodeType == 2) {
            matched = true;
            tagFlag = hasText ? 3 : 1;
            String imgSrc = null;
            String nodeTag = node.nodeName;
            // img and SVG image elements take their source from src and xlink:href. video uses its
            // poster only for size, filling a missing width or height with the poster's size or
            // with 350 by 150, before the attributes are built so the native side sees them.
            if (nodeTag.equalsIgnoreCase("img")) {
                imgSrc = node.getAttribute("src");
            } else if (nodeTag.equalsIgnoreCase("image")) {
                imgSrc = node.getAttribute("xlink:href");
            } else if (nodeTag.equalsIgnoreCase("video")) {
                String poster = node.getAttribute("poster");
                imgInfo = (poster != null) ? loadImageInfo(poster) : null;
                String w = node.getAttribute("width");
                String h = node.getAttribute("height");
                if (w == null) node.setAttribute("width",  imgInfo != null ? String.format("%d", imgInfo.width)  : "350");
                if (h == null) node.setAttribute("height", imgInfo != null ? String.format("%d", imgInfo.height) : "150");
                imgSrc = null;
            }

            // Only img and image sources add the original width and height pairs.
            if (imgSrc != null) {
                imgInfo = loadImageInfo(imgSrc);
                attrs = buildTagAttributes(node, imgInfo);
            } else {
                attrs = buildTagAttributes(node, null);
            }

            // An "audio:x" href, as made by resolveLinkHref, records x as audio, mapped to x
            // resolved against ".". audio and source elements map their src to itself.
            String href = node.getAttribute("href");
            if (href == null) href = node.getAttribute("xlink:href");
            if (href != null && href.startsWith("audio:")) {
                audioRel = href.substring(6);
                videoRel = EpubContext.resolveRelativePath(".", audioRel);
            }
            if (nodeTag.equalsIgnoreCase("audio") || nodeTag.equalsIgnoreCase("source")) {
                audioRel = node.getAttribute("src");
                videoRel = audioRel;
            }
            // A source element is recorded both as audio and as video.
            if (nodeTag.equalsIgnoreCase("video") || nodeTag.equalsIgnoreCase("source")) {
                vidSrc = node.getAttribute("src");
            }
        } else if (node.nodeType == 3) {
            matched = true;
            tagFlag = hasText ? 2 : 0;
        }

        if (matched) {
            // The CharacterState goes to the native side as 13 ints and is updated from the
            // returned array. The parameter named state hides the field, so the EpubMccData below
            // is reached as this.state.
            int[] stateVals = new int[13];
            state.toArray(stateVals);
            String tagName = node.nodeName;
            String[] flat = StringPair.flatten(attrs);
            res = super.nativeConvTag(nativeHandle, tagName, flat, stateVals, tagFlag);
            state.fromArray(stateVals);

            // Media is recorded only when the native side did not mark the element as skipped;
            // isUsed decides whether writeImageTables copies the image.
            if (imgInfo != null && !state.isSkip) imgInfo.isUsed = true;
            if (audioRel != null && videoRel != null && !state.isSkip) {
                this.state.mccAudioMap.put(audioRel, videoRel);
            }
            if (vidSrc != null && !state.isSkip) {
                this.state.mccVideoMap.put(vidSrc, vidSrc);
            }

            // A link entry is added only when the conversion produced output.
            if (res != null && res.length() > 0) {
                if (this.options.linkMapPath != null) {
                    this.addPendingLink(currentFileId, node, 0);
                }
            }

            // SMIL sync elements are made only while packageInfo has a filePath. The attributes
            // are copied so that id values can be prefixed without changing attrs: id "s1" in file
            // "c1" becomes "c1#s1".
            SmilSession session = this.context.packageInfo;
            if (session.filePath != null) {
                String fileId = currentFileId;
                StringPair[] smilAttrs = null;
                if (attrs != null) {
                    smilAttrs = new StringPair[attrs.length];
                    for (int i = 0; i < attrs.length; ++i) {
                        smilAttrs[i] = new StringPair(attrs[i].first, attrs[i].second);
                        if (smilAttrs[i].first != null && smilAttrs[i].first.equalsIgnoreCase("id")) {
                            String attrVal = smilAttrs[i].second;
                            if (attrVal != null) {
                                attrVal = fileId + "#" + attrVal;
                            }
                            smilAttrs[i].second = attrVal;
                        }
                    }
                }
                // The same byte position that registerAnchor computes: 1000 + offsetBase 0 + 25
                // markup chars gives 1050.
                int nodePos = this.state.mccDataOffset + offsetBase;
                if (textBuffer != null) nodePos += textBuffer.position * 2;
                int flag = 0;
                if (node.nodeType == 2) flag = 1;
                if (session.smil != null) {
                    // Bit 0 marks type-2 nodes. The high bit goes only to the first element after
                    // session.ready was set, since ready is reset right away.
                    if (session.ready) flag |= 0x80000000;
                    session.ready = false;
                    if (session.filePath != null) {
                        session.smil.addSyncElement(smilAttrs, nodePos, flag);
                    }
                }
            }
        }
        return res;
    }

    /**
     * The same 13-int round trip of the CharacterState as in convertTag, with the two flags passed
     * as 1 or 0.
     */
    public final String effectiveElement(CharacterState ctx, boolean mode, boolean flag) {
        int[] vals = new int[13];
        ctx.toArray(vals);
        String res = super.nativeEffectiveElement(nativeHandle, vals, mode ? 1 : 0, flag ? 1 : 0);
        ctx.fromArray(vals);
        return res;
    }

    /**
     * Marks the current end of the text as a cut point for optimizeRange; state.mccDataOffset
     * counts the text bytes produced so far.
     */
    public final void recordOffset() {
        breakPoints.add(state.mccDataOffset);
    }

    /**
     * Flushes first so the buffered characters reach the file before it is cut to chars * 2 bytes.
     * position then counts from chars, and the last chunk is cleared. If chars * 2 is not below
     * the file size, FileChannel.truncate leaves the file as it is, but position is still set.
     */
    public final void truncateText(int chars) throws IOException {
        if (textBuffer != null) {
            try {
                textBuffer.writer.flush();
            } catch (IOException e) {
                // ignore
            }
            textBuffer.fileChannel.truncate(chars * 2);
            textBuffer.position = chars;
            textBuffer.text = "";
        }
    }

    /**
     * Appends the stream's bytes straight to aText.txt and adds their count to mccDataOffset; the
     * stream itself stays open. Text still buffered in state.mccDataStream ends up after these
     * bytes unless finishText(…, false) ran first.
     */
    public final void appendText(InputStream stream) throws IOException {
        String rel = String.format("%s/%s", "0001", "Text/aText.txt");
        String path = ContentSources.resolveRelativePath(bookId, rel);
        path = FileUtils.normalizePath(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, true);
            byte[] buf = new byte[8192];
            int total = 0;
            int r;
            while ((r = stream.read(buf)) != -1) {
                out.write(buf, 0, r);
                total += r;
            }
            state.mccDataFile = true;
            state.mccDataOffset += total;
        } finally {
            ViewerUtils.closeQuietly(out);
        }
    }

    /**
     * A null CSS is passed to the native side as an empty string.
     */
    public final void setCss(String css) {
        if (context.cancelled) return;
        if (css == null) css = "";
        super.nativeSetCSS(nativeHandle, css);
    }

    /**
     * Writes under the book folder, replacing any existing file; tables pass true here and so
     * start with FF FE.
     */
    public final void writeText(String fileName, String text, boolean isEpub3) throws IOException {
        if (context.cancelled) return;
        byte[] bytes = toUtf16Bytes(text, isEpub3);
        if (bytes != null) {
            writeFile(fileName, bytes, false);
        }
    }

    /**
     * Does nothing unless options.linkMapPath is set. The entry stores the text byte position in
     * textNo, the file name, the node's line and column numbers, and the node name in tagName.
     * isEndTag is true for node type 3.
     */
    public final void addPendingLink(String fileName, XmlNode node, int extra) {
        // Position as in registerAnchor plus extra: offset 400, base 0, markup position 10 and
        // extra 0 give 420.
        if (this.options.linkMapPath == null) return;
        if (pendingLinks == null) {
            pendingLinks = new ArrayList<>();
        }
        int base = state.mccDataOffset + offsetBase;
        if (textBuffer != null) {
            base += textBuffer.position * 2;
        }
        base += extra;
        LinkEntry le = new LinkEntry(base, fileName, node.lineNumber, node.columnNumber,
                node.nodeName, node.nodeType == 3);
        pendingLinks.add(le);
    }

    /**
     * fileName is relative to the book folder; null data writes nothing.
     */
    public final void writeFile(String fileName, byte[] data, boolean append) throws IOException {
        if (context.cancelled) return;
        if (data != null) {
            FileUtils.writeBytes(
                    FileUtils.normalizePath(ContentSources.resolveRelativePath(bookId, fileName)),
                    data, append);
        }
    }

    /**
     * Writes the first length bytes of data to path, creating its directory.
     */
    static void writeFile(String path, byte[] data, int length) throws IOException {
        // Callers may pass a length below data.length; writeSoundFiles passes the count of header
        // bytes it actually read.
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data, 0, length);
        } finally {
            out.close();
        }
    }

    /**
     * Copies the cover image entry to aCover.dat in the book folder.
     */
    public final void setCoverImage(String path) throws IOException {
        if (context.cancelled) return;
        FileUtils.copyEntryToFile(context.fileReader, path,
                FileUtils.normalizePath(ContentSources.resolveRelativePath(bookId, "aCover.dat")));
    }

    /**
     * The markup chunk appended last, or null before any markup.
     */
    public final String currentText() {
        return textBuffer != null ? textBuffer.text : null;
    }

    /**
     * Like currentText, and clears the chunk so it is taken once.
     */
    public final String takeText() {
        String text = currentText();
        if (textBuffer != null) {
            textBuffer.text = "";
        }
        return text;
    }

    public final void addSvgTable(SvgImageHandler.SvgState svg) {
        svgTables.add(svg);
    }

    /**
     * Rewrites href, src, xlink:href and poster against the current document state.getLastDoc().
     * href goes through rewriteFragment and resolveLinkHref, so "c2.xhtml#n1" whose resolved path
     * P is in the manifest becomes "#P_n1". src and poster are URL-decoded, resolved and mapped by
     * resolveResourcePath. xlink:href follows the href rules on <a> and the src rules elsewhere.
     * Each target except poster is checked by checkSvgDisabled.
     */
    public final void rewriteLinks(XmlNode node) {
        String val = node.getAttribute("href");
        if (val != null) {
            int hashAt = val.indexOf("#");
            String target = hashAt != -1 ? val.substring(0, hashAt) : val;
            val = rewriteFragment(state.getLastDoc(), val);
            val = resolveLinkHref(val);
            if (noteIndex != null) {
                String epubType = node.getAttribute("epub:type");
                // With footnotes collected, a local link marked epub:type exactly "noteref"
                // becomes "note:" plus the text after "#".
                if (epubType != null && epubType.equals("noteref") && val.startsWith("#")) {
                    val = "note:" + val.substring(1);
                }
            }
            node.setAttribute("href", val);
            // Same-document links have an empty target and skip the SVG check.
            if (target.length() > 0) {
                checkSvgDisabled(resolveResourcePath(EpubContext.resolveRelativePath(state.getLastDoc(),
                        FileUtils.urlDecode(target))));
            }
        }
        val = node.getAttribute("src");
        if (val != null) {
            val = FileUtils.urlDecode(val);
            val = EpubContext.resolveRelativePath(state.getLastDoc(), val);
            val = resolveResourcePath(val);
            node.setAttribute("src", val);
            checkSvgDisabled(val);
        }
        val = node.getAttribute("xlink:href");
        if (val != null) {
            if (node.nodeName.equalsIgnoreCase("a")) {
                val = rewriteFragment(state.getLastDoc(), val);
                val = resolveLinkHref(val);
            } else {
                val = FileUtils.urlDecode(val);
                val = EpubContext.resolveRelativePath(state.getLastDoc(), val);
                val = resolveResourcePath(val);
            }
            node.setAttribute("xlink:href", val);
            checkSvgDisabled(val);
        }
        val = node.getAttribute("poster");
        if (val != null) {
            val = FileUtils.urlDecode(val);
            val = EpubContext.resolveRelativePath(state.getLastDoc(), val);
            val = resolveResourcePath(val);
            node.setAttribute("poster", val);
        }
    }

    /**
     * Writes 0001/Info/link_m.tbl: a version line, a column header, then for each TOC item in
     * playOrder map order whose path is a key of hrefPosMap, its normalized path, byte position
     * and title (empty when null). Cancelling inside the loop returns without writing.
     */
    public final void writeTocLinkTable(TocParser.Toc toc) throws IOException {
        if (context.cancelled) return;
        Map<Integer, TocParser.Toc.TocItem> tocMap = toc.playOrderTocItemMap;
        Map<String, Integer> posMap = state.hrefPosMap;
        String newline = "\r\n";
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.400.200" + newline);
        sb.append("ラベル名\t組版テキストのバイト数\tタイトル" + newline);
        for (Map.Entry<Integer, TocParser.Toc.TocItem> e : tocMap.entrySet()) {
            if (context.cancelled) return;
            TocParser.Toc.TocItem item = e.getValue();
            String path = item.path;
            String title = item.text != null ? item.text : "";
            Integer pos = posMap.get(path);
            if (pos != null) {
                sb.append(String.format("%s\t%d\t%s" + newline,
                    FileUtils.normalizePath(path), pos, title));
            }
        }
        String rel = String.format("%s/%s", "0001", "Info/link_m.tbl");
        writeText(rel, sb.toString(), true);
    }

    /**
     * With flush false it writes the buffered bytes to aText.txt and empties the buffer;
     * appendString uses this to keep the buffer small. With flush true it also closes the stream,
     * may optimize, and converts the text into aText.dat.
     */
    public final void finishText(boolean append, boolean flush) throws Exception {
        if (context.cancelled) return;
        byte[] data = state.mccDataStream.toByteArray();
        String fileName = String.format("%s/%s", "0001", "Text/aText.txt");
        // An empty buffer writes nothing and leaves mccDataFile as it was.
        if (data.length > 0) {
            writeFile(fileName, data, append);
            state.mccDataFile = true;
        }
        if (!flush) {
            state.mccDataStream.reset();
            return;
        }
        state.closeDataStream();
        String inputPath = ContentSources.resolveRelativePath(bookId,
                ContentSources.resolveRelativePath("0001", "Text/aText.txt"));
        inputPath = FileUtils.normalizePath(inputPath);
        String datPath = ContentSources.resolveRelativePath(bookId,
                ContentSources.resolveRelativePath("0001", "Text/aText.dat"));
        datPath = FileUtils.normalizePath(datPath);
        String targetPath = inputPath;

        // Optimization runs when reserved or compressImages is set, at level 96. compressImages
        // turns the standard rules off; reserved turns on extended rules 1-3 and 5-8 and turns off
        // 4 and 9-14. Any other flag keeps its OptimizeOptions default.
        if (options.reserved || options.compressImages) {
            String tmpRel = ContentSources.resolveRelativePath("0001", "Text/aText.tmp");
            String tmpAbs = ContentSources.resolveRelativePath(bookId, tmpRel);
            tmpAbs = FileUtils.normalizePath(tmpAbs);
            // Positions are gathered before optimization and written back only after it succeeds.
            int[] offsets = collectOffsets();
            OptimizeOptions p = new OptimizeOptions();
            p.level = 96;
            if (options.compressImages) p.standardRules = false;
            if (options.reserved) {
                p.extendedRule1 = true;
                p.extendedRule2 = true;
                p.extendedRule3 = true;
                p.extendedRule4 = false;
                p.extendedRule5 = true;
                p.extendedRule6 = true;
                p.extendedRule7 = true;
                p.extendedRule8 = true;
                p.extendedRule9 = false;
                p.extendedRule10 = false;
                p.extendedRule11 = false;
                p.extendedRule12 = false;
                p.extendedRule13 = false;
                p.extendedRule14 = false;
            }
            int res = optimizeRange(inputPath, tmpAbs, offsets, p);
            // On success the original text is deleted and conversion reads the optimized
            // aText.tmp. A result of -1 is reported as out of memory; any other failure carries
            // the number, so 0 gives a message with "0".
            if (res > 0) {
                applyOffsets(offsets);
                new File(inputPath).delete();
                targetPath = tmpAbs;
            } else {
                String msg = null;
                if (res == -1) {
                    msg = EPUBError.buildMessage(EPUBError.ERROR_CODE.OPTIMIZE_ERROR,
                            EPUBError.DETAIL_ERROR_CODE.OUT_OF_MEMORY, null);
                } else {
                    msg = EPUBError.buildMessage(EPUBError.ERROR_CODE.OPTIMIZE_ERROR,
                            EPUBError.DETAIL_ERROR_CODE.NONE, String.format("%d", res));
                }
                throw new Exception(msg);
            }
        }

        // The file converted from, the original or the optimized one, is deleted after
        // convertTextFile.
        File dst = new File(targetPath);
        convertTextFile(datPath, targetPath, (int)dst.length());
        dst.delete();
    }

    /**
     * Frees native resources and the bookform, closes the markup writer and deletes aText.tmp.
     * It also runs after a cancel.
     */
    public final void release() {
        releaseNative();
        // Resetting the handle to 0 makes a second release skip the native free.
        if (bookformHandle != 0) {
            super.nativeReleaseBookform(bookformHandle);
            bookformHandle = 0L;
        }
        if (textBuffer != null) {
            ViewerUtils.closeQuietly(textBuffer.writer);
        }
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    /**
     * Text is counted in UTF-16LE bytes. If the buffer would pass 8192 bytes it is flushed first:
     * with 8000 bytes buffered, a 150-char string (300 bytes) gives 8300, so the 8000 go to disk
     * and the buffer then holds 300. A single string larger than 8192 bytes is buffered whole.
     */
    public final void appendString(String text) throws Exception {
        if (context.cancelled) return;
        if (text.length() == 0) return;
        byte[] raw = text.getBytes("UTF-16LE");
        int bufSize = state.mccDataStream.size();
        int maxChunk = 8192;
        if (bufSize + raw.length > maxChunk) {
            // mccDataFile is false until the first flush, so that flush replaces aText.txt and
            // later ones append to it.
            finishText(state.mccDataFile, false);
        }
        state.mccDataStream.write(raw);
        state.mccDataOffset += raw.length;
    }

    /**
     * The key is href or "href_id", matching the "#path_fragment" form of rewriteFragment without
     * the "#". The value is a byte position: offset 1000 plus 25 markup chars gives 1050. A
     * repeated key replaces the earlier position.
     */
    public final void registerAnchor(String href, String id) {
        String str = href;
        if (id != null) {
            str = String.format("%s_%s", href, id);
        }
        int offset = state.mccDataOffset + offsetBase;
        if (textBuffer != null) {
            offset += textBuffer.position * 2;
        }
        state.hrefPosMap.put(str, offset);
    }

    /**
     * In UTF-16 characters, not bytes; 0 before any markup.
     */
    public final int textLength() {
        int base = 0;
        if (textBuffer != null) {
            base = textBuffer.position;
        }
        return base;
    }

    /**
     * position grows by the character count. text is replaced only by non-empty input, so an empty
     * append keeps the last chunk. The footnote collector, when present, receives the same text.
     */
    public final void appendMarkup(String text) throws IOException {
        if (textBuffer == null) {
            textBuffer = new TextFileWriter(tmpFile);
        }
        TextFileWriter buf = textBuffer;
        buf.writer.write(text);
        buf.position += text.length();
        if (text.length() > 0) {
            buf.text = text;
        }
        if (noteIndex != null) {
            noteIndex.appendText(text, true);
        }
    }

    /**
     * state.docList must not be empty, or the lookup throws IndexOutOfBoundsException.
     */
    public final String lastDocHref() {
        return state.docList.get(state.docList.size() - 1);
    }

    /**
     * Results are cached per href in state.mccImageMap, the map writeImageTables walks, so each
     * image is read once. It returns null only when the href cannot be resolved; otherwise the
     * result is parsed data, a size from ImageSizeReader, or a 320 by 320, 72 dpi placeholder.
     */
    public final ImageData loadImageInfo(String href) {
        ImageData cached = state.mccImageMap.get(href);
        if (cached == null) {
            String entryPath = null;
            try {
                entryPath = EpubContext.resolveRelativePath(".", href);
            } catch (Exception e) {
                return null;
            }
            try {
                ManifestItem item = context.contentInfo.epubContentResult.manifest.itemsByHref.get(href);
                byte[] raw;
                // With titlePage set, an SVG manifest item is read through
                // ImageLoader.readPngBytes rather than from the EPUB entry.
                if (options.titlePage && item != null && item.mediaType != null &&
                        item.mediaType.equals("image/svg+xml")) {
                    String parent = ImageLoader.getEpubDir(context);
                    raw = ImageLoader.readPngBytes(parent, item.href);
                } else {
                    raw = FileUtils.readEntry(context.fileReader, entryPath);
                }
                if (raw != null) {
                    new JpegPngHeaders();
                    cached = new ImageData();
                    cached.imageFile = entryPath;
                    String fmt = null;
                    // The format is sniffed in order: 8-byte PNG signature, 2-byte JPEG
                    // start-of-image, 2-byte BMP signature; anything else is unknown and gets no
                    // size here.
                    fmt = Arrays.equals(JpegPngHeaders.copyBytes(raw, 0, 8), JpegPngHeaders.PNG_SIGNATURE)
                            ? ImageData.FORMAT_PNG : null;
                    if (fmt == null) {
                        byte[] soi = JpegPngHeaders.copyBytes(raw, 0, 2);
                        if (Arrays.equals(soi, JpegPngHeaders.JPEG_SOI)) {
                            fmt = ImageData.FORMAT_JPG;
                        }
                    }
                    if (fmt == null) {
                        byte[] sig = JpegPngHeaders.copyBytes(raw, 0, 2);
                        if (Arrays.equals(sig, JpegPngHeaders.BMP_SIGNATURE)) {
                            fmt = ImageData.FORMAT_BMP;
                        }
                    }
                    if (fmt == null) {
                        fmt = ImageData.FORMAT_UNKNOWN;
                    }
                    cached.format = fmt;

                    if (fmt.equals(ImageData.FORMAT_PNG)) {
                        byte[] sig = JpegPngHeaders.copyBytes(raw, 0, 8);
                        if (Arrays.equals(sig, JpegPngHeaders.PNG_SIGNATURE)) {
                            // Walks PNG chunks from byte 8, each being a 4-byte length, a 4-byte
                            // type, the data and a 4-byte CRC. It stops at the end of the data or
                            // once two IHDR or pHYs chunks have been handled.
                            int cursor = 8;
                            int count = 0;
                            int scanned = 0;
                            while (scanned < raw.length) {
                                int chunkLen = (int) JpegPngHeaders.readUnsignedValue(raw, cursor, 4);
                                cursor += 4;
                                byte[] typeBytes = JpegPngHeaders.copyBytes(raw, cursor, 4);
                                String type = new String(typeBytes, "ISO-8859-1");
                                cursor += 4;
                                if (type.equalsIgnoreCase(JpegPngHeaders.IHDR_TYPE)) {
                                    int w = (int) JpegPngHeaders.readUnsignedValue(raw, cursor, 4);
                                    cursor += 4;
                                    int h = (int) JpegPngHeaders.readUnsignedValue(raw, cursor, 4);
                                    cached.width = w;
                                    cached.height = h;
                                    // Skips the five 1-byte IHDR fields after width and height, 13
                                    // data bytes in all.
                                    cursor += 4; cursor += 1; cursor += 1; cursor += 1; cursor += 1; cursor += 1;
                                    ++count;
                                    if (count == 2) break;
                                } else if (type.equalsIgnoreCase(JpegPngHeaders.PHYS_TYPE)) {
                                    int dpiX = (int) JpegPngHeaders.readUnsignedValue(raw, cursor, 4);
                                    cursor += 4;
                                    int dpiY = (int) JpegPngHeaders.readUnsignedValue(raw, cursor, 4);
                                    cursor += 4;
                                    int unit = (int) JpegPngHeaders.readUnsignedValue(raw, cursor, 1);
                                    cursor += 1;
                                    // Unit 1 is the metre, and dividing by 39.37008 inches per
                                    // metre gives dpi: 2835 pixels per metre becomes 72. Other
                                    // units keep the raw values.
                                    if (unit == 1) {
                                        dpiX = (int) ((float) dpiX / 39.37008f);
                                        dpiY = (int) ((float) dpiY / 39.37008f);
                                    }
                                    cached.dpiX = dpiX; cached.dpiY = dpiY;
                                    ++count;
                                    if (count == 2) break;
                                } else {
                                    cursor += chunkLen;
                                }
                                cursor += 4; // CRC
                                scanned = cursor;
                            }
                        }
                    } else if (fmt.equals(ImageData.FORMAT_JPG)) {
                        JpegPngHeaders.parseImageHeader(raw, cached);
                    } else if (fmt.equals(ImageData.FORMAT_BMP)) {
                        byte[] sig = JpegPngHeaders.copyBytes(raw, 0, 2);
                        if (Arrays.equals(sig, JpegPngHeaders.BMP_SIGNATURE)) {
                            // Width and height are read at byte offsets 18 and 22, and resolution
                            // in pixels per metre at 38 and 42, all little-endian.
                            int w = Integer.reverseBytes((int) JpegPngHeaders.readUnsignedValue(raw, 18L, 4));
                            int h = Integer.reverseBytes((int) JpegPngHeaders.readUnsignedValue(raw, 22L, 4));
                            int dX = Integer.reverseBytes((int) JpegPngHeaders.readUnsignedValue(raw, 38L, 4));
                            int dY = Integer.reverseBytes((int) JpegPngHeaders.readUnsignedValue(raw, 42L, 4));
                            cached.width = w;
                            cached.height = h;
                            cached.dpiX = (int) ((float) dX / 39.37008f);
                            cached.dpiY = (int) ((float) dY / 39.37008f);
                        }
                    }
                    // Numbered from 1 in insertion order; writeImageTables derives file names such
                    // as 0003.dat from this.
                    cached.index = state.mccImageMap.size() + 1;
                    cached.imageSrc = href;
                    // A zero width or height discards the parsed result and falls through to
                    // ImageSizeReader.
                    if (cached.width == 0 || cached.height == 0) {
                        cached = null;
                    }
                }
            } catch (Exception e) {
                cached = null;
            }
            if (cached == null) {
                try {
                    if (cached == null) {
                        ImageData placeholder = new ImageData();
                        placeholder.index = state.mccImageMap.size() + 1;
                        placeholder.imageFile = entryPath;
                        placeholder.imageSrc = href;
                        placeholder.width = 320;
                        placeholder.height = 320;
                        placeholder.dpiX = 72;
                        placeholder.dpiY = 72;
                        cached = placeholder;
                    }
                    // The placeholder keeps its 72 dpi while taking the size ImageSizeReader
                    // reports; a zero area or an exception drops it.
                    int[] dims = ImageSizeReader.getImageSize(context.fileReader, entryPath);
                    cached.width = dims[0];
                    cached.height = dims[1];
                    if (cached.width * cached.height == 0) cached = null;
                } catch (Exception e2) {
                    cached = null;
                }
            }
            if (cached == null) {
                ImageData placeholder = new ImageData();
                placeholder.index = state.mccImageMap.size() + 1;
                placeholder.imageFile = entryPath;
                placeholder.imageSrc = href;
                placeholder.width = 320;
                placeholder.height = 320;
                placeholder.dpiX = 72;
                placeholder.dpiY = 72;
                cached = placeholder;
            }
            // Placeholders are cached too, so a later call does not read the file again.
            state.mccImageMap.put(href, cached);
        }
        // A cached entry with a zero side is set to 320 by 320 and then given ImageSizeReader's
        // size if that call succeeds; failures are ignored.
        if (cached != null && (cached.width == 0 || cached.height == 0)) {
            cached.width = 320;
            cached.height = 320;
            try {
                String entryPath = EpubContext.resolveRelativePath(".", href);
                int[] dims = ImageSizeReader.getImageSize(context.fileReader, entryPath);
                cached.width = dims[0];
                cached.height = dims[1];
            } catch (Exception e3) {
            }
        }
        return cached;
    }

    public final void writeSettingsTables() throws IOException {
        if (context.cancelled) return;
        String viewSetting;
        EpubMccData.McbookSettings settings = state.mcbookSettings;
        // Settings loaded by loadEpubZip win over the generated tables; the view settings bytes
        // are decoded as UTF-16LE.
        if (settings != null && settings.viewSettingData != null) {
            viewSetting = new String(settings.viewSettingData, "UTF-16LE");
        } else {
            viewSetting = state.viewSettingTbl;
        }

        // With flatten, the first column of the third line (index 2) becomes "0" and each column
        // gets a tab after it, so "1\t2\t3" becomes "0\t2\t3\t". Each line ends with CRLF; split
        // drops trailing empty lines.
        if (options.flatten) {
            StringBuilder modified = new StringBuilder();
            String[] lines = viewSetting.split("\r\n");
            for (int i = 0; i < lines.length; ++i) {
                if (i == 2) {
                    String[] cols = lines[i].split("\t");
                    for (int j = 0; j < cols.length; ++j) {
                        modified.append(j == 0 ? "0" : cols[j]);
                        modified.append("\t");
                    }
                } else {
                    modified.append(lines[i]);
                }
                modified.append("\r\n");
            }
            viewSetting = modified.toString();
        }
        // The settings tables are written without a byte order mark, while versionInfo.txt below
        // gets one.
        writeText("viewSetting.tbl", viewSetting, false);

        byte[] formBytes = null;
        if (settings != null && settings.formSettingData != null) {
            formBytes = settings.formSettingData;
            // Raw bytes from the settings archive are written as they are; generated text is
            // written only when non-empty.
            writeFile("formSetting.tbl", formBytes, false);
        } else {
            String formText = state.formSettingTbl;
            if (formText != null && formText.length() > 0) {
                writeText("formSetting.tbl", formText, false);
            }
        }

        formBytes = null;
        if (settings != null && settings.compSettingData != null) {
            formBytes = settings.compSettingData;
            writeFile("compSetting.tbl", formBytes, false);
        } else {
            String compText = state.compSettingTbl;
            if (compText != null && compText.length() > 0) {
                writeText("compSetting.tbl", compText, false);
            }
        }

        String paraText = state.paragStyleTbl;
        if (paraText != null && paraText.length() > 0) {
            writeText("paragStyle.tbl", paraText, false);
        }

        String charText = state.charStyleTbl;
        if (charText != null && charText.length() > 0) {
            writeText("charStyle.tbl", charText, false);
        }

        writeText("versionInfo.txt", "2.0.400", true);
    }

    /**
     * Reads the entry at path through fileReader, decodes it with the native reader, and scans the
     * result as a ZIP, keeping the content of entries with known names. A new McbookSettings is
     * set on state before reading, so it is present even when reading fails. Directory entries and
     * entries whose read fails get null content; an IOException from the ZIP stream ends the scan
     * but keeps the entries read so far.
     */
    public final void loadEpubZip(String path) {
        if (path != null) {
            EpubMccData.McbookSettings settings = new EpubMccData.McbookSettings();
            state.mcbookSettings = settings;
            InputStream in = null;
            byte[] raw = null;
            ZipInputStream zis = null;

            ContentSource reader = context.fileReader;
            try {
                in = reader.open(path, null);
                raw = null;
                if (in != null) {
                    raw = MCCImportEPUB.nativeReadDa2StreamBytes(in);
                }
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { /* ignore */ }
                }
                reader.disconnect();
            }

            if (raw != null) {
                zis = null;
                byte[] buf = new byte[1024];
                try {
                    zis = new ZipInputStream(new ByteArrayInputStream(raw));
                    while (true) {
                        ZipEntry entry = zis.getNextEntry();
                        if (entry == null) break;
                        byte[] content = null;
                        if (!entry.isDirectory()) {
                            ByteArrayOutputStream baos = null;
                            try {
                                baos = new ByteArrayOutputStream();
                                int n;
                                while ((n = zis.read(buf)) != -1) {
                                    baos.write(buf, 0, n);
                                }
                                content = baos.toByteArray();
                            } catch (IOException e) {
                                content = null;
                            } finally {
                                if (baos != null) {
                                    try { baos.close(); } catch (IOException e) { /* ignore */ }
                                }
                            }
                        }
                        String entryName = entry.getName();
                        if (entryName != null) {
                            if (entryName.equals("viewSetting.tbl")) {
                                settings.viewSettingData = content;
                            } else if (entryName.equals("compSetting.tbl")) {
                                settings.compSettingData = content;
                            } else if (entryName.equals("formSetting.tbl")) {
                                settings.formSettingData = content;
                            } else if (entryName.equals("user.dat")) {
                                settings.userData = content;
                            } else if (entryName.equals("tts_param.tbl")) {
                                settings.ttsParamData = content;
                            } else if (entryName.equals("tts_userDic.dat")) {
                                settings.ttsUserDicData = content;
                            } else if (entryName.equals("vtml_param.tbl")) {
                                settings.vtmlParamData = content;
                            } else if (entryName.equals("vtml_userDic.dat")) {
                                settings.vtmlUserDicData = content;
                            }
                        }
                    }
                } catch (IOException e) {
                    // swallow
                } finally {
                    if (zis != null) {
                        try { zis.close(); } catch (IOException e) { /* ignore */ }
                    }
                }
            }
        }
    }

    /**
     * Writes 0001/Info/link_h.tbl with every hrefPosMap key, normalized, and its byte position in
     * map order; the title column is left empty.
     */
    public final void writeHeadingTable() throws IOException {
        if (context.cancelled) return;
        Map<String, Integer> posMap = state.hrefPosMap;
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.400.200\r\n");
        sb.append("ラベル名\t組版テキストのバイト数\tタイトル");
        sb.append("\r\n");
        for (Map.Entry<String, Integer> e : posMap.entrySet()) {
            if (context.cancelled) return;
            String label = e.getKey();
            Integer pos = e.getValue();
            String normalizedLabel = FileUtils.normalizePath(label);
            String title = "";
            sb.append(String.format("%s\t%d\t%s\r\n", normalizedLabel, pos, title));
        }
        String rel = String.format("%s/%s", "0001", "Info/link_h.tbl");
        writeText(rel, sb.toString(), true);
    }

    /**
     * Writes 0001/Info/note.tbl with its own version line, one row per footnote that has text:
     * label, start and end positions, title and kind. Nothing is written when there is no
     * collector or no footnote.
     */
    public final void writeNoteTable() throws IOException {
        if (noteIndex == null) return;
        int cnt = noteIndex.count();
        if (cnt <= 0) return;

        String newline = "\r\n";
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.610.210" + newline);
        sb.append("ラベル名\t開始テキストポインタ\t終了テキストポインタ\tタイトル\tリスト表示" + newline);
        for (int i = 0; i < cnt; ++i) {
            FootnoteCollector.Footnote fn = null;
            if (i >= 0 || i < noteIndex.footnotes.size()) {
                fn = noteIndex.footnotes.get(i);
            }
            if (fn == null || fn.text == null) {
                continue;
            } else {
                sb.append(String.format("%s\t%d\t%d\t%s\t%d" + newline,
                    fn.label, fn.start, fn.end, fn.title, fn.kind));
            }
        }
        String rel = String.format("%s/%s", "0001", "Info/note.tbl");
        writeText(rel, sb.toString(), true);
    }

    /**
     * Writes 0001/Image/image.tbl and 0001/Gaiji/gaiji.tbl from state.mccImageMap. An image with
     * index 7 maps to Image/0007.dat and is listed in gaiji.tbl as ../Image/0007.dat.
     */
    public final void writeImageTables() throws IOException {
        if (context.cancelled) return;
        // image.tbl
        StringBuilder sbImage = new StringBuilder();
        sbImage.append("2.0.400.200\r\nMCC内のファイル名\t元のファイル名\tDPI\r\n");
        // gaiji.tbl
        StringBuilder sbGaiji = new StringBuilder();
        sbGaiji.append("2.0.400.200\r\nMCC内のファイル名\t元のファイル名\r\n");
        for (Map.Entry<String, ImageData> e : state.mccImageMap.entrySet()) {
            ImageData img = e.getValue();
            String outName = String.format("%04d.dat", img.index);
            String outRel = String.format("Image/%s", outName);
            String dstPath = String.format("%s/%s/%s", bookId, "0001", outRel);
            // Unused images get their output files deleted, both the name and its "__" companion.
            // Used ones are copied from the book and listed with the lower of their two dpi values.
            if (!img.isUsed) {
                FileUtils.deleteFile(dstPath);
                String dnsName = dstPath + "__";
                FileUtils.deleteFile(dnsName);
            } else {
                FileUtils.copyEntryToFile(context.fileReader, img.imageFile, dstPath);
                sbImage.append(String.format("%s\t%s\t%d\r\n", outName, img.imageSrc, Math.min(img.dpiX, img.dpiY)));
                sbGaiji.append(String.format("%s\t%s\r\n", String.format("../Image/%s", outName), img.imageSrc));
            }
        }
        String relImage = String.format("%s/%s", "0001", "Image/image.tbl");
        writeText(relImage, sbImage.toString(), true);
        String relGaiji = String.format("%s/%s", "0001", "Gaiji/gaiji.tbl");
        writeText(relGaiji, sbGaiji.toString(), true);
    }

    /**
     * Writes Fonts/font.tbl at the book root in two passes. The first gives each font with index 0
     * the index of a font matched by one of its alias names, or else the next number after the
     * highest mccFontMap key: with highest key 5, new fonts get 6, 7 and so on. The second writes
     * the data and pitch files of used fonts and one table row each.
     */
    public final void writeFontTable() throws IOException {
        if (context.cancelled) return;
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.400.200\r\nフォント名\tフォントファイルパス\t横組かな詰めテーブルパス\t縦組かな詰めテーブルパス\t欧文ピッチテーブルパス\t種類\t書体番号\r\n");

        Map fontInfoMap = state.availableFontMap;
        SortedMap<Integer, EpubMccFontData> mcbookFontInfo = state.mccFontMap;
        int last = 0;
        if (mcbookFontInfo != null && mcbookFontInfo.size() > 0) {
            last = mcbookFontInfo.lastKey();
        }

        // 書体番号が未定のものは別名の一致検索で既存の書体番号を割り当て、見つからなければ新しい番号を振る
        for (Map.Entry fontInfoEntry : (Set<Map.Entry>) fontInfoMap.entrySet()) {
            if (context.cancelled) return;
            EpubMccFontData fi = (EpubMccFontData) fontInfoEntry.getValue();
            if (fi.index == 0 && fi.fontDisplayAliasNameSet != null) {
                for (String alias : fi.fontDisplayAliasNameSet) {
                    EpubMccFontData refi = FontRegistry.matchFontInfo(alias);
                    if (refi != null) {
                        fi.index = refi.index;
                        break;
                    }
                }
            }
            if (fi.index == 0) {
                fi.index = ++last;
            }
        }

        for (Map.Entry fontInfoEntry : (Set<Map.Entry>) fontInfoMap.entrySet()) {
            if (context.cancelled) return;
            EpubMccFontData fi = (EpubMccFontData) fontInfoEntry.getValue();
            if (!fi.use) continue;
            try {
                boolean writeFigEntry = true;
                if (!context.cancelled) {
                    FontReader analyzer = new FontReader();
                    // Location 2 fonts are not analyzed and keep their file fields.
                    if (fi.location != 2) {
                        String fontFilePath = fi.fontFile;
                        FontReader.FontFile fontData = analyzer.analyze(context.fileReader, fontFilePath, -1);
                        if (fontData == null) {
                            writeFigEntry = false;
                        } else if (!context.cancelled) {
                            byte[] rawData = readFontBytes(fontData);
                            if (rawData != null && rawData.length > 0) {
                                FileUtils.getFileName(fontFilePath).indexOf(".");
                                String relPath = String.format("Fonts/%03d.dat", fi.index);
                                // File names come from the font index, e.g. index 6 gives
                                // Fonts/006.dat and Fonts/006.pit; the kana spacing tables tmh and
                                // tmv are left empty.
                                FileUtils.writeWithHeader(String.format("%s/%s", bookId, relPath), rawData);
                                fi.fontDataFile = FileUtils.normalizePath(relPath);
                            } else {
                                fi.fontDataFile = "";
                            }
                            if (!context.cancelled) {
                                fi.tmhDataFile = "";
                                if (!context.cancelled) {
                                    fi.tmvDataFile = "";
                                    if (!context.cancelled) {
                                        byte[] glyphTable = buildGlyphTable(fontData);
                                        if (glyphTable != null && glyphTable.length > 0) {
                                            String relPath = String.format("Fonts/%03d.pit", fi.index);
                                            FileUtils.writeBytes(String.format("%s/%s", bookId, relPath), glyphTable, false);
                                            fi.romanPichFile = FileUtils.normalizePath(relPath);
                                        } else {
                                            fi.romanPichFile = "";
                                        }
                                    } else {
                                        writeFigEntry = false;
                                    }
                                } else {
                                    writeFigEntry = false;
                                }
                            } else {
                                writeFigEntry = false;
                            }
                        } else {
                            writeFigEntry = false;
                        }
                    }
                } else {
                    writeFigEntry = false;
                }
                // A font is left out when analysis gives nothing or the conversion was cancelled;
                // any exception also drops only that font's row.
                if (!writeFigEntry) continue;

                String fontFilePath = fi.fontFile;
                if (fi.location != 1 && fi.location != 2 && fi.location == 3) {
                    FileUtils.normalizePath(fontFilePath);
                }

                String fontDataFile = FileUtils.getFileName(fi.fontDataFile);
                String tmhDataFile = FileUtils.getFileName(fi.tmhDataFile);
                String tmvDataFile = FileUtils.getFileName(fi.tmvDataFile);
                String romanPitchFile = FileUtils.getFileName(fi.romanPichFile);

                sb.append(String.format("%s\t%s\t%s\t%s\t%s\t%d\t%d\r\n",
                    fi.fontDisplayName,
                    fontDataFile,
                    tmhDataFile,
                    tmvDataFile,
                    romanPitchFile,
                    fi.glyphSetType,
                    fi.index));
            } catch (Exception e) {
                // ignore
            }
        }
        if (context.cancelled) return;
        String rel = String.format("Fonts/font.tbl");
        writeText(rel, sb.toString(), true);
    }

    /**
     * Entries are numbered from 1 in map order, and the output name keeps the extension of the
     * copied path: the third entry with a .mp3 source becomes 0003.mp3. The file is copied from
     * the map value, while the table lists the key.
     */
    public final void writeAudioTable() throws IOException {
        if (context.cancelled) return;
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.400.200\r\nMCC内のファイル名\t元のファイル名\r\n");
        int idx = 1;
        for (Map.Entry<String, String> e : state.mccAudioMap.entrySet()) {
            String audioPath = e.getKey();
            String outRel = e.getValue();
            String ext = FileUtils.getFileExtension(outRel);
            String outName = String.format("%04d.%s", idx, ext);
            idx++;
            sb.append(String.format("%s\t%s\r\n", outName, audioPath));
            String dstPath = String.format("%s/%s/%s", bookId, "0001", String.format("Audio/%s", outName));
            FileUtils.copyEntryToFile(context.fileReader, outRel, dstPath);
        }
        String rel = String.format("%s/%s", "0001", "Audio/audio.tbl");
        writeText(rel, sb.toString(), true);
    }

    /**
     * Same as writeAudioTable; convertTag stores each video src as both key and value.
     */
    public final void writeVideoTable() throws IOException {
        if (context.cancelled) return;
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.400.200\r\nMCC内のファイル名\t元のファイル名\r\n");
        int idx = 1;
        for (Map.Entry<String, String> e : state.mccVideoMap.entrySet()) {
            String audioPath = e.getKey();
            String outRel = e.getValue();
            String ext = FileUtils.getFileExtension(outRel);
            String outName = String.format("%04d.%s", idx, ext);
            idx++;
            sb.append(String.format("%s\t%s\r\n", outName, audioPath));
            String dstPath = String.format("%s/%s/%s", bookId, "0001", String.format("Video/%s", outName));
            FileUtils.copyEntryToFile(context.fileReader, outRel, dstPath);
        }
        String rel = String.format("%s/%s", "0001", "Video/video.tbl");
        writeText(rel, sb.toString(), true);
    }

    /**
     * Writes Sound/sound.tbl from the native sync table and one 0001.dat-style file for each page
     * index from 0 to pageIndex - 1 that has a sync result, named from i + 1. Locale.ENGLISH keeps
     * the digits ASCII. Then it copies each audio file named in session.audioFileNames.
     */
    public final void writeSoundFiles() throws IOException {
        if (context.cancelled) return;
        int pageCount = context.packageInfo.pageIndex;
        SmilSession session = this.context.packageInfo;
        String soundTable = null;
        if (session.smil != null) {
            String[] outArray = new String[1];
            MCCImportSMIL smil = session.smil;
            if (smil.handle != 0L) {
                smil.nativeGetSyncTable(smil.handle, outArray);
            }
            soundTable = outArray[0];
        }
        if (soundTable != null) {
            String rel = String.format("%s/%s/%s", "0001", "Sound", "sound.tbl");
            writeText(rel, soundTable, true);
        }

        for (int i = 0; i < pageCount; ++i) {
            byte[] soundData = null;
            if (session.smil != null) {
                byte[][] outArray = new byte[1][];
                MCCImportSMIL smil = session.smil;
                if (smil.handle != 0L) {
                    smil.nativeGetSyncResult(smil.handle, outArray, i);
                }
                soundData = outArray[0];
            }
            if (soundData != null) {
                String name = String.format(Locale.ENGLISH, "%04d.dat", i + 1);
                String rel = String.format("%s/%s/%s", "0001", "Sound", name);
                String fullPath = ContentSources.resolveRelativePath(bookId, rel);
                FileUtils.writeWithHeader(FileUtils.normalizePath(fullPath), soundData);
            }
        }

        for (Map.Entry<String, String> entry : session.audioFileNames.entrySet()) {
            String entryRel = String.format("%s/%s/%s", "0001", "Sound", entry.getValue());
            String dstPath = FileUtils.normalizePath(ContentSources.resolveRelativePath(bookId, entryRel));
            ContentSource src = context.fileReader;
            InputStream in = null;
            OutputStream out = null;
            try {
                File dstDir = new File(new File(dstPath).getParent());
                if (!dstDir.exists()) {
                    dstDir.mkdirs();
                }
                in = src.open(entry.getKey(), null);
                if (in != null) {
                    in = new BufferedInputStream(in);
                    byte[] hdrBuf = new byte[8192];
                    int cnt = 0;
                    // Reads until 128 bytes are in hdrBuf or the stream ends; these header bytes
                    // go to the target name and the rest of the file to the same name plus "__".
                    for (int n; cnt < 128 && (n = in.read(hdrBuf, cnt, 128 - cnt)) > 0; cnt += n);
                    writeFile(dstPath, hdrBuf, cnt);
                    dstPath = String.format("%s__", dstPath);
                    out = new FileOutputStream(new File(dstPath));
                    int c;
                    while ((c = in.read(hdrBuf)) != -1) {
                        out.write(hdrBuf, 0, c);
                    }
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                src.disconnect();
            }
        }
    }

    /**
     * For each SVG state, writes svgNNNN.tbl from its id (id 12 gives svg0012.tbl), then
     * 0001/Info/link_svg.tbl mapping labels to table names. Nothing is written when there are
     * none.
     */
    public final void writeSvgTables() throws IOException {
        int count = svgTables.size();
        if (count > 0) {
            StringBuilder linkSb = new StringBuilder();
            linkSb.append("2.0.400.200\r\nラベル名\tテーブル名\r\n");
            for (int i = 0; i < count; ++i) {
                SvgImageHandler.SvgState item = svgTables.get(i);
                String labelName = item.getIdText();
                String tableName = String.format("svg%04d.tbl", item.id);
                String tableContent = item.buildTable();
                linkSb.append(String.format("%s\t%s\r\n", labelName, tableName));
                String rel = String.format("%s/Info/%s", "0001", tableName);
                writeText(rel, tableContent, true);
            }
            String rel = String.format("%s/Info/link_svg.tbl", "0001");
            writeText(rel, linkSb.toString(), true);
        }
    }

    /**
     * Writes fontAlias.tbl with a row for each mccFontMap entry at location 1 or 2; other
     * locations are skipped. Location 1 rows have type 1, index 0 and the font file with "/" added
     * when it has no URI scheme: "fonts/a.otf" becomes "/fonts/a.otf". Location 2 rows have type
     * 0, the font index and an empty path. The alias comes from mccFontFamilyMap under the same
     * key, or is empty when missing.
     */
    public final void writeFontAliasTable() throws IOException, URISyntaxException {
        if (context.cancelled) return;
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.320.200\r\n元書体番号\tエイリアスタイプ\t書体番号\tPS名\tフォント名\r\n");
        Map mcbookFontInfo = state.mccFontMap;
        Map<Integer, String> mcbookAlias = state.mccFontFamilyMap;
        for (Map.Entry fontInfoEntry : (Set<Map.Entry>) mcbookFontInfo.entrySet()) {
            if (context.cancelled) return;
            Integer key = (Integer) fontInfoEntry.getKey();
            EpubMccFontData fi = (EpubMccFontData) fontInfoEntry.getValue();
            String aliasName = mcbookAlias.get(key);
            String postfix = null;
            int fieldMarker = 0;
            int fontIndex = 0;
            if (fi.location == 1) {
                String fontName = fi.fontFile;
                // A font file string that is not a valid URI throws URISyntaxException out of the
                // method.
                URI uri = new URI(fontName);
                if (uri.getScheme() == null && !fontName.startsWith("/")) {
                    fontName = "/" + fontName;
                }
                postfix = fontName;
                fieldMarker = 1;
                fontIndex = 0;
                key = (Integer) fontInfoEntry.getKey();
            } else if (fi.location == 2) {
                fieldMarker = 0;
                fontIndex = fi.index;
                postfix = "";
                key = (Integer) fontInfoEntry.getKey();
            } else {
                continue;
            }
            if (aliasName == null) {
                aliasName = "";
            }
            sb.append(String.format("%d\t%d\t%d\t%s\t%s\r\n", key, fieldMarker, fontIndex, postfix, aliasName));
        }
        writeText("fontAlias.tbl", sb.toString(), true);
    }

    public final void clearPendingLinks() {
        if (pendingLinks != null) {
            pendingLinks.clear();
        }
    }

    /**
     * Appends UTF-8 lines to the file named by options.linkMapPath. Entries with isEndTag set get "/"
     * before the tagName. Write errors are ignored, and pending links are cleared either way.
     */
    public final void flushLinks() {
        if (this.options.linkMapPath == null) return;
        if (linkEntries != null) {
            File outFile = new File(this.options.linkMapPath);
            FileOutputStream fos = null;
            try {
                // The link map file is opened in append mode, so each flush adds rows such as
                // "1050\tc1\t12\t4\t/p" for an end tag.
                fos = new FileOutputStream(outFile, true);
                for (LinkEntry le : linkEntries) {
                    String line = String.format("%d\t%s\t%d\t%d\t%s\r\n",
                        le.textNo, le.fileName, le.lineNumber, le.columnNumber,
                        (le.isEndTag ? "/" : "") + le.tagName);
                    if (line != null) {
                        try {
                            byte[] bytes = line.getBytes("UTF-8");
                            if (bytes != null) {
                                fos.write(bytes);
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
            } catch (IOException e) {
                // ignore
            } finally {
                ViewerUtils.closeQuietly(fos);
            }
        }
        clearPendingLinks();
    }

    // 検査例外を宣言せずに送出する
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
