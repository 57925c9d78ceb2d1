/*
 * Collects footnote bodies from a stream of EPUB elements. startElement opens a Footnote when it
 * meets an element whose epub:type is "footnote" and that has an id. Text then arrives through
 * appendText and is joined in textBuilder. endElement closes the entry once the element depth
 * drops back to zero and adds it to footnotes. prepareFootnote saves the parser's current text so
 * that startElement for the same node can put it at the head of the new footnote. Only one
 * footnote is open at a time, so a footnote element inside another is handled as plain content of
 * the outer one.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.List;

public final class FootnoteCollector {
    /**
     * One collected footnote. The constructor sets kind to 1 and title and titleKana to whatever
     * it is given. endElement fills text; start and end stay -1 until something assigns them.
     */
    public static final class Footnote {
        public final String label;
        public final String name;
        public final String title;
        public final String titleKana;     // titleに対応するよみがなデータ
        public final int kind;
        public String text;    // Footnote以下のテキストノード全連結文字列（このエントリのstart～end）
        public int start = -1; // テキストポインタ開始値
        public int end = -1;   // テキストポインタ終了値

        public Footnote(String refid, String id, String anchortitle, String anchortitlekana) {
            this.label = refid;
            this.name = id;
            this.title = anchortitle;
            this.titleKana = anchortitlekana;
            this.kind = 1;
        }

        @Override
        public final String toString() {
            return "[label="
                    + label
                    + ", name="
                    + name
                    + ", title="
                    + title
                    + ", titlekana="
                    + titleKana
                    + ", text="
                    + text
                    + ", start="
                    + start
                    + ", end="
                    + end
                    + "]"
            ;
        }
    }

    /** 集めた脚注 */
    List<Footnote> footnotes = new ArrayList<Footnote>();
    /** 脚注が説明するテキストの開始位置 */
    public int startPos = -1;
    /** 脚注が説明するテキストの終了位置 */
    public int endPos = -1;

    /** ＩＤ生成用プレフィックス */
    String idPrefix = null;

    /** 収集中の脚注インスタンス */
    private Footnote current = null;
    /** 収集中の脚注の内容（テキスト全連結文字列） */
    private StringBuilder textBuilder = null;
    /** 収集中にテキストデータが入った場合に先読みを行う */
    private String pendingText = null;
    /** 脚注内の最初のBrを省略する */
    private boolean skippedBr = false;
    /** 収集中の脚注の要素の深さ */
    private int depth = 0;

    public FootnoteCollector() {
    }

    public final int count() {
        return footnotes.size();
    }

    public final void prepareFootnote(XmlNode node, EpubImporter parser) {

        // pendingText is cleared on every call, so text saved for an earlier node that never
        // opened a footnote is not carried to a later one.
        this.pendingText = null;

        // Nothing is saved while a footnote is already open, because a nested footnote element
        // does not start a new entry.
        if (null != current) return;

        // 脚注情報の収集開始
        final String epubType = node.getAttribute("epub:type");
        if (null != epubType && epubType.equals("footnote")) {
            final String id = node.getAttribute("id");
            // The text is kept aside rather than appended here, because textBuilder does not exist
            // until startElement creates the footnote.
            if (null != id) {
                // 現在のテキストを退避しておく
                this.pendingText = parser.currentText();
            }
        }

        return;
    }

    public final void startElement(XmlNode node) {

        // 脚注情報の収集開始
        if (null == current) {
            final String epubType = node.getAttribute("epub:type");
            if (null != epubType && epubType.equals("footnote")) {
                final String id = node.getAttribute("id");
                if (null != id) {
                    // The label joins idPrefix and id with an underscore: prefix "ch1" and id
                    // "fn3" give "ch1_fn3". If idPrefix was never set, the prefix part is the text
                    // "null".
                    final String label = String.format("%s_%s", idPrefix, id);
                    current = new Footnote(
                            label,
                            id,
                            "",
                            ""
                    );
                    textBuilder = new StringBuilder();
                    skippedBr = false;
                    // depth is reset to 0 and then raised below, so the footnote element itself
                    // counts as depth 1.
                    depth = 0;

                    // 退避していたテキストデータがある場合はここで処理する
                    if (null != pendingText) {
                        appendText(pendingText, false);
                        pendingText = null;
                    }
                }
            }
        }

        // Every element started while a footnote is open raises depth, including the footnote
        // element itself; endElement lowers it again.
        if (null != current) {
            ++depth;
        }
    }

    public final void endElement(EpubImporter parser) {

        if (null == current) return;

        // Example: the footnote element makes depth 1 and a child span makes it 2. The span's end
        // brings depth back to 1 and returns early. The footnote's end reaches 0 and finishes the
        // entry.
        --depth;
        if (0 < depth) return;

        // takeText pulls whatever text the parser still holds, so text after the last child
        // element also ends up in the footnote.
        final String text = parser.takeText();
        if (null != text) {
            appendText(text, false);
        }
        current.text = textBuilder.toString();
        footnotes.add(current);
        current = null;
        // With textBuilder cleared, appendText does nothing until the next footnote opens, so text
        // outside footnotes is dropped.
        textBuilder = null;
    }

    public final void appendText(String text, boolean lineBreak) {
        if (null != textBuilder) {

            // Only the first line-break text inside a footnote has "<BR />" removed. skippedBr
            // then stays true, so later breaks in the same footnote are kept.
            if (lineBreak) {
                // 脚注では最初の<br />は表示しない
                if (!skippedBr) {
                    text = text.replace("<BR />", "");
                }
                skippedBr = true;
            }

            textBuilder.append(text);
        }
    }

    // テキストポインタの開始値と終了値が設定済みか
    public final boolean hasPositions() {
        // Both positions must be non-negative; either one still at its initial -1 gives false.
        return (0 <= startPos && 0 <= endPos);
    }
}
