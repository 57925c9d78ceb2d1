/*
 * Reads a font resource from a content source and decodes its sfnt header, its table directory and
 * a caller-chosen set of tables into a FontFile tree made of plain public fields. analyze loads
 * the bytes, creates the FontFile and passes control to parseFontTables. That method checks the
 * four-byte signature, fills tableDirectoryMap with the directory entries keyed by tag, and then
 * calls one reader for each bit set in kind. Each table reader finds its table by tag in that
 * shared map and returns null when the tag is absent. It then walks fixed big-endian fields
 * through readUnsigned, which slices with bounds checks and builds numbers with bytesToLong. Name
 * strings are decoded with charsets taken from the static MacEncodingTable, and each parsed
 * structure records in tableLength how many bytes its reader consumed.
 */
package jp.co.dalvozo.epub;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import jp.co.dalvozo.mcbook.content.ContentSource;

/**
 * Holds the FontFile that the current analyze call is building, so an instance serves one call at
 * a time. Within a call, the table readers run only after parseFontTables has filled the directory
 * map they look tables up in.
 */
final class FontReader {

	/**
	 * Shared by every instance and read by the static readNameRecord. The constructor creates it
	 * once, before any instance can reach readNameRecord through getNameTable.
	 */
	public static MacEncodingTable		macEncodingTable;
	/**
	 * FontFile being built by the current analyze call. Table readers declare a local variable
	 * also named result for the table they build, so they reach this field as this.result.
	 */
	private FontFile					result;

	public FontReader() {
		// Created on the first construction and then reused by every later instance.
		if (macEncodingTable == null) {
			macEncodingTable = new MacEncodingTable();
		}
		result = null;
	}

	/**
	 * Decodes length bytes starting at rstart + rbias. A null charset yields null rather than a
	 * string, and "java" in any case selects the platform default charset. An unknown charset name
	 * throws UnsupportedEncodingException, and a range outside src throws from sliceBytes.
	 */
	private static String readString(byte[] src, long rstart, long rbias,
			long length, String charset) throws UnsupportedEncodingException {

		byte[] theBytes = FontReader.sliceBytes(src, rstart, rbias, length);

		String result = null;
		if (charset != null) {
			if (charset.equalsIgnoreCase("java")) {
				result = new String(theBytes);
			} else {
				result = new String(theBytes, charset);
			}
		}

		return result;
	}

	/**
	 * Reads only the cmap header and its encoding records, not the subtables their offsets point
	 * to, and returns null when the directory has no cmap entry. tableLength counts the 4-byte
	 * header plus 8 bytes per record, so numTables 3 gives 28.
	 */
	private FontFile.CmapTable readCmapTable(byte[] src) {
		FontFile.CmapTable result = null;
		FontFile.TableDirectoryEntry table = this.result.tableDirectoryMap
				.get("cmap");

		if (table == null) {
			return null;
		}

		result = new FontFile.CmapTable();

		// 0 [2] -- version
		// 2 [2] -- numTables : Number of encoding tables that follow.
		// 4 [X] -- Array of Tables. {CmapEncodingRecord:8}

		long rstart = 0;
		long r_version = table.offset + rstart;
		result.version = (int) FontReader.readUnsigned(src, r_version, 2);

		long r_numTables = r_version + 2;
		result.numTables = (int) FontReader
				.readUnsigned(src, r_numTables, 2);

		long rtemp = r_numTables + 2;
		for (int index = 0; index < result.numTables; ++index) {
			FontFile.CmapTable.CmapEncodingRecord cmapEncodingRecord = new FontFile.CmapTable.CmapEncodingRecord();
			{
				// 0 [2] -- platformID : Platform Identifier
				// 2 [2] -- encodingID : Platform encoding
				// 4 [4] -- offset

				long r_platformID = rtemp;
				cmapEncodingRecord.platformID = (int) FontReader
						.readUnsigned(src, r_platformID, 2);

				long r_encodingID = r_platformID + 2;
				cmapEncodingRecord.encodingID = (int) FontReader
						.readUnsigned(src, r_encodingID, 2);

				long r_offset = r_encodingID + 2;
				cmapEncodingRecord.offset = (int) FontReader
						.readUnsigned(src, r_offset, 4);

				// Always 8, because the record spans from rtemp to the end of its 4-byte offset
				// field. The loop then advances the cursor by this amount to reach the next
				// record.
				cmapEncodingRecord.tableLength = (int) ((r_offset + 4) - rtemp);
			}

			// recordsByPlatform is a sorted map, so platforms come out in ascending ID order while
			// the records of one platform keep their file order.
			if (result.recordsByPlatform
					.get(cmapEncodingRecord.platformID) == null) {
				List<FontFile.CmapTable.CmapEncodingRecord> nameRecordList = Collections
						.synchronizedList(new ArrayList<FontFile.CmapTable.CmapEncodingRecord>());
				result.recordsByPlatform.put(
						cmapEncodingRecord.platformID, nameRecordList);
			}

			result.recordsByPlatform
					.get(cmapEncodingRecord.platformID).add(
							cmapEncodingRecord);

			rtemp += cmapEncodingRecord.tableLength;
		}

		result.tableLength = (int) (rtemp - r_version);

		return result;
	}

