/*
 * Holds one annotated text range with the selected text, a label and a comment, plus a UUID and
 * epoch-millisecond times. It exports to MCBookUserdata and migrates stored ranges from version 0.
 */
package jp.co.dalvozo.mcbook.preferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.MCBookUserdata;

public final class Note {

	public static final int LATEST_VERSION = 1;
	public int version = LATEST_VERSION;
	public int startPosition;
	public int endPosition;
	public String text;
	public String label;
	public String comment;
	public String uuid;
	public long updateDate;
	public long registrationDate;

	public Note() {
		registrationDate = updateDate = new Date().getTime();
		uuid = UUID.randomUUID().toString();
	}

	public Note(int startPos, int endPos, String text, String label, String comment) {
		this();
		this.startPosition = startPos;
		this.endPosition = endPos;
		this.text = text;
		this.label = label;
		this.comment = comment;
	}

	public final void toUserdata(MCBookUserdata ud) {
		ud.version = LATEST_VERSION;
		ud.UUID = uuid;
		ud.timeStamp = new Date(updateDate);
		ud.textPosition = startPosition;
		ud.textPositionTail = endPosition;
		// label, not text, fills title, and the selected text itself is not exported.
		ud.title = label;
		ud.comment = comment;
	}

	/**
	 * Same one-time migration as Highlight: a version of 0 or less with doubleExpansion shifts
	 * start and end back by 2 (4..7 becomes 2..5). version is then 1, so repeating the call has no
	 * effect.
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
		sb.append(", text="); sb.append(text);
		sb.append(", label="); sb.append(label);
		sb.append(", comment="); sb.append(comment);
		sb.append(", updateDate="); sb.append(DateFormat.getDateTimeInstance().format(new Date(updateDate)));
		sb.append(", registrationDate="); sb.append(DateFormat.getDateTimeInstance().format(new Date(registrationDate)));
		sb.append(", uuid="); sb.append(uuid);
		sb.append(" }");
		return sb.toString();
	}
}
