/*
 * Shows and sends the chat for one game, and lets the user report one opponent. The game id comes
 * from the fragment arguments or from saved state. On each resume, reloadChat watches the chat and
 * game, and onChatChanged and onGameChanged then refresh the list adapter, input, menu state and
 * subtitle. Sending trims the input, shows progress and loads the current player. It then posts a
 * "chat" request, and on success appends the line to the cached Chat so the adapter can show it.
 * Menu items may be built after data arrives, so subscription and report state are kept in fields
 * and applied whenever the menu is created.
 */
package com.bramevik.territorywars.lib;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramevik.territorywars.api.AuthenticatedMobileServicesTask;
import com.bramevik.territorywars.api.MobileServicesTaskListener;
import com.bramevik.territorywars.api.models.ChatMobileServicesRequest;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.ReportAbuseRequest;
import com.bramevik.territorywars.cache.Watcher;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.models.ChatLine;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.Player;

import org.joda.time.DateTime;

public class ChatFragment extends WatcherFragment {
	/**
	 * 0 means no game: reloadChat then disables the input instead of watching anything.
	 */
	long gameId = 0;
	
	/**
	 * These flags mirror the menu items, which may not exist yet, and onCreateOptionsMenu copies
	 * them onto freshly built items.
	 */
	boolean isSubscribed = false;
	private boolean isReportEnabled = false;
	ChatListAdapter chatListAdapter;
	
	/**
	 * Instantiate a new instance of this fragment
	 * @param   gameId Pass the game id to a message thread.
	 * @return	A new instance of {@link ChatFragment}.
	 */
	public static ChatFragment newInstance(long gameId) {
		ChatFragment f = new ChatFragment();

		// Supply game id input as an argument.
		if (gameId != 0) {
			Bundle args = new Bundle();
			args.putLong("gameId", gameId);
			f.setArguments(args);
		}

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Read the game id passed in
		if (getArguments() != null) {
			gameId = getArguments().getLong("gameId");
		}
		// Read the game id stored on rotate
		if (savedInstanceState != null) {
			// Read after the arguments so the saved value wins, keeping an id set later through
			// setGameId across a rotation.
			gameId = savedInstanceState.getLong("gameId");
		}		
	}
	
