/*
 * Builds a popup list menu from two parallel resource arrays, one of titles and one of icons, and
 * shows it above an anchor view. Tapping an item dismisses the popup and then forwards the click
 * to the caller's listener. The row whose icon is the activation icon also shows a status badge,
 * read from RegisterManager or LicenseManager depending on an integer resource. refresh rebuilds
 * the rows while the popup is visible, so the badge can be updated in place.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvivex.activatelib.core.LicenseManager;
import com.renvivex.activatelib.core.RegisterManager;
import com.renvivex.screensharepro.server.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主控菜单View
 */
public class MenuPopup {
    private PopupWindow popupWindow;
    private Context context;
    private MenuAdapter adapter;
    private ListView listView;

    /**
     * Measured once at construction and used only to lift the popup above the anchor in showAt.
     */
    private int popupHeight;

    public MenuPopup(Context context) {
        this.context = context;
        initPopup(context);
    }

    private void initPopup(Context context) {
        View view = View.inflate(context, R.layout.layout_menu, null);
        popupWindow = new PopupWindow(view, context.getResources().getDimensionPixelOffset(R.dimen.menu_view_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together with the transparent background drawable, this makes touches outside the popup
        // dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Resources resources = context.getResources();
        // The title array sets the item count, and the icon array is read at the same index. A
        // missing icon entry yields resource id 0.
        String[] titles = resources.getStringArray(R.array.menu_list_name);
        TypedArray icons = resources.obtainTypedArray(R.array.menu_list_icon);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            MenuItem item = new MenuItem();
            item.title = titles[i];
            item.iconResId = icons.getResourceId(i, 0);
            items.add(item);
        }
        // The TypedArray is recycled as soon as the ids are copied into the items, since only the
        // ints are kept.
        icons.recycle();
        adapter = new MenuAdapter(items);
        listView = view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // Measured with unspecified specs, before the popup is ever shown, to get its natural
        // content height.
        popupWindow.getContentView().measure(0, 0);
        popupHeight = popupWindow.getContentView().getMeasuredHeight();
    }

    public void showAt(View parent, int offsetX, int offsetY) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // The popup opens up and to the left of the anchor. For an anchor at (100, 900), offsets
        // 10 and 20, and popupHeight 80, the position is x = 90 and y = 900 - 20 - 80 * 7 / 2 =
        // 600.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY , location[0] - offsetX, location[1] - offsetY - popupHeight * 7 / 2);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        // listView is set during construction, so the listener can be attached any time after the
        // constructor. A later call replaces the earlier wrapper.
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup is dismissed before the caller's listener runs, so the listener
                    // can open other UI without the menu staying on top.
                    popupWindow.dismiss();
                    if (listener != null) {
                        listener.onItemClick(parent, view, position, id);
                    }
                }
            });
        }
    }

    public void refresh() {
        // Rows are rebuilt only while the popup is visible. A closed popup picks up new activation
        // status the next time its rows are drawn.
        if (isShowing()) {
            adapter.notifyDataSetChanged();
        }
    }

    private static class MenuItem {
        String title;
        int iconResId;
    }

    private static class MenuItemHolder {
        ImageView icon;
        TextView nameView;
        TextView statusView;
    }
    private class MenuAdapter extends BaseAdapter {

        private List<MenuItem> items;

        public MenuAdapter(List<MenuItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public MenuItem getMenuItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemHolder holder;
            // Rows are reused through a holder stored as the default tag. The extra keyed tag
            // below is a separate slot and does not overwrite it.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_menu_item, null);
                holder = new MenuItemHolder();
                holder.icon = convertView.findViewById(R.id.img_item_icon);
                holder.nameView = convertView.findViewById(R.id.tv_item_name);
                holder.statusView = convertView.findViewById(R.id.tv_item_status);
                convertView.setTag(holder);
            } else {
                holder = ((MenuItemHolder) convertView.getTag());
            }

            MenuItem item = getMenuItem(position);

            // The item's icon id is also stored on the row under id_tag, so code holding the row
            // view can tell which entry it is.
            convertView.setTag(R.id.id_tag, item.iconResId);
            holder.icon.setImageResource(item.iconResId);
            holder.nameView.setText(item.title);

            // The first row gets the top background, the last the bottom one, and the rest the
            // middle one. A single-item list gets only the top background.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.bg_item_top);
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.bg_item_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_item_middle);
            }
            // The activation entry is recognised by its icon resource, not by its position or
            // title, and it is the only row that shows a status badge.
            if (item.iconResId == R.drawable.icon_activation) {
                holder.statusView.setVisibility(View.VISIBLE);
                updateActivationStatus(holder.statusView);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private void updateActivationStatus(TextView statusView) {
            // The register_toggle resource selects the status source. Value 1 uses
            // RegisterManager, where "04" shows trial in red, "01" shows activated in green and
            // anything else shows unactivated in red. Value 2 uses LicenseManager, where only "01"
            // shows activated. Any other value always shows activated in green.
            switch (context.getResources().getInteger(R.integer.register_toggle)) {
                case 1: {
                    String status = RegisterManager.getInstance().getRegisterInfo().getAuth();
                    if ("04".equals(status)) {
                        statusView.setText(R.string.activation_on_trial);
                        statusView.setBackgroundResource(R.drawable.btn_red);
                    } else if ("01".equals(status)) {
                        statusView.setText(R.string.activation_activated);
                        statusView.setBackgroundResource(R.drawable.btn_green);
                    } else {
                        statusView.setText(R.string.activation_unactivated);
                        statusView.setBackgroundResource(R.drawable.btn_red);
                    }
                }
                break;
                case 2: {
                    String status = LicenseManager.getInstance().getRegisterInfo().getAuth();
                    if ("01".equals(status)) {
                        statusView.setText(R.string.activation_activated);
                        statusView.setBackgroundResource(R.drawable.btn_green);
                    } else {
                        statusView.setText(R.string.activation_unactivated);
                        statusView.setBackgroundResource(R.drawable.btn_red);
                    }
                }
                break;
                default:
                    statusView.setText(R.string.activation_activated);
                    statusView.setBackgroundResource(R.drawable.btn_green);
                    break;

            }
        }
    }


}
