/*
 * Callbacks for start tags, end tags and text nodes, each returning a boolean.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;

public interface XmlHandler
{
	boolean handleStartTag(XmlNode node) throws IOException;
	boolean handleEndTag(XmlNode node) throws IOException;
	boolean handleText(XmlNode node) throws IOException;
}
