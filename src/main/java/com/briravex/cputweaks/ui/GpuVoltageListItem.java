/*
 * Represents one GPU level as a row in a settings list, with seekbars for frequency, voltage, time
 * and up/down thresholds. The constructor takes each starting value from the info map when it
 * holds "gpu-support" and the level's key, otherwise from the device_* arguments, then snaps it
 * into the allowed range. initializeView binds the row's seekbars, and one shared listener tells
 * them apart by tag. onProgressChanged updates the current value and pushes limits onto other
 * rows' seekbars. onStopTrackingTouch reports to the listener, while isChanged and storeData
 * compare and export the current values.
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
 * One row of the GPU settings list, holding the frequency, voltage, time and threshold values for
 * a single level. The threshold cascading finds the neighbour rows by their adapter position and
 * type, since other rows (GPU min/max speeds) may come first.
 */
public class GpuVoltageListItem extends EnhancedListItem implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Callbacks fire only when a touch on one of this row's seekbars ends, with one method per
	 * seekbar kind.
	 */
	public static interface OnGpuVoltageValueChangedListener {
		public void onGpuFrequencyValueChanged(GpuVoltageListItem item);
        public void onGpuVoltageValueChanged(GpuVoltageListItem item);
        public void onGpuTimeValueChanged(GpuVoltageListItem item);
        public void onGpuUpThresholdValueChanged(GpuVoltageListItem item);
        public void onGpuDownThresholdValueChanged(GpuVoltageListItem item);
	}
	
    /**
     * These values are stored as seekbar tags so the shared listener methods can tell which
     * control changed.
     */
    private static final int FREQUENCY_SEEKBAR = 1;
    private static final int VOLTAGE_SEEKBAR = 2;
    private static final int TIME_SEEKBAR = 3;
    private static final int UP_THRESHOLD_SEEKBAR = 4;
    private static final int DOWN_THRESHOLD_SEEKBAR = 5;
    
    /**
     * This may be null, in which case touch-end events are dropped.
     */
    private final OnGpuVoltageValueChangedListener iListener;
    private final int iLevel;
    private final String iDescription;
    
    private int iInitialFrequency;
    private int iCurrentFrequency;
    /**
     * Frequency seekbar progress is an index into this list, not a frequency value.
     */
    private List<Integer> iAvailableFrequencies;
    
    /**
     * Voltages lie on a grid from iMinVoltage up to iMinVoltage + iVoltageSteps * iStepsSize.
     */
    private final int iMinVoltage;
    private final int iStepsSize;
    private final int iVoltageSteps;
    private int iCurrentVoltage;
    private final int iInitialVoltage;
    
    private final int iMinTime;
    private final int iMaxTime;
    private int iCurrentTime;
    private final int iInitialTime;
    
    private int iInitialDownThreshold;
    private int iCurrentDownThreshold;

    private int iInitialUpThreshold;
    private int iCurrentUpThreshold;

    private final boolean iTimesSupported;
    private final boolean iThresholdsSupported;
    
    /**
     * These stay null until initializeView runs, and other rows read them to push cascading
     * limits.
     */
    private SeekBar iDownThresholdSeekBar;
    private SeekBar iUpThresholdSeekBar;
    private SeekBar iFrequencySeekBar;
    
	public GpuVoltageListItem (final EnhancedArrayAdapter adapter, final OnGpuVoltageValueChangedListener listener,
			                      final int level, final HashMap<String, Object> info, final int device_speed,
			                       final int device_voltage, final int device_time,
			                        final int device_down_threshold, final int device_up_threshold) {
		super(adapter);
		iLevel = level;
		iListener = listener;
		iDescription = getTitle();
		// The list must be loaded before the lookups below, and false skips the notify and the
		// current-frequency fallback.
		reloadFrequencies(false);
		iInitialFrequency = 0;
		if (info.containsKey("gpu-support") && info.containsKey(getFrequencyKey())) {
			// The stored value is matched by equals against the list, so it is used only if it is
			// an Integer present in the list.
			int index = iAvailableFrequencies.indexOf(info.get(getFrequencyKey()));
			if (index >= 0) iInitialFrequency = iCurrentFrequency = iAvailableFrequencies.get(index);
		}
		// Fallback picks the last entry, walking from the start, that does not exceed
		// device_speed, or entry 0. For example, with [100, 200, 400] and device_speed 300 it
		// picks 200.
		if (iInitialFrequency == 0) {
			int index = 0;
			for (int i=1; i<iAvailableFrequencies.size(); i++) {
				if (iAvailableFrequencies.get(i).intValue() > device_speed) break;
				index = i;
			}
			iInitialFrequency = iCurrentFrequency = iAvailableFrequencies.get(index);
		}
		// The voltage limits must be set before getDefaultVoltage runs on the next lines, because
		// it reads them.
		iMinVoltage = GpuControl.getMinVoltage();
		iStepsSize = GpuControl.getVoltagesStepSize();
		iVoltageSteps = GpuControl.getVoltageSteps();
		iInitialVoltage = iCurrentVoltage = getDefaultVoltage((info.containsKey("gpu-support") &&
				info.containsKey(getVoltageKey()))?((Integer) info.get(getVoltageKey())).intValue():device_voltage);
		// The time limits must likewise be set before getDefaultTime runs.
		iMinTime = GpuControl.getMinTime();
		iMaxTime = GpuControl.getMaxTime();
		iInitialTime = iCurrentTime = getDefaultTime((info.containsKey("gpu-support") &&
				info.containsKey(getTimeKey()))?((Integer) info.get(getTimeKey())).intValue():device_time);
		// Stored thresholds are clamped to 0..100 to fit the seekbar range. The device_* defaults
		// are used as given.
		if (info.containsKey("gpu-support") && info.containsKey(getDownThresholdKey()))
			iInitialDownThreshold = iCurrentDownThreshold =
					Math.min(100, Math.max(0, ((Integer) info.get(getDownThresholdKey())).intValue()));
		else iCurrentDownThreshold = iInitialDownThreshold = device_down_threshold;
		if (info.containsKey("gpu-support") && info.containsKey(getUpThresholdKey()))
			iInitialUpThreshold = iCurrentUpThreshold =
					Math.min(100, Math.max(0, ((Integer) info.get(getUpThresholdKey())).intValue()));
		else iCurrentUpThreshold = iInitialUpThreshold = device_up_threshold;
		iTimesSupported = GpuControl.isTimesSupported();
		iThresholdsSupported = GpuControl.isThresholdsSupported();
		iUpThresholdSeekBar = iDownThresholdSeekBar  = iFrequencySeekBar = null;
	}
	
	/**
	 * Values below the minimum become the minimum, and others round down to the step grid, capped
	 * at the top step. With min 800, step 25 and 10 steps, 862 gives 850 and 2000 gives 1050.
	 */
	private int getDefaultVoltage(int voltage) {
		return (voltage < iMinVoltage)?iMinVoltage:(iMinVoltage + (Math.min(iVoltageSteps, ((voltage - iMinVoltage) / iStepsSize)) * iStepsSize)); 
	}

	/**
	 * Clamps time into iMinTime..iMaxTime.
	 */
	private int getDefaultTime(int time) {
		if (time < iMinTime) time = iMinTime;
		else if (time > iMaxTime) time = iMaxTime;
		return time; 
	}
	
	public int getLayout() {
		return R.layout.gpu_values_list_item;
	}

	/**
	 * Level 0 is "low" and the last level is "high", while others use a 1-based number. The
	 * level-0 check comes first, so with one step the only level reads "low".
	 */
	private String getTitle() {
		return (iLevel == 0)?getContext().getString(R.string.gpu_level_low):
			((iLevel == (GpuControl.getSteps() - 1))?getContext().getString(R.string.gpu_level_high):
				getContext().getString(R.string.gpu_level_intermediate, Integer.valueOf(iLevel + 1)));
	}

	private void initializeFrequencySeekBar(View view) {
		SeekBar seekbar = ((SeekBar) view.findViewById(R.id.frequency));
		// The listener is detached while max and progress are set, so this setup does not fire
		// onProgressChanged and cascade into other rows.
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setMax(iAvailableFrequencies.size() - 1);
		seekbar.setProgress(iAvailableFrequencies.indexOf(Integer.valueOf(iCurrentFrequency)));
		seekbar.setTag(Integer.valueOf(FREQUENCY_SEEKBAR));
		seekbar.setOnSeekBarChangeListener(this);
   		((TextView) view.findViewById(R.id.frequency_text)).
				setText(getContext().getString(R.string.gpu_speed, Integer.valueOf(iCurrentFrequency)));
	}

	private void initializeVoltageSeekBar(View view) {
		SeekBar seekbar = ((SeekBar) view.findViewById(R.id.voltage));
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setMax(iVoltageSteps);
		// Progress counts grid steps above the minimum, which is exact because getDefaultVoltage
		// keeps the voltage on the grid.
		seekbar.setProgress((iCurrentVoltage - iMinVoltage) / iStepsSize);
		seekbar.setTag(Integer.valueOf(VOLTAGE_SEEKBAR));
		seekbar.setOnSeekBarChangeListener(this);
   		((TextView) view.findViewById(R.id.voltage_text)).setText(getContext().getString(R.string.gpu_voltage,
				Integer.valueOf((int) ((double) (iCurrentVoltage * GpuControl.getVoltagesMultiplier()) / 1000))));
	}

	/**
	 * The time bar is bound only when times are supported, and otherwise its layout is hidden.
	 */
	private void initializeTimeSeekBar(View view) {
		if (iTimesSupported) {
			SeekBar seekbar = ((SeekBar) view.findViewById(R.id.time));
			seekbar.setOnSeekBarChangeListener(null);
			seekbar.setMax(iMaxTime - iMinTime);
			seekbar.setProgress(iCurrentTime - iMinTime);
			seekbar.setTag(Integer.valueOf(TIME_SEEKBAR));
			seekbar.setOnSeekBarChangeListener(this);
	   		((TextView) view.findViewById(R.id.time_text)).
					setText(getContext().getString(R.string.time_in_seconds, Integer.valueOf(iCurrentTime)));
		}
   		view.findViewById(R.id.time_layout).setVisibility((iTimesSupported)?View.VISIBLE:View.GONE);
	}

	private void initializeDownThreshholdSeekBar(View view) {
		SeekBar seekbar = ((SeekBar) view.findViewById(R.id.down_threshold));
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setMax(100);
		seekbar.setProgress(iCurrentDownThreshold);
		seekbar.setTag(Integer.valueOf(DOWN_THRESHOLD_SEEKBAR));
		seekbar.setOnSeekBarChangeListener(this);
   		((TextView) view.findViewById(R.id.down_threshold_text)).
				setText(getContext().getString(R.string.integer_percent, Integer.valueOf(iCurrentDownThreshold)));
   		// Level 0 has no lower level, so its down threshold is hidden.
   		view.findViewById(R.id.down_threshold_layout)
   			.setVisibility((iThresholdsSupported && (iLevel > 0))?View.VISIBLE:View.GONE);
	}

	private void initializeUpThreshholdSeekBar(View view) {
		SeekBar seekbar = ((SeekBar) view.findViewById(R.id.up_threshold));
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setMax(100);
		seekbar.setProgress(iCurrentUpThreshold);
		seekbar.setTag(Integer.valueOf(UP_THRESHOLD_SEEKBAR));
		seekbar.setOnSeekBarChangeListener(this);
		((TextView) view.findViewById(R.id.up_threshold_text)).
				setText(getContext().getString(R.string.integer_percent, Integer.valueOf(iCurrentUpThreshold)));
   		// The last level has no higher level, so its up threshold is hidden.
   		view.findViewById(R.id.up_threshold_layout)
			.setVisibility((iThresholdsSupported && (iLevel < (GpuControl.getSteps() - 1)))?View.VISIBLE:View.GONE);
	}
	
	public void initializeView(final Context context, final View view, final int position) {
		((TextView) view.findViewById(R.id.title)).setText(iDescription);
   		// References are kept so neighbouring rows can move these bars from their own handlers.
   		iFrequencySeekBar = ((SeekBar) view.findViewById(R.id.frequency));
   		iUpThresholdSeekBar = ((SeekBar) view.findViewById(R.id.up_threshold));
   		iDownThresholdSeekBar = ((SeekBar) view.findViewById(R.id.down_threshold));
   		initializeFrequencySeekBar(view);
   		initializeVoltageSeekBar(view);
   		initializeTimeSeekBar(view);
   		initializeDownThreshholdSeekBar(view);
   		initializeUpThreshholdSeekBar(view);
	}
	
	@SuppressWarnings("unchecked")
	private void updateDependentFrequencies(int value) {
		for (int i=0; i<iAdapter.getCount(); i++) {
			if (iAdapter.getItem(i) == this) {
				for (int j=0; j<i; j++) {
					EnhancedListItem item = iAdapter.getItem(j);
					if (item instanceof GpuVoltageListItem) {
						SeekBar seekbar = ((GpuVoltageListItem) item).iFrequencySeekBar;
						if ((seekbar != null) && (seekbar.getProgress() > value)) seekbar.setProgress(value);
					}
				}
				for (int j=(iAdapter.getCount() - 1); j>i; j--) {
					EnhancedListItem item = iAdapter.getItem(j);
					if (item instanceof GpuVoltageListItem) {
						SeekBar seekbar = ((GpuVoltageListItem) item).iFrequencySeekBar;
						if ((seekbar != null) && (seekbar.getProgress() < value)) seekbar.setProgress(value);
					}
				}
				break;
			}
		}
	}

	/**
	 * Returns the GPU row offset positions away, or null if this row is not found, the position is
	 * out of range, or that row is of another type.
	 */
	private GpuVoltageListItem getNeighbour(int offset) {
		int i = iAdapter.getPosition(this);
		Object item = ((i >= 0) && (i + offset >= 0) && (i + offset < iAdapter.getCount()))?iAdapter.getItem(i + offset):null;
		return((item instanceof GpuVoltageListItem)?(GpuVoltageListItem) item:null);
	}

	@SuppressWarnings("unchecked")
	private void updateDependentThresholds(int id, int value) {
		if (id == DOWN_THRESHOLD_SEEKBAR) {
			if (iLevel > 0) {
				GpuVoltageListItem neighbour = getNeighbour(-1);
				SeekBar seekbar = (neighbour != null)?neighbour.iUpThresholdSeekBar:null;
				if ((seekbar != null) && (seekbar.getProgress() < value)) seekbar.setProgress(value);
			}
		} else {
			if (id == UP_THRESHOLD_SEEKBAR) {
				if (iLevel < (GpuControl.getSteps() - 1)) {
					GpuVoltageListItem neighbour = getNeighbour(1);
					SeekBar seekbar = (neighbour != null)?neighbour.iDownThresholdSeekBar:null;
					if ((seekbar != null) && (seekbar.getProgress() > value)) seekbar.setProgress(value);
				}
			}
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		switch ((Integer) seekbar.getTag()) {
			case FREQUENCY_SEEKBAR:
				iCurrentFrequency = iAvailableFrequencies.get(progress);
				((TextView) ((View) seekbar.getParent()).findViewById(R.id.frequency_text)).
						setText(getContext().getString(R.string.gpu_speed, Integer.valueOf(iCurrentFrequency)));
				updateDependentFrequencies(progress);
				break;
			case VOLTAGE_SEEKBAR:
				// Progress maps back onto the voltage grid, the inverse of the setup in
				// initializeVoltageSeekBar.
				iCurrentVoltage = iMinVoltage + (progress * iStepsSize);
				((TextView) ((View) seekbar.getParent()).findViewById(R.id.voltage_text)).
						setText(getContext().getString(R.string.gpu_voltage, Integer.valueOf((int)
								((double) (iCurrentVoltage * GpuControl.getVoltagesMultiplier()) / 1000))));
				break;
			case TIME_SEEKBAR:
				// Time progress is an offset from iMinTime.
				iCurrentTime = iMinTime + progress;
				((TextView) ((View) seekbar.getParent()).findViewById(R.id.time_text)).
						setText(getContext().getString(R.string.time_in_seconds, Integer.valueOf(iCurrentTime)));
				break;
			case UP_THRESHOLD_SEEKBAR:
				iCurrentUpThreshold = progress;
				((TextView) ((View) seekbar.getParent()).findViewById(R.id.up_threshold_text)).
						setText(getContext().getString(R.string.integer_percent, Integer.valueOf(iCurrentUpThreshold)));
				updateDependentThresholds(UP_THRESHOLD_SEEKBAR, progress);
				break;
			case DOWN_THRESHOLD_SEEKBAR:
				iCurrentDownThreshold = progress;
				((TextView) ((View) seekbar.getParent()).findViewById(R.id.down_threshold_text)).
						setText(getContext().getString(R.string.integer_percent, Integer.valueOf(iCurrentDownThreshold)));
				updateDependentThresholds(DOWN_THRESHOLD_SEEKBAR, progress);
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
				case FREQUENCY_SEEKBAR: iListener.onGpuFrequencyValueChanged(this); break;
				case VOLTAGE_SEEKBAR: iListener.onGpuVoltageValueChanged(this); break;
				case TIME_SEEKBAR: iListener.onGpuTimeValueChanged(this); break;
				case UP_THRESHOLD_SEEKBAR: iListener.onGpuUpThresholdValueChanged(this); break;
				case DOWN_THRESHOLD_SEEKBAR: iListener.onGpuDownThresholdValueChanged(this); break;
			}
		}
	}

	/**
	 * Keys carry the level, so level 2 uses "gpu-frequency-2", and these are the keys the
	 * constructor reads and storeData writes.
	 */
	private String getFrequencyKey() {
		return String.format("gpu-frequency-%d", iLevel);
	}

	private String getVoltageKey() {
		return String.format("gpu-voltage-%d", iLevel);
	}

	private String getTimeKey() {
		return String.format("gpu-time-%d", iLevel);
	}

	private String getUpThresholdKey() {
		return String.format("gpu-up-threshold-%d", iLevel);
	}

	private String getDownThresholdKey() {
		return String.format("gpu-down-threshold-%d", iLevel);
	}

	/**
	 * Time and threshold differences count only when the device supports them, matching what
	 * storeData writes.
	 */
	public boolean isChanged() {
		return ((iInitialFrequency != iCurrentFrequency) || 
				(iInitialVoltage != iCurrentVoltage) ||
				(iTimesSupported && (iInitialTime != iCurrentTime)) ||
				(iThresholdsSupported &&
					((iInitialDownThreshold != iCurrentDownThreshold) || (iInitialUpThreshold != iCurrentUpThreshold))));
	}
	
	/**
	 * Creates a map when given null and writes the same keys the constructor reads. The
	 * constructor also needs a "gpu-support" entry, which is not written here.
	 */
	public HashMap<String, Object> storeData(HashMap<String, Object> data) {
		if (data == null) data = new HashMap<String, Object>();
		data.put(getFrequencyKey(), iCurrentFrequency);
		data.put(getVoltageKey(), iCurrentVoltage);
		if (iTimesSupported) data.put(getTimeKey(), iCurrentTime);
		if (iThresholdsSupported) {
			data.put(getDownThresholdKey(), iCurrentDownThreshold);
			data.put(getUpThresholdKey(), iCurrentUpThreshold);
		}
		return data;
	}
	
	/**
	 * The delta may be negative, and the sum is snapped and clamped by getDefaultVoltage. For
	 * example, 850 plus 40 with step 25 gives 875, and anything below the minimum gives the
	 * minimum.
	 */
	public void increaseVoltage(final int delta, final boolean update_views) {
		iCurrentVoltage = getDefaultVoltage(iCurrentVoltage + delta);
		if (update_views) notifyDataSetChanged();
	}

	public void reloadFrequencies(final boolean update_views) {
		iAvailableFrequencies = GpuControl.getAvailableFrequencies(getContext());
		if (update_views) {
			// When the current frequency is gone from the new list, the last entry is used.
			// iInitialFrequency is untouched, so isChanged then reports true.
			if (iAvailableFrequencies.indexOf(Integer.valueOf(iCurrentFrequency)) == -1)
				iCurrentFrequency = iAvailableFrequencies.get(iAvailableFrequencies.size() - 1);
			notifyDataSetChanged();
		}
	}
	
	public void reloadFrequencies() {
		reloadFrequencies(true);
	}
	
	public boolean isInMinimum() {
		return (iCurrentVoltage == iMinVoltage);
	}
	
	/**
	 * The top of the voltage grid is the largest value getDefaultVoltage can return.
	 */
	public boolean isInMaximum() {
		return (iCurrentVoltage == (iMinVoltage + (iStepsSize * iVoltageSteps)));
	}
	
}
