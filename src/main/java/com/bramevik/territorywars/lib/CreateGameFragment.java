/*
 * Builds the new-game screen. The user sets three rule toggles (capital mode, boosted tiles, fog
 * of war), then starts a game in one of four ways: a practice game, a random match from a popup,
 * an email invite from a popup, or FriendSelectActivity with the toggles passed as intent extras.
 * onViewCreated binds the toggles and the click listeners, so every handler depends on it having
 * run first. Each server request follows the same path: disableInput, a callback registered
 * through addTask, and re-enabled input on failure only while isActive. On success it decrements
 * the cached player's empty slots, caches the game and starts it. setPremium swaps each toggle for
 * its unlock button and is driven by onViewCreated and onPlayerChanged.
 */
package com.bramevik.territorywars.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bramevik.territorywars.api.models.CreateGameRequest;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.models.Player;

public class CreateGameFragment extends WatcherFragment implements View.OnClickListener {

	/**
	 * Bound only when showInvite inflates the invite popup, so it stays null until that popup has
	 * been shown; invite reads it.
	 */
	private EditText inviteEmail;
	private ToggleButton capitalMode;
	private ToggleButton boostedTiles;
	private ToggleButton fogOfWar;
	/**
	 * Bound by showRandomOptions from the random-options popup and read by createRandom, which
	 * only that popup's button reaches.
	 */
	private ToggleButton joinAny;
	/**
	 * Player count for random games, kept across popups; onClick cycles it through 2, 3, 4 and
	 * back to 2.
	 */
	private int randomNumberOfPlayers = 2;
	/**
	 * The count button inside the random-options popup, rebound each time that popup is built.
	 */
	private Button numberOfPlayers;
	/**
	 * Starts true and is overwritten by setPremium; showRandomOptions reads it to decide whether
	 * joinAny is locked.
	 */
	private boolean isPremium = true;

