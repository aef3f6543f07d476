/*
 * Schedules one-shot alarms by string identifier through AlarmManager and routes each one back
 * either to an observer kept in memory or to Main.onUnknownAlarm. scheduleAtTime stores the
 * observer in a static map, adds the identifier to a persisted list whose index becomes the
 * PendingIntent request code, writes a marker preference for the alarm, and then sets the alarm.
 * onReceive consumes the observer and the marker when an alarm arrives. On a clock or time-zone
 * change it cancels every persisted alarm and hands them to Main one by one until Main returns
 * false. Observers exist only in memory, so once the process restarts, arriving alarms go to Main.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.briravex.cputweaks.Main;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class AlarmsReceiver extends BroadcastReceiver {
	/**
	 * The prefix plus the identifier forms the key of a marker preference whose value is the
	 * identifier itself; the markers let pending alarms be found again from preferences alone.
	 */
	private static final String ALARM_SCHEDULED_PREFIX = "alarm-scheduled-";
	public static final String ALARM_SCHEDULED_RECEIVER = "receiver";
	/**
	 * Preference key of the identifier list; entries are only ever added, so each identifier keeps
	 * its index.
	 */
	private static final String ALARM_IDENTIFIERS_KEY = "alarms-identifiers";
	
	public interface AlarmReceiverObserver {
		public void onAlarm();
	}
	
	private static final String ACTION_ALARM_SCHEDULED = AlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
	
	/**
	 * Observers live only in this static map and are lost with the process.
	 */
	private static HashMap<String, AlarmReceiverObserver> iObservers = new HashMap<String, AlarmReceiverObserver>();
	
	private static synchronized void addObserver(Context context, String identifier, AlarmReceiverObserver observer) {
		iObservers.put(identifier, observer);
		// Add the identifier if it's not there
		List<String> identifiers = ListUtilities.getStrings(PreferenceManager.getDefaultSharedPreferences(context).getString(ALARM_IDENTIFIERS_KEY, ""));
		// Duplicates are not added again, which keeps each identifier's index, and so its request
		// code, stable.
		if (identifiers.indexOf(identifier) < 0) {
			identifiers.add(identifier);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ALARM_IDENTIFIERS_KEY, ListUtilities.getString(identifiers)).commit();
		}
	}
	
	private static synchronized AlarmReceiverObserver removeObserver(String identifier) {
		return iObservers.remove(identifier);
	}
	
	private static void removePersistedAlarm(Context context, String identifier) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(String.format("%s%s", ALARM_SCHEDULED_PREFIX, identifier)).commit();
	}
	
	private static void persistAlarm(Context context, String identifier) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(String.format("%s%s", ALARM_SCHEDULED_PREFIX, identifier), identifier).commit();
	}
	
	private static PendingIntent getPendingIntent(Context context, String identifier) {
		Intent i;
		
		i = new Intent(context, AlarmsReceiver.class);
		i.setAction(ACTION_ALARM_SCHEDULED);
		i.putExtra(ALARM_SCHEDULED_RECEIVER, identifier);
		// The request code is the identifier's index in the persisted list, so distinct
		// identifiers get distinct PendingIntents, while the same identifier reuses its own and a
		// new schedule replaces the old alarm.
		return PendingIntent.getBroadcast(context, ListUtilities.getStrings(PreferenceManager.getDefaultSharedPreferences(context).getString(ALARM_IDENTIFIERS_KEY, "")).indexOf(identifier), i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String identifier;
		AlarmReceiverObserver observer;
		String action = intent.getAction();
		
		// A clock or time-zone change makes stored alarm times unreliable, so every marked alarm
		// is dropped and reported to the application.
		if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			for (String key : prefs.getAll().keySet()) {
		    	if (key.startsWith(ALARM_SCHEDULED_PREFIX)) {
		    		String _identifier = prefs.getString(key, null);
		    		// cancel also clears the marker and the observer; the remove below repeats the
		    		// marker removal.
		    		AlarmsReceiver.cancel(context, _identifier);
		    		prefs.edit().remove(key).commit();
		    		// When Main returns false the loop stops, and markers not yet visited stay
		    		// stored.
		    		if (! Main.onUnknownAlarm(context, _identifier)) break;
		    	}
		    }
		} else {
			LogUtilities.show(this, "Received event " + action);
			identifier = intent.getStringExtra(ALARM_SCHEDULED_RECEIVER);
			// Removing the observer makes delivery one-shot: later broadcasts for this identifier
			// go to Main.
			observer = removeObserver(identifier);
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove(String.format("%s%s", ALARM_SCHEDULED_PREFIX, identifier)).commit();
			LogUtilities.show(this, "Received a alarm for observer identified by " + identifier);
			// No observer is registered for this identifier in the running process.
			if (observer != null) {
				LogUtilities.show(this, "Notifing to observer");
				observer.onAlarm();
			} else {
				LogUtilities.show(this, "Observer not found, sending notification to application");
				Main.onUnknownAlarm(context, identifier);
			}
		}
	}
	
	public static void scheduleAtTime(Context context, AlarmReceiverObserver observer, String identifier, long date) {
		addObserver(context, identifier, observer);
		persistAlarm(context, identifier);
		// Plain set may be inexact from KitKat on, so setExact is used there to fire at the given
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, date, getPendingIntent(context, identifier));
		} else {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, date, getPendingIntent(context, identifier));
		}
		LogUtilities.show(AlarmsReceiver.class, String.format("Added alarm for observer '%s' at %s (now is %s)", identifier, TimeUtilities.getTimeString(date), TimeUtilities.getNowString()));
	}
	
	public static void schedule(Context context, AlarmReceiverObserver observer, String identifier, long delay) {
		// The delay is in milliseconds and is added to the current wall-clock time.
		scheduleAtTime(context, observer, identifier, System.currentTimeMillis()+delay);
	}
	
	public static void cancel(Context context, String identifier) {
		// Clears the marker, the scheduled alarm and the observer, so hasPendingAlarms turns
		// false.
		removePersistedAlarm(context, identifier);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context, identifier));
		removeObserver(identifier);
		LogUtilities.show(AlarmsReceiver.class, "Removed alarms for observer identified by " + identifier);
	}
	
	public static boolean hasPendingAlarms(String identifier) {
		// Reads only the in-memory map, so it gives false after a process restart even if a marker
		// is still stored.
		return iObservers.get(identifier) != null;
	}
}
