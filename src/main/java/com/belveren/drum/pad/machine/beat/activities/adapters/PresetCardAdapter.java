/*
 * A generic card adapter for a list of presets. Holders are created by reflection from the holder
 * class T given to the constructor, and every bind passes the preset at that position to the
 * holder's bindItem. Selection state comes from SelectableItemAdapter. The RecyclerView is tracked
 * between attach and detach so that syncSelectionMarkers can send a marker payload to the rows on
 * screen. Item ids are preset ids.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PresetCardAdapter<T extends PresetCardItemHolder> extends SelectableItemAdapter {

    static final String TAG = PresetCardAdapter.class.getSimpleName();

    protected String category;

    /**
     * The adapter's own list, filled from the list given to the constructor.
     */
    protected List<PresetInfoDTO> presetList = new ArrayList<>();

    /**
     * Default card layout; the four-argument constructor replaces it.
     */
    int layoutRes = R.layout.section_library_category_item;

    protected RecyclerView recyclerView;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Unchecked cast: it relies on every holder having come from createHolder.
        bindHolder((T) viewHolder, i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        bindHolder((T) holder, position, payloads);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * T needs a public constructor taking View and exactly this adapter's runtime class, since
     * getConstructor matches parameter types exactly; a subclass adapter therefore needs a holder
     * constructor declared with that subclass type.
     */
    Class<T> holderClass;


    public PresetCardAdapter(String category, List<PresetInfoDTO> libraryPresets, Class<T> holderClass) {
        presetList.addAll(libraryPresets);
        this.holderClass = holderClass;
        this.category = category;
    }

    public PresetCardAdapter(String category, List<PresetInfoDTO> libraryPresets, Class<T> holderClass, int layoutRes) {
        presetList.addAll(libraryPresets);
        this.holderClass = holderClass;
        this.category = category;
        this.layoutRes = layoutRes;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public T createHolder(ViewGroup parent, int viewType) {
        T holder;
        try{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    this.layoutRes, parent, false);
            // If inflation or the reflective construction fails, the error is logged and null is
            // returned.
            holder = holderClass.getConstructor(View.class, getClass()).newInstance(itemView, this);
        }catch (Exception e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't create holder with desired type=%s due reason: %s", holderClass, e.getMessage()), e);
            holder = null;
        }
        return holder;
    }

    public void bindHolder(T holder, int position) {
        holder.bindItem(presetList.get(position), position);
    }

    public void bindHolder(T holder, int position, List<Object> payload){
        holder.bindItem(presetList.get(position), position, payload);
    }

    @Override
    public int getItemCount() {
        return presetList.size();
    }


    /**
     * Returns null for any position outside the list, so callers can pass unchecked positions.
     */
    public PresetInfoDTO getPreset(int position){
        if(position < 0 || position >= presetList.size()){
            return null;
        }
        return presetList.get(position);
    }



    public String getCategory(){
        return category;
    }


    /**
     * Does nothing here.
     */
    public void refresh(){
    }

    /**
     * Works only with a LinearLayoutManager and an attached list. It sends the
     * "SelectableItemAdapter.syncMarker" payload to each visible position from first to last
     * inclusive, so visible positions 2 to 5 get four updates. A NO_POSITION result of -1 fails
     * the check and sends nothing.
     */
    public void syncSelectionMarkers(){
        DebugLog.verbose(TAG, "Sync state called");
        if(recyclerView != null){
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager instanceof LinearLayoutManager){
                final LinearLayoutManager linearLayout = (LinearLayoutManager)layoutManager;
                final int first = linearLayout.findFirstVisibleItemPosition();
                final int last = linearLayout.findLastVisibleItemPosition();
                DebugLog.debug(TAG, String.format(java.util.Locale.US,"First visible item: %d", first));
                DebugLog.debug(TAG, String.format(java.util.Locale.US,"Last visible item: %d", last));
                if(first >= 0 && last > 0 && last >= first){
                    for(int pos = first; pos <= last; pos++){
                        DebugLog.debug(TAG, String.format(java.util.Locale.US, "Send update event for item in position: %d", pos));
                        notifyItemChanged(pos, "SelectableItemAdapter.syncMarker");
                    }
                }
            }
        }
    }

    /**
     * Uses the preset's id for positions in range and falls back to the base id otherwise.
     */
    @Override
    public long getItemId(int position) {
        long id;
        if(presetList == null || position < 0 || position >= presetList.size()){
            id = super.getItemId(position);
        }else{
            final PresetInfoDTO preset = presetList.get(position);
            id = preset.getId();
        }
        return id;
    }
}