	@Override
	public void onClick(View source) {
		// Dispatches by view id; the three unlock buttons registered in onViewCreated fall through
		// to the final branch.
		int id = source.getId();
		if (id == R.id.nextStep) {
			Tutorial.hide("createGame", getActivity());
			this.toggleOpponentType();
		}
		else if (id == R.id.practice) {
			this.createPractice();
		}
		else if (id == R.id.createRandom) {
			this.showRandomOptions();
		}
		else if (id == R.id.invite) {
			this.showInvite();
		}
		else if (id == R.id.selectFriends) {
			// Friend games are created on the next screen, so the current toggle states travel as
			// boolean extras that screen reads back under the same keys.
			this.startActivity(new Intent(this.getActivity(), FriendSelectActivity.class)
				.putExtra("capitalMode", this.capitalMode.isChecked())
				.putExtra("boostedTiles", this.boostedTiles.isChecked())
				.putExtra("fogOfWar", this.fogOfWar.isChecked()));
		}
		else if (id == R.id.numberOfPlayers) {
			// Example: 4 becomes 5, which exceeds the limit and wraps to 2, so the button shows 2,
			// 3, 4, 2 and so on.
			this.randomNumberOfPlayers++;
			if (this.randomNumberOfPlayers > 4)
				this.randomNumberOfPlayers = 2;
			this.numberOfPlayers.setText(Integer.toString(this.randomNumberOfPlayers));
		}
		else {
			// Reached by capitalModeUnlock, boostedTilesUnlock and fogOfWarUnlock, the only other
			// views that use this listener.
			TwApp.launchUpgradePage(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_create_game, container, false);

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when no view has focus, and then there is no window token to
		// hide the keyboard from.
		if (this.getActivity().getCurrentFocus() != null)
			mgr.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onPlayerChanged(Player player) {
		// Premium state is taken from the player's hasCapitalMode flag; setPremium also resets the
		// capital mode and boosted tiles checks to match, replacing whatever the user had toggled.
		this.setPremium(player.hasCapitalMode);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Premium users were set up in onViewCreated by setPremium(true); for others that call was
		// skipped, so the inherited oncePlayer is invoked here on each resume instead.
		if (!TwApp.instance().isPremium()) {
			this.oncePlayer();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.getView().findViewById(R.id.nextStep).setOnClickListener(this);
		this.getView().findViewById(R.id.createRandom).setOnClickListener(this);
		this.getView().findViewById(R.id.invite).setOnClickListener(this);
		this.getView().findViewById(R.id.practice).setOnClickListener(this);
		this.getView().findViewById(R.id.selectFriends).setOnClickListener(this);

		// These casts bind the fields that every request builder reads, so no click handler may
		// run before this point.
		this.capitalMode = (ToggleButton)this.getView().findViewById(R.id.capitalMode);
		this.boostedTiles = (ToggleButton)this.getView().findViewById(R.id.boostedTiles);
		this.fogOfWar = (ToggleButton)this.getView().findViewById(R.id.fogOfWar);
		this.getView().findViewById(R.id.capitalModeUnlock).setOnClickListener(this);
		this.getView().findViewById(R.id.boostedTilesUnlock).setOnClickListener(this);
		this.getView().findViewById(R.id.fogOfWarUnlock).setOnClickListener(this);

		// Both branches show the same one-time tutorial anchored on nextStep and differ only in
		// the details text.
		if (TwApp.instance().isPremium()) {
			this.setPremium(true);
			Tutorial.show("createGame", this.getActivity(), this.getView().findViewById(R.id.nextStep), R.string.create_game_showcase_title, R.string.create_game_showcase_details_premium);
		}
		else {
			Tutorial.show("createGame", this.getActivity(), this.getView().findViewById(R.id.nextStep), R.string.create_game_showcase_title, R.string.create_game_showcase_details);
		}
	}

	/**
	 * Sends the three toggle states with no opponent or player count; the buttons stay disabled
	 * until the callback answers.
	 */
	private void createPractice() {
		CreateGameRequest request = new CreateGameRequest();
		request.capitalMode = this.capitalMode.isChecked();
		request.boostedTiles = this.boostedTiles.isChecked();
		request.fogOfWar = this.fogOfWar.isChecked();

		this.disableInput();
		
		this.addTask(Server.createPracticeGame(request, new Server.ResponseCallback<CreateGameResponse>() {
			@Override
			public void failure(int responseCode, ErrorResponse response) {
				// The callback can arrive after the view is gone, so input is restored only while
				// the fragment is active; the error is reported either way.
				if (CreateGameFragment.this.isActive())
					CreateGameFragment.this.enableInput();
				TwApp.handleError(CreateGameFragment.this.getActivity(), responseCode, response);
			}
			@Override
			public void success(CreateGameResponse response) {
				Player player = TwApp.cache().getPlayer();
				// Keeps the cached empty-slot count in step with the new game without reloading
				// the player.
				if (player != null)
					player.numberOfEmptySlots -= 1;

				// Finishes the creation screen before starting the game; a null activity means the
				// screen was already left.
				if (CreateGameFragment.this.getActivity() != null)
					CreateGameFragment.this.getActivity().finish();
				TwApp.cache().cacheInject(response.game, true);
				TwApp.startGame(response.game.gameId);
			}
		}));
	}

	/**
	 * Same flow as createPractice, adding the joinAny toggle and the 2 to 4 player count chosen in
	 * the random-options popup.
	 */
	private void createRandom() {
		CreateGameRequest request = new CreateGameRequest();
		request.capitalMode = this.capitalMode.isChecked();
		request.boostedTiles = this.boostedTiles.isChecked();
		request.fogOfWar = this.fogOfWar.isChecked();
		request.joinAny = this.joinAny.isChecked();
		request.numberOfPlayers = this.randomNumberOfPlayers;
		
		this.disableInput();

		this.addTask(Server.createRandomGame(request, new Server.ResponseCallback<CreateGameResponse>() {
			@Override
			public void failure(int responseCode, ErrorResponse response) {
				if (CreateGameFragment.this.isActive())
					CreateGameFragment.this.enableInput();
				TwApp.handleError(CreateGameFragment.this.getActivity(), responseCode, response);
			}
			
			@Override
			public void success(CreateGameResponse response) {
				Player player = TwApp.cache().getPlayer();
				if (player != null)
					player.numberOfEmptySlots -= 1;

				if (CreateGameFragment.this.getActivity() != null)
					CreateGameFragment.this.getActivity().finish();
				TwApp.cache().cacheInject(response.game, true);
				TwApp.startGame(response.game.gameId);
			}
		}));
	}

	/**
	 * Shows the progress indicator and blocks the four start buttons so a second request can't be
	 * sent while one is pending; the rule toggles stay usable.
	 */
	private void disableInput() {
		this.getView().findViewById(R.id.loadStatus).setVisibility(View.VISIBLE);

		this.getView().findViewById(R.id.selectFriends).setEnabled(false);
		this.getView().findViewById(R.id.invite).setEnabled(false);
		this.getView().findViewById(R.id.practice).setEnabled(false);
		this.getView().findViewById(R.id.createRandom).setEnabled(false);
	}

	/**
	 * Exact reverse of disableInput, called from the failure callbacks.
	 */
	private void enableInput() {
		this.getView().findViewById(R.id.loadStatus).setVisibility(View.GONE);

		this.getView().findViewById(R.id.selectFriends).setEnabled(true);
		this.getView().findViewById(R.id.invite).setEnabled(true);
		this.getView().findViewById(R.id.practice).setEnabled(true);
		this.getView().findViewById(R.id.createRandom).setEnabled(true);
	}

	private void invite() {
		// Trimmed before checking, so surrounding spaces neither pass nor fail the test.
		String email = this.inviteEmail.getText().toString().trim();

		// A loose check: "a@" passes, "@" fails on length and "ab" fails for lacking "@". On
		// failure the error is shown on the field and no request is sent.
		if (email.length() < 2 || !email.contains("@")) {
			this.inviteEmail.setError(this.getString(R.string.error_invalid_email));
			return;
		}

		CreateGameRequest request = new CreateGameRequest();
		request.capitalMode = this.capitalMode.isChecked();
		request.boostedTiles = this.boostedTiles.isChecked();
		request.fogOfWar = this.fogOfWar.isChecked();
		// An email invite always names a single opponent.
		request.opponent1 = email;

		this.disableInput();

		this.addTask(Server.createGame(request, new Server.ResponseCallback<CreateGameResponse>() {
			@Override
			public void failure(int responseCode, ErrorResponse response) {
				if (CreateGameFragment.this.isActive())
					CreateGameFragment.this.enableInput();
				// A 412 reply closes the screen without the usual error handling; other codes go
				// through handleError.
				if (responseCode == 412) {
					if (CreateGameFragment.this.getActivity() != null)
						CreateGameFragment.this.getActivity().finish();
				}
				else
					TwApp.handleError(CreateGameFragment.this.getActivity(), responseCode, response);
			}
			
			@Override
			public void success(CreateGameResponse response) {
				Player player = TwApp.cache().getPlayer();
				if (player != null)
					player.numberOfEmptySlots -= 1;
				TwApp.cache().cacheInject(response.game, true);
				TwApp.startGame(response.game.gameId);

				// Clears the field and hides the keyboard before finishing, because the popup's
				// EditText holds window focus. A screen already left has nothing to finish.
				CreateGameFragment.this.inviteEmail.getEditableText().clear();
				if (CreateGameFragment.this.getActivity() == null)
					return;
				InputMethodManager mgr = (InputMethodManager)CreateGameFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(CreateGameFragment.this.inviteEmail.getWindowToken(), 0);

				CreateGameFragment.this.getActivity().finish();
			}
		}));
	}

	/**
	 * Non-premium users see each unlock button in place of its toggle. INVISIBLE keeps the
	 * toggle's layout space, while GONE removes the unlock button entirely. The fogOfWar checked
	 * state is left as it was.
	 */
	private void setPremium(boolean isPremium) {
		this.isPremium = isPremium;

		this.capitalMode.setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
		this.getView().findViewById(R.id.capitalModeUnlock).setVisibility(isPremium ? View.GONE : View.VISIBLE);
		this.capitalMode.setChecked(isPremium);

		this.boostedTiles.setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
		this.getView().findViewById(R.id.boostedTilesUnlock).setVisibility(isPremium ? View.GONE : View.VISIBLE);
		this.boostedTiles.setChecked(isPremium);

		this.fogOfWar.setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
		this.getView().findViewById(R.id.fogOfWarUnlock).setVisibility(isPremium ? View.GONE : View.VISIBLE);
	}

	private void showInvite() {
		PopupView popup = new PopupView(this.getActivity(), R.layout.popup_invite);

		this.inviteEmail = (EditText)popup.findViewById(R.id.inviteEmail);
		// Done or Enter on the keyboard submits just like the execute button; returning false lets
		// the editor handle the action as usual.
		this.inviteEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					CreateGameFragment.this.invite();
				return false;
			}
		});

		popup.findViewById(R.id.inviteExecute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateGameFragment.this.invite();
			}
		});

		// Focuses the field and asks for the keyboard before the popup appears.
		this.inviteEmail.requestFocus();
		InputMethodManager mgr = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(this.inviteEmail, InputMethodManager.SHOW_IMPLICIT);

		popup.show();
	}

	private void showRandomOptions() {
		PopupView popup = new PopupView(this.getActivity(), R.layout.popup_random_options);

		// Each call builds a fresh popup, so joinAny and numberOfPlayers are rebound to its views
		// while randomNumberOfPlayers keeps the earlier choice.
		this.joinAny = (ToggleButton)popup.findViewById(R.id.joinAny);
		
		this.numberOfPlayers = (Button)popup.findViewById(R.id.numberOfPlayers);
		this.numberOfPlayers.setText(Integer.toString(this.randomNumberOfPlayers));
		// The fragment handles this click in onClick, where the count is cycled.
		this.numberOfPlayers.setOnClickListener(this);

		popup.findViewById(R.id.createRandomExecute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateGameFragment.this.createRandom();
			}
		});

		// Free players always get joinAny switched on and cannot turn it off; premium players keep
		// the popup's default and may change it.
		if (!this.isPremium)
			this.joinAny.setChecked(true);
		this.joinAny.setEnabled(this.isPremium);
		
		TextView desc = (TextView)popup.findViewById(R.id.joinAnyDescription);
		desc.setText(this.isPremium ? R.string.join_any_description : R.string.join_any_description_free);

		popup.show();
	}

	private void toggleOpponentType() {
		View v = this.getView().findViewById(R.id.pickOpponentLayout);
		// Any visibility other than GONE counts as shown, so the click hides the layout. The icon
		// is ic_down while the layout is open and ic_up while it is closed.
		boolean show = (v.getVisibility() == View.GONE);
		v.setVisibility(show ? View.VISIBLE : View.GONE);

		((Button)this.getView().findViewById(R.id.nextStep)).setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(show ? R.drawable.ic_down : R.drawable.ic_up), null, null, null);
	}
}
