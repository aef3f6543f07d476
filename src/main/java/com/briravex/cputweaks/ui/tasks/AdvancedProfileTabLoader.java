/*
 * Builds the rows of the advanced profile tab for one stored governor and its saved parameter
 * values, plus an optional Mali DVFS utilization row. The shell console is taken on the UI thread
 * in onPreExecute. doInBackground then uses it through CpuGovernor to load that governor's
 * parameter titles and parse the stored value string into the two maps. onPostExecute reads those
 * maps to refill the adapter with title rows and parameter rows. Whether the task completes or is
 * cancelled, the handler receives a single end message built from iEndMessageWhat.
 */
package com.briravex.cputweaks.ui.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.CpuGovernor;
import com.briravex.cputweaks.commands.MaliControl;
import com.briravex.cputweaks.ui.AdvancedConfigurableParameter;
import com.briravex.cputweaks.ui.AdvancedConfigurableParametersTitle;
import com.briravex.cputweaks.ui.GovernorConfigurableParametersUndefined;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.ShellProcess;

import java.util.HashMap;

public class AdvancedProfileTabLoader extends AsyncTask<Void, Void, Void> {
	private final Activity iActivity;
	private final EnhancedArrayAdapter iAdapter;
	private final AdvancedConfigurableParametersTitle.OnAdvancedConfigurableParametersAvailabilityChanged iOnAdvancedConfigurableParametersAvailabilityChanged;
	private final AdvancedConfigurableParameter.OnAdvancedConfigurableParameterChanged iOnAdvancedConfigurableParameterListener;
	private final boolean iGovernorParametersDisabled;
	private final String iReferredGovernor;
	private final String iReferredGovernorStoredValues;
	/**
	 * Written only by doInBackground and read by onPostExecute. Stays null when no governor was
	 * referred, and also when the governor is not one of the natively supported ones.
	 */
	private HashMap<String, Integer> iReferredGovernorParameterTitles;
	/**
	 * Maps each parameter name to its stored value text. Stays null when iReferredGovernor is
	 * null, which later produces the placeholder rows.
	 */
	private HashMap<String, String> iReferredGovernorParameterValues;
    private final boolean iMaliParametersDisabled;
    private final String iMaliDvfsUtilization;
	private final EnhancedHandler iHandler;
	/**
	 * Message code sent to iHandler once the task finishes or is cancelled.
	 */
	private final int iEndMessageWhat;
	private ShellProcess.ShellProcessExecutor iShellConsole;
    /**
     * Guards notifyEndTask so the handler gets at most one end message from this task instance.
     */
    private boolean iEndTaskNotified;
    /**
     * Starts true and is cleared only in the fallback branch for unrecognized governor names. This
     * switches onPostExecute to plain, name-derived labels.
     */
    private boolean iIsNativeSupportedGovernor;

    /**
     * Returns true for every input.
     */
    public static boolean available(final ShellProcess.ShellProcessExecutor shellConsole) {
       return true;
    }

