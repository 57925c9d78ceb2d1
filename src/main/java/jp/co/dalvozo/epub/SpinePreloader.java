package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Reads the stylesheets of every XHTML spine item before conversion, so that the font faces they
 * declare are known to the font registry when fonts are registered.
 */
public final class SpinePreloader {

    private final EpubContext context;
    private final FontRegistry fonts;

    public SpinePreloader(EpubContext context, FontRegistry fonts) {
        this.context = context;
        this.fonts = fonts;
    }

    public final void run() throws Exception {
        ContentAnalyzer.PackageDocument pkg = context.contentInfo.epubContentResult;
        CssCollector collector = new CssCollector(context, fonts);
        for (ContentAnalyzer.PackageDocument.Spine.SpineItemRef ref : pkg.spine.itemRefs) {
            if (context.cancelled) {
                return;
            }
            ContentAnalyzer.PackageDocument.ManifestItem item = pkg.manifest.itemsById.get(ref.idRef);
            if (item == null || !"application/xhtml+xml".equalsIgnoreCase(pkg.manifest.findXhtmlItem(item).mediaType)) {
                continue;
            }
            item = pkg.manifest.findXhtmlItem(item);
            String text = FileUtils.readString(context.fileReader, EpubContext.resolveRelativePath(".", item.href), "UTF-8");
            if (text == null) {
                continue;
            }
            // Stylesheet links resolve against the document being read.
            context.containerInfo.state.docList.add(item.href);
            collector.cssPaths = new LinkedHashSet<String>();
            collector.styleBlocks = new ArrayList<StringBuilder>();
            collector.inHead = false;
            collector.inStyle = false;
            collector.currentStyle = null;
            new SmilVisitor(collector).parse(text, "UTF-8");
            collector.getStylesFrom(item.href);
        }
    }
}
