/*
 * Takes an immutable snapshot of a BluetoothDevice's name, address, type, device class and bond
 * state, so the values can be listed and passed across processes without keeping the device
 * object. The package-private constructor reads the device once, and the Parcel constructor and
 * writeToParcel carry the same five fields in one fixed order.
 */
package com.serenegiant.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothDeviceInfo implements Parcelable {
	public final String name;
	public final String address;
	public final int type;
	public final int deviceClass;
	public final int bondState;

	BluetoothDeviceInfo(final BluetoothDevice device) {
		name = device.getName();
		address = device.getAddress();
		// getType needs API 18 (JELLY_BEAN_MR2); older systems record DEVICE_TYPE_UNKNOWN.
		type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
			? device.getType() : BluetoothDevice.DEVICE_TYPE_UNKNOWN;
		final BluetoothClass bluetoothClass =  device.getBluetoothClass();
		// A device without a BluetoothClass records 0.
		deviceClass = bluetoothClass != null ? bluetoothClass.getDeviceClass() : 0;
		bondState = device.getBondState();
	}

	/**
	 * Field order must match writeToParcel exactly.
	 */
	protected BluetoothDeviceInfo(Parcel in) {
		name = in.readString();
		address = in.readString();
		type = in.readInt();
		deviceClass = in.readInt();
		bondState = in.readInt();
	}

	/**
	 * Only BOND_BONDED counts; a device still in BOND_BONDING returns false.
	 */
	public boolean isBonded() {
		return bondState == BluetoothDevice.BOND_BONDED;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(address);
		dest.writeInt(type);
		dest.writeInt(deviceClass);
		dest.writeInt(bondState);
	}

	public static final Creator<BluetoothDeviceInfo> CREATOR = new Creator<BluetoothDeviceInfo>() {
		@Override
		public BluetoothDeviceInfo createFromParcel(Parcel in) {
			return new BluetoothDeviceInfo(in);
		}

		@Override
		public BluetoothDeviceInfo[] newArray(int size) {
			return new BluetoothDeviceInfo[size];
		}
	};

	@Override
	public String toString() {
		return String.format("BluetoothDeviceInfo(%s/%s)", name, address);
	}
}