	private MenuItem actionSubscribe;
	private MenuItem actionReport;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The menu is rebuilt after invalidateOptionsMenu, so the items take their state from the
    	// fields rather than from earlier items.
    	actionSubscribe = menu.add(R.string.subscribe).setCheckable(true).setChecked(isSubscribed);
    	actionReport = menu.add(R.string.report_abuse).setIcon(R.drawable.ic_warning_sign);
    	actionReport.setVisible(isReportEnabled);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    };
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the adapter from its Chat so new lines stop reaching this fragment; the adapter
		// only exists once onViewCreated has run.
		chatListAdapter.dispose();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == actionSubscribe) {
			// The check state is flipped by hand and the new state is then sent, e.g. an unchecked
			// item becomes checked and setSubscribed(true) runs.
			actionSubscribe.setChecked(!actionSubscribe.isChecked());
			setSubscribed(actionSubscribe.isChecked());
		}
		else if (item == actionReport) {
			showReportAbuse();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the watchers are set up again after the fragment returns from
		// the background.
		reloadChat(false);
		
		// Cancel notifications of unread chat
	    NotificationManager mNM = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	    mNM.cancel(2);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so onCreate can restore the game id after a rotation.
		outState.putLong("gameId", gameId);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {	
		super.onViewCreated(root, savedInstanceState);
		
		chatListAdapter = new ChatListAdapter(this);        
        ListView chatList = (ListView) root.findViewById(R.id.chat);
        chatList.setAdapter(chatListAdapter);
        
        root.findViewById(R.id.chatSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText chatInput = (EditText) getView().findViewById(R.id.chatInput);
				String text = chatInput.getEditableText().toString().trim();
				// The input is cleared before the empty check, so whitespace-only text is wiped
				// and nothing is sent.
				chatInput.getEditableText().clear();
				
				if (text.length() == 0) return;
				
				// Each listener callback in sendChat hides this progress again, whether the
				// request succeeds or fails.
				showProgress(true);
				
				sendChat(text);
			}
		});
	}
	
	public void setGameId(long gameId) {
		this.gameId = gameId;
		// Needs the view to exist, because with gameId 0 reloadChat reads getView().
		reloadChat(false);
	}
	
	private void actionSetSubscribed(boolean isSubscribed) {
		this.isSubscribed = isSubscribed;
		if (actionSubscribe != null) actionSubscribe.setChecked(isSubscribed);
	}	
	
	private void reloadChat(boolean hideChat) {
		if (gameId == 0) {
			// onChatChanged enables the input again once a chat arrives.
			getView().findViewById(R.id.chatInput).setEnabled(false);
		}
		else {
			watchChat(gameId);
			watchGame(gameId);
		}
	}
	
	private void reportAbuse(final PopupView popup) {
		// friendAdapter is only set when the game loads inside showReportAbuse, and exactly one
		// opponent must be selected to send a report.
		if (friendAdapter == null) return;
		if (friendAdapter.getSelectedCount() != 1) return;
		showProgress(true);
	    ReportAbuseRequest request = new ReportAbuseRequest();
	    request.gameId = gameId;
	    request.playerId = friendAdapter.getSelected().get(0).id;
	    request.mutePlayer = ((CheckBox) popup.findViewById(R.id.mutePlayer)).isChecked();
	    
	    Server.reportAbuse(request, new Server.Callback() {
	        @Override
	        public void success() {
	        	// The reply may come after the fragment has left, so progress and popup are only
	        	// touched while it is active, but the toast is always shown.
	        	if (isActive()) {
	        		showProgress(false);
	        		popup.dismiss();
	        	}	        	
	        	TwApp.toast(R.string.report_sent, false);
	        }
	        
	        @Override
	        public void failure(int responseCode, ErrorResponse repsonse) {
	        	// Needs no isActive check because showProgress returns early when the fragment is
	        	// inactive.
	        	showProgress(false);
	        	TwApp.toast(R.string.error_server, false);
	        }
	    });
	}
	
	private FriendSelectListAdapter friendAdapter;
	private void sendChat(final String text) {
		// The current player is loaded first because the locally added line needs the sender's id.
		TwApp.cache().loadPlayer().once(new Watcher<Player>() {
			@Override
			public void changed(Player player) {
				final int playerId = player.player.id;
	
				// Execute mobile services request
			    ChatMobileServicesRequest request = new ChatMobileServicesRequest();
			    request.GameId = gameId;
			    request.Text = text;
			    new AuthenticatedMobileServicesTask().execute("chat", request, new MobileServicesTaskListener() {							
					@Override
					public boolean onAuthenticationRequired() {
						// Abort request
						showProgress(false);
			        	return false;
					}			
					@Override
					public void onConnectionTimeout() {
						// Only toasts while attached to an activity, since a timeout can arrive
						// after the fragment is gone.
						if (getActivity() != null) TwApp.toast(R.string.error_server, true);
						showProgress(false);
					}			
					@Override
					public void onRequestFailed(int responseCode) {
						TwApp.toast(R.string.error_server, true);
						showProgress(false);
					}			
					@Override
					public void onSuccess() {
						// The sent line is added to the cached chat with the current time, so the
						// list can show it without fetching the chat again.
						TwApp.cache().loadChat(gameId).once(new Watcher<Chat>() {						
							@Override
							public void changed(Chat chat) {
								// Add the chat locally
								ChatLine chatLine = new ChatLine(new DateTime(), playerId, text);
								chat.addLine(chatLine);
							}
						});
						
						showProgress(false);
					}			
					@Override
					public void onUnknownError() {
						TwApp.toast(R.string.error_server, true);
						showProgress(false);
					}
				});
			}});
	}
	
	private void setSubscribed(boolean isSubscribed) {
		Chat chat = TwApp.cache().getChat(gameId);
		// Updates the cached copy right away so the menu state matches before the server call; the
		// server result is not checked here.
		if (chat != null) chat.isSubscribed = isSubscribed;
		
		Server.setChatSubscription(gameId, isSubscribed);
	}
	
	private void showProgress(boolean show) {
		showProgress(show, false);
	}	
	
	private void showProgress(boolean show, boolean hideChat) {
		// After the fragment detaches, getView() is no longer usable, so late callbacks stop here.
		if (!isActive()) return;
		
		getView().findViewById(R.id.loadStatus).setVisibility(show ? View.VISIBLE : View.GONE);
		// chatLayout is hidden only when both show and hideChat are true; the one-argument
		// overload passes false, so the chat stays visible under the spinner.
		getView().findViewById(R.id.chatLayout).setVisibility(!show || !hideChat ? View.VISIBLE : View.GONE);
	}	
	
	private void showReportAbuse() {
		// Close soft keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard so it doesn't cover the popup.
		imm.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.chatInput)).getWindowToken(), 0);
		
		// Show popup
		final PopupView popup = new PopupView(getActivity(), R.layout.popup_report_abuse);
		
		// Hook buttons
        popup.findViewById(R.id.reportAbuseExecute).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	  reportAbuse(popup);
            }
        }); 
        
        ListView playerList = (ListView) popup.findViewById(R.id.playerList);
        playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View item, int position, long id) {
				if (friendAdapter != null) {
					// Toggles by row id, and the execute button is enabled only with exactly one
					// selection, matching the check in reportAbuse.
					friendAdapter.toggleFriend((int) id);
					int selCount = friendAdapter.getSelectedCount();
					popup.findViewById(R.id.reportAbuseExecute).setEnabled(selCount == 1);
				}
			}
		});
        
        // Fills the opponent list asynchronously; the list stays empty if the fragment is inactive
        // or the game is null.
        TwApp.cache().loadGame(gameId).once(new Watcher<Game>() {			
			@Override
			public void changed(Game game) {
				if (!isActive() || (game == null)) return;
				
			    // Setup the Friend Select list
			    friendAdapter = new FriendSelectListAdapter(getActivity());
			    // Limits the selection to one player, because each report names a single playerId.
			    friendAdapter.setMaxSelected(1);
			    friendAdapter.setFriends(game.gameStatus.getOpponents());
			    
			    ListView playerList = (ListView) popup.findViewById(R.id.playerList);
			    playerList.setAdapter(friendAdapter);
			}
		});
		
		popup.show();
	}
	
	@Override @SuppressLint("NewApi")
	protected void onChatChanged(Chat chat) {
		chatListAdapter.setChat(chat);		
		
		// Re-enables an input that was disabled while no game id was set.
		getView().findViewById(R.id.chatInput).setEnabled(true);
		showProgress(false);
		
		// Reporting is only offered once the chat has at least one line.
		isReportEnabled = !chat.lines.isEmpty();
		if (actionReport != null) {
			actionReport.setVisible(isReportEnabled);
			// Invalidates so the activity redraws the menu with the new visibility.
			getSherlockActivity().invalidateOptionsMenu();
		}
		
		actionSetSubscribed(chat.isSubscribed);
		getView().findViewById(R.id.isModerated).setVisibility(chat.isModerated ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onGameChanged(Game game) {
		super.onGameChanged(game);
		// The subtitle is built from the game's opponent names and is refreshed on each game
		// change.
		getSherlockActivity().getSupportActionBar().setSubtitle("Chatting with " + game.gameStatus.getOpponentString());
	}
}
