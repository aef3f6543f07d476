/*
 * Stand-in for net.margaritov.preference.colorpicker.ColorPickerPreference (the
 * android-ColorPickerPreference library), which is not served here. Written from this project's
 * use: a preference in res/xml that stores an int colour under its key, and setColor(int). A
 * click opens a small dialog with alpha, red, green and blue bars and a preview; OK stores the
 * colour. The row shows the current colour as a swatch.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerPreference extends Preference {
	private static final String[] CHANNEL_NAMES = { "Alpha", "Red", "Green", "Blue" };
	private static final int[] CHANNEL_SHIFTS = { 24, 16, 8, 0 };

	private int iColor = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) iColor = getPersistedInt(iColor);
		else if (defaultValue != null) setColor((Integer) defaultValue);
	}

	/**
	 * Stores the colour (when persistent) and shows it.
	 */
	public void setColor(int color) {
		iColor = color;
		persistInt(color);
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup widget_frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (widget_frame != null) {
			widget_frame.removeAllViews();
			int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
			View swatch = new View(getContext());
			swatch.setBackgroundColor(iColor);
			widget_frame.addView(swatch, new LinearLayout.LayoutParams(size, size));
			widget_frame.setVisibility(View.VISIBLE);
		}
	}

	private static int getChannel(int color, int channel) {
		return (color >>> CHANNEL_SHIFTS[channel]) & 0xFF;
	}

	private static int getColor(SeekBar[] bars) {
		int color = 0;
		for (int channel = 0; channel < bars.length; channel++) color |= (bars[channel].getProgress() << CHANNEL_SHIFTS[channel]);
		return color;
	}

	/**
	 * The picker is four bars, one per ARGB channel from 0 to 255, unlike the
	 * android-ColorPickerPreference library, whose dialog picks from a hue and saturation panel.
	 */
	@Override
	protected void onClick() {
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final View preview = new View(context);
		preview.setBackgroundColor(iColor);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density)));
		final SeekBar[] bars = new SeekBar[CHANNEL_NAMES.length];
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { preview.setBackgroundColor(getColor(bars)); }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }
		};
		for (int channel = 0; channel < CHANNEL_NAMES.length; channel++) {
			TextView label = new TextView(context);
			label.setText(CHANNEL_NAMES[channel]);
			layout.addView(label);
			bars[channel] = new SeekBar(context);
			bars[channel].setMax(0xFF);
			bars[channel].setProgress(getChannel(iColor, channel));
			layout.addView(bars[channel]);
		}
		// Listeners are set after the bars exist, as each change reads all of them.
		for (SeekBar bar : bars) bar.setOnSeekBarChangeListener(listener);
		new AlertDialog.Builder(context)
			.setTitle(getTitle())
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int color = getColor(bars);
					if (callChangeListener(color)) setColor(color);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
