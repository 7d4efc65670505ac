/*
 * Binds BluetoothDeviceInfo items to list rows built from the layout given at construction. A new
 * row is inflated only when no recycled view is offered, and its name, address and icon views are
 * cached in a ViewHolder stored as the view's tag, so recycled rows skip findViewById. Each view
 * that the layout lacks stays null and is skipped. Binding errors are logged and the row is still
 * returned.
 */
package com.serenegiant.bluetooth;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.serenegiant.library.R;

import java.util.List;

public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDeviceInfo> {
	private static final String logTag = BluetoothDeviceAdapter.class.getSimpleName();

	private final LayoutInflater inflater;
	private final int layoutResId;

	public BluetoothDeviceAdapter(@NonNull Context context, @LayoutRes int resource) {
		super(context, resource);
		inflater = LayoutInflater.from(context);
		layoutResId = resource;
	}

	public BluetoothDeviceAdapter(@NonNull Context context, @LayoutRes int resource, List<BluetoothDeviceInfo> objects) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
		layoutResId = resource;
	}

	public BluetoothDeviceAdapter(@NonNull Context context, @LayoutRes int resource, BluetoothDeviceInfo[] objects) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
		layoutResId = resource;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// attachToRoot is false because the list attaches the returned row itself.
		if (convertView == null) {
			convertView = inflater.inflate(
				layoutResId, parent, false);
			final ViewHolder holder = new ViewHolder();
			holder.name = convertView.findViewById(R.id.name);
			holder.address = convertView.findViewById(R.id.address);
			holder.icon = convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}
		// Recycled rows carry the holder set above, so the cast relies on every row coming from
		// this adapter.
		final ViewHolder holder = (ViewHolder)convertView.getTag();
		// Any exception while binding is logged as a warning; the row is returned with whatever
		// text it held before.
		try {
			final BluetoothDeviceInfo item = getItem(position);
			// A null item leaves the row's views unchanged.
			if (item != null) {
				if (holder.name != null) {
					holder.name .setText(item.name);
				}
				if (holder.address != null) {
					holder.address.setText(item.address);
				}
				if (holder.icon != null) {
					// アイコンは設定しない
				}
			}
		} catch (final Exception e) {
			Log.w(logTag, e);
		}
		return convertView;
	}

	/**
	 * Per-row cache of child views; a field is null when the layout has no view with that id.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView address;
	}
}
