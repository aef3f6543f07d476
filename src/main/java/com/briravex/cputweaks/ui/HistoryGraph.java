/*
 * Draws one or more step histories on a touch-enabled androidplot chart, where each point's height
 * is a position in a shared list of allowed values (vertical_values) and its horizontal position
 * is its sample order. The constructor stores its settings, creates one series per entry of
 * colors, then styles the plot and registers those series. Callers feed raw values through add,
 * which keeps only values found in that list, stores their index, trims to the point limit and
 * optionally redraws. The range labels turn each index back into its value for display.
 */
package com.briravex.cputweaks.ui;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYStepMode;
import com.androidplot.util.Configurator;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.R;
import com.briravex.utilities.MultiTouchPlot;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

public class HistoryGraph {
	public static final int NO_MAX_SIZE = -1;
	private final Activity iActivity;
	private final Serie [] iSeries;
	private final VerticalLabels iVerticalLabels;
	private final List<Long> iVerticalValues;
	private final MultiTouchPlot iPlot;
	private final int iMaxPoints;
	private final boolean iShowAxis;

	/**
	 * The fields must be set before initialize runs, because it reads iVerticalValues, iShowAxis
	 * and iSeries. The i-th color belongs to series i, which is the index callers pass to add.
	 */
	public HistoryGraph(Activity activity, MultiTouchPlot cpu_history_plot, String title, List<Long> vertical_values, int max_points, boolean is_toucheable, boolean show_axis, int colors[]) {
		iActivity = activity;
		iSeries = new Serie[colors.length];
		for (int i=0;i<iSeries.length;i++) iSeries[i] = new Serie();
		iVerticalValues = vertical_values;
		iShowAxis = show_axis;
		iVerticalLabels = new VerticalLabels();
		iPlot = cpu_history_plot;
		iMaxPoints = max_points;
		initialize(colors);
		setToucheable(is_toucheable);
	}
	
	private void initialize(int colors[]) {
		int[] resources = new int[]{ R.attr.secondary_text_color, R.attr.background_color };
		final int TEXT_COLOR = 0, BACKGROUND_COLOR = 1;
		int[] theme_colors = new int[] {0,0};
		// Below Android M the one-argument getColor is used; from M on, the two-argument form is
		// used with a null theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			for (int i=0, colores = theme_colors.length;i<colores;i++) theme_colors[i] = iActivity.getResources().getColor(ApplicationPreferences.ThemePreferences.getResourceFromTheme(iActivity, resources[i]));
		}else {
			for (int i=0, colores = theme_colors.length;i<colores;i++) theme_colors[i] = iActivity.getResources().getColor(ApplicationPreferences.ThemePreferences.getResourceFromTheme(iActivity, resources[i]), null);
		}
        iPlot.setPlotMarginRight(5.0f);
        // A width of 0 hides the range labels when show_axis is false, and VerticalLabels also
        // returns empty text in that case.
        iPlot.getGraphWidget().setRangeLabelWidth(iShowAxis ? 60 : 0);
		iPlot.getGraphWidget().getDomainLabelPaint().setColor(theme_colors[TEXT_COLOR]);
        iPlot.getGraphWidget().getRangeLabelPaint().setColor(theme_colors[TEXT_COLOR]);
        iPlot.getGraphWidget().getDomainOriginLabelPaint().setColor(theme_colors[TEXT_COLOR]);
        iPlot.getGraphWidget().getRangeOriginLabelPaint().setColor(theme_colors[TEXT_COLOR]);
        iPlot.getGraphWidget().getGridBackgroundPaint().setColor(theme_colors[BACKGROUND_COLOR]);
        iPlot.getGraphWidget().getBackgroundPaint().setColor(theme_colors[BACKGROUND_COLOR]);
        
