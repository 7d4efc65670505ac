/*
 * Shows a list of devices in a RecyclerView, one row per DeviceInfo, with a name and device icon,
 * an admin icon, a client icon or loading animation, and up to two request modules. updateItems
 * replaces the whole list and redraws every row. bindItem picks client controls or module views
 * depending on whether the device has any states. Clicks from the admin icon, the client icon and
 * both module views all reach the one OnDeviceClickListener, which tells them apart by view id and
 * tags.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.device.RequestEntry;
import com.renvivex.screensharepro.server.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> implements View.OnClickListener {

    private static final String TAG = DeviceListAdapter.class.getSimpleName();

    /**
     * The adapter owns this list; updateItems copies entries into it, so later changes to the
     * caller's list don't alter the rows until the next update.
     */
    private List<DeviceInfo> items;

    private Context context;

    private OnDeviceClickListener listener;

    public DeviceListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * The list is cleared first, so an empty argument leaves no rows; notifyDataSetChanged rebinds
     * everything because no finer change is worked out.
     */
    public void updateItems (List<DeviceInfo> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params resolve.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return (items == null || items.isEmpty()) ? 0 : items.size();
    }

    /**
     * States decide the layout: none gives client controls with both modules hidden; one entry
     * gives the first module only; two or more give both modules and ignore the rest. Each branch
     * sets the visibility of every optional view, so a recycled holder never keeps the previous
     * device's state.
     */
    public void bindItem (DeviceViewHolder holder, int position) {
        DeviceInfo info = items.get(position);
        holder.nameText.setText(info.getName());
        holder.nameText.setCompoundDrawablesWithIntrinsicBounds
                (info.getDeviceIcon(), 0, 0, 0);

        setAdminIcon(holder, info);

        if (info.getStates().isEmpty()) {
            setClientViews(holder, info);
            holder.firstModule.setVisibility(View.GONE);
            holder.secondModule.setVisibility(View.GONE);
        } else {
            holder.clientIcon.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.GONE);

            bindFirstModule(holder, info);
            bindSecondModule(holder, info);
        }
    }

    /**
     * The icon image is always set; INVISIBLE rather than GONE keeps its space so rows still line
     * up. The plain tag holds the identity, which the listener reads back as a String.
     */
    public void setAdminIcon (DeviceViewHolder holder, DeviceInfo info) {
        holder.adminIcon.setImageResource(info.getAdminIcon());
        // 设备类型为 5、6、8 时不显示可点击的管理员图标
        if (info.getType() != 6 && info.getType() != 5
                && info.getType() != 8) {
            holder.adminIcon.setVisibility(View.VISIBLE);
            holder.adminIcon.setTag(info.getIdentity());
            holder.adminIcon.setOnClickListener(this);
        } else {
            holder.adminIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Types 5 and 6 get neither control. Other types, including 8, show the animation while
     * mirroring, or else a clickable client icon whose keyed tags carry identity and type for
     * requestAuthority.
     */
    public void setClientViews (DeviceViewHolder holder, DeviceInfo info) {
        if (info.getType() != 6 && info.getType() != 5) {
            if (info.isMirroring()) {
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.clientIcon.setVisibility(View.GONE);
            } else {
                holder.loadingView.setVisibility(View.GONE);
                holder.clientIcon.setVisibility(View.VISIBLE);
                holder.clientIcon.setTag(R.id.tag_ip, info.getIdentity());
                holder.clientIcon.setTag(R.id.tag_device_type, info.getType());
                holder.clientIcon.setOnClickListener(this);
            }
        } else {
            holder.loadingView.setVisibility(View.GONE);
            holder.clientIcon.setVisibility(View.GONE);
        }
    }

    public void bindFirstModule (DeviceViewHolder holder, DeviceInfo info) {
        // Only reached when states is non-empty, so index 0 exists.
        RequestEntry deviceMessageInfo = info.getStates().get(0);
        holder.firstModule.bind(info.getIdentity(), deviceMessageInfo);
        holder.firstModule.setVisibility(View.VISIBLE);
    }

    public void bindSecondModule(DeviceViewHolder holder, DeviceInfo info) {
        // Hidden first so a recycled row whose device now has only one state drops the old second
        // module.
        holder.secondModule.setVisibility(View.GONE);
        if (info.getStates().size() > 1) {
            RequestEntry deviceMessageInfo = info.getStates().get(1);
            holder.secondModule.bind(info.getIdentity(), deviceMessageInfo);
            holder.secondModule.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the admin and client icons; the id of the clicked view is passed on unchanged.
     */
    @Override
    public void onClick(View view) {
        if ( listener != null ) {
            listener.onItemClick(view);
        }
    }

    /**
     * Holds the row's views. The module views report button clicks through ItemClickListener, and
     * the holder forwards them to the adapter's listener.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder implements DeviceModuleView.ItemClickListener {

        public TextView nameText;

        public ImageView adminIcon;

        public ImageView clientIcon;

        public FrameAnimationView loadingView;

        public DeviceModuleView firstModule;

        public DeviceModuleView secondModule;

        public DeviceViewHolder(View view) {
            super(view);
            nameText = (TextView) itemView
                    .findViewById(R.id.device_name_textView);
            firstModule = (DeviceModuleView) itemView
                    .findViewById(R.id.first_module_container);
            firstModule.setOnClickListener(this);

            secondModule = (DeviceModuleView) itemView.findViewById(R.id.second_module_container);
            secondModule.setOnClickListener(this);

            adminIcon = (ImageView) itemView.findViewById(R.id.is_admin_imageView);
            clientIcon = (ImageView) itemView.findViewById(R.id.device_view_client);
            loadingView = (FrameAnimationView) itemView.findViewById(R.id.device_view_client_loading);
        }

        @Override
        public void onItemClick(View view) {
            if ( DeviceListAdapter.this.listener != null ) {
                DeviceListAdapter.this.listener.onItemClick(view);
            }
        }
    }

    /**
     * Implemented by DevicesManagerView, which switches on the clicked view's id.
     */
    interface OnDeviceClickListener {
        void onItemClick(View view);
    }
}
