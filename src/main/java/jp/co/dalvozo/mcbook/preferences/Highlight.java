/*
 * Holds one highlighted text range with its colour, text, UUID and epoch-millisecond times,
 * exports it to MCBookUserdata and migrates stored ranges from version 0. The colour is a packed
 * ARGB int; export splits it into red, green and blue and leaves alpha out.
 */
package jp.co.dalvozo.mcbook.preferences;

import android.graphics.Color;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.MCBookUserdata;

public final class Highlight {

	/**
	 * Six colours, each with alpha byte FF; ViewSettings takes entry 0 as its default marker
	 * colour.
	 */
	public static final int[] markerColors = new int[] {
			0xFFFBA9DB,
			0xFFFFB94F,
			0xFFF4E767,
			0xFFD9BDEE,
			0xFF8DC6F3,
			0xFFC9E973
	};

	public static final int LATEST_VERSION = 1;
	public int version = LATEST_VERSION;
	public int startPosition;
	public int endPosition;
	public int color;
	public String text;
	public String uuid;
	public long updateDate;
	public long registrationDate;

	public Highlight() {
		registrationDate = updateDate = new Date().getTime();
		uuid = UUID.randomUUID().toString();
	}

	public Highlight(int startPos, int endPos, int color, String text) {
		this();
		this.startPosition = startPos;
		this.endPosition = endPos;
		this.color = color;
		this.text = text;
	}

	public final void toUserdata(MCBookUserdata ud) {
		ud.version = LATEST_VERSION;
		ud.UUID = uuid;
		ud.timeStamp = new Date(updateDate);
		ud.textPosition = startPosition;
		ud.textPositionTail = endPosition;
		ud.title = text;
		// For example, color 0xFF336699 exports as red 0x33, green 0x66 and blue 0x99.
		ud.colorRed = Color.red(color);
		ud.colorGreen = Color.green(color);
		ud.colorBlue = Color.blue(color);
	}

	/**
	 * Migrates only a version of 0 or less, once: with doubleExpansion both ends move back by 2
	 * (start 10, end 20 become 8, 18), then version becomes 1, so a second call changes nothing.
	 */
	public final void upgradeVersion(boolean doubleExpansion) {
		if (version <= 0) {

			if (doubleExpansion) {
				startPosition -= 2;
				endPosition -= 2;
			}
			version = 1;
		}
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ version="); sb.append(version);
		sb.append(", startPosition="); sb.append(startPosition);
		sb.append(", endPosition="); sb.append(endPosition);
		sb.append(", color=0x"); sb.append(Integer.toHexString(color));
		sb.append(", text="); sb.append(text);
		sb.append(", updateDate="); sb.append(DateFormat.getDateTimeInstance().format(new Date(updateDate)));
		sb.append(", registrationDate="); sb.append(DateFormat.getDateTimeInstance().format(new Date(registrationDate)));
		sb.append(", uuid="); sb.append(uuid);
		sb.append(" }");
		return sb.toString();
	}
}