        // Set range values
        iPlot.getRangeLabelWidget().setVisible(false);
        iPlot.setRangeValueFormat(iVerticalLabels);
        // The vertical axis shows list positions, not raw values. For example, 5 allowed values
        // give a fixed range of 0 to 4 with one label per step.
        iPlot.setRangeBoundaries(0, iVerticalValues.size() - 1, BoundaryMode.FIXED);
        iPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1);
        iPlot.setTicksPerRangeLabel(1);
        
        // Set domain values
        iPlot.getDomainLabelWidget().setVisible(false);
        iPlot.setDomainValueFormat(new DecimalFormat("0"));
        // The horizontal axis is fixed at 0 to 60 with gridlines every 10, whatever iMaxPoints is.
        iPlot.setDomainBoundaries(0, 60, BoundaryMode.FIXED);
        iPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 10);
        
        // Make title, legend and background invisible
        iPlot.getTitleWidget().setVisible(false);
        iPlot.getLegendWidget().setVisible(false);
        iPlot.setBackgroundColor(theme_colors[BACKGROUND_COLOR]);
        iPlot.getBackgroundPaint().setColor(theme_colors[BACKGROUND_COLOR]);
        iPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        iPlot.getBorderPaint().setColor(theme_colors[BACKGROUND_COLOR]);
        
        // Remove all series and formatters
        for (XYSeries serie : iPlot.getSeriesSet()) iPlot.removeSeries(serie);
        
        // Add all series
        for (int i=0;i<colors.length;i++) {
	        // Each formatter is loaded from the history_graph XML and then recolored. A fill paint
	        // is created when the XML gives none, so that the fill can always take the series
	        // color.
	        LineAndPointFormatter formatter = new LineAndPointFormatter();
	        Configurator.configure(iActivity, formatter, R.xml.history_graph);
	        if (formatter.getLinePaint() != null) formatter.getLinePaint().setColor(colors[i]);
	        if (formatter.getVertexPaint() != null) formatter.getVertexPaint().setColor(colors[i]);
	        if (formatter.getFillPaint() == null) formatter.setFillPaint(new Paint());
	        formatter.getFillPaint().setColor(colors[i]);
	        iPlot.addSeries(iSeries[i], formatter);
        }
	}

	public void updatePlot() {
		for (int i=0;i<iSeries.length;i++) iSeries[i].updatePlot();
	}
	
	public void clear(boolean update_plot) {
		for (int i=0;i<iSeries.length;i++) iSeries[i].clear(update_plot);
	}	
	
	/**
	 * serie must be a valid index into the colors array given to the constructor; any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void add(int serie, long value, boolean update_plot) {
		iSeries[serie].add(value, update_plot);
	}
	
	public void add(long value, boolean update_plot) {
		add(0, value, update_plot);
	}
	
	/**
	 * Returns the length of the longest series, so sizes 3 and 7 give 7.
	 */
	public int size() {
		int size = 0;
		for (int i=0;i<iSeries.length;i++) {
			if (size < iSeries[i].size()) size = iSeries[i].size();
		}
		return size;
	}
	
	public void setToucheable(boolean enable) {
		iPlot.setToucheable(enable);
	}
	
	private class VerticalLabels extends Format {
		private static final long serialVersionUID = 1L;
	
		@Override
		public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
			StringBuffer result;
			// The tick value is truncated to an int index. For example, an entry of 1200000 at
			// that index is shown through cpu_speed as 1200000 / 1000.0, truncated to 1200.
			int i = ((Number) object).intValue();
			if ((iShowAxis == false) || (iVerticalValues == null) || (i < 0) || (i >= iVerticalValues.size())) result = buffer.append("");
			else result = buffer.append(iActivity.getString(R.string.cpu_speed, (int) (iVerticalValues.get(i) / 1000.0)));
			return result;
		}
		
		@Override
		public Object parseObject(String string, ParsePosition position) {
			// Parsing is not supported, so this always returns null.
			return null;
		}
	}

	private class Serie extends SimpleXYSeries {
		private List<Integer> iValues;
		
		Serie() {
			super("");
			iValues = new ArrayList<Integer>();
		}
	
		@Override
		public int size() {
			return iValues.size();
		}
	
		@Override
		public Number getX(int index) {
			// X is just the position in iValues, so the newest sample is always drawn furthest
			// right.
			return index;
		}
	
		@Override
		public Number getY(int index) {
			return iValues.get(index);
		}
	
		public void updatePlot() {
			iPlot.setSeriesModel(this, iValues, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
		}
		
		public void clear(boolean update_plot) {
			iValues.clear();
			if (update_plot) updatePlot();
		}
		
		/**
		 * indexOf compares the boxed long with the list's Long entries by value. A value that is
		 * not in the list is dropped with no redraw. Trimming removes the oldest entries from the
		 * front. For example, with iMaxPoints 60, the 61st add removes the first point;
		 * NO_MAX_SIZE or 0 disables trimming.
		 */
		public void add(long value, boolean update_plot) {
			int cpu_frequency_index = iVerticalValues.indexOf(value);
			if (cpu_frequency_index != -1) {
				iValues.add(cpu_frequency_index);
				if (iMaxPoints > 0) { while (iValues.size() > iMaxPoints) iValues.remove(0); }
		        if (update_plot) updatePlot();
			}
		}
	}
}
