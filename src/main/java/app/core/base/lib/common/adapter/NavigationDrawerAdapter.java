/*
 * Fills a RecyclerView with nav_drawer_row rows, each showing getText() of the Item at that
 * position in the caller's list. The list is read by reference, so rows match a changed list only
 * after a notify call. No click handling is attached to the rows here.
 */
package app.core.base.lib.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.safetytools.plugin.R;

import app.model.Item;

import java.util.List;

/**
 * Rows of the navigation drawer, one per Item, showing its text.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {
    private final List<Item> items;
    private final LayoutInflater inflater;

    public NavigationDrawerAdapter(Context context, List<Item> items) {
        // The inflater is made once from the context and reused for every new row.
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(items.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
