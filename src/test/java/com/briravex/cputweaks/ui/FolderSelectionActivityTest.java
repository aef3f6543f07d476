/*
 * Exercises the folder chooser on a temporary tree holding the folders "b/inner" and "A" and one
 * plain file. The chooser is started with that tree as its root and with a start path outside it.
 * Helpers read the folder label, collect the "key" value of every list row, tap rows, and create
 * folders through the options menu's text dialog, idling the main looper after each action so
 * posted work has run. The single test walks down into "b", creates a folder there twice, climbs
 * back to the root, enters "A", and checks the path that the result intent returns on save.
 */
package com.briravex.cputweaks.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.dialogs.EditTextDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The folder chooser, started by its intent with a root folder and a start path. */
@RunWith(RobolectricTestRunner.class)
public class FolderSelectionActivityTest {
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/**
	 * Canonical path of the temporary root; getCanonicalPath resolves links and relative parts, so
	 * every expected string below is built from one spelling of the path.
	 */
	private String iRoot;
	private ActivityController<FolderSelectionActivity> iController;

	@Before
	public void open() throws Exception {
		iRoot = iFolder.getRoot().getCanonicalPath();
		new File(iRoot, "b/inner").mkdirs();
		new File(iRoot, "A").mkdir();
		new File(iRoot, "file.txt").createNewFile();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderSelectionActivity.class)
				.putExtra(FolderSelectionActivity.ROOT_FOLDER, iRoot).putExtra(FolderSelectionActivity.START_PATH, "/elsewhere");
		// setup() runs create, start and resume; the idle after it lets any listing work posted to
		// the main looper finish before the first check.
		iController = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup();
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void close() {
		// Runs the remaining lifecycle so each test leaves no live activity behind.
		iController.pause().stop().destroy();
	}

	private String shownFolder() {
		return ((TextView) iController.get().findViewById(R.id.folder_name)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private List<String> shownNames() {
		ListView list = (ListView) iController.get().findViewById(R.id.files_list);
		List<String> names = new ArrayList<String>();
		// Each adapter item is a map, and the row's shown name sits under "key"; getItem returns
		// Object, hence the unchecked cast.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) ((HashMap<String, Object>) list.getAdapter().getItem(i)).get("key"));
		return names;
	}

	private void tapRow(int position) {
		ListView list = (ListView) iController.get().findViewById(R.id.files_list);
		// No row view is passed; the position doubles as the item id.
		list.performItemClick(null, position, position);
		shadowOf(getMainLooper()).idle();
	}

	private void makeFolder(String name) {
		shadowOf(iController.get()).clickMenuItem(R.id.mkdir);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog must be the text dialog type before its field is filled, or the lookups below
		// would target the wrong layout.
		assertTrue(dialog instanceof EditTextDialog);
		((EditText) dialog.findViewById(R.id.text)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void browsesMakesAFolderAndReturnsTheChosenOne() {
		// A start path outside the root starts at the root; only folders are listed, and the root
		// has no up entry out of it. Below it the up entry comes first.
		assertEquals(iRoot + "/", shownFolder());
		assertEquals(Arrays.asList("A", "b"), shownNames());
		// The root has no ".." row, so row 1 is "b".
		tapRow(1);
		assertEquals(iRoot + "/b/", shownFolder());
		assertEquals(Arrays.asList("..", "inner"), shownNames());

		makeFolder("made");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mkdir_creation_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(iRoot, "b/made").isDirectory());
		// The new folder is listed at once, without leaving and reentering "b".
		assertEquals(Arrays.asList("..", "inner", "made"), shownNames());
		// The same name again must fail, as the error toast shows.
		makeFolder("made");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mkdir_creation_error), ShadowToast.getTextOfLatestToast());

		// Below the root, row 0 is "..", which climbs back up.
		tapRow(0);
		assertEquals(iRoot + "/", shownFolder());
		// Back at the root, row 0 is "A"; entering it makes it the folder that save returns,
		// without the trailing slash the label shows.
		tapRow(0);
		shadowOf(iController.get()).clickMenuItem(R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(iController.get()).getResultCode());
		assertEquals(iRoot + "/A", shadowOf(iController.get()).getResultIntent().getStringExtra(FolderSelectionActivity.SELECTED_PATH));
		// Saving sets the result and closes the chooser.
		assertTrue(iController.get().isFinishing());
	}
}
