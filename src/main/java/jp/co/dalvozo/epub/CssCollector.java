/*
 * Scans an XHTML document's head, gathering stylesheet link targets into cssPaths and the text of
 * inline style elements into styleBlocks, and stops parsing when body opens. getStyles joins the
 * loaded external sheets and the inline blocks as they are. getStylesFrom also expands @import
 * rules recursively and hands each sheet, with its path, to the FontRegistry for font-face
 * parsing. cssPaths and styleBlocks are not created here and must be assigned before parsing
 * starts. Both getters stop early once context.cancelled is set and return what they have built so
 * far.
 */
package jp.co.dalvozo.epub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class CssCollector implements XmlHandler {

    /**
     * Supplies the file reader, the importer (containerInfo) used to resolve link hrefs, and the
     * cancelled flag.
     */
    final EpubContext context;
    boolean inHead = false;
    boolean inStyle = false;
    StringBuilder currentStyle = null;
    /**
     * Being a Set, a sheet linked twice is loaded once; iteration order, and so output order,
     * follows the Set implementation assigned.
     */
    Set<String> cssPaths;
    List<StringBuilder> styleBlocks;
    
    private FontRegistry callback;

    public CssCollector(EpubContext context, FontRegistry fontParser) {
        this.context = context;
        callback = fontParser;
    }

    /**
     * path is the chain of sheets from the root to this one; its last entry is the current sheet
     * and its directory is the base for relative imports. Each imported sheet is expanded
     * depth-first before this sheet's own text is appended.
     */
    private void collectStylesheet(
            String stylesheet, StringBuilder stylesOut,
            List<String> path) {
        if (stylesheet == null)
            return;

        String currentPath = path.get(path.size()-1);
        String basePath = new File(currentPath).getParent();
        // A sheet with no parent directory uses an empty base path.
        if (basePath == null)
            basePath = "";
        
        ArrayList<String> imports = 
            CssImportReader.parseImports(stylesheet);
        if (imports != null && imports.size() > 0) {
            for (int i=0, len=imports.size(); i<len; i++) {
                String importPath = FileUtils.combinePath(
                    basePath, imports.get(i));

                // skip imports already on the current chain to avoid cycles
                boolean circular = false;
                // Only the current chain is checked, case-insensitively, so a sheet reached
                // through two separate branches is included twice, while one importing an ancestor
                // is skipped.
                for (String p: path) {
                    if (importPath.equalsIgnoreCase(p)) {
                        circular = true;
                        break;
                    }
                }
                
                // Any exception while resolving or loading an import skips just that import.
                try {
                    String fullPath = EpubContext.resolveRelativePath(
                        ".",
                        importPath);
                    if (!circular) {
                        List<String> newPath = new ArrayList<String>(path);
                        newPath.add(importPath);

                        String sub = CssImportReader.loadText(
                            context.fileReader, fullPath);
                        if (sub != null) {
                            collectStylesheet(sub, stylesOut, newPath);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // The sheet's own text comes after its imports, and its font faces are parsed with its own
        // path as the location.
        stylesOut.append(stylesheet);
        callback.parseFontFaces(stylesheet, currentPath);
    }

    /**
     * Compares full text against every stored block, so identical inline styles are kept once.
     */
    private boolean equalsStyleBlock(String style) {
        for (StringBuilder b : styleBlocks) {
            if (b.toString().contentEquals(style))
                return true;
        }
        return false;
    }

    /**
     * nodeType 2 handles opening link and style tags, 3 closes a style block, and 4, 5, 6 and 9
     * append node text while inside a style element.
     */
    private void handleToken(XmlNode token) {
        EpubImporter importer = context.containerInfo;
        String name = token.nodeName;
        if (token.nodeType == 2) {
            if (name.equalsIgnoreCase("link")) {
                String rel = token.getAttribute("rel");
                String href = token.getAttribute("href");
                String type = token.getAttribute("type");
                href = FileUtils.urlDecode(href);
                // A link counts only when rel is stylesheet and type is text/css or absent; the
                // href is URL-decoded first and resolved against the importer's last document
                // href.
                if (rel != null && href != null &&
                    rel.equalsIgnoreCase("stylesheet") &&
                    (  (type != null && type.equalsIgnoreCase("text/css"))
                    || type == null)) {
                    String full = EpubContext.resolveRelativePath(
                        importer.lastDocHref(), href);
                    cssPaths.add(full);
                }
            } else if (name.equalsIgnoreCase("style")) {
                currentStyle = new StringBuilder();
            }
        } else if (token.nodeType == 3) {
            if (name.equalsIgnoreCase("style") && currentStyle != null) {
                String content = currentStyle.toString();
                // Empty blocks and repeats of a stored block are dropped.
                if (content != null && content.length() > 0 
                        && !equalsStyleBlock(content)) {
                    styleBlocks.add(currentStyle);
                }
                currentStyle = null;
            }
        } else if (   token.nodeType == 4
                   || token.nodeType == 6
                   || token.nodeType == 5
                   || token.nodeType == 9) {
            if (inStyle) {
                String text = token.nodeValue;
                if (text != null && text.length() > 0 && currentStyle != null) {
                    currentStyle.append(text);
                }
            }
        }
    }

    /**
     * External sheets come first, then inline blocks; imports are not followed and sheets that
     * fail to load are skipped silently.
     */
    public final String getStyles() {
        StringBuilder builder = new StringBuilder();
        for(String path : cssPaths) {
            if (context.cancelled)
                break;
            try {
                String fullPath = EpubContext.resolveRelativePath(
                    ".",
                    path);
                String style = CssImportReader.loadText(
                    context.fileReader, fullPath);
                if (style != null)
                    builder.append(style);
            } catch (Exception e) {
            }
        }
        for (StringBuilder b : styleBlocks) {
            if (context.cancelled)
                break;
            builder.append(b);
        }
        return builder.toString();
    }

    /**
     * Each external sheet starts its own import chain; inline blocks use xhtmlPath as their chain
     * root, so their imports resolve from the document's directory.
     */
    public final String getStylesFrom(String xhtmlPath) {
        StringBuilder builder = new StringBuilder();
        for(String path : cssPaths) {
            if (context.cancelled)
                break;
            try {
                String fullPath = EpubContext.resolveRelativePath(
                    ".",
                    path);
                String style = CssImportReader.loadText(
                    context.fileReader, fullPath);
                if (style != null) {
                    List<String> newPath =
                        Collections.synchronizedList(new ArrayList<String>());
                    newPath.add(path);
                    collectStylesheet(style, builder, newPath);
                }
            } catch (Exception e) {
            }
        }
        for (StringBuilder b : styleBlocks) {
            if (context.cancelled)
                break;
            List<String> newPath =
                Collections.synchronizedList(new ArrayList<String>());
            newPath.add(xhtmlPath);
            collectStylesheet(b.toString(), builder, newPath);
        }
        return builder.toString();
    }

    /**
     * Flags are set before handleToken so the opening head and style tags themselves reach it;
     * returning false at body stops parsing.
     */
    @Override
    public final boolean handleStartTag(XmlNode token) {
        String name = token.nodeName;
        boolean result = true;
        if (name.equalsIgnoreCase("head")) {
            inHead = true;
        } else if (name.equalsIgnoreCase("style")) {
            inStyle = true;
        } else if (name.equalsIgnoreCase("body")) {
            result = false;
        }
        if (inHead) {
            handleToken(token);
        }
        return result;
    }

    /**
     * handleToken runs before the flags are cleared, so the closing style tag can still store its
     * block.
     */
    @Override
    public final boolean handleEndTag(XmlNode token) {
        String name = token.nodeName;
        if (inHead) {
            handleToken(token);
            if (name.equalsIgnoreCase("head")) {
                inHead = false;
            } else if (inStyle) {
                if (name.equalsIgnoreCase("style")) {
                    inStyle = false;
                }
            }
        }
        return true;
    }

    /**
     * Only text inside head is passed on.
     */
    @Override
    public final boolean handleText(XmlNode token) {
        if (inHead) {
            handleToken(token);
        }
        return true;
    }

}
