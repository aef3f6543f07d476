/*
 * Shows a multiple-choice list of launchable applications and returns the checked package names.
 * The static getApplications queries the package manager for launcher activities the first time
 * and keeps one entry per package, sorted by label, in a class-wide cache. init checks the rows
 * whose package is in the given selection, and getSelection maps the checked rows back to package
 * names by index. The cache is shared by every dialog and guarded by the class lock, which both
 * static methods take.
 */
package com.briravex.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

/**
 * Dialog for choosing installed applications (those with a launcher entry) by a check per row.
 * The list of applications is read from the package manager once and kept in a cache shared by all
 * instances; clearCache() drops it when packages are added, removed or changed. The selection is
 * a list of package names.
 */
public class ApplicationsSelectionDialog extends AlertDialog {
	/**
	 * Null means the list must be read again; written only inside the synchronized static methods.
	 */
	private static List<Application> iApplicationsCache = null;
	private ListView iListView;
	/**
	 * The very list held by the cache, so row indices of the list view, the adapter and this list
	 * always match.
	 */
	private List<Application> iApplications;

	/**
	 * ArrayAdapter shows each row through toString, which returns the label.
	 */
	private static class Application {
		private final String iPackageName;
		private final String iLabel;

		private Application(String packageName, String label) {
			iPackageName = packageName;
			iLabel = label;
		}

		@Override
		public String toString() {
			return iLabel;
		}
	}

	public ApplicationsSelectionDialog(Context context, String title, List<String> selectedPackageNames) {
		super(context);
		init(title, selectedPackageNames);
		LogUtilities.show(this, "Class created");
	}

	/**
	 * selectedPackageNames must not be null. A name that matches no installed package is simply
	 * ignored.
	 */
	public void init(String title, List<String> selectedPackageNames) {
		View view;

		view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.applications_selection_dialog, null);
		setTitle(title);
		// Reused from the cache when present, so reading the package manager happens only for the
		// first dialog after a clear.
		iApplications = getApplications(getContext());
		iListView = (ListView) view.findViewById(R.id.applications);
		iListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		iListView.setAdapter(new ArrayAdapter<Application>(getContext(), android.R.layout.simple_list_item_multiple_choice, iApplications));
		// Row i shows iApplications.get(i), so checking by index marks exactly the selected
		// packages.
		for (int i=0;i<iApplications.size();i++) {
			iListView.setItemChecked(i, selectedPackageNames.contains(iApplications.get(i).iPackageName));
		}
		setView(view);
	}

	/**
	 * Returns the package names of the checked applications, in list order. Selected packages that
	 * are no longer installed are not in the list, so they drop out.
	 */
	public List<String> getSelection() {
		List<String> selection = new ArrayList<String>();

		for (int i=0;i<iApplications.size();i++) {
			if (iListView.isItemChecked(i)) selection.add(iApplications.get(i).iPackageName);
		}
		return selection;
	}

	/**
	 * Dialogs already open keep their own reference to the old list and are not affected; only the
	 * next dialog reads afresh.
	 */
	public static synchronized void clearCache() {
		iApplicationsCache = null;
		LogUtilities.show(ApplicationsSelectionDialog.class, "Applications cache cleared");
	}

	/**
	 * Returns the cached applications, reading them first when there is no cache: one entry per
	 * package with a launcher activity, sorted by label.
	 */
	private static synchronized List<Application> getApplications(Context context) {
		if (iApplicationsCache == null) {
			PackageManager package_manager = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			Set<String> package_names = new HashSet<String>();
			List<Application> applications = new ArrayList<Application>();

			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Flags 0 returns every activity that answers MAIN with the LAUNCHER category,
			// possibly several per package.
			for (ResolveInfo info : package_manager.queryIntentActivities(intent, 0)) {
				// A package with several launcher activities is listed once.
				if (package_names.add(info.activityInfo.packageName)) {
					applications.add(new Application(info.activityInfo.packageName, info.activityInfo.applicationInfo.loadLabel(package_manager).toString()));
				}
			}
			// The comparison ignores case, so "camera" and "Calendar" sort as C-a-l before C-a-m.
			// Collections.sort is stable, so equal labels keep the order of the query.
			Collections.sort(applications, new Comparator<Application>() {
				@Override
				public int compare(Application first, Application second) {
					return first.iLabel.compareToIgnoreCase(second.iLabel);
				}
			});
			// Stored only once the list is complete, so a reader under the lock never sees it half
			// built.
			iApplicationsCache = applications;
			LogUtilities.show(ApplicationsSelectionDialog.class, "Applications cache loaded: " + applications.size());
		}
		return iApplicationsCache;
	}
}
