/*
 * Carries a page index and a URL, and can pass through an Android Parcel or Java serialization.
 * The private Parcel constructor reads the int and then the string, in the order writeToParcel
 * writes them; changing one order without the other would misread the fields.
 */
package jp.co.dalvozo.mcbook.preferences;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LinkInfo implements Parcelable, Serializable {

    public int pageIndex;
    public String url;

    public LinkInfo() {

    }

    public static final Parcelable.Creator<LinkInfo> CREATOR = new Parcelable.Creator<LinkInfo>() {

        @Override
        public LinkInfo createFromParcel(Parcel in) {
            return new LinkInfo(in);
        }

        @Override
        public LinkInfo[] newArray(int size) {
            return new LinkInfo[size];
        }
    };

    private LinkInfo(Parcel in) {
        pageIndex = in.readInt();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flg) {
        dest.writeInt(pageIndex);
        dest.writeString(url);
    }

}
