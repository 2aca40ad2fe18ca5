/*
 * Lets the user start a game against one to three friends picked from the player's friend list,
 * add a friend through a popup, or remove the single selected friend. onViewCreated disables all
 * input and calls watchPlayer. Input comes back only in onPlayerChanged, which loads the friends
 * into the adapter and calls enableInput. The game's rule flags are read from the hosting
 * activity's intent extras. The create and remove buttons follow the selection count: create for
 * one to three, remove for exactly one.
 */
package com.bramevik.territorywars.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.territorywars.api.models.CreateGameRequest;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.models.Player;
import com.bramevik.territorywars.models.User;

import java.util.List;

public class FriendSelectFragment extends WatcherFragment implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Holds the friend rows and the selection; every button rule reads getSelectedCount from it.
	 */
	private FriendSelectListAdapter friendAdapter;
	/**
	 * Bound when showAddFriend builds the popup; addFriend reads it.
	 */
	private EditText friendName;

	@Override
	public void onClick(View source) {
		int id = source.getId();
		if (id == R.id.createGame) {
			// Repeats the 1 to 3 rule applied to the button, so a click arriving with any other
			// count sends nothing.
			if (this.friendAdapter.getSelectedCount() < 1 || this.friendAdapter.getSelectedCount() > 3)
				return;
	
			this.disableInput();
			
			// Missing extras fall back to false for each rule.
			Bundle extras = this.getActivity().getIntent().getExtras();

			CreateGameRequest request = new CreateGameRequest();
			request.capitalMode = extras.getBoolean("capitalMode", false);
			request.boostedTiles = extras.getBoolean("boostedTiles", false);
			request.fogOfWar = extras.getBoolean("fogOfWar", false);
			
			List<User> opponents = this.friendAdapter.getSelected();
			// Example: with two friends selected, opponent1 and opponent2 get their usernames and
			// opponent3 stays unset.
			request.opponent1 = opponents.get(0).username;
			if (opponents.size() > 1)
				request.opponent2 = opponents.get(1).username;
			if (opponents.size() > 2)
				request.opponent3 = opponents.get(2).username;

			this.addTask(Server.createGame(request, new Server.ResponseCallback<CreateGameResponse>() {
				@Override
				public void failure(int responseCode, ErrorResponse response) {
					FriendSelectFragment.this.enableInput();
					TwApp.handleError(FriendSelectFragment.this.getActivity(), responseCode, response);
				}
				
				@Override
				public void success(CreateGameResponse response) {
					Player player = TwApp.cache().getPlayer();
					if (player != null)
						player.numberOfEmptySlots -= 1;

					// Closes the selection screen before caching and starting the new game.
					FriendSelectFragment.this.getActivity().finish();
					TwApp.cache().cacheInject(response.game, true);
					TwApp.startGame(response.game.gameId);
				}
			}));
		}
		else if (id == R.id.addFriend) {
			Tutorial.hide("addFriend", this.getActivity());
			this.showAddFriend();
		}
		else if (id == R.id.removeFriend) {
			this.disableInput();
			// Remove is enabled only with exactly one selection, so the first selected friend is
			// that one.
			User friend = this.friendAdapter.getSelected().get(0);
			this.addTask(Server.friendRemove(friend.username, new Server.Callback() {
				@Override
				public void failure(int responseCode, ErrorResponse response) {
					FriendSelectFragment.this.enableInput();
					TwApp.handleError(FriendSelectFragment.this.getActivity(), responseCode, response);
				}
				@Override
				public void success() {
					// This callback does not re-enable input; it reloads the player with
					// loadPlayer(true), and enableInput runs again in onPlayerChanged.
					TwApp.cache().loadPlayer(true);
				}
			}));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_friend_select, container, false);

		return result;
	}

	@Override
	public boolean onLongClick(View source) {
		// Long presses on the add and remove buttons show their label as a toast and consume the
		// event; other views return false so normal handling continues.
		boolean result = true;

		int id = source.getId();
		if (id == R.id.addFriend)
			TwApp.toast(R.string.add_friend, false);
		else if (id == R.id.removeFriend)
			TwApp.toast(R.string.remove_friend, false);
		else
			result = false;

		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// All input stays disabled until the friend list arrives in onPlayerChanged.
		this.disableInput();

		ListView friendList = (ListView)view.findViewById(R.id.friendList);
		this.friendAdapter = new FriendSelectListAdapter(this.getActivity());
		friendList.setAdapter(this.friendAdapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Toggles by the row id rather than the position, then applies the same button
				// rules as enableInput.
				FriendSelectFragment.this.friendAdapter.toggleFriend((int)id);
				int selCount = FriendSelectFragment.this.friendAdapter.getSelectedCount();
				FriendSelectFragment.this.getView().findViewById(R.id.createGame).setEnabled(selCount >= 1 && selCount <= 3);
				FriendSelectFragment.this.getView().findViewById(R.id.removeFriend).setEnabled(selCount == 1);
				FriendSelectFragment.this.getView().findViewById(R.id.removeFriend).setClickable(selCount == 1);
			}
		});

		view.findViewById(R.id.createGame).setOnClickListener(this);
		view.findViewById(R.id.addFriend).setOnClickListener(this);
		view.findViewById(R.id.addFriend).setOnLongClickListener(this);
		view.findViewById(R.id.removeFriend).setOnClickListener(this);
		view.findViewById(R.id.removeFriend).setOnLongClickListener(this);

		// One-time tutorial showcase anchored on the add-friend button.
		Tutorial.show("addFriend", this.getActivity(), this.getView().findViewById(R.id.addFriend), R.string.add_friend_showcase_title, R.string.add_friend_showcase_details);

		this.watchPlayer();
	}

	private void addFriend(final PopupView popup) {
		// Trimmed input shorter than two characters, such as "a", is rejected on the field and no
		// request is sent.
		String usernameOrEmail = FriendSelectFragment.this.friendName.getText().toString().trim();
		if (usernameOrEmail.length() < 2) {
			FriendSelectFragment.this.friendName.setError(FriendSelectFragment.this.getString(R.string.error_invalid_friend));
			return;
		}

		FriendSelectFragment.this.disableInput();

		FriendSelectFragment.this.addTask(Server.friendAdd(usernameOrEmail, new Server.ResponseCallback<User>() {
			@Override
			public void failure(int responseCode, ErrorResponse response) {
				if (isActive())
					FriendSelectFragment.this.enableInput();
				TwApp.handleError(FriendSelectFragment.this.getActivity(), responseCode, response);
			}
			@Override
			public void success(User response) {
				// The cached player is dropped and reloaded after the add; the field is cleared,
				// the keyboard hidden and the popup closed only while the fragment is active.
				TwApp.cache().cacheInvalidatePlayer();
				TwApp.cache().loadPlayer();
				if (isActive()) {
					FriendSelectFragment.this.friendName.getEditableText().clear();
					InputMethodManager mgr = (InputMethodManager)FriendSelectFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(FriendSelectFragment.this.friendName.getWindowToken(), 0);
					popup.dismiss();
				}
			}
		}));
	}
	/**
	 * Besides disabling the controls, this makes the add and remove buttons non-clickable and
	 * stops the list taking selections.
	 */
	private void disableInput() {
		this.getView().findViewById(R.id.loadStatus).setVisibility(View.VISIBLE);

		this.getView().findViewById(R.id.friendList).setEnabled(false);
		this.getView().findViewById(R.id.createGame).setEnabled(false);
		this.getView().findViewById(R.id.addFriend).setEnabled(false);
		this.getView().findViewById(R.id.addFriend).setClickable(false);
		this.getView().findViewById(R.id.removeFriend).setEnabled(false);
		this.getView().findViewById(R.id.removeFriend).setClickable(false);
	}
	/**
	 * Recomputes the button states from the current selection rather than enabling everything:
	 * create needs 1 to 3 selected, remove exactly 1.
	 */
	private void enableInput() {
		this.getView().findViewById(R.id.loadStatus).setVisibility(View.GONE);

		int selCount = this.friendAdapter.getSelectedCount();
		this.getView().findViewById(R.id.createGame).setEnabled(selCount >= 1 && selCount <= 3);
		this.getView().findViewById(R.id.addFriend).setEnabled(true);
		this.getView().findViewById(R.id.addFriend).setClickable(true);
		this.getView().findViewById(R.id.removeFriend).setEnabled(selCount == 1);
		this.getView().findViewById(R.id.removeFriend).setClickable(selCount == 1);

		this.getView().findViewById(R.id.friendList).setEnabled(true);
	}
	private void showAddFriend() {
		final PopupView popup = new PopupView(this.getActivity(), R.layout.popup_friend_add);

		this.friendName = (EditText)popup.findViewById(R.id.friendName);
		// Done or Enter submits like the execute button; returning false leaves the editor's
		// default handling in place.
		this.friendName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					FriendSelectFragment.this.addFriend(popup);
				return false;
			}
		});

		popup.findViewById(R.id.addFriendExecute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendSelectFragment.this.addFriend(popup);
			}
		});

		// Focuses the name field and requests the keyboard before the popup is shown.
		this.friendName.requestFocus();
		InputMethodManager mgr = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(this.friendName, InputMethodManager.SHOW_IMPLICIT);

		popup.show();
	}

	@Override
	protected void onPlayerChanged(Player player) {
		// Replaces the adapter's friends with the player's current list and re-enables input; the
		// first call ends the disabled state set in onViewCreated.
		this.friendAdapter.setFriends(player.friends);
		this.enableInput();
	}
}
