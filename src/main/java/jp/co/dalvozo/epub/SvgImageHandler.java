/*
 * Detects inline svg elements on media pages that follow an anchor, wraps each one in a generated
 * altinfo link, and collects the clickable regions inside it into a tab-separated table.
 * handleNode is called for each parsed node. Outside an svg it tracks anchors. Inside one it feeds
 * every start and end tag to an SvgState, which records the svg size, the current xlink anchor and
 * the first rect inside that anchor. When the svg closes, the state is handed to the importer
 * through addSvgTable and dropped, so only one svg is tracked at a time.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.dalvozo.mccimportepub.CharacterState;
import jp.co.dalvozo.mccimportepub.MCCImportEPUB;
import jp.co.dalvozo.mccimportepub.StringPair;

public final class SvgImageHandler
{
	/**
	 * Non-null only between a tracked svg start tag and its end tag.
	 */
	private SvgState svgState;
	private boolean inAnchor;
	private EpubImporter parser;

	SvgImageHandler(EpubImporter parser)
	{
		this.parser = parser;
	}
	
	/**
	 * Returns defaultValue instead of throwing when value is not a number.
	 */
	static float parseFloatOr(String value, float defaultValue)
	{
		try {
			return Float.parseFloat(value);
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}
	
	static final class ImageLink
	{
		int index = 0;
		String url = null;
		String shape = null;
	}
	
	public static final class SvgState
	{
		private static int idCounter = 0;
		final int id;
		private Float width;
		private Float height;
		private final List<ImageLink> links;
		private ImageLink currentLink;
		
		/**
		 * Turns a rect's x, y, width and height into fractions of the svg size. With an 800 by 600
		 * svg, x=200, y=150, width=400 and height=300 yield rect followed by 0.250000, 0.250000,
		 * 0.500000 and 0.500000, all separated by tabs. Locale.ENGLISH keeps '.' as the decimal
		 * separator.
		 */
		private static String parseViewRect(final StringPair[] attrList, final float width, final float height)
		{
			float offsetX, offsetY, rectWidth, rectHeight;
			offsetX = 0;
			offsetY = 0;
			rectWidth = 0;
			rectHeight = 0;
			for (int i = 0; i < attrList.length; i++) {
				final String key = attrList[i].first;
				final String value = attrList[i].second;
				if (key != null && value != null) {
					if (key.equalsIgnoreCase("x")) {
						offsetX = parseFloatOr(value, offsetX) / width;
					} else if (key.equalsIgnoreCase("y")) {
						offsetY = parseFloatOr(value, offsetY) / height;
					} else if (key.equalsIgnoreCase("width")) {
						rectWidth = parseFloatOr(value, rectWidth) / width;
					} else if (key.equalsIgnoreCase("height")) {
						rectHeight = parseFloatOr(value, rectHeight) / height;
					}
				}
			}
			return String.format(Locale.ENGLISH, "rect\t%f\t%f\t%f\t%f", offsetX, offsetY, rectWidth, rectHeight);
		}
		
		/**
		 * Zero-pads the id to four digits, e.g. 7 becomes 0007.
		 */
		public final String getIdText() {
			return String.format("%04d", this.id);
		}
		
		/**
		 * Bit 1 of action marks a start tag; any other value is treated as an end tag.
		 */
		public final void process(final String name, final StringPair[] attrList, final int action)
		{
			if ((action & 1) == 1) {
				if(name.equalsIgnoreCase("svg")) {
					if (attrList != null) {
						for (int i = 0; i < attrList.length; i++) {
							final String key = attrList[i].first;
							final String value = attrList[i].second;	
							if (key != null && value != null && key.equalsIgnoreCase("viewBox")) {
								// viewBox must split on single spaces into at least four numbers.
								// The first two are parsed only to reject bad input, and a parse
								// failure leaves any earlier size unchanged.
								final String[] viewBox = value.split(" ");
								if (viewBox != null && viewBox.length >= 4) {
									try {
										Float.parseFloat(viewBox[0]);
										Float.parseFloat(viewBox[1]);
										final float viewBoxWidth = Float.parseFloat(viewBox[2]);
										final float viewBoxHeight = Float.parseFloat(viewBox[3]);
										this.width = viewBoxWidth;
										this.height = viewBoxHeight;
									} catch (final NumberFormatException e) {
									}
								}
							}
						}
					}
				} else if (name.equalsIgnoreCase("a")) {
					String link = null;
					if (attrList != null) {
						for (int i = 0; i < attrList.length; i++) {
							final String key = attrList[i].first;
							final String value = attrList[i].second;
							if (key != null && key.equalsIgnoreCase("xlink:href")) {
								link = value;
							}
						}
					}
					if (link != null) {
						this.currentLink = new ImageLink();
						// The link index is taken from the raw href, before a leading '#' is
						// stripped from the stored url.
						this.currentLink.index = MCCImportEPUB.getLinkIndex(link);
						if (link.startsWith("#")) {
							link = link.substring(1);
						}
						this.currentLink.url = link;
					}
				} else if (name.equalsIgnoreCase("image")) {
					// An image's width and height attributes set the size only if no viewBox
					// supplied one and both values are positive.
					if (this.width == null || this.height == null) {
						float width, height;
						width = height = 0;
						if (attrList != null) {
							for (int i = 0; i < attrList.length; i++) {
								final String key = attrList[i].first;
								final String value = attrList[i].second;	
								if (key != null) {
									if (key.equalsIgnoreCase("width")) {
										width = parseFloatOr(value, width);
									} else if (key.equalsIgnoreCase("height")) {
										height = parseFloatOr(value, height);
									}
								}
							}
						}
						if (width > 0 && height > 0) {
							this.width = width;
							this.height = height;
						}
					}
				} else if (name.equalsIgnoreCase("rect")) {
					// Only the first rect inside an anchor becomes its shape, and only once the
					// svg size is known, because the fractions divide by it.
					if (this.width != null && this.height != null && currentLink != null && currentLink.shape == null) {
						this.currentLink.shape = parseViewRect(attrList, this.width, this.height);
					}
				}
			} else {
				if (name.equalsIgnoreCase("svg")) {
					// 何もしない
				} else if (name.equalsIgnoreCase("a")) {
					// A link is kept only when it has both a url and a shape; otherwise it stays
					// current until the next anchor start replaces it.
					if (currentLink != null && currentLink.url != null && currentLink.shape != null) {
						links.add(currentLink);
						currentLink = null;
					}
				}
			}
		}
		
		/**
		 * Each row holds the index, url and shape. Because the shape itself holds the
		 * tab-separated rect values, the row lines up with the seven header columns, and every
		 * line ends in CRLF.
		 */
		public final String buildTable()
		{
			final StringBuilder info = new StringBuilder();
			info.append("2.0.400.200\r\nid\tリンク先\t形状\tx\ty\twidth\theight\r\n");
			final int count = links.size();
			for (int i = 0; i < count; i++) {
				final ImageLink link = links.get(i);
				info.append(String.format("%d", link.index));
				info.append("\t");
				info.append(link.url);
				info.append("\t");
				info.append(link.shape);
				info.append("\r\n");
			}
			return info.toString();
		}
		
		public SvgState() {
			// idCounter is static, so ids rise across instances, and the first instance gets 1.
			this.id = ++idCounter;
			this.width = null;
			this.height = null;
			this.links = new ArrayList<ImageLink>();
			this.currentLink = null;
		}
	}
	
	final boolean handleNode(final XmlNode child, final boolean mediaPage, final boolean inWord, final CharacterState state) throws IOException
	{
		// SVGノードを検出する
		if (this.svgState == null) {
			// Tracking starts only on an svg start tag while mediaPage is true and inAnchor is set.
			// inAnchor is set by an "a" node and cleared by a "body" node, both only when mediaPage
			// is false.
			if (mediaPage) {
				if (this.inAnchor && child.nodeType == 2) {
					final String name = child.nodeName;
					if (name != null && name.equalsIgnoreCase("svg")) {
						// SVGノードが開始された
						this.svgState = new SvgState();
					}
				}
			} else {
				if (child.nodeType == 2) {
					final String name = child.nodeName;
					if (name != null) {
						if (name.equalsIgnoreCase("body")) {
							this.inAnchor = false;
						} else if (name.equalsIgnoreCase("a")) {
							this.inAnchor = true;
						}
					}
				}
			}
		}
		// SVGノードの子が検出された
		if (this.svgState != null) {
			// Start tags for img or image pass the importer's image info for their src or
			// xlink:href into the attribute list before SvgState sees them.
			if (child.nodeType == 2) {
				// 開始タグ
				final String name = child.nodeName;
				String key = null;
				String link = null;
				if (name.equalsIgnoreCase("img")) {
					key = "src";
					link = child.getAttribute(key);
				} else if (name.equalsIgnoreCase("image")) {
					key = "xlink:href";
					link = child.getAttribute(key);
				}
				StringPair[] attrList;
				if (link != null) {
					attrList = EpubImporter.buildTagAttributes(child, this.parser.loadImageInfo(link));
				} else {
					attrList = EpubImporter.buildTagAttributes(child, null);
				}
				this.svgState.process(name, attrList, 1);
				// The generated anchor with href altinfo:NNNN is emitted before the svg tag, so
				// the link encloses the whole svg; returning true tells the caller that the node
				// was already written.
				if (name.equalsIgnoreCase("svg")) {
					// <svg>用のリンクを生成する
					final String id = this.svgState.getIdText();
					final XmlNode a = new XmlNode(2, child.nodeDepth, "a", null, null, child.lineNumber, child.columnNumber);
					a.setAttribute("href", "altinfo:" + id);
					final String idTag = this.parser.convertTag(a, inWord, state);
					if (idTag != null) {
						this.parser.appendMarkup(idTag);
					}
					
					final String svgTag = this.parser.convertTag(child, inWord, state);
					if (svgTag != null) {
						this.parser.appendMarkup(svgTag);
					}
					
					return true;
				}
			} else if (child.nodeType == 3) {
				// 終了タグ
				final String name = child.nodeName;
				final StringPair[] attrList = EpubImporter.buildTagAttributes(child, null);
				this.svgState.process(name, attrList, 0);
				// Closing mirrors the start: the svg end tag is written first, then the generated
				// anchor's end tag.
				if (name.equalsIgnoreCase("svg")) {
					final String svgTag = this.parser.convertTag(child, inWord, state);
					if (svgTag != null) {
						this.parser.appendMarkup(svgTag);
					}
					
					// 生成したリンクを閉じる
					final XmlNode a = new XmlNode(3, child.nodeDepth, "a", null, null, child.lineNumber, child.columnNumber);
					final String idTag = this.parser.convertTag(a, inWord, state);
					if (idTag != null) {
						this.parser.appendMarkup(idTag);
					}
					
					// SVGの情報を登録して状態を破棄する
					this.parser.addSvgTable(this.svgState);
					this.svgState = null;
					
					return true;
				}
			}
		}
		// False leaves the node to the caller's normal handling, including every tag inside the
		// svg other than the svg itself.
		return false;
	}
}