	/**
	 * Decodes one 12-byte name record at base together with its string, which lives at
	 * stringStorageBase plus the record's offset. Example: a storage base of 1078 and an offset of
	 * 20 read length bytes starting at 1098. tableLength is always 12, so the caller can step to
	 * the next record whatever the string length is.
	 */
	private static FontFile.NameTable.NameRecord readNameRecord(byte[] src,
			long base, long stringStorageBase) {

		FontFile.NameTable.NameRecord result = new FontFile.NameTable.NameRecord();

		// 0 [2] -- platform ID
		// 2 [2] -- platform-specific encoding ID
		// 4 [2] -- language ID
		// 6 [2] -- name ID
		// 8 [2] -- string length
		// 10 [2] -- string offset

		long r_platformID = base + 0;
		result.platformID = (int) FontReader.readUnsigned(src,
				r_platformID, 2);

		long r_encodingID = r_platformID + 2;
		result.encodingID = (int) FontReader.readUnsigned(src,
				r_encodingID, 2);

		long r_languageID = r_encodingID + 2;
		result.languageID = (int) FontReader.readUnsigned(src,
				r_languageID, 2);

		long r_nameID = r_languageID + 2;
		result.nameID = (int) FontReader.readUnsigned(src, r_nameID,
				2);

		long r_length = r_nameID + 2;
		result.length = (int) FontReader.readUnsigned(src, r_length, 2);

		long r_offset = r_length + 2;
		result.offset = (int) FontReader.readUnsigned(src, r_offset, 2);
		{
			long t_rstart = result.offset;
			long t_length = result.length;

			try {

				String String_forEncodingID = null;
				String[] strs_forId = null;

				// the charset name is the third entry of the platform's encoding table
				if (result.platformID == 0) {
					strs_forId = macEncodingTable.unicodeNames
							.get(result.encodingID);
				} else if (result.platformID == 1) {
					strs_forId = macEncodingTable.macNames
							.get(result.encodingID);
				} else if (result.platformID == 2) {
					strs_forId = macEncodingTable.isoNames
							.get(result.encodingID);
				} else if (result.platformID == 3) {
					strs_forId = macEncodingTable.windowsNames
							.get(result.encodingID);
				}

				// An entry shorter than three, or one whose third entry reads "null" in any case,
				// leaves the charset null. readString then returns null, and getNameTable drops
				// the record.
				if ((strs_forId != null) && (strs_forId.length >= 3)) {
					if (strs_forId[2].equalsIgnoreCase("null") == false) {

						String_forEncodingID = strs_forId[2];
					}
				}

				result.nameValue = FontReader
						.readString(src, stringStorageBase, t_rstart,
								t_length, String_forEncodingID);

			} catch (Exception e) {
				result.nameValue = null;
			}
		}

		result.tableLength = (int) ((r_offset + 2) - base);

		return result;
	}

	/**
	 * Accepts only the OTTO signature; every other signature throws, after setting fontFileFormat
	 * where that signature has a code. It then reads the 12-byte offset table at the start of the
	 * file and one 16-byte directory entry per table, so entry i begins at 12 + 16 * i. Finally it
	 * calls the readers selected by kind bits: 0x01 name, 0x02 post, 0x04 cmap, 0x08 head, 0x10
	 * hhea, 0x20 hmtx, 0x40 maxp. Any other bits are ignored.
	 */
	private void parseFontTables(byte[] src, int kind) throws Exception {
		FontFile.OffsetTable offsetTable = new FontFile.OffsetTable();

		byte[] offsetTable0_sfntVersion = FontReader.sliceBytes(src, 0, 0,
				4);

		// Compares the signature as a big-endian 32-bit number: the bytes 00 01 00 00 give 65536,
		// which is 0x00010000.
		if (FontReader.bytesToLong(offsetTable0_sfntVersion) == 0x00010000) {

			// 0x00010000 -- TrueType Font

			if (this.result.fontFile.toLowerCase().lastIndexOf(".ttf") != -1) {
				this.result.fontFileFormat = 1;
				throw new Exception(String.format(
						"Not supported fontfile kind. - [%s]",
						FontReader.toHex(offsetTable0_sfntVersion)));
			}

			{
				this.result.fontFileFormat = 2;
				throw new Exception(String.format(
						"Not supported fontfile kind. - [%s]",
						FontReader.toHex(offsetTable0_sfntVersion)));
			}
		}

		String fontFileSignature = null;
		try {
			// ISO-8859-1 maps each byte to exactly one char, so the four signature bytes become a
			// four-char string that can be compared with OTTO and ttcf.
			fontFileSignature = new String(offsetTable0_sfntVersion,
					"ISO-8859-1");
		} catch (Exception e) {
			fontFileSignature = new String(offsetTable0_sfntVersion);
		}

		// The match ignores case, so a lowercase otto signature is accepted too.
		if (fontFileSignature.equalsIgnoreCase("OTTO")) {

			// OTTO -- OpenType with CFF Font

			this.result.fontFileFormat = 3;
		} else if (fontFileSignature.equalsIgnoreCase("ttcf")) {

			// ttcf -- TrueTypeCollections

			this.result.fontFileFormat = 4;
			throw new Exception(String.format(
					"Not supported fontfile kind. - [%s]",
					FontReader.toHex(offsetTable0_sfntVersion)));
		} else {

			// OTHER -- UNKNOWN

			throw new Exception(String.format(
					"Invalid fontfile kind. - [%s]",
					FontReader.toHex(offsetTable0_sfntVersion)));
		}

		// The offset table sits at byte 0, and every field below is read relative to this base.
		long offsetTable1_table_directory_base = 0;
		{
			// 0 [4] -- sfnt version. 0x00010000 or 0x4F54544F
			// ('OTTO')
			// 4 [2] -- number of tables
			// 6 [2] -- searchRange
			// 8 [2] -- entrySelector
			// 10 [2] -- rangeShift

			offsetTable.sfntVersion = (int) FontReader.readUnsigned(
					src, 0 + offsetTable1_table_directory_base, 4);
			offsetTable.numTables = (int) FontReader.readUnsigned(
					src, 4 + offsetTable1_table_directory_base, 2);

			offsetTable.searchRange = (int) FontReader.readUnsigned(
					src, 6 + offsetTable1_table_directory_base, 2);

			offsetTable.entrySelector = (int) FontReader.readUnsigned(
					src, 8 + offsetTable1_table_directory_base, 2);

			offsetTable.rangeShift = (int) FontReader.readUnsigned(
					src, 10 + offsetTable1_table_directory_base, 2);

			// Fixed size of the offset table; the directory starts right after it.
			offsetTable.tableLength = 12;

			this.result.offsetTable = offsetTable;
		}

		long offsetTable1_rtemp = offsetTable1_table_directory_base
				+ offsetTable.tableLength;
		for (int index = 0; index < offsetTable.numTables; ++index) {
			long rstart = offsetTable1_rtemp;

			// 0 [4] -- tag (chars)
			// 4 [4] -- checkSum
			// 8 [4] -- Offset from beginning of TrueType font file.
			// 12 [4] -- Length of this table.

			FontFile.TableDirectoryEntry tableDirectoryEntry = new FontFile.TableDirectoryEntry();

			long r_tag = rstart + 0;
			// Tags are four bytes read as ISO-8859-1, so each byte becomes one char and the tag
			// matches keys such as cmap or hhea used by the readers.
			tableDirectoryEntry.tag = FontReader.readString(src, 0,
					r_tag, 4, "ISO-8859-1");

			long r_checksum = r_tag + 4;
			tableDirectoryEntry.checksum = FontReader.readUnsigned(
					src, r_checksum, 4);

			long r_offset = r_checksum + 4;
			tableDirectoryEntry.offset = (int) FontReader.readUnsigned(
					src, r_offset, 4);

			long r_length = r_offset + 4;
			tableDirectoryEntry.length = (int) FontReader.readUnsigned(
					src, r_length, 4);

			rstart += 4 + 4 + 4 + 4;

			// Always 16, the size of one directory entry; the outer cursor advances by this
			// amount.
			tableDirectoryEntry.tableLength = (int) (rstart - offsetTable1_rtemp);

			// Keyed by tag. A repeated tag replaces the earlier entry's value but keeps its first
			// position in the LinkedHashMap.
			this.result.tableDirectoryMap.put(tableDirectoryEntry.tag,
					tableDirectoryEntry);
			offsetTable1_rtemp += tableDirectoryEntry.tableLength;
		}

		// name
		if ((kind & 0x01) != 0) {
			// Every step from here on needs the directory map to be complete, since each reader
			// looks its table up there.
			this.result.nameTable = getNameTable(src);
		}

		// cmap
		if ((kind & 0x04) != 0) {
			this.result.cmapTable = readCmapTable(src);
		}

		// head
		if ((kind & 0x08) != 0) {
			this.result.headTable = getFontHeader(src);
		}

		// maxp, also needed by hmtx
		if (((kind & 0x40) != 0)
				|| ((kind & 0x20) != 0)) {
			this.result.maxpTable = getMaximumProfile(src);
		}

		// hhea, also needed by hmtx
		if (((kind & 0x10) != 0)
				|| ((kind & 0x20) != 0)) {
			this.result.hheaTable = getHorizontalHeader(src);
		}

		// hmtx
		if ((kind & 0x20) != 0) {
			this.result.hmtxTable = readHmtx(src);
		}

		// post
		if ((kind & 0x02) != 0) {
			this.result.postTable = getPostTable(src);
		}
	}

