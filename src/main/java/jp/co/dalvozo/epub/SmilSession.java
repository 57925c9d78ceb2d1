/*
 * Holds the state for parsing one SMIL file: the native MCCImportSMIL instance, the file path, and
 * a table that gives each audio source a sequential file name. visitor sends each start and end
 * tag to the native parser as an element name plus a flat attribute array, and reports whether the
 * native side returned 1 for that node. close releases the native handle.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.mccimportepub.MCCImportSMIL;
import jp.co.dalvozo.mccimportepub.StringPair;

public final class SmilSession {
    /** SMILのネイティブ解析 */
    public final MCCImportSMIL smil = new MCCImportSMIL();
    /** SMIL解析用 */
    SmilVisitor smilElementParser = null;
    /** 解析用のSMILファイル */
    String filePath = null;
    /** ファイル名変換テーブル */
    Map<String, String> audioFileNames = new HashMap<String, String>();
    /** 初期化済み？ */
    boolean ready = false;
    /** 有効なページindex */
    public int pageIndex = -1;
    private ArrayList<String> _pendingAnchorIds = null;

    final EpubImporter parser;

    public SmilSession(EpubImporter parser) {
        this.parser = parser;
    }

    final XmlHandler visitor = new XmlHandler() {

        @Override
        public final boolean handleText(XmlNode node) {
            return true;
        }

        @Override
        public final boolean handleStartTag(XmlNode node) {
            try {
                // Any exception from rewriteLinks is swallowed, and the tag is still processed.
                parser.rewriteLinks(node);
            } catch (Exception ignore) {}

            final String elementName = node.nodeName;

            // audioのファイル名をリネームする
            if (null != elementName && elementName.equalsIgnoreCase("audio")) {
                String fileName = node.getAttribute("src");
                if (null != fileName) {
                    String newFileName = audioFileNames.get(fileName);
                    if (null == newFileName) {
                        // The first unseen src becomes "000001.dat" and the next "000002.dat"; a
                        // repeated src reuses its entry, so numbering follows first appearance.
                        // Locale.ENGLISH keeps the digits ASCII under any default locale.
                        newFileName = String.format(Locale.ENGLISH, "%06d.dat", 1 + audioFileNames.size());
                        audioFileNames.put(fileName, newFileName);
                    }
                    node.setAttribute("src", newFileName);
                }
            }

            // アクセスするノードの設定
            StringPair[] attributes = EpubImporter.buildTagAttributes(node, null);
            int nodeType = 0;
            // Nothing reaches the native side until filePath is set. Until then nodeType stays 0
            // and the tag is reported as not handled.
            if (null != smil && null != filePath) {
                String[] attrs = null;
                if (null != attributes) {
                    // Attributes are flattened into name/value pairs, so two attributes give {n0,
                    // v0, n1, v1}. With no attributes, null is passed.
                    attrs = new String[attributes.length * 2];
                    for (int i = 0; i < attributes.length; ++i) {
                        int j = i * 2;
                        attrs[j++] = attributes[i].first;
                        attrs[j] = attributes[i].second;
                    }
                }
                // The last argument 1 marks a start tag; handleEndTag passes 0 for the same call.
                nodeType = smil.nativeVisitSMIL(smil.handle, elementName, attrs, 1);
            }

            return 1 == nodeType;
        }

        @Override
        public final boolean handleEndTag(XmlNode node) {

            // アクセスするノードの設定
            StringPair[] attributes = EpubImporter.buildTagAttributes(node, null);
            int nodeType = 0;
            if (null != smil && null != filePath) {
                String[] attrs = null;
                if (null != attributes) {
                    attrs = new String[attributes.length * 2];
                    for (int i = 0; i < attributes.length; ++i) {
                        int j = i * 2;
                        attrs[j++] = attributes[i].first;
                        attrs[j] = attributes[i].second;
                    }
                }
                nodeType = smil.nativeVisitSMIL(smil.handle, node.nodeName, attrs, 0);
            }

            return 1 == nodeType;
        }
    };

    public final void close() {
        if (null == smil) return;

        // Zeroing handle after nativeClose makes repeated close calls do nothing.
        if (0 != smil.handle) {
            smil.nativeClose(smil.handle);
            smil.handle = 0;
        }
    }

}
