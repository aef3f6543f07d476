/*
 * A list row with two seek bars over the same list of available GPU frequencies, where each bar's
 * position is an index into that list. The constructor picks the starting limits from the profile.
 * initializeView binds both bars and keeps references to them, so onProgressChanged on one bar can
 * move the other and keep the minimum at or below the maximum. The tag on each bar tells the
 * shared callbacks which limit moved; the listener hears of it only when a drag ends. storeData
 * writes both limits.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.GpuControl;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

import java.util.HashMap;
import java.util.List;

/**
 * The GPU speed limits row: the lowest and the highest speed the GPU may use, picked from the
 * available GPU frequencies. The minimum never goes above the maximum.
 */
public class GpuMinMaxSpeedsListItem extends EnhancedListItem implements SeekBar.OnSeekBarChangeListener {
	public static interface OnGpuSpeedChangedListener {
		public void onMinGpuFrequencyValueChanged(GpuMinMaxSpeedsListItem item);
		public void onMaxGpuFrequencyValueChanged(GpuMinMaxSpeedsListItem item);
	}
	
    /**
     * Tags for the two bars, read in both callbacks.
     */
    private static final int MIN_FREQUENCY_SEEKBAR = 1;
    private static final int MAX_FREQUENCY_SEEKBAR = 2;
	
	private final OnGpuSpeedChangedListener iListener;
	/**
	 * Its indexes are the seek bar positions. It must not be empty, since the constructor reads
	 * its first and last entries.
	 */
	private final List<Integer> iAvailableFrequencies;
	private final int iInitialMinFrequency;
	private int iCurrentMinFrequency;
	private final int iInitialMaxFrequency;
	private int iCurrentMaxFrequency;
	
	private SeekBar iMinFrequencySeekBar;
	/**
	 * Kept so either bar can adjust the other; they point at the last bound views.
	 */
	private SeekBar iMaxFrequencySeekBar;
	
	/**
	 * Stored limits are used when the profile holds GPU values and they are among the available
	 * frequencies; otherwise the lowest and the highest available frequency are.
	 */
	public GpuMinMaxSpeedsListItem(final EnhancedArrayAdapter adapter, final OnGpuSpeedChangedListener listener,
			                          final HashMap<String, Object> info) {
		super(adapter);
		iListener = listener;
		iAvailableFrequencies = GpuControl.getAvailableFrequencies(getContext());
		int index = -1;
		if (info.containsKey("gpu-support") && info.containsKey("gpu-min-frequency"))
			index = iAvailableFrequencies.indexOf(info.get("gpu-min-frequency"));
		// A missing or unknown stored minimum gives index -1, which max turns into 0, the lowest
		// frequency.
		iInitialMinFrequency = iCurrentMinFrequency = iAvailableFrequencies.get(Math.max(0, index));
		index = -1;
		if (info.containsKey("gpu-support") && info.containsKey("gpu-max-frequency"))
			index = iAvailableFrequencies.indexOf(info.get("gpu-max-frequency"));
		iInitialMaxFrequency = iCurrentMaxFrequency =
				iAvailableFrequencies.get((index >= 0)?index:(iAvailableFrequencies.size() - 1));
		// Seekbar references stay null until initializeView runs.
		iMinFrequencySeekBar = iMaxFrequencySeekBar = null;
	}
	
	public int getLayout() {
		return R.layout.gpu_min_max_frequencies;
	}
	
	private void initializeSeekBar(SeekBar seekbar, int tag, int frequency) {
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setMax(iAvailableFrequencies.size() - 1);
		// The current frequency always comes from the list, so indexOf finds its position.
		seekbar.setProgress(iAvailableFrequencies.indexOf(Integer.valueOf(frequency)));
		seekbar.setTag(Integer.valueOf(tag));
		seekbar.setOnSeekBarChangeListener(this);
	}
	
	public void initializeView(final Context context, final View view, final int position) {
		iMinFrequencySeekBar = ((SeekBar) view.findViewById(R.id.min_frequency));
		iMaxFrequencySeekBar = ((SeekBar) view.findViewById(R.id.max_frequency));
		initializeSeekBar(iMinFrequencySeekBar, MIN_FREQUENCY_SEEKBAR, iCurrentMinFrequency);
		initializeSeekBar(iMaxFrequencySeekBar, MAX_FREQUENCY_SEEKBAR, iCurrentMaxFrequency);
		((TextView) view.findViewById(R.id.min_frequency_text)).
				setText(getContext().getString(R.string.gpu_min_speed, Integer.valueOf(iCurrentMinFrequency)));
		((TextView) view.findViewById(R.id.max_frequency_text)).
				setText(getContext().getString(R.string.gpu_max_speed, Integer.valueOf(iCurrentMaxFrequency)));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		View view = (View) seekbar.getParent();
		switch ((Integer) seekbar.getTag()) {
			case MIN_FREQUENCY_SEEKBAR:
				iCurrentMinFrequency = iAvailableFrequencies.get(progress);
				((TextView) view.findViewById(R.id.min_frequency_text)).
						setText(getContext().getString(R.string.gpu_min_speed, Integer.valueOf(iCurrentMinFrequency)));
				// A minimum above the maximum pushes the maximum up with it.
				if ((iMaxFrequencySeekBar != null) && (iMaxFrequencySeekBar.getProgress() < progress)) iMaxFrequencySeekBar.setProgress(progress);
				break;
			case MAX_FREQUENCY_SEEKBAR:
				iCurrentMaxFrequency = iAvailableFrequencies.get(progress);
				((TextView) view.findViewById(R.id.max_frequency_text)).
						setText(getContext().getString(R.string.gpu_max_speed, Integer.valueOf(iCurrentMaxFrequency)));
				// A maximum below the minimum pulls the minimum down with it.
				if ((iMinFrequencySeekBar != null) && (iMinFrequencySeekBar.getProgress() > progress)) iMinFrequencySeekBar.setProgress(progress);
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		if (iListener != null) {
			switch ((Integer) seekbar.getTag()) {
				// Only the dragged bar's limit is reported, even when the other bar was pushed
				// along with it.
				case MIN_FREQUENCY_SEEKBAR: iListener.onMinGpuFrequencyValueChanged(this); break;
				case MAX_FREQUENCY_SEEKBAR: iListener.onMaxGpuFrequencyValueChanged(this); break;
			}
		}
	}
	
	public boolean isChanged() {
		return ((iInitialMinFrequency != iCurrentMinFrequency) || (iInitialMaxFrequency != iCurrentMaxFrequency));
	}
	
	/**
	 * A null map is replaced by a new one.
	 */
	public HashMap<String, Object> storeData(HashMap<String, Object> data) {
		if (data == null) data = new HashMap<String, Object>();
		// These keys match the ones the constructor reads, so the stored limits are found on the
		// next build.
		data.put("gpu-min-frequency", iCurrentMinFrequency);
		data.put("gpu-max-frequency", iCurrentMaxFrequency);
		return data;
	}
}
