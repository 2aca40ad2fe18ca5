/*
 * Feeds the lines of one Chat to the chat ListView. It registers itself as that Chat's listener
 * and passes each new line through a static Handler before telling the registered DataSetObservers
 * to redraw. Sender names and colours come from the game that setChat loads from the cache. Rows
 * are display-only: every item is disabled.
 */
package com.bramevik.territorywars.lib;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bramevik.territorywars.cache.Watcher;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.models.ChatLine;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.GamePlayer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Populates the chat ListView for the chat screen.
 */
class ChatListAdapter implements ListAdapter, Chat.ChatListener {
	private final ChatFragment	chatFragment;
	private Chat 				chat;
	private List<GamePlayer> 	players;
	/**
	 * The local player's index in the game, used to recolour the sender with index 1; it stays 1
	 * until the game loads.
	 */
	private int         		playerIndex = 1;
	
	ChatListAdapter(ChatFragment chatFragment) {
		this.chatFragment = chatFragment;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	public void dispose() {
		if (chat != null) chat.setChatListener(null);
	}
	
	@Override
	public int getCount() {
		return chat == null ? 0 : chat.lines.size();
	}

	@Override
	public Object getItem(int position) {
		return chat.lines.get(position);
	}

	@Override
	public long getItemId(int position) {
		ChatLine item = chat.lines.get(position);
		// Ids come from hashCode and hasStableIds is false, so the list doesn't rely on ids to
		// keep rows across updates.
		return item.hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = View.inflate(chatFragment.getActivity(), R.layout.list_item_chat, null);
		}
		
		ChatLine chatLine = chat.lines.get(position);
		ChatLine prevChatLine = null;
		// The previous line is used to hide the username when the same sender posts several lines
		// in a row.
		if (position > 0) prevChatLine = chat.lines.get(position - 1);
		
		
		// Get the player's username
		String username = "-";
		// Unknown senders keep "-" and colour 1.
		int player = 1;
		// The local player's lines are labelled "you" and keep colour 1, and the sender with index
		// 1 takes playerIndex instead. Example: with playerIndex 3, the index-1 opponent is shown
		// in colour 3.
		if (chatLine.playerId == chat.playerId) {
			username = chatFragment.getString(R.string.you);
		}
		else if (players != null) {
			for (GamePlayer gamePlayer : players) {
				if (gamePlayer.id == chatLine.playerId) {
					username = gamePlayer.username;
					player = gamePlayer.index == 1 ? playerIndex : gamePlayer.index;
				}
			}
		}
		
		// Convert the timestamp
		String timestamp;
		// Age of the line. Example: 2 min gives "just now", 45 min "45m", 95 min "1h 35m" (95 % 60
		// = 35), 120 min "2h", and 24 h or more a "MMM d H:mm" date.
		Duration duration = new Duration(chatLine.timestamp, new DateTime());
		if (duration.getStandardMinutes() < 3) 
			timestamp = view.getResources().getString(R.string.just_now);
		else if (duration.getStandardHours() < 24) {
			long mins = duration.getStandardMinutes();
			long hrs = duration.getStandardHours();
			if (hrs > 0)
				timestamp = hrs + "h" + (mins % 60 > 0 ? " " + (mins % 60) + "m" : "");
			else
				timestamp = mins + "m";
		}
		else 
			timestamp = chatLine.timestamp.toString("MMM d H:mm");
		
		// Set the background color
		int color = player;
		switch (player) {
			case 1:
			    view.setBackgroundResource(R.drawable.chat_item_background_p1);
				color = view.getResources().getColor(R.color.player1);
				break;
			case 2:
			    view.setBackgroundResource(R.drawable.chat_item_background_p2);
				color = view.getResources().getColor(R.color.player2);
				break;
			case 3:
				view.setBackgroundResource(R.drawable.chat_item_background_p3);
				color = view.getResources().getColor(R.color.player3);
				break;
			case 4:
			    view.setBackgroundResource(R.drawable.chat_item_background_p4);
				color = view.getResources().getColor(R.color.player4);
				break;
			default:
				break;
		}
		
		// Populate the views
		TextView chatUsername = (TextView) view.findViewById(R.id.chatUsername);
		// The username is shown only when the sender differs from the one on the line above.
		chatUsername.setVisibility(prevChatLine != null && prevChatLine.playerId == chatLine.playerId ? View.GONE : View.VISIBLE);
		chatUsername.setText(username);
		chatUsername.setTextColor(color);
		((TextView) view.findViewById(R.id.chatTimestamp)).setText(timestamp);
		((TextView) view.findViewById(R.id.chatText)).setText(chatLine.text);
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return chat == null || chat.lines.size() == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
    /**
     * Handler() with no looper binds to the looper of the thread that loads this class; msg.obj
     * carries the adapter to notify.
     */
    private static Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		((ChatListAdapter) msg.obj).onChanged();
    	}
    };
	
	@Override
	public void onChat(ChatLine chatLine) {
		// Goes through the handler instead of calling onChanged directly, so observers run on the
		// handler's looper thread whatever thread delivers onChat.
		handler.obtainMessage(0, this).sendToTarget();
	}
	
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}
	
	public void setChat(Chat chat) {
		// Cleared so names from an earlier game aren't used; the load callback fills them and
		// notifies again.
		players = null;
		TwApp.cache().loadGame(chatFragment.gameId).once(new Watcher<Game>() {
			@Override
			public void changed(Game game) {
				players = game.gameStatus.players;
				playerIndex = game.gameStatus.playerIndex;
				onChanged();
			}
		});
		
		// The old chat is detached before the new one is attached, so only one Chat feeds this
		// adapter.
		if (this.chat != null) this.chat.setChatListener(null);
		this.chat = chat;
		if (this.chat != null) this.chat.setChatListener(this);
		onChanged();
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
	
	private void onChanged() {
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}

}