	/**
	 * Reads only the fixed 32-byte post header, so tableLength is always 32; returns null when
	 * post is absent.
	 */
	private FontFile.PostTable getPostTable(byte[] src) {
		FontFile.PostTable result = null;
		FontFile.TableDirectoryEntry table = this.result.tableDirectoryMap
				.get("post");

		if (table == null) {
			return null;
		}

		result = new FontFile.PostTable();

		// 0 [4] -- version
		// 4 [4] -- italicAngle
		// 8 [2] -- underlinePosition
		// 10 [2] -- underlineThickness
		// 12 [4] -- isFixedPitch
		// 16 [4] -- minMemType42
		// 20 [4] -- maxMemType42
		// 24 [4] -- minMemType1
		// 28 [4] -- maxMemType1

		long rstart = 0;
		long r_version = table.offset + rstart;
		// version and italicAngle keep their raw 32-bit patterns. A 4-byte value with the top bit
		// set turns negative when cast to int, so 0xFFFF0000 becomes -65536.
		result.version = (int) FontReader.readUnsigned(src, r_version,
				4);

		long r_italicAngle = r_version + 4;
		result.italicAngle = (int) FontReader.readUnsigned(src,
				r_italicAngle, 4);

		long r_underlinePosition = r_italicAngle + 4;
		// Casting the unsigned 2-byte value to short restores its sign, so 0xFF9C becomes -100.
		result.underlinePosition = (short) FontReader.readUnsigned(
				src, r_underlinePosition, 2);

		long r_underlineThickness = r_underlinePosition + 2;
		result.underlineThickness = (short) FontReader.readUnsigned(
				src, r_underlineThickness, 2);

		long r_isFixedPitch = r_underlineThickness + 2;
		// Unsigned 4-byte values stored in longs stay non-negative, up to 4294967295.
		result.isFixedPitch = FontReader.readUnsigned(src,
				r_isFixedPitch, 4);

		long r_minMemType42 = r_isFixedPitch + 4;
		result.minMemType42 = FontReader.readUnsigned(src,
				r_minMemType42, 4);

		long r_maxMemType42 = r_minMemType42 + 4;
		result.maxMemType42 = FontReader.readUnsigned(src,
				r_maxMemType42, 4);

		long r_minMemType1 = r_maxMemType42 + 4;
		result.minMemType1 = FontReader.readUnsigned(src,
				r_minMemType1, 4);

		long r_maxMemType1 = r_minMemType1 + 4;
		result.maxMemType1 = FontReader.readUnsigned(src,
				r_maxMemType1, 4);

		result.tableLength = (int) ((r_maxMemType1 + 4) - r_version);

		return result;
	}

