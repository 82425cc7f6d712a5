/*
 * Fetches the server list from a sequence of endpoints and keeps the raw CSV of the last good
 * reply in SharedPreferences as a fallback. load first reports any cached list and then starts a
 * network request, while refresh does only the network part. requestHost walks API_HOSTS in order
 * and moves to the next host on a network error, an unparsable reply or an empty list. It calls
 * onError only after the last host fails. Favourites are stored as a set of lower-cased host names
 * and reapplied to every list handed out.
 */
package org.strongswan.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.strongswan.android.ui.MainActivity;

/** Loads live servers, retains the previous list in SharedPreferences, and stores favourites. */
public class FlowServerRepository {
    private static final String CACHE_KEY = "servers";
    private static final String[] API_HOSTS = {"api1.example", "api2.example", "api3.example", "203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13"};

    private final Context context;
    private final SharedPreferences preferences;
    private final RequestQueue queue;

    public FlowServerRepository(Context context) {
        // Keeps the application context, so the repository does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.queue = Volley.newRequestQueue(this.context);
    }

    /**
     * Parses on every call, and returns an empty list when nothing has been cached.
     */
    public List<FlowServer> cached() {
        return applyFavorites(FlowServerCatalog.parse(preferences.getString(CACHE_KEY, "")));
    }

    public void load(Callback callback) {
        List<FlowServer> cached = cached();
        if (!cached.isEmpty()) {
            // The callback can therefore fire twice: once with cached=true, then again with fresh
            // data or an error.
            callback.onServers(cached, true);
        }
        requestHost(0, callback);
    }

    public void refresh(Callback callback) { requestHost(0, callback); }

    private void requestHost(int index, final Callback callback) {
        if (index >= API_HOSTS.length) {
            callback.onError(new IllegalStateException("Could not reach an ExampleApp server-list endpoint"));
            return;
        }
        // Read once here and captured for getParams, so the username current when the request is
        // built is the one sent.
        String username = preferences.getString("username", "");
        final String endpoint = "https://" + API_HOSTS[index] + "/vpn/android/getServers.php";
        StringRequest request = new StringRequest(Request.Method.POST, endpoint,
            response -> {
                List<FlowServer> servers;
                try {
                    JSONObject payload = new JSONObject(response);
                    // The "s" field holds the same CSV that the cache stores. A missing field
                    // gives an empty list, which moves on to the next host.
                    String csv = payload.optString("s", "");
                    servers = applyFavorites(FlowServerCatalog.parse(csv));
                    if (servers.isEmpty()) {
                        requestHost(index + 1, callback);
                        return;
                    }
                    // Only a non-empty result is cached, so a failing host never overwrites a good
                    // cached list. The host that answered is saved under serverApiHost.
                    preferences.edit().putString(CACHE_KEY, csv).putString("serverApiHost", API_HOSTS[index]).apply();
                } catch (Exception e) {
                    requestHost(index + 1, callback);
                    return;
                }
                callback.onServers(servers, false);
            }, error -> requestHost(index + 1, callback))
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("anydomain", "true");
                params.put("ue", MainActivity.encryptByPublic(username));
                // Second token: the username with a fixed suffix, encrypted the same way.
                params.put("ue2", MainActivity.encryptByPublic(username + "SALT_PLACEHOLDER"));
                params.put("local", Locale.getDefault().toString());
                return params;
            }
        };
        queue.add(request);
    }

    public void setFavorite(FlowServer server, boolean favorite) {
        // Stored lower-cased to match the comparison in applyFavorites, so a change of host case
        // in the feed keeps the favourite.
        SetEditor.update(preferences, "favoriteServers", server.getHost(), favorite);
        server.setFavorite(favorite);
    }

    private List<FlowServer> applyFavorites(List<FlowServer> servers) {
        Set<String> favorites = preferences.getStringSet("favoriteServers", Collections.emptySet());
        for (FlowServer server : servers) {
            server.setFavorite(favorites.contains(server.getHost().toLowerCase(Locale.ROOT)));
        }
        return servers;
    }

    private static final class SetEditor {
        static void update(SharedPreferences preferences, String key, String value, boolean enabled) {
            // Copies the stored set because the instance returned by getStringSet must not be
            // modified. A new set is needed for the change to be saved.
            Set<String> values = new HashSet<>(preferences.getStringSet(key, Collections.emptySet()));
            String normalized = value.toLowerCase(Locale.ROOT);
            if (enabled) values.add(normalized); else values.remove(normalized);
            preferences.edit().putStringSet(key, values).apply();
        }
    }

    /**
     * Network results arrive through Volley's response listeners on the main thread. The cached
     * result from load arrives on the caller's thread.
     */
    public interface Callback {
        void onServers(List<FlowServer> servers, boolean cached);
        void onError(Exception error);
    }
}
