/*
 * Describes a marked text span with start and end positions, a colour, its text and an optional
 * date. It can be sent through a Parcel and sorted by position. The Parcel constructor reads
 * start, end, color and text in the same order writeToParcel writes them, and the two must stay
 * matched.
 */
package jp.co.dalvozo.mcbook.preferences;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class Marker implements Parcelable, Serializable, Comparable<Object> {

    public int startTextPosition;
    public int endTextPosition;
    public int color;
    public String text;
    public Date date;

    public Marker() {

    }

    public static final Parcelable.Creator<Marker> CREATOR = new Parcelable.Creator<Marker>() {

        @Override
        public Marker createFromParcel(Parcel in) {
            return new Marker(in);
        }

        @Override
        public Marker[] newArray(int size) {
            return new Marker[size];
        }
    };

    private Marker(Parcel in) {
        startTextPosition = in.readInt();
        endTextPosition = in.readInt();
        color = in.readInt();
        text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        sb.append("startTextPosition=");
        sb.append(startTextPosition);
        sb.append(", ");
        sb.append("endTextPosition=");
        sb.append(endTextPosition);
        sb.append(", ");
        sb.append("color=");
        sb.append(color);
        sb.append(", ");
        sb.append("text=");
        sb.append(text);
        sb.append(", ");
        sb.append("date=");
        // date may be null, so it prints as null instead of going through the formatter.
        sb.append(date == null ? null : DateFormat.getDateTimeInstance().format(date));
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flg) {
        dest.writeInt(startTextPosition);
        dest.writeInt(endTextPosition);
        dest.writeInt(color);
        dest.writeString(text);
    }

    /**
     * Orders by startTextPosition, then by endTextPosition, ignoring colour and text. For example,
     * (5,9) sorts before (5,12), which sorts before (6,7). another must be a Marker, since it is
     * cast without a check.
     */
    @Override
    public int compareTo(Object another) {
        if (startTextPosition < ((Marker) another).startTextPosition) {
            return -1;
        } else if (startTextPosition > ((Marker) another).startTextPosition) {
            return 1;
        }
        if (endTextPosition < ((Marker) another).endTextPosition) {
            return -1;
        } else if (endTextPosition > ((Marker) another).endTextPosition) {
            return 1;
        }
        return 0;
    }

}
