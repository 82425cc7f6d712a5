/*
 * Backs the server ListView with a private list that is re-sorted after every change: favorites
 * first, then by latency in latency mode, then by name ignoring case. replace, setSortByLatency,
 * toggleFavorite and onLatencyUpdated in latency mode all re-sort and notify the list. In name
 * mode, a latency update only rebinds the visible row that shows that server. getView binds the
 * flag, name, colored latency and star, and makes rows clickable only outside TV mode, where the
 * activity handles the keys instead.
 */
package org.strongswan.android.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.strongswan.android.R;
import org.strongswan.android.data.FlowServer;
import org.strongswan.android.data.FlowServerRepository;

/**
 * Server list with star favorites and flags:
 * `[flag] Name ..... ping · ★`.
 */
public class FlowServerAdapter extends BaseAdapter
{
	public interface OnServerSelectedListener
	{
		void onServerSelected(FlowServer server);
	}

	private final Context context;
	private final FlowServerRepository repository;
	private final OnServerSelectedListener selectionListener;
	private final List<FlowServer> items = new ArrayList<>();
	private boolean sortByLatency;

	public FlowServerAdapter(Context context, FlowServerRepository repository,
							 OnServerSelectedListener selectionListener)
	{
		this.context = context;
		this.repository = repository;
		this.selectionListener = selectionListener;
	}

	public void replace(List<FlowServer> servers)
	{
		items.clear();
		items.addAll(servers);
		sort();
	}

	public List<FlowServer> getItems()
	{
		// Returns a copy, so callers that loop over it are unaffected by later re-sorts.
		return new ArrayList<>(items);
	}

	public void setSortByLatency(boolean sortByLatency)
	{
		this.sortByLatency = sortByLatency;
		sort();
	}

	public boolean isSortByLatency()
	{
		return sortByLatency;
	}

	/** Toggles the star, re-sorts, and returns the item's new position. */
	public int toggleFavorite(int position)
	{
		FlowServer server = getItem(position);
		repository.setFavorite(server, !server.isFavorite());
		sort();
		// After the re-sort, gives the index where the same server now sits, so the caller can
		// move the selection to it.
		return items.indexOf(server);
	}

	public void onLatencyUpdated(FlowServer server, ListView list)
	{
		if (sortByLatency)
		{
			sort();
			return;
		}
		// Searches only the rows currently shown, matching by object identity through the holder
		// tag; a server that is off screen shows its latency the next time its row is bound.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			Holder holder = (Holder) list.getChildAt(i).getTag();
			if (holder.server == server)
			{
				bindLatency(holder, server.getLatencyMs());
				break;
			}
		}
	}

	private void sort()
	{
		Comparator<FlowServer> name = Comparator.comparing(FlowServer::getName, String.CASE_INSENSITIVE_ORDER);
		// Boolean natural order puts false first, so reversing it puts favorites at the top.
		Comparator<FlowServer> favoritesFirst = Comparator.comparing(FlowServer::isFavorite).reversed();
		if (sortByLatency)
		{
			// Unmeasured servers sort as Long.MAX_VALUE, after every measured one; for example 40
			// ms, then 180 ms, then the unmeasured servers by name.
			items.sort(favoritesFirst
				.thenComparingLong(s -> s.getLatencyMs() == null ? Long.MAX_VALUE : s.getLatencyMs())
				.thenComparing(name));
		}
		else
		{
			items.sort(favoritesFirst.thenComparing(name));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public FlowServer getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, which changes whenever the list is re-sorted.
		return position;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent)
	{
		Holder holder;
		if (row == null)
		{
			row = LayoutInflater.from(context).inflate(R.layout.server_list_item, parent, false);
			holder = new Holder(row);
			row.setTag(holder);
		}
		else
		{
			holder = (Holder) row.getTag();
		}
		FlowServer server = getItem(position);
		boolean tv = (context.getResources().getConfiguration().uiMode
			& Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
		// On TV a row has no click listener and takes no focus, so the ListView's key listener
		// handles selection.
		row.setOnClickListener(tv ? null : v -> selectionListener.onServerSelected(server));
		row.setClickable(!tv);
		row.setFocusable(!tv);
		holder.server = server;
		holder.name.setText(server.getName());
		Long ms = server.getLatencyMs();
		bindLatency(holder, ms);
		holder.favorite.setImageResource(server.isFavorite()
			? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
		// The star handler uses the position from bind time; after a toggle, notifyDataSetChanged
		// rebinds the rows in their new order.
		holder.favorite.setOnClickListener(v -> toggleFavorite(position));
		holder.favorite.setFocusable(false);
		holder.favorite.setFocusableInTouchMode(false);
		// Cleared first so a recycled row does not keep an earlier flag when this server has none
		// or its image fails to decode.
		holder.flag.setImageDrawable(null);
		String asset = server.getFlagAssetName();
		if (asset != null)
		{
			try (InputStream input = context.getAssets().open(asset))
			{
				holder.flag.setImageBitmap(BitmapFactory.decodeStream(input));
			}
			catch (Exception ignored)
			{
			}
		}
		// Spoken label with the server name and latency.
		row.setContentDescription(server.getName()
			+ (ms == null ? "" : ", " + ms + " milliseconds"));
		return row;
	}

	private void bindLatency(Holder holder, Long ms)
	{
		// Under 100 ms is green, 100 to 199 is orange, and 200 or more is red; for example 150 ms
		// shows orange, and a missing value shows a dash in light gray.
		holder.latency.setText(ms == null ? "—" : ms + " ms");
		holder.latency.setTextColor(ms == null ? Color.LTGRAY
			: ms < 100 ? Color.rgb(76, 175, 80)
			: ms < 200 ? Color.rgb(255, 167, 38)
			: Color.rgb(229, 57, 53));
	}

	private static class Holder
	{
		final ImageView flag;
		final TextView name;
		final TextView latency;
		final ImageButton favorite;
		/**
		 * Reset on every bind so onLatencyUpdated can find the visible row for a given server.
		 */
		FlowServer server;

		Holder(View view)
		{
			flag = view.findViewById(R.id.server_flag);
			name = view.findViewById(R.id.server_name);
			latency = view.findViewById(R.id.server_latency);
			favorite = view.findViewById(R.id.server_favorite);
		}
	}
}
