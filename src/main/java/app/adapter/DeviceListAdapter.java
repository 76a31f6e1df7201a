/*
 * Binds a list of AppEntry profiles to item_device_profile rows, each showing the entry's label
 * and a radio button that is checked from the entry's own isSelected(). A tap on the row and a tap
 * on the button both go through onProfileClicked. That method reports the current position and
 * entry to the listener, always with isSelected true, and then rebinds every row. The adapter
 * never changes the selected flags itself, so the radio buttons only move if the listener updates
 * the entries.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.safetytools.plugin.R;

import java.util.List;

import app.model.AppEntry;

/**
 * Lists the device profiles already registered on the account; a tap selects that profile and
 * tells the listener its position.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(int position, AppEntry deviceProfile, boolean isSelected);
    }

    private final Context context;
    /**
     * The list is the caller's own object, used as it is. A change the caller makes to it shows
     * only after a notify call.
     */
    private final List<AppEntry> deviceProfiles;
    private final OnDeviceSelectedListener listener;

    public DeviceListAdapter(Context context, List<AppEntry> deviceProfiles, OnDeviceSelectedListener listener) {
        this.context = context;
        this.deviceProfiles = deviceProfiles;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppEntry deviceProfile = deviceProfiles.get(position);
        holder.profileName.setText(deviceProfile.getLabel());
        holder.selected.setChecked(deviceProfile.isSelected());
        // The click listeners are set again on every bind because holders are recycled. They
        // capture the holder, not the position, so a row that has moved reports where it is now.
        holder.itemView.setOnClickListener(v -> onProfileClicked(holder));
        holder.selected.setOnClickListener(v -> onProfileClicked(holder));
    }

    private void onProfileClicked(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // The adapter reports NO_POSITION while the row is being removed or a layout is pending. A
        // click at that moment is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onDeviceSelected(position, deviceProfiles.get(position), true);
        // Rebinding all rows lets the previously chosen radio button clear once the listener has
        // changed the flags.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return deviceProfiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView profileName;
        final RadioButton selected;

        ViewHolder(View itemView) {
            super(itemView);
            profileName = itemView.findViewById(R.id.tv_profile_name);
            selected = itemView.findViewById(R.id.rb_profile_selected);
        }
    }
}