	/**
	 * Reads the 36-byte hhea table, so tableLength is always 36. The numberOfHMetrics value read
	 * at the end sets the size of the paired array in readHmtx.
	 */
	private FontFile.HorizontalHeader getHorizontalHeader(byte[] src) {
		FontFile.HorizontalHeader result = null;
		FontFile.TableDirectoryEntry table = this.result.tableDirectoryMap
				.get("hhea");

		if (table == null) {
			return null;
		}

		result = new FontFile.HorizontalHeader();

		// 0 [4] -- version
		// 4 -- ascender
		// 6 -- descender
		// 8 -- lineGap
		// 10 -- advanceWidthMax
		// 12 -- minLeftSideBearing
		// 14 -- minRightSideBearing
		// 16 -- xMaxExtent
		// 18 -- caretSlopeRise
		// 20 -- caretSlopeRun
		// 22 -- caretOffset
		// 24 -- (reserved)
		// 26 -- (reserved)
		// 28 -- (reserved)
		// 30 -- (reserved)
		// 32 -- metricDataFormat
		// 34 -- numberOfHMetrics

		long rstart = 0;
		long r_version = table.offset + rstart;
		result.version = (int) FontReader.readUnsigned(src, r_version,
				4);

		long r_ascender = r_version + 4;
		result.ascender = (short) FontReader.readUnsigned(src,
				r_ascender, 2);

		long r_descender = r_ascender + 2;
		result.descender = (short) FontReader.readUnsigned(src,
				r_descender, 2);

		long r_lineGap = r_descender + 2;
		result.lineGap = (short) FontReader.readUnsigned(src,
				r_lineGap, 2);

		long r_advanceWidthMax = r_lineGap + 2;
		// advanceWidthMax is kept unsigned in an int, so 0xFFFF stays 65535, while the
		// neighbouring metrics are cast to short and become signed.
		result.advanceWidthMax = (int) FontReader.readUnsigned(src,
				r_advanceWidthMax, 2);

		long r_minLeftSideBearing = r_advanceWidthMax + 2;
		result.minLeftSideBearing = (short) FontReader
				.readUnsigned(src, r_minLeftSideBearing, 2);

		long r_minRightSideBearing = r_minLeftSideBearing + 2;
		result.minRightSideBearing = (short) FontReader
				.readUnsigned(src, r_minRightSideBearing, 2);

		long r_xMaxExtent = r_minRightSideBearing + 2;
		result.xMaxExtent = (short) FontReader.readUnsigned(src,
				r_xMaxExtent, 2);

		long r_caretSlopeRise = r_xMaxExtent + 2;
		result.caretSlopeRise = (short) FontReader.readUnsigned(
				src, r_caretSlopeRise, 2);

		long r_caretSlopeRun = r_caretSlopeRise + 2;
		result.caretSlopeRun = (short) FontReader.readUnsigned(
				src, r_caretSlopeRun, 2);

		long r_caretOffset = r_caretSlopeRun + 2;
		result.caretOffset = (short) FontReader.readUnsigned(src,
				r_caretOffset, 2);

		// The four reserved fields are skipped but still counted as 8 bytes, which puts
		// metricDataFormat at offset 32 and numberOfHMetrics at 34.
		long r_reserved0 = r_caretOffset + 2;
		long r_reserved1 = r_reserved0 + 2;
		long r_reserved2 = r_reserved1 + 2;
		long r_reserved3 = r_reserved2 + 2;

		long r_metricDataFormat = r_reserved3 + 2;
		result.metricDataFormat = (short) FontReader.readUnsigned(
				src, r_metricDataFormat, 2);

		long r_numberOfHMetrics = r_metricDataFormat + 2;
		result.numberOfHMetrics = (int) FontReader.readUnsigned(src,
				r_numberOfHMetrics, 2);

		result.tableLength = (int) ((r_numberOfHMetrics + 2) - r_version);

		return result;
	}

	/**
	 * How much of maxp is read depends on its version. 0x00005000 gives only numGlyphs and a
	 * tableLength of 6, and 0x00010000 gives all thirteen further fields and a tableLength of 32.
	 * Any other version is handled like 0x00005000 and leaves the remaining fields at 0.
	 */
	private FontFile.MaximumProfile getMaximumProfile(byte[] src) {
		FontFile.MaximumProfile result = null;
		FontFile.TableDirectoryEntry table = this.result.tableDirectoryMap
				.get("maxp");

		if (table == null) {
			return null;
		}

		result = new FontFile.MaximumProfile();

		// 0 [4] -- version
		// 4 [2] -- num glyphs
		// 6 [2] -- max points
		// 8 [2] -- max contours
		// 10 [2] -- max composite points
		// 12 [2] -- max composite contours
		// 14 [2] -- max zones
		// 16 [2] -- max twilight points
		// 18 [2] -- max storage
		// 20 [2] -- max function defs
		// 22 [2] -- max instruction defs
		// 24 [2] -- max stack elements
		// 26 [2] -- max size of instructions
		// 28 [2] -- max component elements
		// 30 [2] -- max component depth

		long rstart = 0;
		long r_version = table.offset + rstart;
		result.version = (int) FontReader.readUnsigned(src, r_version,
				4);

		long r_numGlyphs = r_version + 4;
		result.numGlyphs = (int) FontReader.readUnsigned(src,
				r_numGlyphs, 2);

		long r_ptr = r_numGlyphs + 2;

		if (result.version == 0x00005000) {

			// 0.5 [4] -- Table version number 0x00005000 for
			// version 0.5

			result.tableLength = (int) (r_ptr - r_version);

			return result;
		} else if (result.version == 0x00010000) {

			// 1.0 [4] -- Table version number 0x00010000 for
			// version 1.0

			long r_maxPoints = r_ptr;
			result.maxPoints = (int) FontReader.readUnsigned(src,
					r_maxPoints, 2);

			long r_maxContours = r_maxPoints + 2;
			result.maxContours = (int) FontReader.readUnsigned(src,
					r_maxContours, 2);

			long r_maxComponentPoints = r_maxContours + 2;
			result.maxCompositePoints = (int) FontReader
					.readUnsigned(src, r_maxComponentPoints, 2);

			long r_maxComponentContours = r_maxComponentPoints + 2;
			result.maxCompositeContours = (int) FontReader
					.readUnsigned(src, r_maxComponentContours, 2);

			long r_maxZones = r_maxComponentContours + 2;
			result.maxZones = (int) FontReader.readUnsigned(src,
					r_maxZones, 2);

			long r_maxTwilightPoints = r_maxZones + 2;
			result.maxTwilightPoints = (int) FontReader
					.readUnsigned(src, r_maxTwilightPoints, 2);

			long r_maxStorage = r_maxTwilightPoints + 2;
			result.maxStorage = (int) FontReader.readUnsigned(src,
					r_maxStorage, 2);

			long r_maxFunctionDefs = r_maxStorage + 2;
			result.maxFunctionDefs = (int) FontReader.readUnsigned(
					src, r_maxFunctionDefs, 2);

			long r_maxInstructionDefs = r_maxFunctionDefs + 2;
			result.maxInstructionDefs = (int) FontReader
					.readUnsigned(src, r_maxInstructionDefs, 2);

			long r_maxStackElements = r_maxInstructionDefs + 2;
			result.maxStackElements = (int) FontReader
					.readUnsigned(src, r_maxStackElements, 2);

			long r_maxSizeOfInstructions = r_maxStackElements + 2;
			result.maxSizeOfInstructions = (int) FontReader
					.readUnsigned(src, r_maxSizeOfInstructions, 2);

			long r_maxComponentElements = r_maxSizeOfInstructions
					+ 2;
			result.maxComponentElements = (int) FontReader
					.readUnsigned(src, r_maxComponentElements, 2);

			long r_maxComponentDepth = r_maxComponentElements + 2;
			result.maxComponentDepth = (int) FontReader
					.readUnsigned(src, r_maxComponentDepth, 2);

			r_ptr = r_maxComponentDepth + 2;

			result.tableLength = (int) (r_ptr - r_version);

			return result;
		} else {

			// UNKNOWN VERSION

			result.tableLength = (int) (r_ptr - r_version);

			return result;
		}
	}

