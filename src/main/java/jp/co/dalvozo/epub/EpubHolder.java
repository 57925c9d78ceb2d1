/*
 * Keeps a single EpubContext reference in a final field, fixed at construction.
 */
package jp.co.dalvozo.epub;

public final class EpubHolder {
    public final EpubContext container;

    public EpubHolder(EpubContext container) {
        this.container = container;
    }
}
