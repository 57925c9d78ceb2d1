/*
 * Empty final class that declares no constants or other members.
 */
package jp.co.dalvozo.mccimportepub;

public final class EpubImportConstants {
}