	/**
	 * Reads the 54-byte head table field by field, so tableLength is always 54; returns null when
	 * head is absent.
	 */
	private FontFile.FontHeader getFontHeader(byte[] src) {
		FontFile.FontHeader result = null;
		FontFile.TableDirectoryEntry table = this.result.tableDirectoryMap
				.get("head");

		if (table == null) {
			return null;
		}

		result = new FontFile.FontHeader();

		// 0 [4] -- version
		// 4 [4] -- fontRevision
		// 8 [4] -- checkSumAdjustment
		// 12 [4] -- magicNumber
		// 16 [2] -- flags
		// 18 [2] -- unitsPerEm
		// 20 [8] -- created
		// 28 [8] -- modified
		// 36 [2] -- xMin
		// 38 [2] -- yMin
		// 40 [2] -- xMax
		// 42 [2] -- yMax
		// 44 [2] -- macStyle
		// 46 [2] -- lowestRecPPEM
		// 48 [2] -- fontDirectionHint
		// 50 [2] -- indexToLocFormat
		// 52 [2] -- glyphDataFormat

		long rstart = 0;
		long r_version = table.offset + rstart;
		result.version = (int) FontReader.readUnsigned(src, r_version,
				4);

		long r_fontRevision = r_version + 4;
		result.fontRevision = (int) FontReader.readUnsigned(src,
				r_fontRevision, 4);

		long r_checkSumAdjustment = r_fontRevision + 4;
		// Read into a long so that the unsigned 32-bit value keeps its full range.
		result.checkSumAdjustment = FontReader.readUnsigned(src,
				r_checkSumAdjustment, 4);

		long r_magicNumber = r_checkSumAdjustment + 4;
		result.magicNumber = FontReader.readUnsigned(src, r_magicNumber,
				4);

		long r_flags = r_magicNumber + 4;
		result.flags = (int) FontReader.readUnsigned(src, r_flags, 2);

		long r_unitsPerEm = r_flags + 2;
		result.unitsPerEm = (int) FontReader.readUnsigned(src,
				r_unitsPerEm, 2);

		long r_created = r_unitsPerEm + 2;
		// The 8-byte timestamps fill a whole long. A value with the top bit set comes back
		// negative, because bytesToLong shifts all 64 bits.
		result.created = FontReader.readUnsigned(src, r_created, 8);

		long r_modified = r_created + 8;
		result.modified = FontReader.readUnsigned(src, r_modified, 8);

		long r_xMin = r_modified + 8;
		result.xMin = (short) FontReader.readUnsigned(src, r_xMin, 2);

		long r_yMin = r_xMin + 2;
		result.yMin = (short) FontReader.readUnsigned(src, r_yMin, 2);

		long r_xMax = r_yMin + 2;
		result.xMax = (short) FontReader.readUnsigned(src, r_xMax, 2);

		long r_yMax = r_xMax + 2;
		result.yMax = (short) FontReader.readUnsigned(src, r_yMax, 2);

		long r_macStyle = r_yMax + 2;
		result.macStyle = (int) FontReader.readUnsigned(src,
				r_macStyle, 2);

		long r_lowestRecPPEM = r_macStyle + 2;
		result.lowestRecPPEM = (int) FontReader.readUnsigned(src,
				r_lowestRecPPEM, 2);

		long r_fontDirectionHint = r_lowestRecPPEM + 2;
		result.fontDirectionHint = (short) FontReader.readUnsigned(
				src, r_fontDirectionHint, 2);

		long r_indexToLocFormat = r_fontDirectionHint + 2;
		result.indexToLocFormat = (short) FontReader.readUnsigned(
				src, r_indexToLocFormat, 2);

		long r_glyphDataFormat = r_indexToLocFormat + 2;
		result.glyphDataFormat = (short) FontReader.readUnsigned(
				src, r_glyphDataFormat, 2);

		result.tableLength = (int) ((r_glyphDataFormat + 2) - r_version);

		return result;
	}

	/**
	 * Reads the 6-byte header and then count 12-byte records, keeping only those whose string
	 * decoded. tableLength adds the string lengths of the kept records: count 3 with two kept
	 * strings of 10 and 14 bytes gives 6 + 36 + 24 = 66. A dropped record still counts its 12
	 * bytes but not its string.
	 */
	private FontFile.NameTable getNameTable(byte[] src) {
		FontFile.NameTable result = null;
		FontFile.TableDirectoryEntry table = this.result.tableDirectoryMap
				.get("name");

		if (table == null) {
			return null;
		}

		result = new FontFile.NameTable();

		// 0 [2] -- format
		// 2 [2] -- count. Number of name records.
		// 4 [2] -- stringOffset
		// Offset to start of string storage (from start of table).
		// 6 [X] -- nameRecords[count]

		long rstart = 0;
		long r_format = table.offset + rstart;
		result.format = (int) FontReader.readUnsigned(src, r_format,
				2);

		long r_count = r_format + 2;
		result.count = (int) FontReader.readUnsigned(src, r_count, 2);

		long r_stringOffset = r_count + 2;
		result.stringOffset = (int) FontReader.readUnsigned(src,
				r_stringOffset, 2);

		long rtemp = r_stringOffset + 2;

		for (int index = 0; index < result.count; ++index) {
			long base = rtemp;
			// Offsets stored in each record are relative to this storage start, which stringOffset
			// measures from the start of the name table.
			long rstart2 = table.offset + result.stringOffset;

			FontFile.NameTable.NameRecord nameRecord = FontReader
					.readNameRecord(src, base, rstart2);

			// A null nameValue, from a missing charset or a failed decode, keeps the record out of
			// recordsByNameId, but the cursor below still advances past it.
			if (nameRecord.nameValue != null) {

				if (result.recordsByNameId.get(nameRecord.nameID) == null) {

					List<FontFile.NameTable.NameRecord> nameRecordList = Collections
							.synchronizedList(new ArrayList<FontFile.NameTable.NameRecord>());
					result.recordsByNameId.put(nameRecord.nameID,
							nameRecordList);
				}

				result.recordsByNameId.get(nameRecord.nameID).add(
						nameRecord);

			}

			// Always 12 per record, so record i sits at table.offset + 6 + 12 * i.
			rtemp += nameRecord.tableLength;
		}

		// add the string storage used by the kept records
		for (Map.Entry<Integer, List<FontFile.NameTable.NameRecord>> entry : result.recordsByNameId
				.entrySet()) {
			for (FontFile.NameTable.NameRecord nameRecord : entry
					.getValue()) {

				// Adds each kept record's string length. Records that point at the same string
				// bytes each add that length again.
				rtemp += nameRecord.length;
			}
		}

		result.tableLength = (int) (rtemp - r_format);

		return result;
	}

