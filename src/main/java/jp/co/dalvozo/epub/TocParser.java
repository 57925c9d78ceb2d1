/*
 * Builds a table of contents from either an NCX file or an EPUB 3 navigation document as
 * XmlHandler callbacks arrive. The format is chosen by toc.tocKind, which is read on every
 * callback. handleStartTag keeps a stack of open elements from the ncx or body root and passes
 * nodes to processNcx or processNav; handleEndTag pops it, and handleText forwards text. Both
 * processors fill the shared Toc with entries holding path, text and depth, keyed by playOrder or
 * nav item number. NCX also fills id-to-text and id-to-path maps, and nav fills landmarks. Each
 * href is rewritten against tocPath and loses a leading "#".
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

// NCX/nav.xhtmlを解析して、目次を抽出する
public final class TocParser implements XmlHandler {

	// 定数  =========================================================================================================
	
	private static final int TOC_NCX	= 0;												// 目次種別：NCX
	private static final int TOC_NAV	= 1;												// 目次種別：NAV

	private int navKind = 0;																// 解析対象のnav種別（1:目次、2:ランドマーク、3:その他）
	private boolean inItem = false;															// 解析中のli要素位置
	/**
	 * Counts every li start inside the toc nav, nested ones included, so items are numbered 1, 2,
	 * 3 in document order. That number is the playOrderTocItemMap key.
	 */
	private int itemIndex = 0;																// liインデックス（TOC_NAVのみ有効）
	/**
	 * Current ol nesting. An a element records it as the entry depth, so links in the top-level
	 * list get depth 1 and those one list deeper get 2.
	 */
	private int olDepth = 0;																// olネスト数（TOC_NAVのみ有効）
	/**
	 * rt and rp depths above zero suppress text, keeping ruby readings and their parentheses out
	 * of entry titles.
	 */
	private int rtDepth = 0;																// rtスコープ深さ（TOC_NAVのみ有効）
	private int rpDepth = 0;																// rpスコープ深さ（TOC_NAVのみ有効）

	// 定義  =========================================================================================================
	
	private List<XmlNode> elementStack = null;											// 要素スタック（階層確認ルール用）
	public final EpubContext context;

	public Toc toc = null;																// 目次


	// コンストラクタ  =========================================================================================================

	public TocParser(EpubContext context) {
		this.context = context;
		elementStack = Collections.synchronizedList(new ArrayList<XmlNode>());
		toc = new Toc();
	}

	// 解析  =========================================================================================================

    private void processNcx(final XmlNode node) {
        final EpubImporter importer = context.containerInfo;
        String nodeName = node.nodeName;

        if (node.nodeType == 2) {			// 開始要素
            if (nodeName.equalsIgnoreCase("navMap")) {

            } else if (nodeName.equalsIgnoreCase("navPoint")) {

            } else if (nodeName.equalsIgnoreCase("navLabel")) {

            } else if (nodeName.equalsIgnoreCase("content")) {
                String href = node.getAttribute("src");
                href = importer.rewriteFragment(toc.tocPath, href);
				// After rewriting against tocPath, a leading "#" is dropped, so "#sec1" is stored
				// as "sec1".
				if( href.startsWith("#") )
					href = href.substring(1);

                int count = this.elementStack.size();
                // The stack holds at least ncx, navMap and navPoint here, so 3 is the shallowest
                // valid count. Nested navPoints give larger counts, and only the parent is checked
                // by name.
                if (count >= 3) {
                    XmlNode node2 = this.elementStack.get(count - 1);
                    String nodeName2 = node2.nodeName;

                    if (nodeName2.equalsIgnoreCase("navPoint")) {
                        String id = node2.getAttribute("id");
                        if (id != null && href != null) {
                            toc.idPathMap.put(id, href);
                        }

                        String playOrder = node2.getAttribute("playOrder");
                        // Only all-digit playOrder values become keys: "3" is used, while "a3" or
                        // "-1" are skipped, leaving only the id maps for that navPoint.
                        if (playOrder != null && playOrder.matches("[0-9]+")) {
                            if (href != null) {
                                int num = Integer.parseInt(playOrder);
                                // Reuses an entry already created by the label text, so text and
                                // path for one playOrder end up in the same TocItem whichever
                                // arrives first.
                                Toc.TocItem tocItem = toc.playOrderTocItemMap.get(num);
                                if (tocItem == null) {
                                    tocItem = new Toc.TocItem();
                                }
                                tocItem.path = href;
                                toc.playOrderTocItemMap.put(num, tocItem);
                            }
                        }
                    }
                }
            }
        } else if (node.nodeType == 4 || node.nodeType == 6) {			// テキスト
            String text = node.nodeValue;
            int count = this.elementStack.size();
            // Label text sits under ncx, navMap, navPoint, navLabel and text, so at least five
            // elements are open; only the top three are checked by name.
            if (count >= 5) {
                text = ViewerUtils.stripLineBreaks(text);
                XmlNode node2 = this.elementStack.get(count - 3);
                XmlNode node3 = this.elementStack.get(count - 2);
                XmlNode node4 = this.elementStack.get(count - 1);

                if (node2.nodeName.equalsIgnoreCase("navPoint") &&
                        node3.nodeName.equalsIgnoreCase("navLabel") &&
                        node4.nodeName.equalsIgnoreCase("text")) {
                    String id = node2.getAttribute("id");
                    if (id != null && text != null) {
                        String totalText = toc.idTextMap.get(id);
                        // Text nodes are appended rather than replaced, so a label split into
                        // "Chapter " and "1" is stored as "Chapter 1" for that id.
                        toc.idTextMap.put(id, totalText = totalText != null ? totalText + text : text);
                    }

                    String playOrder = node2.getAttribute("playOrder");
                    if (playOrder != null && playOrder.matches("[0-9]+")) {
                        if (text != null) {
                            int num = Integer.parseInt(playOrder);
                            if (id != null) {
                                Toc.TocItem tocItem = toc.playOrderTocItemMap.get(num);
                                if (tocItem == null) {
                                    tocItem = new Toc.TocItem();
                                }
                                String totalText = tocItem.text;
                                tocItem.text = totalText != null ? totalText + text : text;
                                toc.playOrderTocItemMap.put(num, tocItem);
                            }
                        }
                    }
                }
            }
        }
    }

	private void processNav( final XmlNode node ) {
        final EpubImporter importer = context.containerInfo;
        String nodeName = node.nodeName;

        if (node.nodeType == 2) {			// 開始要素
            String epubType;
            // A nav start tag sets navKind from epub:type, ignoring case: "toc" gives 1,
            // "landmarks" 2, any other value 3, and a missing attribute 0.
            if (nodeName.equalsIgnoreCase("nav")) {
                epubType = node.getAttribute("epub:type");
                if (epubType != null) {
                    if( epubType.equalsIgnoreCase("toc") ) {
                        this.navKind = 1;
                    } else if( epubType.equalsIgnoreCase("landmarks") ) {
                        this.navKind = 2;
                    } else {
                        this.navKind =3;
                    }
                } else {
                    this.navKind = 0; // epub:type無し
                }
            }

            if( this.navKind == 1 ) {
                if( nodeName.equalsIgnoreCase( "ol" ) ) {
                    olDepth++;
                } else if( nodeName.equalsIgnoreCase("li") ) {
                    inItem = true;
                    itemIndex++;
                } else if( nodeName.equalsIgnoreCase("a") ) {
                    // An a without href is skipped. Otherwise its path and the current ol depth go
                    // into the entry of the current li, which is created if not yet present.
                    String href = node.getAttribute("href");
                    if( href != null ) {
                        href = importer.rewriteFragment(toc.tocPath, href);
                        if( href.startsWith("#") )
                            href = href.substring(1);

                        Toc.TocItem tocItem = toc.playOrderTocItemMap.get(itemIndex);
                        if (tocItem == null) {
                            tocItem = new Toc.TocItem();
                        }
                        tocItem.path = href;
                        tocItem.depth = olDepth;

                        toc.playOrderTocItemMap.put(itemIndex, tocItem);
                    }
                } else if( nodeName.equalsIgnoreCase("rt") ) {
                    rtDepth++;
                } else if( nodeName.equalsIgnoreCase("rp") ) {
                    rpDepth++;
                }
            }
            else if( navKind == 2 ) {
                // A landmark needs both epub:type and href on the a element. It is appended in
                // document order, and the type comes from the link, not from the nav.
                if( nodeName.equalsIgnoreCase("a") ) {
                    epubType = node.getAttribute("epub:type");
                    if( epubType != null ) {
                        String href = node.getAttribute("href");
                        if( href != null ) {
                            href = importer.rewriteFragment(toc.tocPath, href);
                            if( href.startsWith("#") )
                                href = href.substring(1);
                            toc.landmarksList.add(new Toc.LandmarksItem(epubType, href));
                        }
                    }
                }
            }
        } else if( node.nodeType == 3 ) {			// 終了要素
            // End tags are acted on only while navKind is 1, so a landmarks or other nav keeps its
            // navKind until the next nav start tag.
            if( this.navKind == 1 ) {
                if( nodeName.equalsIgnoreCase("nav") ) {
                    this.navKind = 0;
                } else if( nodeName.equalsIgnoreCase("ol") ) {
                    olDepth--;
                } else if( nodeName.equalsIgnoreCase("li") ) {
                    inItem = false;
                } else if( nodeName.equalsIgnoreCase("rt") ) {
                    rtDepth--;
                } else if( nodeName.equalsIgnoreCase("rp") ) {
                    rpDepth--;
                }
            }
        } else if( node.nodeType == 4 || node.nodeType == 6) {			// テキスト
            String text = node.nodeValue;
            if( text != null ) {
                // Text counts only inside a toc li and outside rt and rp: "<a>Ch<rt>x</rt>1</a>"
                // in item 4 yields text "Ch1" under key 4.
                if (navKind == 1 && inItem && rtDepth <= 0 && rpDepth <= 0) {
                    text = ViewerUtils.stripLineBreaks(text);
                    Toc.TocItem tocItem = toc.playOrderTocItemMap.get(itemIndex);
                    if (tocItem == null) {
                        tocItem = new Toc.TocItem();
                    }
                    tocItem.text = tocItem.text != null ? tocItem.text + text : text;
                    toc.playOrderTocItemMap.put(itemIndex, tocItem);
                }
            }
        }
    }

    /**
     * Nodes before the root (ncx for NCX, body for nav) are neither processed nor pushed, because
     * the stack stays empty until the root start tag clears it and pushes itself. Every later
     * start tag is pushed whether processed or not, which keeps pushes paired with the pops in
     * handleEndTag.
     */
    @Override
    public final boolean handleStartTag( final XmlNode node ) {
        if( toc.tocKind == TOC_NCX ) {
            // NCXの階層確認
            final String nodeName = node.nodeName;
            if( nodeName.equalsIgnoreCase("ncx") ) {
                elementStack.clear();
            } else {
                int count = elementStack.size();
                if( count > 0 ) {
                    XmlNode node2 = elementStack.get( count - 1 );
                    String nodeName2 = node2.nodeName;
                    if( nodeName2.equalsIgnoreCase("ncx") ) {
                        if( nodeName.equalsIgnoreCase("navMap") ) {
                            processNcx(node);
                        }
                    } else if( nodeName2.equalsIgnoreCase( "navMap" ) ) {
                        if( nodeName.equalsIgnoreCase("navPoint") ) {
                            processNcx(node);
                        }
                    } else if( nodeName2.equalsIgnoreCase( "navPoint" ) ) {
                        if( nodeName.equalsIgnoreCase("navLabel") || nodeName.equalsIgnoreCase("content") ) {
                            processNcx(node);
                        }
                    } else if( nodeName2.equalsIgnoreCase( "navLabel" ) ) {
                        if( nodeName.equalsIgnoreCase("text") ) {
                            processNcx(node);
                        }
                    }
                } else
                    return true;
            }
        } else if( toc.tocKind == TOC_NAV ) {
            // bodyまで読み飛ばし
            if( node.nodeName.equalsIgnoreCase("body") ){
                // The body start tag only resets the stack; processNav is not called for body
                // itself.
                elementStack.clear();
            } else {
                int count = elementStack.size();
                if( count > 0 ) {
                    processNav(node);
                } else
                    return true;
            }
        } else
            return true;

        elementStack.add(node);

        return true;
    }

    @Override
    public final boolean handleEndTag( final XmlNode node ) {
        // Nav end tags go to processNav before the pop. NCX needs no end-tag handling because it
        // reads its structure from the stack.
        if( toc.tocKind == TOC_NAV ) {
            processNav( node );
        }

        // Pops only when the stack is non-empty, so end tags of elements before the root leave it
        // empty.
        if( this.elementStack.size() > 0 )
            elementStack.remove(elementStack.size() - 1);

        return true;
    }

    @Override
    public final boolean handleText( final XmlNode node ) {
        if( toc.tocKind == TOC_NCX ) {
            processNcx( node );
        } else if( toc.tocKind == TOC_NAV ) {
            processNav( node );
        }

        return true;
    }

    /**
     * Result of one parse. Its maps and list are synchronized wrappers, and playOrderTocItemMap is
     * backed by a TreeMap, so entries iterate by ascending playOrder or nav item number.
     */
    public static final class Toc {
        public int tocKind = TOC_NCX;																		// 目次種別
        public String tocPath = null;																		// 目次Path
        public Map<String,String> idTextMap = Collections.synchronizedMap(new LinkedHashMap<String,String>());	// nav/navPoint@id=>text
		public Map<String,String> idPathMap = Collections.synchronizedMap(new LinkedHashMap<String,String>());	// nav/navPoint@id=>path
		public Map<Integer, TocItem> playOrderTocItemMap	= Collections.synchronizedSortedMap(new TreeMap<Integer,TocItem>());			// nav/navPoint@playOrder=>path、text
		public List<LandmarksItem> landmarksList	= Collections.synchronizedList(new ArrayList<LandmarksItem>());				// landmarks(type=path)

		@Override
		public final String toString() {
			return "Toc [tocKind=" + tocKind + ", tocPath=" + tocPath + ", idTextMap=" + idTextMap + ", idPathMap=" + idPathMap + ", playOrderTocItemMap=" + playOrderTocItemMap + ", landmarksList=" + landmarksList + "]";
		}

		public static final class LandmarksItem {
			public String type = null;												// "epub:type"属性の値（"cover", "toc", "bodymatter"等）
			public String href = null;												// "href"属性（コンテンツPath）

			public LandmarksItem(String type, String href) {
				this.type = type;
				this.href = href;
			}

			@Override
			public final String toString() {
				return "LandmarksItem [type=" + type + ", href=" + href + "]";
			}
		}

		public static final class TocItem {
			public String text = null;
			public String path = null;
			public int depth = 0;

			@Override
			public final String toString() {
				return "TocItem [text=" + text + ", path=" + path + ", depth=" + depth + "]";
			}
		}
    }
}
