/*
 * Reads image size and density from a JPEG held in a byte array. parseImageHeader checks for
 * JPEG_SOI, then walks the chain of segments. It takes density from a JFIF APP0 segment and width
 * and height from a SOF0 segment, writing each into the ImageData. It returns once two such
 * segments have been read, at the SOS segment, or as soon as the data runs short. copyBytes and
 * readUnsignedValue do the big-endian reads and rely on the caller having checked the range with
 * hasBytes.
 */
package jp.co.dalvozo.epub;

import java.util.Arrays;

final class JpegPngHeaders {
    static byte[] PNG_SIGNATURE = {(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A};
    static String IHDR_TYPE = "IHDR", PHYS_TYPE = "pHYs";
    static byte[] JPEG_SOI = {(byte)0xFF, (byte)0xD8};

    private static byte[] JPEG_APP0 = {(byte)0xFF, (byte)0xE0};
    private static byte[] JFIF_ID = {(byte)0x4A, (byte)0x46, (byte)0x49, (byte)0x46, (byte)0x00};
    private static byte[] JPEG_SOF0 = {(byte)0xFF, (byte)0xC0};
    private static byte[] JPEG_SOS = {(byte)0xFF, (byte)0xDA};
    static byte[] BMP_SIGNATURE = {0x42, 0x4D};

    public JpegPngHeaders() {
        super();
    }

    /**
     * Each byte is masked to 0..255 and shifted in big-endian order, so {0x01, 0x2C} gives 300.
     * The mask stops negative bytes from spreading sign bits.
     */
    private static long bytesToLong(byte[] bytes) {
        long i = 0;
        for (int b = 0; b < bytes.length; b++) {
            i = (i << 8) | (bytes[b] & 0xFF);
        }
        return i;
    }

    /**
     * The arithmetic is done in long, so offset + size cannot overflow. The result is false for a
     * negative offset, a negative size, or a range that ends past the array.
     */
    private static boolean hasBytes(byte[] data, long offset, long size) {
        return offset >= 0 && size >= 0 && offset + size <= data.length;
    }

    static void parseImageHeader(byte[] data, ImageData imageInfo) {
        long length = data.length;

        // only JPEG data is parsed
        if (!hasBytes(data, 0, 2) || !Arrays.equals(copyBytes(data, 0, 2), JPEG_SOI)) return;

        // At the top of each pass, offset points at a marker. The 4-byte check covers the 2-byte
        // marker and the 2-byte segment length. That length counts its own 2 bytes but not the
        // marker.
        int count = 0;
        long offset = 2;
        while (offset < length) {
            if (!hasBytes(data, offset, 4)) return;
            byte[] marker = copyBytes(data, offset, 2);
            offset += 2;
            int size = (int) readUnsignedValue(data, offset, 2);
            boolean stop = false;

            // For an unrecognised marker, offset is still at the length field, so adding size
            // lands on the next marker. The APP0 and SOF0 branches move past the fields they read
            // and subtract those bytes from size, which reaches the same place.
            if (Arrays.equals(marker, JPEG_APP0)) {
                offset += 2;

                if (!hasBytes(data, offset, 5)) return;
                byte[] jfifId = copyBytes(data, offset, 5);
                offset += 5;
                if (Arrays.equals(jfifId, JFIF_ID)) {
                    // These 7 bytes are the version (2), the unit (1) and the two densities (2
                    // each).
                    if (!hasBytes(data, offset, 7)) return;
                    offset += 2; // version: major/minor

                    int unit = (int) readUnsignedValue(data, offset, 1);
                    offset += 1;
                    int dpiX = (int) readUnsignedValue(data, offset, 2);
                    offset += 2;
                    int dpiY = (int) readUnsignedValue(data, offset, 2);
                    offset += 2;
                    switch (unit) {
                        case 1:
                            // dots per inch
                            break;
                        case 2: {
                            // dots per centimeter -> dots per inch
                            float inchPerCm = 0.39370078f;
                            // The compound division truncates: 118 dots per cm / 0.39370078 ≈
                            // 299.7, stored as 299. Units other than 1 or 2 keep the raw values.
                            dpiY /= inchPerCm;
                            dpiX /= inchPerCm;
                            break;
                        }
                        default:
                            // unknown
                            break;
                    }
                    imageInfo.dpiX = dpiX;
                    imageInfo.dpiY = dpiY;

                    offset += 2; // thumbnail: x, y
                    // Example: a JFIF APP0 with length 16 and no thumbnail leaves size 0, so
                    // offset already sits on the next marker.
                    size -= 16; // 2(size value itself) + 5(JFIF) + 2(version) + 1(unit) + 2(density x) + 2(density y) + 2(thumbnail x,y)
                    if (size < 0) return;
                    offset += size;

                    count++;
                } else {
                    size -= 7; // 2(size value itself) + 5(identifier)
                    if (size < 0) return;
                    offset += size;
                }
            } else if (Arrays.equals(marker, JPEG_SOF0)) {
                if (!hasBytes(data, offset, 7)) return;
                // offset was left at the length field, so skipping 3 bytes passes the length and
                // the precision byte.
                offset += 3; // size: (marker size)2 + precision: 1

                int height = (int) readUnsignedValue(data, offset, 2);
                offset += 2;
                int width = (int) readUnsignedValue(data, offset, 2);
                offset += 2;

                imageInfo.width = width;
                imageInfo.height = height;

                offset += 1; // components number
                // Example: a frame with 3 components has length 8 + 3×3 = 17, so 9 bytes of
                // component data are skipped.
                size -= 8; // 2(size value itself) + 1(precision) + 2(height) + 2(width) + 1(components number)
                if (size < 0) return;
                offset += size;

                count++;
            } else if (Arrays.equals(marker, JPEG_SOS)) {
                stop = true;
            } else {
                // other segments are skipped by their size
                offset += size;
            }

            // Values already written into imageInfo stay there whichever exit is taken.
            if (count == 2 || stop) {
                return;
            }
        }
    }

    /**
     * There is no bounds check here; an out-of-range offset or size throws, so callers must check
     * with hasBytes first.
     */
    static byte[] copyBytes(byte[] data, long offset, long size) {
        int startPosition = (int) (0 + offset);
        int bytesToCopy = (int) size;
        byte[] bytes = new byte[bytesToCopy];
        for (int i = 0; i < bytesToCopy; i++) {
            bytes[i] = data[startPosition + i];
        }
        return bytes;
    }

    static long readUnsignedValue(byte[] data, long offset, long size) {
        byte[] bytes = copyBytes(data, offset, size);
        return bytesToLong(bytes);
    }
}