	/**
	 * Copies length bytes starting at base + bias. A negative start or length, or a range that would
	 * run past src, throws IndexOutOfBoundsException. A zero length at start == src.length gives
	 * an empty array.
	 */
	private static byte[] sliceBytes(byte[] src, long base, long bias,
			long length) {
		long start = base + bias;
		if ((start < 0) || (length < 0) || (start > src.length)
				|| (length > (src.length - start))) {
			throw new IndexOutOfBoundsException(String.format(
					"Font data out of range. - [%d, %d, %d]", start, length,
					src.length));
		}

		// Both casts fit in int, since the check above bounds start and length by src.length.
		int bytebase = (int) start;
		int byteend = (int) length;

		byte[] destBytes = new byte[byteend];

		int bytePtr = 0;
		for (int index = 0; index < byteend; ++index) {
			destBytes[bytePtr] = src[bytebase + bytePtr];
			bytePtr += 1;
		}

		return destBytes;
	}

	/**
	 * Reads size bytes at the absolute offset base as one big-endian unsigned number; callers pass
	 * 2, 4 or 8. With 8 bytes the top bit lands in the sign bit, so such values can come back
	 * negative.
	 */
	private static long readUnsigned(byte[] src, long base, long size) {
		return FontReader.bytesToLong(FontReader.sliceBytes(src, 0, base,
				size));
	}

	/**
	 * Reads numberOfHMetrics pairs of advance width and left side bearing, 4 bytes each, then one
	 * 2-byte left side bearing for each remaining glyph. Example: numGlyphs 10 and
	 * numberOfHMetrics 4 read 4 pairs and 6 bearings, 16 + 12 = 28 bytes, which becomes
	 * tableLength.
	 */
	private FontFile.HorizontalMetrics readHmtx(byte[] src) {
		FontFile.HorizontalMetrics result = null;
		FontFile.TableDirectoryEntry table = this.result.tableDirectoryMap
				.get("hmtx");

		if (table == null) {
			return null;
		}

		result = new FontFile.HorizontalMetrics();

		// 0 -- hMetrics[numberOfHMetrics] : Paired advance width and
		// left side bearing values for each glyph.
		// 0 [2] -- advanceWidth
		// 2 [2] -- leftSideBearing (signed)
		// X [(numGlyphs - numberOfHMetrics)] -- (signed) left
		// side bearing only values.

		long rstart = 0;

		long rtemp = table.offset + rstart;

		// Both hheaTable and maxpTable must be non-null here; parseFontTables reads them just
		// before this whenever bit 0x20 is set.
		int numberOfHMetrics = this.result.hheaTable.numberOfHMetrics;

		result.hMetrics = new int[numberOfHMetrics][2];
		for (int index = 0; index < numberOfHMetrics; ++index) {
			long baseOffset = rtemp;

			long r_advanceWidth = baseOffset + 0;
			// [index][0] is the unsigned advance width, 0 to 65535. [index][1] is the signed
			// bearing, so 0xFFF6 becomes -10.
			result.hMetrics[index][0] = (int) FontReader.readUnsigned(
					src, r_advanceWidth, 2);

			long r_lsb = r_advanceWidth + 2;
			result.hMetrics[index][1] = (short) FontReader
					.readUnsigned(src, r_lsb, 2);

			rtemp += 4;
		}

		int leftSideBearingLength = this.result.maxpTable.numGlyphs
				- numberOfHMetrics;
		// A font that lists more metric pairs than glyphs would make this negative. Clamping it to
		// 0 keeps the array allocation below from throwing.
		if (leftSideBearingLength < 0) {
			leftSideBearingLength = 0;
		}

		result.leftSideBearing = new short[leftSideBearingLength];
		for (int index = 0; index < leftSideBearingLength; ++index) {
			long r_lsb = rtemp;

			result.leftSideBearing[index] = (short) FontReader
					.readUnsigned(src, r_lsb, 2);
			rtemp += 2;
		}

		result.tableLength = (int) (rtemp - (table.offset + rstart));

		return result;
	}

	private static byte[] toBigEndian(byte[] src) {
		byte[] result;

		if (ByteBuffer.wrap(src).order() != ByteOrder.BIG_ENDIAN) {

			result = ByteBuffer.wrap(src)
					.order(ByteOrder.BIG_ENDIAN).array();
		} else {

			result = src;
		}

		return result;
	}

	/**
	 * Folds the bytes into a big-endian number: each step shifts left by 8 and ORs in the next
	 * byte, so {0x01, 0x02} gives 0x0102 = 258. The & 0xff stops a negative byte such as 0x80 from
	 * sign-extending into the upper bits. An empty array gives 0, and bytes past the eighth push
	 * the first ones out of the long.
	 */
	private static long bytesToLong(byte[] bytes) {
		long value = 0;

		for (int index = 0; index < bytes.length; index++) {
			value <<= 8;
			value |= bytes[index] & 0xff;
		}

		return value;
	}