	public AdvancedProfileTabLoader(Activity activity, EnhancedArrayAdapter adapter,
			AdvancedConfigurableParametersTitle.OnAdvancedConfigurableParametersAvailabilityChanged onAdvancedConfigurableParametersAvailabilityChanged,
			AdvancedConfigurableParameter.OnAdvancedConfigurableParameterChanged onAdvancedConfigurableParameterChangedListener,
			boolean governor_parameters_disabled, String referred_governor, String referred_governor_stored_values,
            boolean mali_parameters_disabled, String mali_dvfs_utilization,
			EnhancedHandler handler, int end_message_what) {
		iActivity = activity;
		iAdapter = adapter;
		iOnAdvancedConfigurableParametersAvailabilityChanged = onAdvancedConfigurableParametersAvailabilityChanged;
		iOnAdvancedConfigurableParameterListener = onAdvancedConfigurableParameterChangedListener;
		iGovernorParametersDisabled = governor_parameters_disabled;
		iReferredGovernor = referred_governor;
		iReferredGovernorStoredValues = referred_governor_stored_values;
		iReferredGovernorParameterTitles = null;
		iReferredGovernorParameterValues = null;
		iMaliParametersDisabled = mali_parameters_disabled;
        iMaliDvfsUtilization = mali_dvfs_utilization;
		iHandler = handler;
		iEndMessageWhat = end_message_what;
		iEndTaskNotified = false;
		iIsNativeSupportedGovernor = true;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the background step can rely on
		// iShellConsole being set.
		iShellConsole = Main.getInstance().getShellProcessExecutor();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// With no referred governor nothing is loaded, both maps stay null, and onPostExecute
		// falls through to the placeholder rows.
		if (iReferredGovernor != null) {
			CpuGovernor gov = new CpuGovernor(iShellConsole);
			// Each branch compares the name with one known governor. The first match initializes
			// it, takes its title map and parses the stored values. Later branches are not tried
			// after a match.
			if (iReferredGovernor.equals(gov.ondemand.getName())) {
				gov.ondemand.initialize();
				iReferredGovernorParameterTitles = gov.ondemand.getTitles();
				iReferredGovernorParameterValues = gov.ondemand.fromString(iReferredGovernorStoredValues, true);
			} else if (iReferredGovernor.equals(gov.lulzactive.getName())) {
				gov.lulzactive.initialize();
				iReferredGovernorParameterTitles = gov.lulzactive.getTitles();
				iReferredGovernorParameterValues = gov.lulzactive.fromString(iReferredGovernorStoredValues, true);
			} else if (iReferredGovernor.equals(gov.lulzactiveq.getName())) {
				gov.lulzactiveq.initialize();
				iReferredGovernorParameterTitles = gov.lulzactiveq.getTitles();
				iReferredGovernorParameterValues = gov.lulzactiveq.fromString(iReferredGovernorStoredValues, true);
			} else if (iReferredGovernor.equals(gov.smartassv2.getName())) {
				gov.smartassv2.initialize();
				iReferredGovernorParameterTitles = gov.smartassv2.getTitles();
				iReferredGovernorParameterValues = gov.smartassv2.fromString(iReferredGovernorStoredValues, true);
			} else if (iReferredGovernor.equals(gov.conservative.getName())) {
                gov.conservative.initialize();
                iReferredGovernorParameterTitles = gov.conservative.getTitles();
                iReferredGovernorParameterValues = gov.conservative.fromString(iReferredGovernorStoredValues, true);
            } else if (iReferredGovernor.equals(gov.interactive.getName())) {
                gov.interactive.initialize();
                iReferredGovernorParameterTitles = gov.interactive.getTitles();
                iReferredGovernorParameterValues = gov.interactive.fromString(iReferredGovernorStoredValues, true);
            } else if (iReferredGovernor.equals(gov.pegasusq.getName())) {
                gov.pegasusq.initialize();
                iReferredGovernorParameterTitles = gov.pegasusq.getTitles();
                iReferredGovernorParameterValues = gov.pegasusq.fromString(iReferredGovernorStoredValues, true);
            } else {
				// Any other name is handled generically with the name itself. It gets parsed
				// values but no title map, so iReferredGovernorParameterTitles stays null.
				gov.other.instantiate(iReferredGovernor);
				iReferredGovernorParameterValues = gov.other.fromString(iReferredGovernorStoredValues, true);
                iIsNativeSupportedGovernor = false;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// A cancelled task leaves the adapter untouched but still reaches notifyEndTask below.
		if (!isCancelled()) {
			// Clearing first means a rerun replaces the rows instead of appending duplicates.
			iAdapter.clear();
							AdvancedConfigurableParametersTitle governor_configurable_parameters_title = null;
							if (iReferredGovernorParameterValues != null) {
								// HashMap key order is unspecified, so the order of parameter rows
								// on screen is not fixed.
								for (String name : iReferredGovernorParameterValues.keySet()) {
									if (iIsNativeSupportedGovernor) {
										// A native governor without a title map produces no
										// governor rows at all.
										if (iReferredGovernorParameterTitles == null) continue;
				                        // The section header is created lazily before the first
				                        // parameter, so at most one governor header is added. Its
				                        // enabled state is the inverse of
				                        // iGovernorParametersDisabled.
				                        if (governor_configurable_parameters_title == null) iAdapter.add(governor_configurable_parameters_title =
				                                new AdvancedConfigurableParametersTitle(iAdapter,
				                                        iActivity.getString(R.string.advanced_governor_tweaks_title),
				                                        "governor-parameters-activation-disabled",
				                                        true, !iGovernorParametersDisabled, iOnAdvancedConfigurableParametersAvailabilityChanged));
				                        // Names found in the title map get a localized label and
				                        // true as the last argument. Other names use the name with
				                        // underscores turned into spaces and false. For example,
				                        // "up_threshold" is shown as "up threshold".
				                        if (iReferredGovernorParameterTitles.containsKey(name)) iAdapter.add(new
				                                AdvancedConfigurableParameter(iAdapter, governor_configurable_parameters_title,
				                                        iOnAdvancedConfigurableParameterListener,
				                        				name, iActivity.getString(iReferredGovernorParameterTitles.get(name)),
				                        				iReferredGovernorParameterValues.get(name), true));
				                        else iAdapter.add(new
				                                AdvancedConfigurableParameter(iAdapter, governor_configurable_parameters_title,
				                                        iOnAdvancedConfigurableParameterListener,
				                                        name, name.replaceAll("_", " "),
				                                        iReferredGovernorParameterValues.get(name), false));
									} else {
				                        if (governor_configurable_parameters_title == null) iAdapter.add(governor_configurable_parameters_title = 
				                                new AdvancedConfigurableParametersTitle(iAdapter,
				                                		iActivity.getString(R.string.advanced_governor_tweaks_title),
				                                		"governor-parameters-activation-disabled",
				                                		true, !iGovernorParametersDisabled, iOnAdvancedConfigurableParametersAvailabilityChanged));
				                        // For a non-native governor, every parameter gets the
				                        // name-derived label and false.
				                        iAdapter.add(new AdvancedConfigurableParameter(iAdapter, governor_configurable_parameters_title,
				                                iOnAdvancedConfigurableParameterListener, name, name.replaceAll("_", " "),
				                                iReferredGovernorParameterValues.get(name), false));
									}
								}
							}
							
							// Every path that adds the header also adds a parameter row, so the
							// count is 0 here exactly when no governor rows were built. In that
							// case a title is added with false and iGovernorParameterDisabled
							// passed uninverted, followed by an undefined-parameters row.
							if (iAdapter.getCount() <= 1) {
								if (iAdapter.isEmpty()) iAdapter.add(new AdvancedConfigurableParametersTitle(iAdapter,
										iActivity.getString(R.string.advanced_governor_tweaks_title),
										"governor-parameters-activation-disabled",
										false, iGovernorParametersDisabled, iOnAdvancedConfigurableParametersAvailabilityChanged));
								iAdapter.add(new GovernorConfigurableParametersUndefined(iAdapter));
							}
							
                            // The Mali section is appended after the governor section and does not
                            // depend on it. It appears only when Mali control is available and
                            // DVFS utilization is supported.
                            if (MaliControl.available()) {
                                boolean available = false;
                                AdvancedConfigurableParametersTitle parameters_title = null;
                                if (MaliControl.isDvfsUtilizationSupported()) {
                                	available = true;
                                	if (parameters_title == null) iAdapter.add(parameters_title =
                                			new AdvancedConfigurableParametersTitle(iAdapter,
                                    				iActivity.getString(R.string.advanced_mali_tweaks_title),
                                    				"mali-parameters-activation-is-disabled",
                                    				true, !iMaliParametersDisabled,
                                    				iOnAdvancedConfigurableParametersAvailabilityChanged));
                                    // The row key "mali_dvfs_utilization" identifies this setting
                                    // to the change listener. The row shows the stored
                                    // iMaliDvfsUtilization value.
                                    iAdapter.add(new AdvancedConfigurableParameter(iAdapter, parameters_title,
                                            iOnAdvancedConfigurableParameterListener,
                                            "mali_dvfs_utilization",
                                            iActivity.getString(R.string.mali_dvfs_utilization_title), iMaliDvfsUtilization, true));
                                }
							}
		}
		// Reached whether or not the task was cancelled, so the end message is always sent once
		// onPostExecute runs.
		notifyEndTask();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancellation also ends the task, so waiting code hears about it the same way as a normal
		// finish.
		notifyEndTask();
	}
	
	/**
	 * Synchronized with the flag check, so only the first caller sends the message and later calls
	 * do nothing.
	 */
	private synchronized void notifyEndTask() {
		if (!iEndTaskNotified) {
			iEndTaskNotified = true;
			iHandler.sendEmptyMessage(iEndMessageWhat);
		}
	}

}
