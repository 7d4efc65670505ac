/*
 * Holds four boolean connection flags and carries them between processes through Android's Parcel
 * mechanism. The setters and getters read and write the fields directly, and a default-built
 * instance has every flag false. writeToParcel emits one byte per flag in a fixed order, and
 * CREATOR rebuilds an instance through the Parcel constructor, which reads the bytes back in that
 * same order.
 */
package com.renvivex.libmcuservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EthernetState implements Parcelable {
    private boolean mIsRJ45Connect;
    private boolean mIs3288Connect;
    private boolean mIs510Connect;
    private boolean mIsPcConnect;

    public EthernetState() {
    }

    public void setRJ45Connect(boolean isRJ45Connect) {
        mIsRJ45Connect = isRJ45Connect;
    }

    public void setIs3288Connect(boolean is3288Connect) {
        mIs3288Connect = is3288Connect;
    }

    public void setIs510Connect(boolean is510Connect) {
        mIs510Connect = is510Connect;
    }

    public void setPcConnect(boolean pcConnect) {
        mIsPcConnect = pcConnect;
    }

    public boolean isRJ45Connect() {
        return mIsRJ45Connect;
    }

    public boolean is3288Connect() {
        return mIs3288Connect;
    }

    public boolean is510Connect() {
        return mIs510Connect;
    }

    public boolean isPcConnect() {
        return mIsPcConnect;
    }

    @Override
    public String toString() {
        return "mIsRJ45Connect: " + mIsRJ45Connect + " mIs3288Connect: " + mIs3288Connect +
                " mIs510Connect: " + mIs510Connect + " mIsPcConnect: " + mIsPcConnect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow exactly the order used in writeToParcel, or flags land in the wrong
     * fields; any non-zero byte counts as true.
     */
    protected EthernetState(Parcel in) {
        mIsRJ45Connect = in.readByte() != 0;
        mIs3288Connect = in.readByte() != 0;
        mIs510Connect = in.readByte() != 0;
        mIsPcConnect = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte per flag, 1 or 0, so the layout stays in step with the readByte calls in the
        // Parcel constructor.
        dest.writeByte((byte) (mIsRJ45Connect ? 1 : 0));
        dest.writeByte((byte) (mIs3288Connect ? 1 : 0));
        dest.writeByte((byte) (mIs510Connect ? 1 : 0));
        dest.writeByte((byte) (mIsPcConnect ? 1 : 0));
    }

    /**
     * Android's Parcelable contract requires this public static field named CREATOR to recreate
     * instances and arrays.
     */
    public static final Creator<EthernetState> CREATOR = new Creator<EthernetState>() {
        @Override
        public EthernetState createFromParcel(Parcel in) {
            return new EthernetState(in);
        }

        @Override
        public EthernetState[] newArray(int size) {
            return new EthernetState[size];
        }
    };
}