	/**
	 * Formats bytes as two lowercase hex digits separated by single spaces, so {0x00, 0x01, 0x00,
	 * 0x00} becomes "00 01 00 00". Used for the signature shown in exception messages.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();

		for (int index = 0; index < bytes.length; index++) {
			sb.append(String.format("%02x", bytes[index] & 0xff));

			if (index != (bytes.length - 1))
				sb.append(" ");
		}

		return sb.toString();
	}

	/**
	 * Rejects kind 0 before any reading, reads the font entry, throws when nothing was read, and
	 * otherwise returns the FontFile filled by parseFontTables. Any exception from parsing, such
	 * as an unsupported signature or an out-of-range slice, reaches the caller, and no FontFile is
	 * returned.
	 */
	public final FontFile analyze(ContentSource file,
			String fontFileLocation, int kind) throws Exception {
		byte[] buffer;

		if (kind == 0) {
			throw new Exception("Invalid table kind. - [" + kind + "]");
		}

		buffer = FileUtils.readEntry(file, fontFileLocation);
		if (buffer == null || buffer.length == 0) {

			throw new Exception(String.format(
					"Font data is null. - [%s]", fontFileLocation));
		}

		buffer = toBigEndian(buffer);
		// The FontFile must exist and carry its location before parsing, because parseFontTables
		// stores into it and reads fontFile to pick between formats 1 and 2.
		this.result = new FontFile();
		this.result.fontFile = fontFileLocation;
		parseFontTables(buffer, kind);

		return this.result;
	}

	@Override
	public final String toString() {
		return "FontFileAnalyzer [result=" + result + "]";
	}

	/**
	 * Result of one analyze call. A table field stays null when its kind bit was not requested or
	 * its tag is absent from the directory.
	 */
	public static final class FontFile {
		public String						fontFile				= null;
		/**
		 * Stays 0 until set. 1 and 2 mark a 0x00010000 signature, chosen by location, 3 marks OTTO
		 * and 4 marks ttcf. Since the others throw, a FontFile returned from analyze carries 3.
		 */
		public int							fontFileFormat			= 0;
		public OffsetTable					offsetTable				= null;
		/**
		 * Insertion-ordered, so iteration follows directory order. As a
		 * Collections.synchronizedMap, it needs callers to synchronize on it while iterating.
		 */
		public Map<String, FontReader.FontFile.TableDirectoryEntry>	tableDirectoryMap		= Collections
																										.synchronizedMap(new LinkedHashMap<String, FontReader.FontFile.TableDirectoryEntry>());
		public NameTable					nameTable				= null;
		public PostTable					postTable				= null;
		public CmapTable					cmapTable				= null;
		public FontReader.FontFile.FontHeader					headTable				= null;
		public MaximumProfile				maxpTable				= null;
		public HorizontalHeader				hheaTable				= null;
		public HorizontalMetrics			hmtxTable				= null;

		@Override
		public final String toString() {
			return "FontFile [fontFile=" + fontFile
					+ ", fontFileFormat=" + fontFileFormat
					+ ", offsetTable=" + offsetTable
					+ ", tableDirectoryMap=" + tableDirectoryMap
					+ ", nameTable=" + nameTable + ", postTable="
					+ postTable + ", cmapTable=" + cmapTable
					+ ", headTable=" + headTable + ", maxpTable="
					+ maxpTable + ", hheaTable=" + hheaTable
					+ ", hmtxTable=" + hmtxTable + "]";
		}

		public static final class HorizontalMetrics extends
				FontReader.FontFile.TableBase {

			/**
			 * One [advanceWidth, leftSideBearing] pair per entry, numberOfHMetrics entries long.
			 */
			public int[][]				hMetrics				= null;
			/**
			 * Bearings for the glyphs after the last pair; its length is numGlyphs -
			 * numberOfHMetrics, clamped at 0.
			 */
			public short[]				leftSideBearing			= null;

			@Override
			public final String toString() {
				return "HorizontalMetrics [hMetrics="
						+ Arrays.toString(hMetrics)
						+ ", leftSideBearing="
						+ Arrays.toString(leftSideBearing) + "]";
			}
		}

		public static final class HorizontalHeader extends
				FontReader.FontFile.TableBase {
			public int		version					= 0;
			public short	ascender				= 0;
			public short	descender				= 0;
			public short	lineGap					= 0;
			/**
			 * An int because the value is read unsigned; the short fields around it hold signed
			 * values.
			 */
			public int		advanceWidthMax			= 0;
			public short	minLeftSideBearing		= 0;
			public short	minRightSideBearing		= 0;
			public short	xMaxExtent				= 0;
			public short	caretSlopeRise			= 0;
			public short	caretSlopeRun			= 0;
			public short	caretOffset				= 0;
			public short	metricDataFormat		= 0;
			/**
			 * Read unsigned; readHmtx uses it to size hMetrics.
			 */
			public int		numberOfHMetrics		= 0;

			@Override
			public final String toString() {
				return "HorizontalHeader [version=" + version
						+ ", ascender=" + ascender
						+ ", descender=" + descender + ", lineGap="
						+ lineGap + ", advanceWidthMax="
						+ advanceWidthMax + ", minLeftSideBearing="
						+ minLeftSideBearing
						+ ", minRightSideBearing="
						+ minRightSideBearing + ", xMaxExtent="
						+ xMaxExtent + ", caretSlopeRise="
						+ caretSlopeRise + ", caretSlopeRun="
						+ caretSlopeRun + ", caretOffset="
						+ caretOffset + ", metricDataFormat="
						+ metricDataFormat + ", numberOfHMetrics="
						+ numberOfHMetrics + "]";
			}
		}

		public static final class MaximumProfile extends
				FontReader.FontFile.TableBase {
			/**
			 * Raw 32-bit version. 0x00005000 or 0x00010000 decides how many of the fields below
			 * are filled, and with any version but 0x00010000 they stay 0.
			 */
			public int	version					= 0;
			public int	numGlyphs				= 0;
			public int	maxPoints				= 0;
			public int	maxContours				= 0;
			public int	maxCompositePoints		= 0;
			public int	maxCompositeContours	= 0;
			public int	maxZones				= 0;
			public int	maxTwilightPoints		= 0;
			public int	maxStorage				= 0;
			public int	maxFunctionDefs			= 0;
			public int	maxInstructionDefs		= 0;
			public int	maxStackElements		= 0;
			public int	maxSizeOfInstructions	= 0;
			public int	maxComponentElements	= 0;
			public int	maxComponentDepth		= 0;

			@Override
			public final String toString() {
				return "MaximumProfile [version=" + version
						+ ", numGlyphs=" + numGlyphs
						+ ", maxPoints=" + maxPoints
						+ ", maxContours=" + maxContours
						+ ", maxCompositePoints="
						+ maxCompositePoints
						+ ", maxCompositeContours="
						+ maxCompositeContours + ", maxZones="
						+ maxZones + ", maxTwilightPoints="
						+ maxTwilightPoints + ", maxStorage="
						+ maxStorage + ", maxFunctionDefs="
						+ maxFunctionDefs + ", maxInstructionDefs="
						+ maxInstructionDefs + ", maxStackElements="
						+ maxStackElements
						+ ", maxSizeOfInstructions="
						+ maxSizeOfInstructions
						+ ", maxComponentElements="
						+ maxComponentElements
						+ ", maxComponentDepth=" + maxComponentDepth
						+ "]";
			}
		}

