/*
 * Binds the saved places to list rows and keeps the ticked rows as adapter positions in
 * checkBoxList. Check-box listeners add and remove those positions. setEditMode shows or hides the
 * boxes and clears the ticks on exit. deleteSelected removes ticked places from the list object
 * passed to the constructor, writes that list back as the saved places and calls changedListener.
 */
package com.jaldafen.weather.live.forecast.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.models.location.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the saved places. In edit mode each row shows a check box and a tap ticks it; otherwise a
 * tap chooses the place.
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {

    /**
     * Called outside edit mode with the tapped row's current adapter position and its box state.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, boolean isChecked);
    }

    /**
     * Called after deleteSelected has changed and stored the list.
     */
    public interface OnAddressesChangedListener {
        void onAddressesChanged();
    }

    private Context context;
    private ArrayList<Address> addresses;
    private boolean editMode;
    private OnItemClickListener itemClickListener;
    private OnAddressesChangedListener changedListener;
    /** Positions of the ticked rows. */
    private List<Integer> checkBoxList = new ArrayList<>();

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean editMode,
                               OnItemClickListener itemClickListener, OnAddressesChangedListener changedListener) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.itemClickListener = itemClickListener;
        this.changedListener = changedListener;
    }

    class LocationViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowLayout;
        CheckBox checkBox;
        TextView nameText;

        LocationViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.ll_my_location);
            checkBox = view.findViewById(R.id.cb_my_location);
            nameText = view.findViewById(R.id.tv_my_location);
        }
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LocationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_my_location, parent, false));
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, int position) {
        holder.nameText.setText(addresses.get(position).getFormatted_address());
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The old listener is removed first. Otherwise setChecked on a recycled holder would fire
        // it and add or drop a position that belongs to another row.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkBoxList.contains(position));
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            // Integer.valueOf makes this remove(Object), which drops the position by value; a
            // plain int would remove by index. Removing before adding keeps one entry per position
            // when a box is ticked again.
            checkBoxList.remove(Integer.valueOf(holder.getAdapterPosition()));
            if (isChecked) {
                checkBoxList.add(holder.getAdapterPosition());
            }
        });
        // In edit mode a tap only toggles the box, and the box's listener above updates
        // checkBoxList.
        holder.rowLayout.setOnClickListener(v -> {
            if (editMode) {
                holder.checkBox.toggle();
            } else if (itemClickListener != null) {
                itemClickListener.onItemClick(v, holder.getAdapterPosition(), holder.checkBox.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public boolean isSelectionEmpty() {
        return checkBoxList.isEmpty();
    }

    /** Leaving edit mode clears the ticks. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            checkBoxList.clear();
        }
        notifyDataSetChanged();
    }

    public List getCheckBoxList() {
        return checkBoxList;
    }

    public void setCheckBoxList(List checkBoxList) {
        this.checkBoxList = checkBoxList;
    }

    /**
     * Removes the ticked places at or after fromPosition from the list and from the saved places,
     * then tells the listener.
     */
    public void deleteSelected(int fromPosition) {
        // Descending order keeps the lower indexes pointing at the same places while removing. For
        // example, ticks 1 and 3 remove index 3, then 1; ascending order would remove 1, then the
        // place that was at index 4.
        Collections.sort(checkBoxList, Collections.reverseOrder());
        for (int position : checkBoxList) {
            // The int loop variable makes this remove by index. Rows before fromPosition are kept,
            // and a position past the end is skipped instead of throwing.
            if (position >= fromPosition && position < addresses.size()) {
                addresses.remove(position);
            }
        }
        checkBoxList.clear();
        // The whole remaining list is written as the saved places.
        Preference.saveAddressList(context, addresses);
        notifyDataSetChanged();
        if (changedListener != null) {
            changedListener.onAddressesChanged();
        }
    }
}
