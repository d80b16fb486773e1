// Stand-in for the game-center service SDK's app entry, which the service may put in the extras
// of a screen it asks the game to open. The game only unparcels it, so it carries nothing here.
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class MiAppEntry implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<MiAppEntry> CREATOR = new Creator<MiAppEntry>() {
        @Override
        public MiAppEntry createFromParcel(Parcel in) {
            return new MiAppEntry();
        }

        @Override
        public MiAppEntry[] newArray(int size) {
            return new MiAppEntry[size];
        }
    };
}
