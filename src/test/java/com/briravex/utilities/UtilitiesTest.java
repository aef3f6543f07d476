/*
 * Unit checks for the small helpers in com.briravex.utilities: string buffers, HTTP fetching,
 * string and number parsing, a broadcast receiver wrapper, a list adapter and the permission
 * result check. Each test uses plain Java or Robolectric's application only. The HTTP test runs
 * its own local server socket and checks that a reply whose body is cut off before it ends is read
 * as a failure.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briravex.cputweaks.R;

/** The app class Main joins the compile only with the app package; until then a plain Application runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilitiesTest {
	/** Every command class reads "no error output" as success: an empty buffer must read as null. */
	@Test
	public void emptyShellOutputReadsAsNull() {
		// toString gives null, not "", in every empty case here: a new buffer, one set to null,
		// and one cleared.
		StringBuffer buffer = new StringBuffer();
		assertNull(StringBufferUtilities.toString(buffer));
		StringBufferUtilities.set(buffer, "old");
		StringBufferUtilities.set(buffer, null);
		assertNull(StringBufferUtilities.toString(buffer));
		// Appends keep their newlines exactly; nothing is trimmed.
		StringBufferUtilities.append(buffer, "a\n");
		StringBufferUtilities.append(buffer, "b\n");
		assertEquals("a\nb\n", StringBufferUtilities.toString(buffer));
		StringBufferUtilities.clear(buffer);
		assertNull(StringBufferUtilities.toString(buffer));
	}

	/** A response cut before its end reads as a failure (null), never as the whole text. */
	@Test
	public void httpContentsAreWholeOrNull() throws Exception {
		// Port 0 lets the system pick a free port; the backlog of 2 matches the two requests made
		// below.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 2, java.net.InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
			// Two rounds: in the first the reply ends with the zero-size chunk that closes a
			// chunked body, in the second it stops after the only data chunk, so the body never
			// ends.
			for (String end : new String[] { "0\r\n\r\n", "" }) {
				// Each round's server thread accepts one connection, reads the request once and
				// writes a fixed reply; its errors are dropped, as the assert below decides the
				// outcome.
				new Thread(() -> {
					try (java.net.Socket socket = server.accept()) {
						socket.getInputStream().read(new byte[4096]);
						// Chunk size 6 covers "hello" plus its newline, so a whole body reads back
						// as "hello\n".
						socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n6\r\nhello\n\r\n" + end).getBytes("UTF-8"));
					} catch (Exception e) {}
				}).start();
				assertEquals(end.isEmpty() ? null : "hello\n", HttpUtilities.getContents(url));
			}
		}
	}

	/** The folder browser edits the listing it gets; joins build the stored keys and the governor warning. */
	@Test
	public void stringListsAndJoins() {
		// The returned list must be modifiable, since entries are removed, set and added; a
		// fixed-size Arrays.asList view would throw on remove and add.
		List<String> list = StringUtilities.getList(new String[] {"d a", "f b"});
		list.remove(0);
		list.set(0, "b");
		list.add("c");
		assertEquals(Arrays.asList("b", "c"), list);

		// The last separator is used only before the final item, and a single item gets no
		// separator at all.
		assertEquals("a, b and c", StringUtilities.join(new String[] {"a", "b", "c"}, ", ", " and "));
		assertEquals("a", StringUtilities.join(new String[] {"a"}, ", ", " and "));
		assertEquals("x,y", StringUtilities.join(Arrays.asList("x", "y"), ","));
		// An empty collection joins to an empty string, not null.
		assertEquals("", StringUtilities.join(Collections.<String>emptySet(), ","));
		assertEquals(1, StringUtilities.indexOf(new String[] {"ondemand", "lulzactive"}, "lulzactive"));
		assertEquals(-1, StringUtilities.indexOf(new String[] {"ondemand"}, "performance"));
		// Accented letters become their base letters; reduce keeps 4 characters and adds the
		// ellipsis, for 5 in all.
		assertEquals("Musica", StringUtilities.removeAccents("Música"));
		assertEquals("abcd\u2026", StringUtilities.reduce("abcdefgh", 5));
	}

	/** Device files give padded or odd text: parsers trim it and fall back to 0 (or the default). */
	@Test
	public void numberParsingFallsBack() {
		// Whitespace around the digits is trimmed, but trailing unit text such as mV makes the
		// whole parse fall back to 0 instead of reading the leading number.
		assertEquals(42, NumberUtilities.parseInt(" 42\n"));
		assertEquals(950, NumberUtilities.parseInt("950 "));
		assertEquals(0, NumberUtilities.parseInt("950mV"));
		assertEquals(0, NumberUtilities.parseInt(null));
		assertEquals(0L, NumberUtilities.parseLong(""));
		assertEquals(1200000L, NumberUtilities.parseLong("1200000"));
		// parseIntEx returns the default it is given, here 7, in place of 0.
		assertEquals(7, NumberUtilities.parseIntEx("x", 7));
		assertEquals(1.5f, NumberUtilities.parseFloat("1.5"), 0f);
		assertTrue(NumberUtilities.isNumeric("12"));
		assertFalse(NumberUtilities.isNumeric("12%"));
		assertEquals("1 2 3", NumberUtilities.join(Arrays.asList(1, 2, 3), " "));
		// The minimum of an empty list is the fallback passed in.
		assertEquals(0L, NumberUtilities.min(new ArrayList<Long>(), 0L));
		assertEquals(200000L, NumberUtilities.min(Arrays.asList(500000L, 200000L), 0L));
		assertEquals(100f, NumberUtilities.ranged(130f, 0f, 100f), 0f);
		// The GPU table: a device speed missing from it replaces its nearest entry.
		int[] table = {160, 200, 266};
		// 250 is 50 from 200 and 16 from 266, so index 2 is nearest; replace swaps the value 266
		// for 250, and the last assert shows that the original table is unchanged.
		int nearest = NumberUtilities.indexOfNearby(table, 250);
		assertEquals(2, nearest);
		assertTrue(Arrays.equals(new int[] {160, 200, 250}, NumberUtilities.replace(table, table[nearest], 250)));
		assertEquals(-1, NumberUtilities.indexOf(table, 250));
	}

	/** PACKAGE_* broadcasts carry "package:" data; they must still reach the receiver, and disable stops all. */
	@Test
	public void receiverGetsPackageAndPlainActionsUntilDisabled() {
		Context context = RuntimeEnvironment.getApplication();
		final List<String> received = new ArrayList<String>();
		EnhancedBroadcastReceiver receiver = new EnhancedBroadcastReceiver(context) {
			@Override
			public void onReceive(Context context, Intent intent) { received.add(intent.getAction()); }
		};
		// Disabling before any enable and enabling twice must both be harmless; each send below
		// still arrives exactly once, so the repeated enable does not register twice.
		receiver.disable();
		receiver.enable(new String[] {"com.briravex.test.ACTION", Intent.ACTION_PACKAGE_ADDED});
		receiver.enable(new String[] {"com.briravex.test.ACTION", Intent.ACTION_PACKAGE_ADDED});
		// This intent carries a package: data Uri, which an intent filter without a data scheme
		// does not match, so this checks that the receiver still gets it.
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		context.sendBroadcast(new Intent("com.briravex.test.ACTION"));
		// Broadcasts are delivered on the main looper, so idling it is what runs onReceive.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Intent.ACTION_PACKAGE_ADDED, "com.briravex.test.ACTION"), received);

		// A double disable must not throw, and afterwards nothing arrives, so the count stays 2.
		receiver.disable();
		receiver.disable();
		context.sendBroadcast(new Intent("com.briravex.test.ACTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, received.size());
	}

	/** Rows are inflated from each item's layout and filled by the item; getItems filters by layout. */
	@Test
	public void adapterBuildsRowsFromItems() {
		Context context = RuntimeEnvironment.getApplication();
		EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(context);
		EnhancedListItem item = new EnhancedListItem(adapter) {
			@Override
			public int getLayout() { return R.layout.simple_spinner_dropdown_item; }
			@Override
			public void initializeView(Context context, View view, int position) { ((TextView) view.findViewById(android.R.id.text1)).setText("row " + position); }
		};
		adapter.add(item);
		// reload replaces what was added before, so the count is 2, not 3.
		adapter.reload(Arrays.asList(item, item));
		assertEquals(2, adapter.getCount());
		// Adding the item ties it to the adapter's context.
		assertSame(context, item.getContext());
		// getView inflates the item's layout into a new row and passes the row position to
		// initializeView.
		View view = adapter.getView(1, null, new FrameLayout(context));
		assertEquals("row 1", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(2, adapter.getItems(R.layout.simple_spinner_dropdown_item).size());
		// A layout that no item uses gives null, not an empty list.
		assertNull(adapter.getItems(R.layout.list));
	}

	/** The permission answer: only mandatory permissions matter, and a refused one fails. */
	@Test
	public void mandatoryPermissionsDecide() {
		String[] requested = {"a", "b"};
		int[] answer = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
		// With a denied and b granted, the answer passes when nothing is mandatory or only b is,
		// and fails once a is mandatory.
		assertTrue(PermissionUtilities.permissionsGranted(requested, new String[] {}, answer));
		assertTrue(PermissionUtilities.permissionsGranted(requested, new String[] {"b"}, answer));
		assertFalse(PermissionUtilities.permissionsGranted(requested, new String[] {"a"}, answer));
		// A mandatory permission that was never requested also fails.
		assertFalse(PermissionUtilities.permissionsGranted(new String[] {}, new String[] {"a"}, new int[] {}));
	}
}