		public static final class FontHeader extends FontReader.FontFile.TableBase {
			public int		version					= 0;
			/**
			 * Unsigned 32-bit fields are kept in longs so they never turn negative.
			 */
			public long		checkSumAdjustment		= 0;
			public long		magicNumber				= 0;
			public int		flags					= 0;
			public int		unitsPerEm				= 0;
			/**
			 * Raw 8-byte values, not converted to any time type.
			 */
			public long		created					= 0;
			public long		modified				= 0;
			public short	xMin					= 0;
			public short	yMin					= 0;
			public short	xMax					= 0;
			public short	yMax					= 0;
			public int		macStyle				= 0;
			public int		lowestRecPPEM			= 0;
			public short	indexToLocFormat		= 0;
			public int		fontRevision			= 0;
			public short	fontDirectionHint		= 0;
			public short	glyphDataFormat			= 0;

			@Override
			public final String toString() {
				return "FontHeader [version=" + version
						+ ", fontRevision=" + fontRevision
						+ ", checkSumAdjustment="
						+ checkSumAdjustment + ", magicNumber="
						+ magicNumber + ", flags=" + flags
						+ ", unitsPerEm=" + unitsPerEm
						+ ", created=" + created + ", modified="
						+ modified + ", xMin=" + xMin + ", yMin="
						+ yMin + ", xMax=" + xMax + ", yMax=" + yMax
						+ ", macStyle=" + macStyle
						+ ", lowestRecPPEM=" + lowestRecPPEM
						+ ", fontDirectionHint="
						+ fontDirectionHint + ", indexToLocFormat="
						+ indexToLocFormat + ", glyphDataFormat="
						+ glyphDataFormat + "]";
			}
		}

		public static final class CmapTable extends FontReader.FontFile.TableBase {

			public int																		version				= 0;
			public int																		numTables			= 0;
			/**
			 * Sorted by platformID, with each list holding that platform's records in file order.
			 */
			public final Map<Integer, List<FontReader.FontFile.CmapTable.CmapEncodingRecord>>	recordsByPlatform	= Collections
																														.synchronizedSortedMap(new TreeMap<Integer, List<FontReader.FontFile.CmapTable.CmapEncodingRecord>>());

			public static final class CmapEncodingRecord extends
					FontReader.FontFile.TableBase {
				public int	platformID	= 0;
				public int	encodingID	= 0;
				/**
				 * Read from 4 unsigned bytes into an int, so values of 2^31 and above come out
				 * negative. The subtable it points at is not parsed.
				 */
				public int	offset		= 0;

				@Override
				public final String toString() {
					return "CmapEncodingRecord [platformID="
							+ platformID + ", encodingID="
							+ encodingID + ", offset=" + offset
							+ "]";
				}
			}
		}

		public static final class PostTable extends FontReader.FontFile.TableBase {
			public int	version				= 0;
			/**
			 * Raw 32-bit pattern, not scaled.
			 */
			public int	italicAngle			= 0;
			public short underlinePosition	= 0;
			public short underlineThickness	= 0;
			public long isFixedPitch		= 0;
			public long minMemType42		= 0;
			public long maxMemType42		= 0;
			public long minMemType1			= 0;
			public long maxMemType1			= 0;
		}

		public static final class NameTable extends FontReader.FontFile.TableBase {

			public int										format			= 0;
			public int										count			= 0;
			public int										stringOffset	= 0;
			/**
			 * Sorted by nameID; only records whose string decoded are stored here, each list in
			 * file order.
			 */
			public final SortedMap<Integer, List<FontReader.FontFile.NameTable.NameRecord>>	recordsByNameId	= Collections
																									.synchronizedSortedMap(new TreeMap<Integer, List<FontReader.FontFile.NameTable.NameRecord>>());

			public static final class NameRecord extends FontReader.FontFile.TableBase {
				public int		platformID			= 0;
				public int		encodingID			= 0;
				public int		languageID			= 0;
				public int		nameID				= 0;
				/**
				 * Byte length in string storage, which can differ from nameValue.length()
				 * depending on the charset.
				 */
				public int		length				= 0;
				/**
				 * Relative to the name table's string storage, not to the start of the file.
				 */
				public int		offset				= 0;
				/**
				 * Null when no charset applied or decoding failed.
				 */
				public String	nameValue			= null;

				@Override
				public final String toString() {
					return "NameRecord [platformID=" + platformID
							+ ", encodingID=" + encodingID
							+ ", languageID=" + languageID
							+ ", nameID=" + nameID + ", length="
							+ length + ", offset=" + offset
							+ ", nameValue=" + nameValue + "]";
				}
			}
		}

		public static final class TableDirectoryEntry extends FontReader.FontFile.TableBase {
			/**
			 * Four chars read as ISO-8859-1, used as this entry's key in tableDirectoryMap.
			 */
			public String	tag			= null;
			public long	checksum	= 0;
			/**
			 * Absolute byte position of the table in the file, which each table reader starts
			 * from.
			 */
			public long	offset		= 0;
			public long	length		= 0;
		}

		public static final class OffsetTable extends FontReader.FontFile.TableBase {
			public int	sfntVersion			= 0;
			public int	numTables			= 0;
			public int	searchRange			= 0;
			public int	entrySelector		= 0;
			public int	rangeShift			= 0;
		}

		public static class TableBase {
			/**
			 * Number of bytes the reader consumed for this structure, worked out from its own
			 * cursor rather than taken from the directory's length field; post, for example, is
			 * always 32 whatever the directory says.
			 */
			public int	tableLength				= 0;

			@Override
			public String toString() {
				return "TableBase [tableBytes=" + tableLength + "]";
			}
		}
	}
}
