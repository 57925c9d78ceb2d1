/*
 * Parses speech settings text and keeps only its first data row, the third line, in item. Each
 * parsed column falls back to the same value as its field default, so a short row gives defaults
 * for its missing columns.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;

public final class VoiceSettingsTable {
	public static final class VoiceSettings {
		public float speed = 1f;
		public float pitch = 1f;
		public float volume = 1f;
		public int endPause = 1000;
		public String userDicFileName = null;
		public int speakerSetting = 1;
		public int defaultSpeaker = 0;
		public String ttsTextPtr = null;

		@Override
		public final String toString() {
			return "[speed=" + speed + ", pitch=" + pitch + ", volume="
					+ volume + ", endPause=" + endPause + ", userDicFileName="
					+ userDicFileName + ", speakerSetting=" + speakerSetting
					+ ", defaultSpeaker=" + defaultSpeaker + ", ttsTextPtr="
					+ ttsTextPtr + "]";
		}
	}

	/**
	 * Null when the text has fewer than three lines. Later rows are parsed but discarded.
	 */
	public VoiceSettings item = null;

	public VoiceSettingsTable(String text) {
		ArrayList<VoiceSettings> list = new ArrayList<VoiceSettings>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				VoiceSettings item = new VoiceSettings();
				try {
					// Float columns pass 1f to parseFloatOr, and integer columns pass their field
					// default to parseIntOr. For example, endPause keeps 1000 when column 3 is
					// absent.
					item.speed = TableUtil.parseFloatOr(cols[0], 1f);
					item.pitch = TableUtil.parseFloatOr(cols[1], 1f);
					item.volume = TableUtil.parseFloatOr(cols[2], 1f);
					item.endPause = TableUtil.parseIntOr(cols[3], 1000);
					item.userDicFileName = cols[4];
					item.speakerSetting = TableUtil.parseIntOr(cols[5], 1);
					item.defaultSpeaker = TableUtil.parseIntOr(cols[6], 0);
					item.ttsTextPtr = cols[7];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		if (list.size() > 0) {
			item = list.get(0);
		}
	}

	@Override
	public final String toString() {
		return "[mItem=" + item + "]";
	}
}
