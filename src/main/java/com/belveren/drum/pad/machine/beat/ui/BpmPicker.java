/*
 * A horizontal picker for tempo values from 10 to 235 in steps of 5, built on a RecyclerView with
 * a snapping PickerLayoutManager. When the layout manager reports a selected item view,
 * onItemScrolled parses its text and passes the number to the OnBpmChangedListener. setBpm works
 * the other way and scrolls the list to a value. The outer selectedValue holds the last value
 * reported by scrolling; the adapter keeps its own separate selectedValue, which only decides
 * which label is underlined.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BpmPicker extends FrameLayout {
    private static final String logTag = BpmPicker.class.getSimpleName();

    private RecyclerView recyclerView;

    /**
     * Last value reported by scrolling; setBpm compares against it to skip needless scrolls. It is
     * 0 until the first report.
     */
    private int selectedValue;


    OnBpmChangedListener listener;

    public BpmPicker(Context context) {
        super(context);
        init(context, null);
    }

    public BpmPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BpmPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setOnBPMValueCnangedListener(OnBpmChangedListener listener) {
        this.listener = listener;
    }

    private void notifyListener(int val) {
        if (listener != null) {
            listener.onValueChanged(val);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        View rootView = inflate(context, R.layout.section_bpm_picker, this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        PickerLayoutManager layoutManager = new PickerLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setAlphaEnabled(true);
        layoutManager.setMinAlpha(1f);
        layoutManager.setFalloffFraction(1f);
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        layoutManager.setSelectionListener(this::onItemScrolled);

        List<Integer> values = new ArrayList<>(46);

        // BPM values from 10 to 235 in steps of 5
        for (int i = 0; i < 46; i++) {
            values.add(10 + i * 5);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new PickerAdapter(context, values, recyclerView));

    }

    /**
     * The view's text is the number written by bindView; text that does not parse gives -1 and is
     * ignored. The listener runs before selectedValue is updated, so a setBpm call made inside the
     * listener still compares against the previous value.
     */
    private void onItemScrolled(View view) {
        final int value = AppUtils.parseIntOrDefault(((TextView) view).getText().toString(), -1);
        if (value >= 0) {
            DebugLog.verbose(logTag, String.format(Locale.US, "Scrolling completed, new selected value: %d", value));
            notifyListener(value);
            selectedValue = value;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int recyclerViewItemSize = (int) getResources().getDimension(R.dimen.bpm_picker_item_width);
        // Pads both sides by half the leftover width, which puts the first item at the centre
        // before any scrolling. A 1080 px picker with 200 px items gets 440 px of padding on each
        // side.
        final int padding = (getMeasuredWidth() - recyclerViewItemSize) / 2;
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    public void setBpm(int bpm) {
        DebugLog.verbose(logTag, String.format(Locale.US, "Try to set picker value to: %d, current selected value is: %d", bpm, selectedValue));
        PickerAdapter adapter = (PickerAdapter) recyclerView.getAdapter();
        int pos = adapter.positionOf(bpm);
        DebugLog.verbose(logTag, String.format(Locale.US, "Position for value %d is %d, total values: %d", bpm, pos, adapter.getItemCount()));
        // Values off the 5-step grid, such as 122, give -1 and are ignored; 120 gives position
        // (120 - 10) / 5 = 22. The scroll is posted to the view's message queue instead of running
        // at once.
        if (bpm != selectedValue && pos >= 0) {
            DebugLog.verbose(logTag, String.format(Locale.US, "Try to scroll for position %d", pos));
            recyclerView.post(()-> scrollToPosition(pos));
        }
    }

    private void scrollToPosition(int pos) {
        recyclerView.scrollToPosition(pos);
    }


    public interface OnBpmChangedListener {
        void onValueChanged(int value);
    }

    /**
     * Raw adapter type, so onBindViewHolder casts each holder to PickerItemHolder.
     */
    private class PickerAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<Integer> values = new ArrayList<>();
        private RecyclerView recyclerView;

        /**
         * Copies the values into its own list, so later changes to the caller's list do not reach
         * it.
         */
        PickerAdapter(Context context, List<Integer> values, RecyclerView recyclerView) {
            this.context = context;
            this.values.addAll(values);
            this.recyclerView = recyclerView;
        }

        public PickerItemHolder inflateItem(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.picker_item_layout, viewGroup, false);
            return new PickerItemHolder(view);
        }

        public void setSelectedValue(int val) {
            selectedValue = val;
            notifyDataSetChanged();
        }

        /**
         * Inside this class it shadows the picker's selectedValue; -1 matches no listed value, so
         * nothing is underlined until setSelectedValue runs.
         */
        private int selectedValue = -1;

        public int positionOf(int value) {
            return values.indexOf(value);
        }

        public void bindView(PickerItemHolder itemHolder, int position) {

            int val = values.get(position);
            itemHolder.label.setText("" + val);
            // underline the selected value
            if (selectedValue == val) {
                // Holders are recycled, so both branches are needed: a label underlined for one
                // value must lose the flag when it is rebound to another. The XOR clears the bit
                // only because the check above it confirms the bit is set.
                if ((itemHolder.label.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != Paint.UNDERLINE_TEXT_FLAG) {
                    itemHolder.label.setPaintFlags(itemHolder.label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            } else {
                if ((itemHolder.label.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) == Paint.UNDERLINE_TEXT_FLAG) {
                    itemHolder.label.setPaintFlags(itemHolder.label.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
                }
            }

            // The position is captured at bind time; a click smooth-scrolls the list to that item.
            itemHolder.label.setOnClickListener(v -> onItemClicked(position, v));
        }

        private void onItemClicked(int position, View view) {
            if (this.recyclerView != null) {
                this.recyclerView.smoothScrollToPosition(position);
            }
        }

        @Override
        public int getItemCount() {
            return this.values.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerView, int i) {
            bindView((PickerItemHolder) recyclerView, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        class PickerItemHolder extends RecyclerView.ViewHolder {
            TextView label;

            public PickerItemHolder(View itemView) {
                super(itemView);
                this.label = (TextView) itemView.findViewById(R.id.picker_item);
            }
        }
    }

    /**
     * Only changes the underline; it does not scroll the list or notify the listener.
     */
    public void setDefaultBpm(int val) {
        PickerAdapter adapter = (PickerAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setSelectedValue(val);
            adapter.notifyDataSetChanged();
        }
    }
}
