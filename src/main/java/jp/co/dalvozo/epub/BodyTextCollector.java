/*
 * Collects output for the part of an XHTML document between the html and body tags by passing each
 * tag there to the importer's preProcessTag and appending whatever string it returns to output.
 * Two flags move through the states in order: outside html, inside html, inside body, then back
 * out as the closing tags arrive. The target, output and baseDir fields start null and must be
 * assigned before parsing, since processed tags read target.returnValue and output.length(). Text
 * nodes are not collected here.
 */
package jp.co.dalvozo.epub;

import jp.co.dalvozo.mccimportepub.PageLayoutState;

final class BodyTextCollector implements XmlHandler {
	
    private final EpubContext.ConvertOptions options;
    private final EpubImporter importer;
    
    /**
     * Shared with preProcessTag; after each processed tag its returnValue decides whether parsing
     * continues, and startProc is reset to false.
     */
    PageLayoutState target = null;
    String baseDir = null;
    boolean inHtml = false;
    boolean inBody = false;
    StringBuilder output = null;
    
    public BodyTextCollector(
        EpubImporter importer, EpubContext.ConvertOptions options) {
        this.importer = importer;
        this.options = options;
    }

    /**
     * The html and body opening tags are processed themselves, as is every tag inside body; tags
     * before html, or inside html but outside body, return true without being processed.
     */
    @Override
    public final boolean handleStartTag(XmlNode token) {
        String tag = token.nodeName;
        boolean processed = false;
        if (inBody) {
            processed = true;
        } else {
            if (inHtml) {
                if (tag.equalsIgnoreCase("body")) {
                    processed = inBody = true;
                }
            } else {
                if (tag.equalsIgnoreCase("html")) {
                    processed = inHtml = true;
                }
            }
        }
        if (processed) {
            String s = importer.preProcessTag(
                token, target, 1);
            if (s != null && s.length() > 0) {
                // The link is recorded at the current output length, before appending, so it marks
                // where this tag's text begins. This happens only when a link map path is set.
                if (options.linkMapPath != null)
                    importer.addPendingLink(baseDir, token, output.length());
            }
            if (s != null)
                output.append(s);

            boolean rc = target.returnValue == 1;
            target.startProc = false;

            return rc;
        }
        return true;
    }

    @Override
    public final boolean handleEndTag(XmlNode token) {
        // The closing body tag is still processed because inBody is true when it arrives; after
        // it, only the closing html tag is processed.
        String tag = token.nodeName;

        boolean processed = false;
        if (inBody) {
            processed = true;
            if (tag.equalsIgnoreCase("body")) {
                inBody = false;
            }
        } else if (inHtml) {
            if (tag.equalsIgnoreCase("html")) {
                processed = true;
                inHtml = false;
            }
        }
        if (processed) {
            // 出力テキストに追加
            String s = importer.preProcessTag(
                token, target, 0);
            if (s != null && s.length() > 0) {
                if (options.linkMapPath != null)
                    importer.addPendingLink(baseDir, token, output.length());
            }
            if (s != null)
                output.append(s);
            
            boolean rc = target.returnValue == 1;
            target.startProc = false;

            return rc;
        }

        return true;
    }

    /**
     * Text nodes are ignored and parsing always continues.
     */
    @Override
    public final boolean handleText(XmlNode token) {
        return true;
    }

}
