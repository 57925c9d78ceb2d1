/*
 * Mutable record of one image in a book: its source entry name, its renamed file name, its format,
 * its pixel size and its density. JpegPngHeaders.parseImageHeader writes width, height and the dpi
 * fields from JPEG headers. toString lists every field.
 */
package jp.co.dalvozo.epub;

final class ImageData {
    /** 画像フォーマット：BMP */
    public static String FORMAT_BMP = "BMP";
    /** 画像フォーマット：PNG */
    public static String FORMAT_PNG = "PNG";
    /** 画像フォーマット：JPEG */
    public static String FORMAT_JPG = "JPG";
    /** 画像フォーマット：不明 */
    public static String FORMAT_UNKNOWN = "UNKOWN";

    /** この画像は、ページ内で一度でも使われたか？ */
    boolean isUsed = false;
    int index = 0;
    /** 形式に応じた画像ファイル名（例：000001.jpg） */
    String imageFile = null;
    /** 元画像ファイルの登録名（例："OPS/images/hoge.jpg") */
    String imageSrc = null;
    /** 画像の形式（FORMAT_JPGなど） */
    String format = null;
    /**
     * width and height stay 0 until a JPEG frame header is parsed into them.
     */
    int width = 0;
    int height = 0;
    /**
     * Both densities start at 72 and keep that value when parseImageHeader finds no JFIF density
     * segment.
     */
    int dpiX = 72;
    int dpiY = 72;

    public ImageData() {
    }

    @Override
    public final String toString() {
        return "ImageData " +
                "[isUsed="
                + isUsed
                + ", index="
                + index
                + ", imageFile="
                + imageFile
                + ", imageSrc="
                + imageSrc
                + ", format="
                + format
                + ", width="
                + width
                + ", height="
                + height
                + ", dpiX="
                + dpiX
                + ", dpiY="
                + dpiY
                + "]"
        ;
    }
}
