/*
 * Holds one parsed XML node: its type code, depth, name, prefix, text value, source line and
 * column, attributes and tree links. Both constructors finish with initialize, so a new node
 * starts with an empty attribute map, an empty child list and no parent.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XmlNode
{
	int nodeType;
	int nodeDepth;
	String nodeName;
	private String nodePrefix;
	String nodeValue;
	/**
	 * A synchronized LinkedHashMap, so attributes keep their insertion order; getAttribute returns
	 * null for an absent key.
	 */
	Map<String, String> attrMap;
	private XmlNode parent;
	private List<XmlNode> children;
	final int lineNumber;
	final int columnNumber;
	
	
	public final String getAttribute(final String key) {
		return this.attrMap.get(key);
	}
	
	public final void setAttribute(final String key, final String value) {
		this.attrMap.put(key, value);
	}
	
	@Override
	public final String toString() {
		return "XMLNode [nodeType=" + nodeType + ", nodeDepth=" + nodeDepth
				+ ", nodeName=" + nodeName + ", nodePrefix=" + nodePrefix
				+ ", nodeValue=" + nodeValue + ", lineNumber=" + lineNumber
				+ ", columnNumber=" + columnNumber + ", attrMap=" + attrMap
				+ ", parent=" + parent + ", children=" + children + "]";
	}
	
	private void initialize() {
		this.attrMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		this.parent = null;
		this.children = Collections.synchronizedList(new ArrayList<XmlNode>());
	}
	
	public XmlNode() {
		this.nodeType = 0;
		this.nodeDepth = 0;
		this.nodeName = null;
		this.nodePrefix = null;
		this.nodeValue = null;
		this.lineNumber = 0;
		this.columnNumber = 0;
		initialize();
	}
	
	/**
	 * SvgImageHandler uses this form to create anchor tags, with type 2 for a start tag and 3 for
	 * an end tag, copying the depth and position from the svg node.
	 */
	public XmlNode(final int nodeType, final int nodeDepth, final String nodeName, final String nodePrefix, final String nodeValue, final int lineNumber, final int columnNumber) {
		this.nodeType = nodeType;
		this.nodeDepth = nodeDepth;
		this.nodeName = nodeName;
		this.nodePrefix = nodePrefix;
		this.nodeValue = nodeValue;
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
		initialize();
	}
}
