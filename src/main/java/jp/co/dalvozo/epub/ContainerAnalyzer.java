/*
 * Scans an EPUB container document through the XmlHandler start, end and text callbacks. It stores
 * in result.path the full-path of the first rootfile whose media type is
 * application/oebps-package+xml. A stack of open elements lets it accept a rootfile only as a
 * direct child of rootfiles. The stack is reset at each container element, and elements seen
 * before any container are not tracked. A match is signalled by returning false from
 * handleStartTag.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContainerAnalyzer implements XmlHandler
{
    public final EpubContext convert;
    private List<XmlNode> elementStack;

    public ContainerResult result;

    // ==============================================================
    //
    // XML parser methods
    //
    // ==============================================================

    @Override
    public final boolean handleStartTag(XmlNode node)
    {
        String nodeName = node.nodeName;

        // A container start empties the stack and then falls through to be pushed, so it becomes
        // the bottom entry of a fresh tree.
        if (nodeName.equalsIgnoreCase("container") == true) {
            elementStack.clear();
        } else if (elementStack.size() > 0) {
            XmlNode parent = elementStack.get(elementStack.size() - 1);
            // Only a rootfile whose immediate parent is rootfiles counts, compared
            // case-insensitively; a rootfile nested any deeper is only pushed.
            if (parent.nodeName.equalsIgnoreCase("rootfiles") == true && nodeName.equalsIgnoreCase("rootfile") == true) {
                String path = node.getAttribute("full-path");
                // The attribute is URL-decoded before it is stored, so result.path holds the
                // decoded path.
                path = FileUtils.urlDecode(path);
                String mediaType = node.getAttribute("media-type");

                // A rootfile with any other media type, or with none, falls through and is pushed
                // like an ordinary element.
                if (mediaType != null && mediaType.equalsIgnoreCase("application/oebps-package+xml") == true) {
                    result.path = path;
                    // The first matching rootfile wins; it is not pushed, and false tells the
                    // caller a result was found.
                    return false;
                }
            }
        } else {
            // Elements before the first container are skipped without being pushed, so the stack
            // stays empty for them.
            return true;
        }

        elementStack.add(node);
        return true;
    }

    @Override
    public final boolean handleEndTag(XmlNode node)
    {
        // Pops one entry per end tag without checking its name; the size check keeps end tags seen
        // before any container from failing.
        if (elementStack.size() > 0) {
            elementStack.remove(elementStack.size() - 1);
        }

        return true;
    }

    @Override
    public final boolean handleText(XmlNode node)
    {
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

        result.append("EPUBContainerAnalyzer [epubConvert=");
        result.append(convert);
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

    public ContainerAnalyzer(EpubContext convert)
    {
        this.convert = convert;
        elementStack = Collections.synchronizedList(new ArrayList<XmlNode>());
        result = new ContainerResult();
    }

    // ------------------------------------------------------------------------------------------------------
    // コンテナ情報（ルートファイルのパス）
    // ------------------------------------------------------------------------------------------------------
    public static final class ContainerResult
    {
        /**
         * Stays null when no rootfile with the package media type has been seen.
         */
        public String path = null;                      // rootfile path
    }
}
