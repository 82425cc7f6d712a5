/*
 * Drives ServerSelectionActivity under Robolectric, with HTTPS routed to ApiStandIn serving a
 * three-row server CSV. The tests cover loading and caching the list, failure across all API
 * hosts, refresh, sorting by name or latency, favourites, the map bridge, selection with and
 * without a saved VPN profile, and TV remote keys. Helpers read the list through
 * FlowServerAdapter, build rows with getView, and save or list profiles through
 * VpnProfileDataSource. await runs the main looper in 20 ms steps for up to 15 seconds while
 * background work finishes. Each test starts with the username alice saved in default preferences.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.R;
import org.strongswan.android.data.FlowServer;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.ui.adapter.FlowServerAdapter;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerSelectionActivityTest
{
	/**
	 * Names in mixed case test sorting that ignores case. gamma's host LocalHost tests host
	 * matching against the lower-case localhost used for favourites and profile gateways.
	 */
	private static final String CSV = "beta,127.0.0.2,Germany,50.1,8.7\n"
		+ "Alpha,127.0.0.3,Japan,35.7,139.7\n"
		+ "gamma,LocalHost,United States,40.7,-74.0\n";

	private ApiStandIn standIn;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		// A fresh ApiStandIn on a free port for each test; changing its csv field alters later
		// answers.
		standIn = new ApiStandIn(0, CSV, null, null);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(standIn.port()));
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the activity sees the username when it is created.
		prefs.edit().putString("username", "alice").commit();
	}

	@After
	public void tearDown() throws Exception
	{
		standIn.close();
	}

	@Test
	public void showsLiveListFavouritesFirstAndCachesIt()
	{
		// gamma's host is starred in lower case before launch.
		prefs.edit().putStringSet("favoriteServers", Collections.singleton("localhost")).commit();
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		// The favourite comes first, then the rest by name ignoring case, so Alpha comes before
		// beta.
		assertEquals(Arrays.asList("gamma", "Alpha", "beta"), names(activity));
		// The raw CSV is cached, along with the API host that answered.
		assertEquals(CSV, prefs.getString("servers", ""));
		assertEquals("api1.example", prefs.getString("serverApiHost", ""));

		standIn.csv = CSV + "delta,127.0.0.4\n";
		// With create alone, the cached list is already shown before a new load can finish.
		ActivityController<ServerSelectionActivity> controller = Robolectric.buildActivity(ServerSelectionActivity.class).create();
		ServerSelectionActivity next = controller.get();
		assertEquals(Arrays.asList("gamma", "Alpha", "beta"), names(next));
		// Running the rest of the lifecycle lets the new load replace the cache, adding delta.
		controller.start().resume().visible();
		await(() -> names(next).size() == 4);
		assertEquals(Arrays.asList("gamma", "Alpha", "beta", "delta"), names(next));
	}

	@Test
	public void everyHostFailingWithNothingCachedToasts()
	{
		// With csv null, every request fails.
		standIn.csv = null;
		launch();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Seven different requests are made before the failure toast; the set drops any repeats.
		assertEquals(7, new HashSet<>(standIn.requests).size());
		// With nothing cached, the failure shows as the server_load_failed toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_load_failed),
			ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshAsksAgainAndAFailedRefreshKeepsTheList()
	{
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		standIn.csv = CSV + "delta,127.0.0.4\n";
		// The refresh button fetches again, and the new row appears.
		activity.findViewById(R.id.server_refresh).performClick();
		await(() -> names(activity).size() == 4);

		standIn.csv = null;
		int asked = standIn.requests.size();
		activity.findViewById(R.id.server_refresh).performClick();
		// A failed refresh makes seven more requests.
		await(() -> standIn.requests.size() == asked + 7);
		// idle runs whatever the failed refresh posted, so the list and toast are checked
		// afterwards.
		idle();
		assertEquals(4, names(activity).size());
		// A failed refresh keeps the shown list and raises no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortButtonSwitchesToLatencyOrderAndBack()
	{
		ServerSelectionActivity activity = launch();
		// Waiting until every latency probe has finished keeps the probes from overwriting the
		// values set next.
		await(() -> names(activity).size() == 3 && items(activity).stream().allMatch(s -> s.getLatencyMs() != null));
		long latency = 300;
		for (FlowServer server : items(activity))
		{
			// In name order, Alpha, beta and gamma get 200, 100 and 0 ms.
			server.setLatencyMs(latency -= 100);
		}
		// The latency text is red at 200 ms, orange at 100 ms and green at 0 ms.
		assertEquals(Color.rgb(229, 57, 53), latencyColour(activity, 0));
		assertEquals(Color.rgb(255, 167, 38), latencyColour(activity, 1));
		assertEquals(Color.rgb(76, 175, 80), latencyColour(activity, 2));
		ImageButton sort = activity.findViewById(R.id.server_sort);
		sort.performClick();
		// Latency order puts the fastest first: gamma at 0, beta at 100, Alpha at 200.
		assertEquals(Arrays.asList("gamma", "beta", "Alpha"), names(activity));
		// The button describes the order it will switch to next, and it is tinted while latency
		// order is on.
		assertEquals("Sort A to Z", sort.getContentDescription());
		assertEquals(Color.rgb(0x66, 0xdf, 0xff), ((PorterDuffColorFilter) sort.getColorFilter()).getColor());
		sort.performClick();
		assertEquals(Arrays.asList("Alpha", "beta", "gamma"), names(activity));
		assertEquals("Sort by latency", sort.getContentDescription());
		// Back in name order, the tint returns to white.
		assertEquals(Color.WHITE, ((PorterDuffColorFilter) sort.getColorFilter()).getColor());
	}

	@Test
	public void starSavesTheFavouriteAndKeepsItAfterRelaunch()
	{
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		// Starring row 2, gamma, saves its host in lower case and moves it to the top.
		row(activity, 2).findViewById(R.id.server_favorite).performClick();
		assertEquals(Collections.singleton("localhost"), prefs.getStringSet("favoriteServers", null));
		assertEquals(Arrays.asList("gamma", "Alpha", "beta"), names(activity));

		ServerSelectionActivity next = launch();
		// A new activity shows the filled star on gamma without waiting for a load.
		ImageButton star = row(next, 0).findViewById(R.id.server_favorite);
		assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals("gamma", names(next).get(0));
	}

	@Test
	public void selectingWithASavedProfileFinishes()
	{
		// The profile's gateway is lower case while the row's host is LocalHost, so the profile
		// lookup must ignore case.
		VpnProfile profile = saveProfile("localhost");
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		// Clicking gamma stores its host, name, country and flag, along with the matching
		// profile's UUID, then finishes with RESULT_OK.
		row(activity, 2).performClick();
		assertEquals("LocalHost", prefs.getString("vpnhost", ""));
		assertEquals("LocalHost", prefs.getString("selectedServerHost", ""));
		assertEquals("gamma", prefs.getString("selectedServerName", ""));
		assertEquals("United States", prefs.getString("selectedServerCountry", ""));
		// The flag file name replaces the space in United States with a hyphen.
		assertEquals("United-States.png", prefs.getString("selectedServerFlag", ""));
		assertEquals(profile.getUUID().toString(), prefs.getString("profileUUID", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void selectingWithoutAProfileRunsTheImportAndLooksAgain()
	{
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		// Alpha has no saved profile, so the import activity is started for a result.
		row(activity, 0).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VpnProfileImportActivity.class.getName(), started.intent.getComponent().getClassName());
		// The importer reads the vpnhost that the click saved, stores a profile and finishes at
		// once.
		Activity importer = Robolectric.buildActivity(VpnProfileImportActivity.class, started.intent).setup().get();
		assertTrue(importer.isFinishing());
		// Passing the importer's result back makes the picker look again, find the new profile and
		// finish.
		shadowOf(activity).receiveResult(started.intent, shadowOf(importer).getResultCode(), null);
		assertEquals(profiles().get(0).getUUID().toString(), prefs.getString("profileUUID", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void importWithoutAHostSavesNothingAndThePickerStaysOpen()
	{
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		row(activity, 1).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Removing vpnhost after the click leaves the importer without a host.
		prefs.edit().remove("vpnhost").commit();
		Activity importer = Robolectric.buildActivity(VpnProfileImportActivity.class, started).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
		// On the cancelled result, the picker shows the server_profile_refresh_failed toast and
		// stays open, and no profile is saved.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(profiles().isEmpty());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_profile_refresh_failed),
			ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void mapGetsEveryServerAndSelectsByHost() throws Exception
	{
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		WebView map = activity.findViewById(R.id.server_map);
		// Calling onPageFinished by hand makes the activity send the server list into the map
		// page.
		shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/map/map.html");
		String script = shadowOf(map).getLastEvaluatedJavascript();
		for (String host : new String[]{"127.0.0.2", "127.0.0.3", "LocalHost"})
		{
			// Each host appears in the script as a JSON host field.
			assertTrue(script, script.contains("\"host\":\"" + host + "\""));
		}

		// The map page calls back through the object registered under the name Android.
		ServerSelectionActivity.MapBridge bridge =
			(ServerSelectionActivity.MapBridge) shadowOf(map).getJavascriptInterface("Android");
		// An unknown host selects nothing.
		bridge.selectServer("nowhere.example");
		idle();
		assertEquals("", prefs.getString("selectedServerHost", ""));
		// localhost matches the row whose host is LocalHost, ignoring case.
		bridge.selectServer("localhost");
		idle();
		assertEquals("LocalHost", prefs.getString("selectedServerHost", ""));
	}

	@Test
	@Config(qualifiers = "television")
	public void tvRemoteStarsAndSelectsTheFocusedRow()
	{
		ServerSelectionActivity activity = launch();
		await(() -> names(activity).size() == 3);
		// The television qualifier gives a TV configuration, where the map is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.server_map).getVisibility());
		ListView list = activity.findViewById(R.id.server_list);
		// The list starts with row 0 selected.
		assertEquals(0, list.getSelectedItemPosition());
		// The remote moves focus to the list once it has rows.
		assertTrue(list.requestFocus());
		list.setSelection(2);
		// DPAD_RIGHT stars the selected row, gamma, which moves to the top while the selection
		// returns to row 0.
		key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Collections.singleton("localhost"), prefs.getStringSet("favoriteServers", null));
		assertEquals(0, list.getSelectedItemPosition());
		assertEquals("gamma", names(activity).get(0));
		// DPAD_CENTER selects the row under the selection, which is now gamma.
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("LocalHost", prefs.getString("selectedServerHost", ""));
	}

	private static void key(Activity activity, int keyCode)
	{
		// A press sends both key down and key up, as a remote does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static ServerSelectionActivity launch()
	{
		// setup runs the whole launch lifecycle; loading may still go on in the background, so
		// callers await.
		return Robolectric.buildActivity(ServerSelectionActivity.class).setup().get();
	}

	private static FlowServerAdapter adapter(Activity activity)
	{
		return (FlowServerAdapter) ((ListView) activity.findViewById(R.id.server_list)).getAdapter();
	}

	private static List<FlowServer> items(Activity activity)
	{
		return adapter(activity).getItems();
	}

	private static List<String> names(Activity activity)
	{
		List<String> names = new ArrayList<>();
		for (FlowServer server : items(activity))
		{
			names.add(server.getName());
		}
		return names;
	}

	private static View row(Activity activity, int position)
	{
		ListView list = activity.findViewById(R.id.server_list);
		// getView without a recycled view builds a new row bound to the current item.
		return adapter(activity).getView(position, null, list);
	}

	private static int latencyColour(Activity activity, int position)
	{
		return ((TextView) row(activity, position).findViewById(R.id.server_latency)).getCurrentTextColor();
	}

	private static VpnProfile saveProfile(String gateway)
	{
		VpnProfile profile = new VpnProfile();
		profile.setGateway(gateway);
		// open is chained onto the constructor because it returns the source.
		VpnProfileDataSource source = new VpnProfileDataSource(RuntimeEnvironment.getApplication()).open();
		source.insertProfile(profile);
		source.close();
		return profile;
	}

	private static List<VpnProfile> profiles()
	{
		VpnProfileDataSource source = new VpnProfileDataSource(RuntimeEnvironment.getApplication()).open();
		List<VpnProfile> profiles = source.getAllVpnProfiles();
		source.close();
		return profiles;
	}

	private static void idle()
	{
		// idle runs main-looper tasks that are already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the network and probes work. */
	private static void await(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 15_000;
		while (!condition.getAsBoolean())
		{
			// The deadline is checked before each wait, so the test fails once 15 seconds pass
			// without the condition.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			// idleFor advances the main looper's clock by 20 ms and runs what falls due, including
			// results posted from background threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
