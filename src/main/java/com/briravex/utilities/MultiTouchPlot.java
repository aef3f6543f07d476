/*
 * Extends an androidplot XYPlot so that touch can move and zoom the X window. onTouchEvent is a
 * small state machine: one finger drags, and a second finger starts a pinch once the fingers are
 * far enough apart. Lifting one of two fingers returns to dragging. Drag and pinch both read the X
 * range the plot last calculated, shift or scale it, then fix it as the new domain boundaries and
 * redraw. setSeriesModel swaps series data under the plot's lock.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.util.List;

/**
 * An XYPlot whose domain (X) window can be dragged with one finger and zoomed by pinching with
 * two, once made toucheable. While not toucheable it takes touches as a plain view, so a click
 * listener set on it works.
 */
public class MultiTouchPlot extends XYPlot {
	/**
	 * Touch states: no gesture, one-finger drag, two-finger pinch.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	/**
	 * Fingers closer than this (in pixels) give no reliable pinch scale.
	 */
	private static final float MIN_PINCH_DISTANCE = 10f;
	
	private boolean iToucheable;
	/**
	 * Reset to NONE whenever touch is switched on or off, so a gesture never carries over.
	 */
	private int iTouchMode;
	/**
	 * Finger position and finger spacing at the last handled event; each move is measured from
	 * them.
	 */
	private float iLastX, iLastDistance;
	
	public MultiTouchPlot(Context context, AttributeSet attributes) {
		super(context, attributes);
		iToucheable = false;
		iTouchMode = NONE;
	}
	
	public void setToucheable(boolean toucheable) {
		iToucheable = toucheable;
		iTouchMode = NONE;
	}
	
	/**
	 * Gives the series its new values and redraws the plot. The model is changed while holding
	 * the plot's lock, which rendering also takes, so a frame never reads a half-changed model.
	 */
	public void setSeriesModel(SimpleXYSeries series, List<? extends Number> model, SimpleXYSeries.ArrayFormat format) {
		synchronized (this) {
			series.setModel(model, format);
		}
		redraw();
	}
	
	private static float getPinchDistance(MotionEvent event) {
		// The straight-line distance between the first two pointers, in pixels.
		float x = event.getX(0) - event.getX(1), y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Moves the domain window so that it shows the given window, both ends in domain units.
	 */
	private void setDomainWindow(double min, double max) {
		setDomainBoundaries(min, max, BoundaryMode.FIXED);
		redraw();
	}
	
	/**
	 * Scrolls the domain window by a finger move of dx pixels: moving right shows earlier X.
	 */
	private void scroll(float dx) {
		Number min = getCalculatedMinX(), max = getCalculatedMaxX();
		if ((min != null) && (max != null) && (getWidth() > 0)) {
			// Pixels are converted to domain units over the plot width. For example, a window of 0
			// to 100 on 500 px with a 50 px move gives an offset of 10, and the window becomes -10
			// to 90.
			double offset = dx * (max.doubleValue() - min.doubleValue()) / getWidth();
			setDomainWindow(min.doubleValue() - offset, max.doubleValue() - offset);
		}
	}
	
	/**
	 * Zooms the domain window around its centre: a scale above 1 shows a wider window.
	 */
	private void zoom(float scale) {
		Number min = getCalculatedMinX(), max = getCalculatedMaxX();
		if ((min != null) && (max != null)) {
			// For example, a window of 0 to 100 with scale 2 gives centre 50 and half span 100, so
			// the window becomes -50 to 150.
			double centre = (min.doubleValue() + max.doubleValue()) / 2, half_span = (max.doubleValue() - min.doubleValue()) * scale / 2;
			setDomainWindow(centre - half_span, centre + half_span);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is off, the event goes to the normal view handling.
		if (! iToucheable) return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				iTouchMode = DRAG;
				iLastX = event.getX(0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts a pinch; a third finger changes nothing.
				if (event.getPointerCount() == 2) {
					iLastDistance = getPinchDistance(event);
					// Too close to measure, so the gesture stays a drag.
					if (iLastDistance > MIN_PINCH_DISTANCE) iTouchMode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (iTouchMode == DRAG) {
					scroll(event.getX(0) - iLastX);
					iLastX = event.getX(0);
				} else if ((iTouchMode == ZOOM) && (event.getPointerCount() >= 2)) {
					float distance = getPinchDistance(event);
					if (distance > MIN_PINCH_DISTANCE) {
						// Spreading the fingers from 100 to 200 px gives a scale of 0.5, which
						// halves the window and zooms in.
						zoom(iLastDistance / distance);
						iLastDistance = distance;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on the screen goes on dragging from where it is.
				iTouchMode = DRAG;
				// getActionIndex is the finger lifting, so the other of the first two pointers is
				// followed.
				iLastX = event.getX((event.getActionIndex() == 0) ? 1 : 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				iTouchMode = NONE;
				break;
		}
		// Every event is consumed while touch is on, so the plot keeps the whole gesture.
		return true;
	}
}
