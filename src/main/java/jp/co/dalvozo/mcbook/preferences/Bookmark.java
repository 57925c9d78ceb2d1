/*
 * Holds one saved text position with a label, a random UUID and creation and update times in epoch
 * milliseconds, and copies itself to and from an MCBookUserdata. toUserdata writes every mapped
 * field, while fromUserdata overwrites only the fields whose userdata value is non-null, so
 * partial userdata leaves the rest as they were.
 */
package jp.co.dalvozo.mcbook.preferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.MCBookUserdata;

public final class Bookmark {

    public static final int LATEST_VERSION = 1;
    public int version = LATEST_VERSION;
    public int position;
    public String uuid;
    public String label;
    public long updateDate;
    public long registrationDate;

    public Bookmark() {
        // Both times come from one Date, so a new bookmark starts with updateDate equal to
        // registrationDate.
        registrationDate = updateDate = new Date().getTime();
        uuid = UUID.randomUUID().toString();
    }


    public Bookmark(int pos, String label) {
        this();
        this.position = pos;
        this.label = label;
    }

    public final void toUserdata(MCBookUserdata ud) {
        // Writes LATEST_VERSION, not this.version, so a bookmark loaded with an older version
        // exports as the latest one.
        ud.version = LATEST_VERSION;
        ud.UUID = uuid;
        ud.timeStamp = new Date(updateDate);
        ud.textPosition = position;
        ud.title = label;
    }

    public final void fromUserdata(MCBookUserdata ud) {
        if (ud.UUID != null) this.uuid = ud.UUID;
        if (ud.timeStamp != null) this.updateDate = ud.timeStamp.getTime();
        // registrationDateはなにもしない
        if (ud.textPosition != null) this.position = ud.textPosition;
        if (ud.title != null) this.label = ud.title;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ version="); sb.append(version);
        sb.append(", position="); sb.append(position);
        sb.append(", label="); sb.append(label);
        sb.append(", updateDate="); sb.append(DateFormat.getDateTimeInstance().format(new Date(updateDate)));
        sb.append(", registrationDate="); sb.append(DateFormat.getDateTimeInstance().format(new Date(registrationDate)));
        sb.append(", uuid="); sb.append(uuid);
        sb.append(" }");
        return sb.toString();
    }
}
