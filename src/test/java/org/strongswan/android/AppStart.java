/*
 * Starts the launcher activity under Robolectric, with HTTPS routed to ApiStandIn, and prints each
 * server row: name, latency text, and a filled or empty star for a favourite. It waits until the
 * server list has been requested and every row shows a latency, or until 15 seconds pass. It then
 * prints any toast and takes the activity through the end of its lifecycle.
 */
package org.strongswan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

/**
 * The app's start: the API stand-in serves stubs/servers.csv, and the manifest's launcher activity
 * runs as Android would start it, with a signed-in user. Prints what the screen shows.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		try (ApiStandIn standIn = new ApiStandIn(0, Files.readString(Paths.get("stubs/servers.csv")), null, null))
		{
			// Pointing the https proxy properties at standIn's port sends the app's HTTPS requests
			// there.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(standIn.port()));
			Context context = RuntimeEnvironment.getApplication();
			// commit writes synchronously, so the activity finds the username when it is created.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "alice").commit();
			// The class comes from the manifest's launch intent, so the test follows whichever
			// activity is the launcher.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// setup runs create, start, postCreate, resume and visible, as a real launch does.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
			ListView list = controller.get().findViewById(R.id.server_list);
			long deadline = System.currentTimeMillis() + 15_000;
			// The loop stops once standIn has seen a request and measured reports a latency on
			// every row, or when the deadline passes.
			while (System.currentTimeMillis() < deadline && (standIn.requests.isEmpty() || !measured(list)))
			{
				Thread.sleep(50);
				// The sleep gives background threads time to work; idleFor then runs main-looper
				// tasks due within 50 ms, such as results posted to the list.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			System.out.println("Server list on screen:");
			for (int i = 0; i < list.getAdapter().getCount(); i++)
			{
				// getView without a recycled view builds a fresh row from the adapter's current
				// data.
				View row = list.getAdapter().getView(i, null, list);
				ImageButton star = row.findViewById(R.id.server_favorite);
				// The star is judged by the drawable resource it was created from: ic_star_filled
				// prints as a filled star.
				System.out.printf("  %-14s %-8s %s%n", ((TextView) row.findViewById(R.id.server_name)).getText(),
					((TextView) row.findViewById(R.id.server_latency)).getText(),
					shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_filled ? "★" : "☆");
			}
			// A toast, such as a load failure, is printed after the list.
			if (ShadowToast.getTextOfLatestToast() != null)
			{
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Pausing, stopping and destroying lets the activity release what it started before
			// standIn closes.
			controller.pause().stop().destroy();
		}
	}

	private static boolean measured(ListView list)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			// A dash in the latency field marks a row that has not been measured yet.
			if ("—".equals(((TextView) row.findViewById(R.id.server_latency)).getText().toString()))
			{
				return false;
			}
		}
		// An empty list counts as not measured, so waiting goes on until rows appear.
		return list.getAdapter().getCount() > 0;
	}
}
