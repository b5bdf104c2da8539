/*
 * Binds one preset card in a list and handles taps on it. Every bind refreshes the price and new
 * badges. A bind with payloads stops there, so the title, author, image, highlight and click
 * listener from the last full bind stay as they were. A tap stores getPlacement's value under
 * three settings keys and hides the new badge. It then opens the pads screen for a downloaded
 * preset, or shows the download popup and saves the preset as pending.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DownloadingPresetPopup;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class PresetCardItemHolder extends SelectableItemHolder {
	protected AsyncImageView pic;
	protected TextView title;
	protected TextView author;
	protected View newIndicator;
	protected View priceIndicator;
	protected View picContainer;
	protected View root;
	protected PresetCardAdapter mAdapter;

	public PresetCardItemHolder(View itemView, PresetCardAdapter adapter) {
		super(itemView, adapter);
		title = itemView.findViewById(R.id.title);
		author = itemView.findViewById(R.id.author);
		pic = itemView.findViewById(R.id.pic);
		newIndicator = itemView.findViewById(R.id.newIndicator);
		priceIndicator = itemView.findViewById(R.id.priceIndicator);
		picContainer = itemView.findViewById(R.id.picContainer);
		root = itemView;
		mAdapter = adapter;
	}

	/**
	 * Passing an empty payload list makes the overload below run every step of a full bind.
	 */
	public void bindItem(PresetInfoDTO itemData, int position) {
		bindItem(itemData, position, new ArrayList<>());
	}

	public void bindItem(PresetInfoDTO itemData, int position, List<Object> payloads) {
		super.bindItem(itemData, position, payloads);

		final int id = itemData.getId();
		// The price badge shows only when the preset is neither available nor built in.
		priceIndicator.setVisibility((getPresetManager().isPresetAvailable(id) || getPresetManager().isBuiltInPreset(id))
									 ? View.GONE : View.VISIBLE);
		// The new badge is keyed by the preset id as a string, so id 42 uses the key "42". The
		// badge stays visible while AppUtils.wasOpened returns false for that key.
		newIndicator.setVisibility(AppUtils.wasOpened(root.getContext(), "" + id)
								   ? View.GONE : View.VISIBLE);

		if (payloads != null && payloads.size() > 0) {
			return;
		}
		title.setText(itemData.getName());
		author.setText(itemData.getAuthor());
		com.belveren.drum.pad.machine.beat.utils.AppUtils.loadPreset(itemData, pic);

		// set highlighting for selected item
		root.setBackgroundResource(id == getPresetManager().getCurrentPresetId()
								   ? R.drawable.list_selector_shaped_bg_pressed
								   : R.drawable.bg_library_list_item);

		root.setOnClickListener(v -> {
			final Context context = root.getContext();
			// If the view has no context, the tap does nothing and records nothing.
			if (context == null)
				return;
			DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();

			app.getSettings()
				.putPlacement("downloads", getPlacement());
			app.getSettings()
				.putPlacement("pre_selected", getPlacement());
			app.getSettings()
				.putPlacement("pads", getPlacement());

			// The badge is hidden at once on tap. Whether it stays hidden at the next bind depends
			// on AppUtils.wasOpened.
			newIndicator.setVisibility(View.GONE);


			getPresetManager().isBuiltInPreset(itemData.getId());
			if (getPresetManager().isPresetDownloaded(itemData.getId())) {
				PadsActivity.start(context, itemData, true);
			} else {
				DownloadingPresetPopup.showWithTransition(context, itemData.getId(), true, pic);
				DrumPadMachineApplication.getInstance()
										 .getSettings()
										 .setPendingPresetId(itemData.getId());
			}
		});
	}

	/**
	 * The presets source is fetched from the application on every call rather than cached.
	 */
	PresetsDataSource getPresetManager() {
		return DrumPadMachineApplication.getInstance()
										.getPresets();
	}

	/**
	 * Protected so that a subclass can return a different placement for the tap to store.
	 */
	protected String getPlacement() {
		return "library";
	}
}
