/*
 * Lets the user pick a VPN server from a list, and on non-TV devices also from a map page in a
 * WebView, then stores the choice in the default shared preferences. Server lists arrive through a
 * repository callback that fills the adapter, pushes the servers to the map once its page has
 * loaded, and starts latency probing for non-cached results. A list click, a TV key press or a map
 * tap through the bridge all end in select, which records the host and looks for a VPN profile
 * whose gateway matches it. If no profile matches, select launches the profile import screen, and
 * onActivityResult finishes the job. The activity returns RESULT_OK only after a matching profile
 * UUID has been stored.
 */
package org.strongswan.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.R;
import org.strongswan.android.data.FlowServer;
import org.strongswan.android.data.FlowServerRepository;
import org.strongswan.android.data.ServerLatencyProbe;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.ui.adapter.FlowServerAdapter;

/**
 * Full-screen FlowVPN server picker with a map on touch/mobile layouts and
 * focus-first list controls on Android TV.
 */
public class ServerSelectionActivity extends AppCompatActivity
{
	/**
	 * Request code that lets onActivityResult recognise the return from the import screen.
	 */
	private static final int REQUEST_IPSEC_PROFILE_PREPARE = 1;
	private ListView list;
	/**
	 * Stays null on TV, where configureMap is never called, so onDestroy checks it before use.
	 */
	private WebView map;
	/**
	 * Set once the map page has finished loading; pushServersToMap does nothing before then, and
	 * onPageFinished pushes whatever the adapter holds at that moment, so servers loaded earlier
	 * still reach the map.
	 */
	private boolean mapReady;
	private FlowServerRepository repository;
	private FlowServerAdapter adapter;
	private ServerLatencyProbe latencyProbe;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_selection);
		applySystemBarInsets();
		repository = new FlowServerRepository(this);
		// The adapter gets select as its listener, so row clicks on touch layouts go straight to
		// selection.
		adapter = new FlowServerAdapter(this, repository, this::select);
		latencyProbe = new ServerLatencyProbe();
		list = findViewById(R.id.server_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> select(adapter.getItem(position)));
		findViewById(R.id.server_back).setOnClickListener(v -> finish());
		findViewById(R.id.server_refresh).setOnClickListener(v -> refresh());
		ImageButton sort = findViewById(R.id.server_sort);
		// Flips between name order and latency order; the cyan tint marks latency mode, and the
		// spoken description names the order the next press switches to.
		sort.setOnClickListener(v -> {
			adapter.setSortByLatency(!adapter.isSortByLatency());
			sort.setColorFilter(adapter.isSortByLatency() ? Color.rgb(0x66, 0xdf, 0xff) : Color.WHITE);
			sort.setContentDescription(adapter.isSortByLatency() ? "Sort A to Z" : "Sort by latency");
		});
		// In television mode the map is hidden and the list takes the whole screen; D-pad keys are
		// handled on the list itself because the rows are made unfocusable there.
		if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
			== Configuration.UI_MODE_TYPE_TELEVISION)
		{
			findViewById(R.id.server_map).setVisibility(View.GONE);
			LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) list.getLayoutParams();
			listParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			listParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			listParams.weight = 0f;
			list.setLayoutParams(listParams);
			// Keeps focus on the ListView rather than on child views, so the key listener below
			// receives D-pad events and the selector highlights the current row.
			list.setItemsCanFocus(false);
			list.setSelector(R.drawable.tv_server_selector);
			list.setOnKeyListener((view, keyCode, event) -> {
				// Acts only on key release, so each press triggers one action; down events pass
				// through for normal list scrolling.
				if (event.getAction() != KeyEvent.ACTION_UP)
				{
					return false;
				}
				int position = list.getSelectedItemPosition();
				if (position == AdapterView.INVALID_POSITION)
				{
					return false;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					// Right toggles the favorite, and because the adapter re-sorts, the returned
					// index keeps the highlight on the same server; for example, starring the
					// fifth row moves it up among the favorites and the selection follows it
					// there.
					list.setSelection(adapter.toggleFavorite(position));
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
				{
					select(adapter.getItem(position));
					return true;
				}
				return false;
			});
			for (int id : new int[]{R.id.server_back, R.id.server_sort, R.id.server_refresh})
			{
				findViewById(id).setBackgroundResource(R.drawable.tv_control_background);
			}
			list.requestFocus();
		}
		else
		{
			configureMap();
		}
		// Runs after the map is set up; if the page finishes loading later, onPageFinished still
		// pushes the loaded list.
		loadServers();
	}

	private void applySystemBarInsets()
	{
		View root = findViewById(R.id.server_selection_root);
		// Pads the root by the system-bar insets so content stays clear of the status and
		// navigation bars; requestApplyInsets asks for the first pass right away.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
							insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets;
		});
		root.requestApplyInsets();
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void configureMap()
	{
		map = findViewById(R.id.server_map);
		WebSettings settings = map.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setDomStorageEnabled(false);
		// Exposes MapBridge to the page as the global Android object, which is how marker taps on
		// the map reach select.
		map.addJavascriptInterface(new MapBridge(), "Android");
		// Dark background while the map page loads.
		map.setBackgroundColor(Color.rgb(11, 43, 69));
		// Sends page console output to the log with its line number, and returns true to mark the
		// message as handled.
		map.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage message) {
				Log.d("FlowVPN-Map",
					message.message() + " @" + message.lineNumber());
				return true;
			}
		});
		map.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mapReady = true;
				pushServersToMap();
			}
		});
		// The page comes from the app's assets, which is why file access is enabled above.
		map.loadUrl("file:///android_asset/map/map.html");
	}

	private void loadServers()
	{
		repository.load(callback());
	}

	private void refresh()
	{
		repository.refresh(callback());
	}

	/**
	 * Load and refresh each get a new callback, and both update the same adapter, list and map.
	 */
	private FlowServerRepository.Callback callback()
	{
		return new FlowServerRepository.Callback()
		{
			@Override
			public void onServers(List<FlowServer> servers, boolean cached)
			{
				adapter.replace(servers);
				// On TV, the first non-empty result puts the selection on row 0 so the D-pad has a
				// starting row; an existing selection is kept.
				if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
					== Configuration.UI_MODE_TYPE_TELEVISION
					&& adapter.getCount() > 0 && list.getSelectedItemPosition() == ListView.INVALID_POSITION)
				{
					list.setSelection(0);
				}
				pushServersToMap();
				// Cached results are not probed; each measured latency updates the matching
				// visible row in place, or re-sorts the list when it is sorted by latency.
				if (!cached)
				{
					latencyProbe.probe(servers, (server, latency) -> adapter.onLatencyUpdated(server, list));
				}
			}

			@Override
			public void onError(Exception e)
			{
				// The error toast appears only when the list is empty, so a failed refresh quietly
				// keeps the earlier results.
				if (adapter.getCount() == 0)
				{
					Toast.makeText(ServerSelectionActivity.this, R.string.server_load_failed, Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private void pushServersToMap()
	{
		if (!mapReady)
		{
			return;
		}
		JSONArray array = new JSONArray();
		try
		{
			for (FlowServer server : adapter.getItems())
			{
				JSONObject object = new JSONObject();
				object.put("host", server.getHost());
				object.put("name", server.getName());
				object.put("code", server.getCountryCode());
				object.put("flag", server.getFlagAssetName());
				// Coordinates are added only when present, so servers without a latitude or
				// longitude are sent without those keys.
				if (server.getLatitude() != null)
				{
					object.put("lat", server.getLatitude());
				}
				if (server.getLongitude() != null)
				{
					object.put("lng", server.getLongitude());
				}
				array.put(object);
			}
			// Empty when no server has been picked yet; the quoted value is passed to the page's
			// highlight call.
			String selected = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("selectedServerHost", "");
			// Renders the servers, highlights the selection and logs the
			// resulting marker count or error.
			final String script =
				"(function(){try{setServers(" + array.toString()
				+ ");highlightServer(" + JSONObject.quote(selected) + ",false);"
				+ "return 'markers='+Object.keys(markers).length;}"
				+ "catch(e){return 'error='+e.message;}})()";
			map.evaluateJavascript(script, result ->
				Log.d("FlowVPN-Map", "render " + result));
		}
		catch (Exception ignored)
		{
		}
	}

	private void select(FlowServer server)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stores the host under both vpnhost and selectedServerHost along with the display fields,
		// and removes profileUUID so no earlier server's profile stays linked; the first profile
		// whose gateway matches the host, ignoring case, sets it again.
		SharedPreferences.Editor editor = prefs.edit()
			.putString("vpnhost", server.getHost())
			.putString("selectedServerHost", server.getHost())
			.putString("selectedServerName", server.getName())
			.putString("selectedServerCountry", server.getCountry())
			.putString("selectedServerFlag", server.getFlagAssetName())
			.remove("profileUUID");
		VpnProfileDataSource source = new VpnProfileDataSource(this);
		source.open();
		for (VpnProfile profile : source.getAllVpnProfiles())
		{
			if (server.getHost().equalsIgnoreCase(profile.getGateway()))
			{
				editor.putString("profileUUID", profile.getUUID().toString());
				break;
			}
		}
		source.close();
		// apply updates the in-memory preferences at once, so the read just below already sees
		// either the new UUID or its removal.
		editor.apply();
		// With no matching profile, the import screen opens and the result is handled in
		// onActivityResult instead of finishing here.
		if (prefs.getString("profileUUID", "").isEmpty())
		{
			startActivityForResult(new Intent(this, VpnProfileImportActivity.class), REQUEST_IPSEC_PROFILE_PREPARE);
			return;
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_IPSEC_PROFILE_PREPARE)
		{
			return;
		}
		// Repeats the gateway search for the stored host whatever result code the import screen
		// returned; a match stores the UUID and finishes, and a miss shows a toast and keeps the
		// picker open.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String host = prefs.getString("selectedServerHost", "");
		String uuid = "";
		VpnProfileDataSource source = new VpnProfileDataSource(this);
		source.open();
		for (VpnProfile profile : source.getAllVpnProfiles())
		{
			if (host.equalsIgnoreCase(profile.getGateway()))
			{
				uuid = profile.getUUID().toString();
				break;
			}
		}
		source.close();
		if (!uuid.isEmpty())
		{
			prefs.edit().putString("profileUUID", uuid).apply();
			setResult(RESULT_OK);
			finish();
			return;
		}
		Toast.makeText(this, R.string.server_profile_refresh_failed, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy()
	{
		// The JavaScript interface is removed before the WebView is destroyed.
		latencyProbe.close();
		if (map != null)
		{
			map.removeJavascriptInterface("Android");
			map.destroy();
		}
		super.onDestroy();
	}

	/**
	 * The page calls selectServer on a WebView thread, so the host lookup and select are posted to
	 * the UI thread; an unknown host does nothing.
	 */
	public class MapBridge
	{
		@JavascriptInterface
		public void selectServer(String host)
		{
			runOnUiThread(() -> {
				for (FlowServer server : adapter.getItems())
				{
					if (server.getHost().equalsIgnoreCase(host))
					{
						select(server);
						break;
					}
				}
			});
		}
	}
}
