/*
 * Feeds a sectioned list of the player's games, rebuilt from the app cache whenever the cache
 * reports a game added or changed. updateGames sorts the cached games, turns them into title and
 * game Entry rows, and calls onChange to notify observers; getView then binds each Entry to a
 * title or game layout. The accept and decline buttons call the server and edit the local rows
 * directly. The adapter registers with the cache on construction and stays registered until
 * dispose is called.
 */
package com.bramevik.territorywars.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bramevik.territorywars.cache.AbstractCacheListener;
import com.bramevik.territorywars.models.GameStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class GameListAdapter extends AbstractCacheListener implements ListAdapter {
	private final List<DataSetObserver> observers;
	private final Context context;
	/**
	 * Flat list of rows: titles have a null game, while game rows carry their GameStatus.
	 * updateGames replaces it as a whole and DeclineListener edits it in place.
	 */
	private List<Entry> entries;

	public GameListAdapter(final Context context) {
		this.observers = new ArrayList<DataSetObserver>();
		this.context = context;

		TwApp.cache().addCacheListener(this);
		// Fills entries before the list first calls getCount, which reads entries directly.
		updateGames();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false; // title isn't enabled
	}

	public void dispose() {
		// Unregisters from the cache; until this runs, cache events keep rebuilding this adapter.
		TwApp.cache().removeCacheListener(this);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(final int position) {
		return entries.get(position).game;
	}

	@Override
	public long getItemId(final int position) {
		// Title rows all report ID 0, so IDs repeat, which is why hasStableIds returns false.
		return (entries.get(position).game == null ? 0 : entries.get(position).game.gameId);
	}

	@Override
	public int getItemViewType(final int position) {
		// Maps game rows to 0, empty slots to 1 and titles to 2; getViewTypeCount returns 3 to
		// cover them.
		int type = 0; // GameStatus
		switch (entries.get(position).type) {
		case TurnGame:
		case WaitGame:
		case RandomGame:
		case FinishedGame:
			type = 0;
			break;

		case EmptySlot:
			type = 1;
			break;

		case TurnTitle:
		case WaitTitle:
		case RandomTitle:
		case EmptyTitle:
		case FinishedTitle:
			type = 2;
			break;
		}
		return type;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		View view = null;

		final Entry en = entries.get(position);
		if (en.game != null) {
			view = convertView;
			if (view == null)
				view = View.inflate(context, R.layout.list_item_menu, null);

			final TextView text = (TextView) view
					.findViewById(R.id.gameDescription);
			final TextView updated = (TextView) view
					.findViewById(R.id.gameUpdated);
			final TextView status = (TextView) view
					.findViewById(R.id.gameStatus);

			// Unstarted games, and started ones with only one player, show the random-opponent
			// text instead of the opponents' names.
			final boolean isUnstartedRandom = en.game.isStarted() == false
					|| en.game.players.size() == 1;
			if (isUnstartedRandom)
				text.setText(context
						.getString(R.string.game_description,
								en.game.numberOfPlayers,
								context.getString(R.string.random_opponent)));
			else
				text.setText(context.getString(R.string.game_description,
						en.game.numberOfPlayers, en.game.getOpponentString()));

			// Age of the last update. Example: 2h30m ago gives hrs 2 and shows "2h"; 45 minutes
			// gives "45m"; 3 minutes or less, or no update time, shows just_now.
			long hrs = 0;
			long mins = 0;

			if (en.game.updated != null) {
				final Duration dur = new Duration(en.game.updated,
						new DateTime());

				hrs = dur.getStandardHours();
				mins = dur.getStandardMinutes();
			}

			updated.setText(hrs > 0 ? hrs + "h" : mins > 3 ? mins + "m"
					: view.getResources().getString(R.string.just_now));
			// When the age is under an hour, hrs is 0, so the row gets the recent color.
			updated.setTextColor(getColor(view, hrs));

			switch (en.game.getState()) {
			case WaitingForOpponent:
				status.setText(R.string.waiting_for_opponent);
				break;
			case Ongoing_YouAreOut:
				status.setText(R.string.player_lost);
				break;
			case Ongoing_YourTurn:
				status.setText(R.string.its_your_turn);
				break;
			case Ongoing_Waiting:
				status.setText(R.string.opponents_turn);
				break;
			case Finished_Declined:
				if (isUnstartedRandom)
					status.setText(R.string.you_canceled);
				else
					status.setText(R.string.you_declined);
				break;
			case Finished_Timeout:
				status.setText(R.string.game_timeout);
				break;
			case Finished_Forfeit_YouWon:
			case Finished_YouWon:
				status.setText(context.getString(R.string.player_won));
				break;
			case Finished_Forfeit_YouLost:
			case Finished_YouLost:
				status.setText(context.getString(R.string.opponent_won, en.game
						.getWhichPlayersTurn().username));
				break;
			default:
				break;
			}

			// The accept/decline toolbar shows only for games that are not yet accepted and not in
			// the finished section.
			view.findViewById(R.id.toolbar).setVisibility(
					(en.game.hasAccepted || en.type == EntryType.FinishedGame) ? View.GONE
							: View.VISIBLE);

			final View acceptGame = view.findViewById(R.id.acceptGame);
			acceptGame.setFocusable(false);
			// Listeners are rebuilt on every bind, so a recycled view acts on its current entry
			// rather than the one it last showed.
			acceptGame.setOnClickListener(new AcceptListener(en));

			final View declineGame = view.findViewById(R.id.declineGame);
			declineGame.setFocusable(false);
			declineGame.setOnClickListener(new DeclineListener(en));

			final View capRing = view.findViewById(R.id.capitalMode);
			capRing.setVisibility(en.game.capitalMode ? View.VISIBLE
					: View.GONE);

			final View boosted = view.findViewById(R.id.totalSlots);
			boosted.setVisibility(en.game.boostedTiles ? View.VISIBLE
					: View.GONE);

			final View fow = view.findViewById(R.id.notificationsEnabled);
			fow.setVisibility(en.game.fogOfWar ? View.VISIBLE : View.GONE);

			final View spacer = view.findViewById(R.id.spacer);
			// The spacer is shown only on the last row.
			spacer.setVisibility(position == entries.size() - 1 ? View.VISIBLE
					: View.GONE);
		} else {
			view = convertView;
			if (view == null)
				view = View.inflate(context, R.layout.list_item_title, null);

			final TextView text = (TextView) view.findViewById(R.id.title);

			switch (en.type) {
			case TurnTitle:
				text.setText(R.string.your_turn);
				break;
			case WaitTitle:
				text.setText(R.string.opponents_turn);
				break;
			case RandomTitle:
				text.setText(R.string.random_games);
				break;
			case EmptyTitle:
				text.setText(R.string.empty_slots);
				break;
			case FinishedTitle:
				text.setText(R.string.recently_finished);
				break;
			}
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	@Override
	public boolean isEnabled(final int position) {
		// Title rows are not clickable; game and slot rows are.
		switch (entries.get(position).type) {
		case TurnGame:
		case WaitGame:
		case RandomGame:
		case EmptySlot:
		case FinishedGame:
			return true;
		default:
			return false;
		}
	}

	public void onChange() {
		for (final DataSetObserver o : observers)
			o.onChanged();
	}

	@Override
	public void onGameStatusAdded(GameStatus gameStatus) {
		updateGames();
	}

	@Override
	public void onGameStatusChanged() {
		updateGames();
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Thresholds in whole hours: under 6 recent, under 24 ok, under 36 slow, under 48 warning,
	 * under 60 danger, otherwise panic. Example: 30 hours gives the slow color.
	 */
	private int getColor(final View view, final long hours) {
		if (hours < 6)
			return view.getResources()
					.getColor(R.color.fontMenuTimeRecent);
		if (hours < 24)
			return view.getResources()
					.getColor(R.color.fontMenuTimeOk);
		if (hours < 36)
			return view.getResources()
					.getColor(R.color.fontMenuTimeSlow);
		if (hours < 48)
			return view.getResources()
					.getColor(R.color.fontMenuTimeWarning);
		if (hours < 60)
			return view.getResources().getColor(R.color.fontMenuTimeDanger);
		return view.getResources().getColor(R.color.fontMenuTimePanic);
	}

	private void updateGames() {
		final List<GameStatus> games = TwApp.cache().getGames();
		Log.i(getClass().getSimpleName(), "Loaded " + games.size() + " games");
		// Sorting first means each section title lands just before the first game of its kind in
		// sorted order.
		Collections.sort(games, new GameStatusComparator());

		final List<Entry> ents = new ArrayList<GameListAdapter.Entry>();
		boolean foundTurns = false;
		boolean foundWaits = false;
		boolean foundRandoms = false;
		boolean foundFinished = false;

		// Each section's title is added once, before its first game; Ongoing_YouAreOut games go in
		// the finished section.
		for (final GameStatus game : games)
			switch (game.getState()) {
			case WaitingForOpponent:
				if (!foundRandoms)
					ents.add(new Entry(EntryType.RandomTitle));
				foundRandoms = true;
				ents.add(new Entry(EntryType.RandomGame, game));
				break;
			case Ongoing_YourTurn:
				if (!foundTurns)
					ents.add(new Entry(EntryType.TurnTitle));
				foundTurns = true;
				ents.add(new Entry(EntryType.TurnGame, game));
				break;
			case Ongoing_Waiting:
				if (!foundWaits)
					ents.add(new Entry(EntryType.WaitTitle));
				foundWaits = true;
				ents.add(new Entry(EntryType.WaitGame, game));
				break;
				
			case Finished_Declined:
			case Finished_Timeout:
			case Finished_Forfeit_YouWon:
			case Finished_Forfeit_YouLost:				
			case Finished_YouWon:
			case Finished_YouLost:
			case Ongoing_YouAreOut:
				if (!foundFinished)
					ents.add(new Entry(EntryType.FinishedTitle));
				foundFinished = true;
				ents.add(new Entry(EntryType.FinishedGame, game));
			}

		// The new list is swapped in whole before observers are told, so getView never reads a
		// half-built list.
		entries = ents;
		onChange();
	}

	private enum EntryType {
		TurnTitle, WaitTitle, RandomTitle, EmptyTitle, FinishedTitle, TurnGame, WaitGame, RandomGame, EmptySlot, FinishedGame
	}

	private class AcceptListener implements View.OnClickListener {
		public Entry entry;

		public AcceptListener(final Entry entry) {
			this.entry = entry;
		}

		@Override
		public void onClick(final View v) {
			// After the server call, the local flag is set so the toolbar hides on the next bind
			// without waiting for the cache.
			Server.acceptGame(entry.game.gameId);

			// Mark the game as accepted locally
			entry.game.hasAccepted = true;
			onChange();
		}
	}

	private class DeclineListener implements View.OnClickListener {
		public Entry entry;

		public DeclineListener(final Entry entry) {
			this.entry = entry;
		}

		@Override
		public void onClick(final View v) {
			Server.declineGame(entry.game.gameId);

			// The cached game is invalidated and its row is removed right away.
			TwApp.cache().cacheInvalidateGame(entry.game.gameId);
			// Removing a row can leave a title directly followed by another title, or a title at
			// the end. Example: removing TurnGame from [TurnTitle, TurnGame, WaitTitle, WaitGame]
			// leaves [TurnTitle, WaitTitle, WaitGame]; at i=1 the earlier title is removed, and i
			// is not advanced because the list shifted left, giving [WaitTitle, WaitGame].
			if (entries.remove(entry)) {
				// Drop section titles that are directly followed by another title
				boolean wasHeader = false;
				int i = 0;
				while (i < entries.size()) {
					switch (entries.get(i).type) {
					case TurnTitle:
					case WaitTitle:
					case RandomTitle:
					case EmptyTitle:
					case FinishedTitle:
						if (wasHeader) {
							entries.remove(i - 1);
							continue;
						}
						wasHeader = true;
						break;
					default:
						wasHeader = false;
					}
					++i;
				}
				// A title left last has no games under it
				if (wasHeader)
					entries.remove(entries.size() - 1);
			}
			onChange();
		}
	}

	/**
	 * Title entries use the one-argument constructor and leave game null, which getView and
	 * getItemId check for.
	 */
	private class Entry {
		public EntryType type;
		public GameStatus game;

		public Entry(final EntryType type) {
			this.type = type;
			this.game = null;
		}

		public Entry(final EntryType type, final GameStatus game) {
			this.type = type;
			this.game = game;
		}
	}

	private class GameStatusComparator implements Comparator<GameStatus> {
		@Override
		public int compare(final GameStatus lhs, final GameStatus rhs) {
			// Games the player is out of sort after all others; then started games come before
			// unstarted ones, then the player's turn comes first, and ties go to the newest
			// updated time.
			if (lhs.isOut() ^ rhs.isOut())
				return rhs.isOut() ? -1 : 1;
			else if (lhs.isStarted() ^ rhs.isStarted())
				return lhs.isStarted() ? -1 : 1;
			else if (lhs.isPlayersTurn() ^ rhs.isPlayersTurn())
				return lhs.isPlayersTurn() ? -1 : 1;
			else
				// Reverse comparison
				return rhs.updated.compareTo(lhs.updated);
		}
	}
}
