// Stand-in for the game-center service SDK's account of the user signed in to the service.
package com.xiaomi.gamecenter.sdk.account;

import android.os.Parcel;
import android.os.Parcelable;

public class MilinkAccountProps implements Parcelable {
    private final long uuid;

    public MilinkAccountProps(long uuid) {
        this.uuid = uuid;
    }

    /** The user's id. */
    public long getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uuid);
    }

    public static final Creator<MilinkAccountProps> CREATOR = new Creator<MilinkAccountProps>() {
        @Override
        public MilinkAccountProps createFromParcel(Parcel in) {
            return new MilinkAccountProps(in.readLong());
        }

        @Override
        public MilinkAccountProps[] newArray(int size) {
            return new MilinkAccountProps[size];
        }
    };
}
