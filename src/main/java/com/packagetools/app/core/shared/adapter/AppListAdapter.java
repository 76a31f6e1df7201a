/*
 * Binds a list of stored package rows to recycled list items that show icon, label and package
 * name, and opens the package detail dialog for the tapped row. The adapter keeps two references:
 * the rows on screen, which updateItems swaps, and the list it was built with. That second
 * reference stays fixed, so a filtered view can be reset to the starting rows.
 */
package com.packagetools.app.core.shared.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.safetytools.plugin.R;

import app.data.PageEntryRow;

import ixdetec.tabs.com.iotapplication.cloud.detailview.PackageDetailDialogActivity;

import java.util.List;

/**
 * Rows of the package lists: icon, label and package name of each stored entry. A tap opens the
 * package detail.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    /**
     * The rows on screen, replaced by updateItems; if set to null, getItemCount reports zero rows.
     */
    private List<PageEntryRow> items;
    /**
     * The same list object as items at construction; it is kept while items is swapped, so
     * getListRows returns the starting rows.
     */
    private final List<PageEntryRow> listRows;
    private final Context context;

    public AppListAdapter(List<PageEntryRow> items, Context context) {
        this.items = items;
        this.listRows = items;
        this.context = context;
    }

    /**
     * The rows the list was built with, before any search.
     */
    public List<PageEntryRow> getListRows() {
        return listRows;
    }

    /**
     * Shows the given rows in place of the current ones.
     */
    public void updateItems(List<PageEntryRow> items) {
        this.items = items;
        // Rebinds every visible row, since the new list may differ in size and order from the old
        // one.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PageEntryRow row = items.get(position);
        holder.label.setText(row.getPackageLabel());
        holder.packageName.setText(row.getPackageName());
        try {
            // Looks the icon up by package name on each bind; this throws when the package is not
            // installed.
            Drawable icon = context.getPackageManager().getApplicationIcon(row.getPackageName());
            holder.icon.setImageDrawable(icon);
        } catch (Exception e) {
            // Clears the icon so a recycled holder does not keep the previous row's icon.
            holder.icon.setImageDrawable(null);
        }
        // Set again on every bind because holders are reused. The lambda captures this row, so a
        // tap opens the package bound last to the holder.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, PackageDetailDialogActivity.class);
            intent.putExtra("packagename", row.getPackageName());
            intent.putExtra("name", row.getPackageLabel());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // Zero for a null list, so the view shows nothing instead of failing.
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView packageName;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.package_icon);
            label = itemView.findViewById(R.id.package_label);
            packageName = itemView.findViewById(R.id.package_name);
        }
    }
}
