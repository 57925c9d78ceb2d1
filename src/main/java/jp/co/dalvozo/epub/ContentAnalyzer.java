/*
 * Reads an EPUB package (OPF) document through XmlHandler callbacks and fills a PackageDocument
 * with its metadata, manifest items and spine entries. handleStartTag keeps a stack of open
 * elements rooted at package, takes the unique-identifier from it, and sends children of package,
 * metadata, manifest and spine to readMetadata, readManifest or readSpine. handleText sends text
 * found under metadata to readMetadata. Each section object is created only when its start tag is
 * seen, and readSpine reads the manifest's nav state, so the manifest must come before the spine.
 * Item hrefs are resolved against result.packageName, which this class never sets.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public final class ContentAnalyzer implements XmlHandler
{
    public final EpubContext convert;
    private final EpubContext.ConvertOptions options;
    private List<XmlNode> elementStack;

    public PackageDocument result;

    // ==============================================================
    //
    // XML parser methods
    //
    // ==============================================================

    private void readMetadata(XmlNode node)
    {
        // Takes both element starts and text for the metadata section; nodeType 2 selects the
        // element branch and 4, 5 or 6 the text branch.
        String nodeName = node.nodeName;

        // 2: element node
        if (node.nodeType == 2) {
            // Each metadata start replaces result.metadata, so a second metadata element discards
            // what the first one collected.
            if (nodeName.equalsIgnoreCase("metadata") == true) {
                result.metadata = new PackageDocument.Metadata();
            } else if (nodeName.equalsIgnoreCase("title") == true) {
                // do nothing
            } else if (nodeName.equalsIgnoreCase("creator") == true) {
                // do nothing
            } else if (nodeName.equalsIgnoreCase("publisher") == true) {
                // do nothing
            } else if (nodeName.equalsIgnoreCase("description") == true) {
                // A description whose id is ebpaj-guide marks the book compatible and resets
                // ebpajGuideVersion, so its text, appended later, becomes the version.
                String value = node.getAttribute("id");

                if (value != null && value.equalsIgnoreCase("ebpaj-guide") == true) {
                    result.metadata.ebpajCompatible = true;
                    result.metadata.ebpajGuideVersion = "";
                }
            } else if (nodeName.equalsIgnoreCase("meta") == true) {
                // The guide-version meta also resets the version, so whichever of the two elements
                // comes last supplies it.
                String value = node.getAttribute("property");

                if (value != null && value.equalsIgnoreCase("ebpaj:guide-version") == true) {
                    result.metadata.ebpajCompatible = true;
                    result.metadata.ebpajGuideVersion = "";
                }

                // The name attribute is tested on its own, so one meta element can set both flags.
                value = node.getAttribute("name");

                if (value != null && value.equalsIgnoreCase("MCBookMaker") == true) {
                    result.metadata.mcbookCompatible = true;
                }
            } else if (nodeName.equalsIgnoreCase("link") == true) {
                String value = node.getAttribute("rel");

                // The href of a composition-setting link is stored as written: it is not decoded
                // or resolved, and it is null when the attribute is missing.
                if (value != null && value.equalsIgnoreCase("mcbook:compositionsetting") == true) {
                    value = node.getAttribute("href");

                    result.metadata.mcbookCompositionSetting = value;
                }
            }
        } else if (node.nodeType == 4 || node.nodeType == 6 || node.nodeType == 5) {
            // text content nodes
            String value = node.nodeValue;

            // Line breaks are stripped before text is appended, so a title split over several
            // lines joins into one string.
            if (value != null) {
                value = ViewerUtils.stripLineBreaks(value);

                // Size 3 means the stack is package, metadata and one child element, so only text
                // directly inside a metadata child is read; text nested any deeper is ignored.
                if (elementStack.size() == 3) {
                    XmlNode node1 = elementStack.get(1);
                    XmlNode node2 = elementStack.get(2);

                    if (node1.nodeName.equalsIgnoreCase("metadata") == true) {
                        final PackageDocument.Metadata metadata = result.metadata;
                        // Text from every title element is appended, so the titles "A" and "B"
                        // give "AB", and contentName receives the same text.
                        if (node2.nodeName.equalsIgnoreCase("title") == true) {
                            metadata.title += value;
                            metadata.contentName += value;
                        } else if (node2.nodeName.equalsIgnoreCase("creator") == true) {
                            // Creator and publisher text accumulates the same way, so several
                            // creator elements run together without a separator.
                            metadata.creator += value;
                        } else if (node2.nodeName.equalsIgnoreCase("publisher") == true) {
                            metadata.publisher += value;
                        } else if (node2.nodeName.equalsIgnoreCase("description") == true) {
                            // The id is read from the enclosing element (node2), since a text node
                            // carries no attributes of its own.
                            String str = node2.getAttribute("id");

                            if (str != null && str.equalsIgnoreCase("ebpaj-guide") == true) {
                                metadata.ebpajGuideVersion += value;
                            }
                        } else if (node2.nodeName.equalsIgnoreCase("language") == true) {
                            // The first non-empty language is kept, whether it comes from
                            // dc:language or from a dcterms:language meta.
                            if (metadata.language == null || metadata.language.length() == 0) {
                                metadata.language = value;
                            }
                        } else if (node2.nodeName.equalsIgnoreCase("identifier") == true) {
                            String str = node2.getAttribute("id");

                            // An identifier counts only when its id equals, ignoring case, the
                            // package's unique-identifier, which was taken from the package start
                            // tag earlier.
                            if (str != null && result.uniqueIdentifier != null) {
                                if (str.equalsIgnoreCase(result.uniqueIdentifier) == true) {
                                    metadata.uniqueIdentifierValue += value;
                                }
                            }
                        } else if (node2.nodeName.equalsIgnoreCase("meta") == true) {
                            String str = node2.getAttribute("property");

                            if (str != null) {
                                if (str.equalsIgnoreCase("dcterms:language") == true) {
                                    if (metadata.language == null || metadata.language.length() == 0) {
                                        metadata.language = value;
                                    }
                                } else if (str.equalsIgnoreCase("dcterms:modified") == true) {
                                    // Modified text is appended, so several dcterms:modified metas
                                    // would run together.
                                    metadata.modified += value;
                                } else if (str.equalsIgnoreCase("ebpaj:guide-version") == true) {
                                    metadata.ebpajGuideVersion += value;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void readManifest(XmlNode node)
    {
        // Handles the manifest start and its item children; only element nodes are handled here.
        String nodeName = node.nodeName;

        // 2: element node
        if (node.nodeType == 2) {
            if (nodeName.equalsIgnoreCase("manifest") == true) {
                // A second manifest element would replace the maps, dropping the items registered
                // before it.
                result.manifest = new PackageDocument.Manifest();
            } else if (nodeName.equalsIgnoreCase("item") == true) {
                PackageDocument.ManifestItem mi = new PackageDocument.ManifestItem();

                mi.id = node.getAttribute("id");
                mi.href = node.getAttribute("href");
                // The href is URL-decoded before it is resolved, so a %20 in the attribute becomes
                // a space in the stored path.
                mi.href = FileUtils.urlDecode(mi.href);

                // An item with a missing or empty href is dropped entirely and is not registered
                // in either map.
                if (mi.href != null && mi.href.length() > 0) {
                    // With packageName "OEBPS/content.opf", the directory "OEBPS/" is combined
                    // with the href; with a null packageName the href is combined against an empty
                    // directory.
                    mi.href = EpubContext.resolveRelativePath(result.packageName, mi.href);
                    mi.mediaType = node.getAttribute("media-type");
                    mi.fallback = node.getAttribute("fallback");
                    mi.properties = node.getAttribute("properties");
                    mi.mediaOverlay = node.getAttribute("media-overlay");

                    // The EPUB 3 cover image. Its href is kept as written, relative to the
                    // package document.
                    if (mi.properties != null && result.metadata != null
                            && Arrays.asList(mi.properties.split(" ")).contains("cover-image")) {
                        // When metadata has not been opened yet, result.metadata is null and no
                        // cover is recorded.
                        result.metadata.coverImage = FileUtils.urlDecode(node.getAttribute("href"));
                    }

                    // File sizes are looked up only when scaleFactor is set, and each lookup opens
                    // the item through the shared content source.
                    if (options.scaleFactor != null) {
                        ContentSource reader = convert.fileReader;
                        InputStream stream = null;

                        try {
                            // The one-element array receives the length from open; -1 stays if
                            // nothing is reported, and only a positive length is stored, otherwise
                            // fileSize keeps 0.
                            final int[] length = new int[] { -1 };

                            stream = reader.open(mi.href, length);

                            if (length[0] > 0) {
                                mi.fileSize = length[0];
                            }
                        } finally {
                            if (stream != null) {
                                try {
                                    // A failure on close is ignored, because the size has already
                                    // been read.
                                    stream.close();
                                } catch (IOException e) {
                                }
                            }

                            // disconnect runs in the finally block, so it happens for each item
                            // even when open returns null or throws.
                            reader.disconnect();
                        }
                    }

                    // Items without an id are left out of both maps; a repeated id or href
                    // replaces the earlier entry, and the map keeps that key's first insertion
                    // position.
                    if (mi.id != null && mi.id.length() > 0) {
                        result.manifest.itemsById.put(mi.id, mi);

                        if (mi.href != null && mi.href.length() > 0) {
                            result.manifest.itemsByHref.put(mi.href, mi);
                        }
                    }

                    // Only a properties value of exactly "nav" (ignoring case) is recognised; a
                    // list such as "nav scripted" does not mark the navigation document.
                    if (mi.properties != null && mi.properties.equalsIgnoreCase("nav") == true) {
                        result.manifest.navFlag = 1;
                        result.manifest.navHref = mi.href;
                    }
                }
            }
        }
    }

    private void readSpine(XmlNode node)
    {
        // Handles the spine start and its itemref children; it requires result.manifest to have
        // been created by an earlier manifest element.
        String nodeName = node.nodeName;

        // 2: element node
        if (node.nodeType == 2) {
            if (nodeName.equalsIgnoreCase("spine") == true) {
                // A new Spine replaces any earlier one together with its itemRefs.
                result.spine = new PackageDocument.Spine();

                // The toc attribute is consulted only when no nav item was found, so an EPUB 3 nav
                // document takes priority over the toc reference.
                if (result.manifest.navFlag != 1) {
                    String str = node.getAttribute("toc");

                    if (str != null && str.length() > 0) {
                        result.spine.tocId = str;

                        // ----- spine の toc 属性が指す項目を目次として使用 -----
                        PackageDocument.ManifestItem mi = result.manifest.itemsById.get(str);

                        // The toc id is used only if it names a manifest item with a non-empty
                        // href; otherwise navHref stays null.
                        if (mi != null && mi.href != null && mi.href.length() > 0) {
                            result.manifest.navFlag = 0;
                            result.manifest.navHref = mi.href;
                        }
                    }
                }

                String str = node.getAttribute("page-progression-direction");

                // Only ltr and rtl are recognised, ignoring case; a missing attribute or any other
                // value leaves pageDirection at 0.
                if (str != null && str.length() > 0) {
                    if (str.equalsIgnoreCase("ltr") == true) {
                        result.spine.pageDirection = 0x01;
                    } else if (str.equalsIgnoreCase("rtl") == true) {
                        result.spine.pageDirection = 0x02;
                    }
                }
            } else if (nodeName.equalsIgnoreCase("itemref") == true) {
                // One SpineItemRef is built per itemref; its fields keep their 0 or null defaults
                // when attributes are absent.
                PackageDocument.Spine.SpineItemRef spine = new PackageDocument.Spine.SpineItemRef();

                String str = node.getAttribute("idref");

                if (str != null) {
                    spine.idRef = str;
                }

                str = node.getAttribute("linear");

                // linear values other than yes or no leave the field at 0.
                if (str != null) {
                    if (str.equalsIgnoreCase("yes") == true) {
                        spine.linear = 0x01;
                    } else if (str.equalsIgnoreCase("no") == true) {
                        spine.linear = 0x02;
                    }
                }

                str = node.getAttribute("properties");

                if (str != null) {
                    // Splits on single whitespace characters, so doubled spaces produce empty
                    // tokens, which match nothing.
                    String[] array = str.split("\\t|\\r|\\n| ");

                    // When several spread tokens appear, the last one wins.
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].equalsIgnoreCase("page-spread-left") == true) {
                            spine.pageSpread = 0x01;
                        } else if (array[i].equalsIgnoreCase("page-spread-right") == true) {
                            spine.pageSpread = 0x02;
                        } else if (array[i].equalsIgnoreCase("rendition:page-spread-center") == true) {
                            spine.pageSpread = 0x03;
                        }
                    }
                }

                // An itemref without idref is dropped, so itemRefs holds only entries that can be
                // looked up in the manifest.
                if (spine.idRef != null) {
                    result.spine.itemRefs.add(spine);
                }
            }
        }
    }

    @Override
    public final boolean handleStartTag(XmlNode node)
    {
        // Builds the element stack and routes each element to the reader for its section by
        // checking the element's parent.
        String nodeName = node.nodeName;

        // A package start clears the stack and makes package its bottom entry; result itself is
        // not reset.
        if (nodeName.equalsIgnoreCase("package") == true) {
            elementStack.clear();
            elementStack.add(node);

            // ----- パッケージの一意識別子はここでしか取得しない -----
            String str = node.getAttribute("unique-identifier");
            // A missing attribute leaves uniqueIdentifier null, and then no identifier text is
            // collected.
            if (str != null) {
                result.uniqueIdentifier = str;
            }
        } else if (elementStack.size() > 0) {
            // The top of the stack is the parent of the element being opened.
            XmlNode parent = elementStack.get(elementStack.size() - 1);
            // Among the direct children of package only metadata, manifest and spine are handled;
            // other children are pushed but not read.
            if (parent.nodeName.equalsIgnoreCase("package") == true) {
                if (nodeName.equalsIgnoreCase("metadata") == true) {
                    readMetadata(node);
                } else if (nodeName.equalsIgnoreCase("manifest") == true) {
                    readManifest(node);
                } else if (nodeName.equalsIgnoreCase("spine") == true) {
                    readSpine(node);
                }
            } else if (parent.nodeName.equalsIgnoreCase("metadata") == true) {
                // Every child of metadata goes to readMetadata, which ignores names it does not
                // know.
                readMetadata(node);
            } else if (parent.nodeName.equalsIgnoreCase("manifest") == true) {
                if (nodeName.equalsIgnoreCase("item") == true) {
                    readManifest(node);
                }
            } else if (parent.nodeName.equalsIgnoreCase("spine") == true) {
                if (nodeName.equalsIgnoreCase("itemref") == true) {
                    readSpine(node);
                }
            }

            // Every element below package is pushed whether or not it was handled, so the stack
            // depth follows the nesting and the indexes used by handleText and readMetadata hold.
            elementStack.add(node);
        }

        return true;
    }

    @Override
    public final boolean handleEndTag(XmlNode node)
    {
        // Pops one entry per end tag without checking the name; end tags before the package
        // element find an empty stack and are ignored.
        if (elementStack.size() > 0) {
            elementStack.remove(elementStack.size() - 1);
        }

        return true;
    }

    @Override
    public final boolean handleText(XmlNode node)
    {
        // Index 1 is the direct child of package, so text anywhere under metadata reaches
        // readMetadata, which keeps only depth-3 text.
        if (elementStack.size() >= 2) {
            XmlNode parent = elementStack.get(1);
            if (parent.nodeName.equalsIgnoreCase("metadata") == true) {
                readMetadata(node);
            }
        }

        return true;
    }

    // ==============================================================
    //
    // debug methods
    //
    // ==============================================================

    @Override
    public final String toString() {
        StringBuffer result = new StringBuffer();

        result.append("EPUBContentAnalyzer [epubConvert=");
        result.append(convert);
        result.append(", options=");
        result.append(options);
        result.append(", chkList=");
        result.append(elementStack);
        result.append(", result=");
        result.append(this.result);
        result.append("]");

        return result.toString();
    }

    // ==============================================================
    //
    // helper methods
    //
    // ==============================================================

    public ContentAnalyzer(EpubContext convert, EpubContext.ConvertOptions options)
    {
        this.convert = convert;

        // Null options are replaced by defaults, whose null scaleFactor turns off the file-size
        // lookups in readManifest.
        if (options != null) {
            this.options = options;
        } else {
            this.options = new EpubContext.ConvertOptions();
        }

        result = new PackageDocument();
        elementStack = Collections.synchronizedList(new ArrayList<XmlNode>());

        // The sections stay null until their start tags are seen, so a caller must null-check
        // metadata, manifest and spine when the document lacks one.
        result.metadata = null;
        result.manifest = null;
        result.spine = null;
    }

    // ------------------------------------------------------------------------------------------------------
    // OPFファイルの情報（コンテンツパッケージファイル（*.opf）ファイル）
    // ------------------------------------------------------------------------------------------------------
    public static final class PackageDocument
    {
        public String packageName = null;            // 相対パス解決の基準パス
        public String uniqueIdentifier = null;       // パッケージの一意識別子を示す identifier 要素の id
        public Metadata metadata = null;
        public Manifest manifest = null;
        public Spine spine = null;

        // ------------------------------------------------------------------------------------------------------
        // 「Metadata情報」要素
        // ------------------------------------------------------------------------------------------------------
        public static final class Metadata
        {
            /**
             * The string fields start empty rather than null, so the += appends in readMetadata
             * never produce "null" text.
             */
            public String contentName = "";
            public String title = "";
            public String creator = "";
            public String publisher = "";
            public String language = "";
            public boolean ebpajCompatible = false;
            public boolean mcbookCompatible = false;
            public String mcbookCompositionSetting = "";
            public String uniqueIdentifierValue = "";
            public String modified = "";
            public String ebpajGuideVersion = "";
            /**
             * Set only from an item whose properties include cover-image; the value is the decoded
             * href as written, not the resolved path.
             */
            public String coverImage = null;

            @Override
            public final String toString() {
                StringBuffer result = new StringBuffer();

                result.append("Metadata [contentName=");
                result.append(contentName);
                result.append(", title=");
                result.append(title);
                result.append(", creator=");
                result.append(creator);
                result.append(", publisher=");
                result.append(publisher);
                result.append(", language=");
                result.append(language);
                result.append(", ebpajCompatible=");
                result.append(ebpajCompatible);
                result.append(", mcbookCompatible=");
                result.append(mcbookCompatible);
                result.append(", mcbookCompositionSetting=");
                result.append(mcbookCompositionSetting);
                result.append(", uniqueIdentifier=");
                result.append(uniqueIdentifierValue);
                result.append(", modified=");
                result.append(modified);
                result.append(", ebpajGuideVersion=");
                result.append(ebpajGuideVersion);
                result.append("]");

                return result.toString();
            }
        }

        // ------------------------------------------------------------------------------------------------------
        // 「マニフェスト」要素
        // ------------------------------------------------------------------------------------------------------
        public static final class Manifest
        {
            // ------------------------------------------------------------------------------------------------------
            // グローバルキーテーブル
            //                Key[ItemObject.id]           Value[ItemObject]
            // ------------------------------------------------------------------------------------------------------
            public Map<String, ManifestItem> itemsById = Collections.synchronizedMap(new LinkedHashMap<String, ManifestItem>());

            // ------------------------------------------------------------------------------------------------------
            // グローバルキーテーブル
            //               Key[ItemObject.href]          Value[ItemObject]
            // ------------------------------------------------------------------------------------------------------
            public Map<String, ManifestItem> itemsByHref = Collections.synchronizedMap(new LinkedHashMap<String, ManifestItem>());

            /**
             * It also stays 0, with navHref null, when neither a nav item nor a valid toc was
             * found, so navHref, not navFlag, tells whether a table of contents exists.
             */
            public int navFlag = 0;                     // 目次の取得元（0＝spine の toc 属性、1＝nav 文書）
            public String navHref = null;               // 目次ファイルのパス

            /**
             * Follows the fallback chain from item to the first entry whose media type is
             * application/xhtml+xml, and returns item itself if none is found. The walk stops at
             * an entry without fallback, at a fallback id with no entry, or on coming back to
             * an entry already visited.
             */
            public final ManifestItem findXhtmlItem(ManifestItem item)
            {
                ManifestItem temp = item;
                // Entries already passed through are recorded so that a fallback cycle ends the
                // walk.
                List<ManifestItem> visited = new ArrayList<ManifestItem>();

                while (temp != null) {
                    if (temp.mediaType != null && temp.mediaType.equalsIgnoreCase("application/xhtml+xml") == true) {
                        item = temp;

                        break;
                    }

                    if (temp.fallback != null && temp.fallback.length() > 0) {
                        visited.add(temp);
                        // An unknown fallback id gives null, which ends the loop and returns the
                        // original item.
                        temp = itemsById.get(temp.fallback);

                        // item changes only just before a break, so here it is still the starting
                        // entry; for A→B→A the walk returns to A and stops, returning A.
                        if (temp == item || visited.contains(temp)) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                return item;
            }

            /**
             * Walks the same fallback chain as findXhtmlItem but stops at the first entry whose
             * media type is missing or is anything other than image/svg+xml. It returns item
             * itself when the chain is all SVG, breaks or loops. Example: an SVG item whose
             * fallback is a PNG item returns the PNG item; an item with a null media type is
             * returned at once.
             */
            public final ManifestItem findNonSvgItem(ManifestItem item)
            {
                ManifestItem temp = item;
                List<ManifestItem> visited = new ArrayList<ManifestItem>();

                while (temp != null) {
                    // A null media type counts as non-SVG, so such an entry is accepted.
                    if (temp.mediaType == null || temp.mediaType.equalsIgnoreCase("image/svg+xml") == false) {
                        item = temp;

                        break;
                    }

                    if (temp.fallback != null && temp.fallback.length() > 0) {
                        visited.add(temp);
                        temp = itemsById.get(temp.fallback);

                        // Same cycle guard as in findXhtmlItem: the walk stops on returning to the
                        // start or to any entry already visited.
                        if (temp == item || visited.contains(temp)) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                return item;
            }
        }

        // ------------------------------------------------------------------------------------------------------
        // 「Itemオブジェクト」要素
        // ------------------------------------------------------------------------------------------------------
        public static final class ManifestItem
        {
            public String id = null;                           // Key[ID]
            public String href = null;                         // Key[HREF]：CombinePath後の値
            public String mediaType = null;
            public String fallback = null;                     // フォールバック先の id
            /**
             * The raw attribute string, space-separated when it lists several properties; it is
             * not split here.
             */
            public String properties = null;
            public String mediaOverlay = null;
            /**
             * Stays 0 unless scaleFactor was set and the content source reported a positive
             * length.
             */
            public long fileSize = 0L;

            @Override
            public final String toString() {
                StringBuffer result = new StringBuffer();

                result.append("ManifestItem [id=");
                result.append(id);
                result.append(", href=");
                result.append(href);
                result.append(", media_type=");
                result.append(mediaType);
                result.append(", fallback=");
                result.append(fallback);
                result.append(", properties=");
                result.append(properties);
                result.append(", media_overlay=");
                result.append(mediaOverlay);
                result.append(", fileSize=");
                result.append(fileSize);
                result.append("]");

                return result.toString();
            }
        }

        // ------------------------------------------------------------------------------------------------------
        // 「スパイン」要素
        // ------------------------------------------------------------------------------------------------------
        public static final class Spine
        {
            public String tocId = null;                       // manifestのidを保持する
            /**
             * Stays 0x00 when page-progression-direction is absent or has any other value.
             */
            public int pageDirection = 0x00;                  // ページ送り方向（0x01＝LTR、0x02＝RTL）

            // ------------------------------------------------------------------------------------------------------
            // spine の itemref 一覧
            // ------------------------------------------------------------------------------------------------------
            public List<SpineItemRef> itemRefs = Collections.synchronizedList(new ArrayList<SpineItemRef>());

            public static final class SpineItemRef
            {
                public String idRef = null;                               // Key[IDREF]
                /**
                 * 0x00 means the attribute was absent or held a value other than yes or no.
                 */
                public int linear = 0x00;                                 // リニア（0x01＝YES、0x02＝NO）
                /**
                 * 0x00 means no recognised spread token; when several are given, the last one
                 * wins.
                 */
                public int pageSpread = 0x00;                             // PageSpread（0x01＝left、 0x02＝right,  0x03＝center ）
            }
        }
    }
}
