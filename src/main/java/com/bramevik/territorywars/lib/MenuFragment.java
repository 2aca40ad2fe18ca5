/*
 * Runs the main menu screen: it builds the action bar items, shows the game list, reacts to player
 * updates, fills a badge-backed drop-down feed with responses to the user's feedback, and prompts
 * for feedback or a rating. onViewCreated wires up the game list and the create button. onResume
 * shows the loading panel, clears the feed and requests feedback. The success callback and
 * onPlayerChanged change the shared fields feedItems, feedCount, isFeedVisible and profileWarning,
 * then invalidate the options menu. onCreateOptionsMenu then rebuilds every item, the badge and
 * the profile icon from those fields. feedWindow holds the open drawer between badge clicks.
 */
package com.bramevik.territorywars.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.Feedback;
import com.bramevik.territorywars.api.models.FeedbackResponse;
import com.bramevik.territorywars.models.Player;

import java.util.ArrayList;

public class MenuFragment extends WatcherFragment {
    private static final String TAG = "MenuFragment";

    /**
     * Kept so onOptionsItemSelected can match the tapped item by reference; each menu rebuild
     * replaces them.
     */
    private MenuItem actionBrameVik;
    private MenuItem actionSettings;
    private MenuItem actionFeedback;
    private MenuItem actionShare;
    private MenuItem actionProfile;
    /**
     * A fresh button inside the feed item's action view is assigned here on every
     * onCreateOptionsMenu, so setFeedCount only works once the menu has been built.
     */
    private Button feedBadgeCount;
    /**
     * Non-null while the feed drawer is open; the badge click toggles it and the tap-to-respond
     * action clears it.
     */
    private PopupDrawer feedWindow;
    /**
     * One listener shared by every feed item; both paths mark the feedback read and set
     * dismissable to false, so a read item loses its dismiss control.
     */
    private FeedView.ItemActionListener feedbackItemListener = new FeedView.ItemActionListener() {
        @Override
        public void action(FeedView.Item item) {
            setFeedbackRead((Feedback) item.ref);
            item.dismissable = false;
            // Posting defers opening the dialog and dropping the drawer to a later message-loop
            // pass, after the item's own action handling has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showFeedbackDialog(null);
                    if (feedWindow != null) {
                        // Removes the drawer immediately, without the fade-out that dismiss()
                        // plays, because the feedback dialog is about to cover the screen.
                        feedWindow.remove();
                        feedWindow = null;
                    }
                }
            });
        }

        @Override
        public boolean dismiss(FeedView.Item item) {
            setFeedbackRead((Feedback) item.ref);
            item.dismissable = false;
            return false;
        }
    };
    private ArrayList<FeedView.Item> feedItems = new ArrayList<FeedView.Item>();
    private boolean isFeedVisible = false;
    /**
     * Number of unread responses shown on the badge; onResume's success callback sets it and
     * setFeedbackRead lowers it by one per newly read item.
     */
    private int feedCount = 0;

    /**
     * Set in onPlayerChanged and read in onCreateOptionsMenu to choose the profile icon and
     * whether the profile item asks for room in the bar.
     */
    private boolean profileWarning = false;

    public void launchGame(long id) {
        startActivity(new Intent(getActivity(), GameActivity.class).putExtra("gameId", id));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        actionFeedback = menu.add(R.string.action_feedback).setIcon(R.drawable.ic_pencil);
        // With the warning, the profile item uses the warning icon and asks for bar space;
        // otherwise flags 0 leave it in the overflow menu.
        actionProfile = menu.add(R.string.action_profile).setIcon(profileWarning ? R.drawable.ic_user_warning : R.drawable.ic_user).setShowAsActionFlags(profileWarning ? MenuItem.SHOW_AS_ACTION_IF_ROOM : 0);
        actionShare = menu.add(R.string.share).setIcon(R.drawable.ic_action_share).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        actionSettings = menu.add(R.string.action_settings).setIcon(R.drawable.ic_cog);
        // Stays hidden until a feedback request succeeds with at least one entry.
        MenuItem actionFeed = menu.add(R.string.action_feed).setActionView(R.layout.ab_badge_button).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setVisible(isFeedVisible);
        feedBadgeCount = (Button) actionFeed.getActionView().findViewById(R.id.badge_count);
        // Tapping the badge toggles the drawer: a second tap dismisses the open one, otherwise a
        // new drawer is built over the current feedItems.
        feedBadgeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feedWindow != null) {
                    feedWindow.dismiss();
                    feedWindow = null;
                } else {
                    feedWindow = new PopupDrawer(getActivity(), new FeedView(getActivity(), feedItems));
                }
            }
        });
        // Re-applies the stored count, because the badge button is a new view on every rebuild.
        setFeedCount(feedCount);
        actionBrameVik = menu.add(R.string.action_bramevik);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == actionShare) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_title)));
        } else if (item == actionSettings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (item == actionFeedback) {
            showFeedbackDialog(null);
        } else if (item == actionProfile) {
            startActivity(new Intent(getActivity(), ProfileActivity.class));
        } else if (item == actionBrameVik) {
            showAboutBrameVik();
        }
        // The parent's result is returned even when one of the branches above handled the item.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPlayerChanged(Player player) {
        super.onPlayerChanged(player);

        Log.d(TAG, "Player loaded: " + player.player.username);
        BugSenseHandler.setUserIdentifier(player.player.username);

        // The profile counts as incomplete when the username still has the "user-" prefix or no
        // email is set; for example "user-42" with an email still warns.
        profileWarning = player.player.username.startsWith("user-") || !player.hasEmail;
        // Server news takes priority over the incomplete-profile notice because both use the same
        // TextView.
        if (player.news != null && player.news.length() > 0) {
            TextView news = (TextView) getView().findViewById(R.id.news);
            news.setVisibility(View.VISIBLE);
            news.setText(player.news);
        } else if (profileWarning) {
            SharedPreferences prefs = getActivity().getSharedPreferences("stats", Context.MODE_PRIVATE);
            int warnings = prefs.getInt("incompleteProfileWarnings", 0);
            // Limits the notice to five showings: stored values 0 to 4 show it and store one more,
            // so after the value reaches 5 it stays hidden. The counter goes up per player update,
            // not per launch.
            if (warnings < 5) {
                TextView news = (TextView) getView().findViewById(R.id.news);
                news.setVisibility(View.VISIBLE);
                news.setText(R.string.incomplete_profile);
                prefs.edit().putInt("incompleteProfileWarnings", warnings+1).commit();
            }
        }

        // Reverses showLoadProgress, swapping the loading panel for the menu page.
        getView().findViewById(R.id.loadStatus).setVisibility(View.GONE);
        getView().findViewById(R.id.menuPage).setVisibility(View.VISIBLE);
        // Creating a game is allowed only while the player has at least one free slot.
        getView().findViewById(R.id.createGame).setEnabled(player.numberOfEmptySlots > 0);

        getSherlockActivity().getSupportActionBar().setSubtitle(getString(R.string.your_name, player.player.username) + (profileWarning ? " " + getString(R.string.suffix_incomplete) : ""));
        // Rebuilds the menu so the profile icon and bar placement follow the new profileWarning.
        getSherlockActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the spinner without a retry button until a player update swaps in the menu page.
        showLoadProgress(true, false, R.string.loading);

        watchPlayer();
        // Cleared before the request so a resume never shows items twice; the badge stays hidden
        // if the request fails or returns nothing.
        feedItems.clear();
        feedCount = 0;
        isFeedVisible = false;
        // The failure callback is empty, so on error the feed item stays hidden with an empty list
        // and a zero count.
        addTask(Server.getFeedback(new Server.ResponseCallback<FeedbackResponse>() {
            @Override
            public void failure(int responseCode, ErrorResponse error) {
            }

            @SuppressLint("NewApi")
            @Override
            public void success(FeedbackResponse result) {
                // Does nothing if the fragment is no longer active or the result has no entries,
                // so the feed stays hidden.
                if (!isActive() || result == null || result.feedback == null || result.feedback.size() <= 0)
                    return;

                int count = 0;
                for (Feedback feedback : result.feedback) {
                    Log.d("Feedback", feedback.feedback + " Response: " + feedback.response);
                    // Every response becomes an item, but only unread ones count; for example,
                    // three responses with one unread give a badge of "1" and three items, one of
                    // them dismissable.
                    if (!feedback.responseRead) count++;
                    FeedView.Item feedItem = new FeedView.Item();
                    feedItem.actionText = "Tap to respond";
                    feedItem.title = "Your feedback got a response";
                    // The item body is an HTML fragment: the response, two breaks, then the user's
                    // original feedback in small grey text.
                    feedItem.content = feedback.response + "<br><br><small><span style=\"color: #ccc\">Your feedback:</span><br>" + feedback.feedback + "</small>";
                    feedItem.ref = feedback;
                    feedItem.dismissable = !feedback.responseRead;
                    feedItem.dismissDrawable = R.drawable.ic_ok;
                    feedItem.timestamp = feedback.responded;
                    feedItem.listener = feedbackItemListener;
                    feedItems.add(feedItem);
                }

                feedCount = count;
                isFeedVisible = true;
                // Rebuilds the menu so the feed item appears and setFeedCount shows the new count.
                getSherlockActivity().invalidateOptionsMenu();
            }
        }));

        // CLEAR THE PENDING NOTIFICATION
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        // CHECK TO SEE IF THE USER SHOULD BE ASKED FOR FEEDBACK OR TO RATE THE APP
        final SharedPreferences pref = getActivity().getSharedPreferences("stats", Context.MODE_PRIVATE);

        // A missing key reads as 0, which counts as "no prompt yet" and passes the first test
        // below.
        long lastDialog = pref.getLong("lastRatingDialog", 0);
        long now = System.currentTimeMillis() / 1000;
        // When firstLaunch has never been stored, it defaults to now, so the elapsed-time test
        // below fails.
        long firstLaunch = pref.getLong("firstLaunch", now);

        // Times are in seconds, so 172800 is 48 hours: a prompt needs 48 hours since the last
        // prompt and since the first launch, plus more than 30 stored launches.
        if (now - lastDialog > 172800 && now - firstLaunch > 172800 && pref.getInt("launches", 0) > 30) {
            // The feedback prompt comes first; the rating prompt is reached only after a feedback
            // button has set doneFeedback.
            if (!pref.getBoolean("doneFeedback", false)) {
                // Stamped before the dialog shows, so the 48-hour wait restarts whatever the
                // answer. Closing the dialog without a button leaves doneFeedback false, so it is
                // asked again later.
                pref.edit().putLong("lastRatingDialog", now).commit();
                (new AlertDialog.Builder(getActivity())).setTitle(R.string.feedbackTitle).setMessage(R.string.feedbackDescription).
                        setPositiveButton(R.string.feedbackNow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pref.edit().putBoolean("doneFeedback", true).commit();
                                showFeedbackDialog(null);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putBoolean("doneFeedback", true).commit();
                        dialog.dismiss();
                    }
                }).show();
            } else if (!pref.getBoolean("doneRating", false)) {
                pref.edit().putLong("lastRatingDialog", now).commit();
                (new AlertDialog.Builder(getActivity())).setTitle(R.string.rateTitle).setMessage(R.string.rateDescription).
                        setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pref.edit().putBoolean("doneRating", true).commit();
                                TwApp.launchReviewPage(getActivity());
                                dialog.dismiss();
                            }
                        }).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" resets the launch counter, so the rating prompt needs more than
                        // 30 launches again plus the 48-hour gap.
                        pref.edit().putInt("launches", 0).commit();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putBoolean("doneRating", true).commit();
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        // SHOW THE NEW GAME TUTORIAL
        Tutorial.show("newGameLocation", getActivity(), getView().findViewById(R.id.createGame), R.string.newgame_showcase_title, R.string.newgame_showcase_details);
    }

    @Override
    public void onDestroyView() {
        // The game list stops following the cache along with its view.
        ((GameListAdapter) ((ListView) getView().findViewById(R.id.gameList)).getAdapter()).dispose();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TwApp.instance().bannerAdCreate(getActivity());

        view.findViewById(R.id.loadRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        ListView list = (ListView) view.findViewById(R.id.gameList);
        // A new adapter is created for each view, and onDestroyView disposes of it.
        list.setAdapter(new GameListAdapter(getActivity()));
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Loading game: " + id);
                // The row id given by the adapter is passed on as the "gameId" extra.
                launchGame(id);
            }
        });

        view.findViewById(R.id.createGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the tutorial step done before the create screen opens; onResume shows it
                // under the same key.
                Tutorial.complete("newGameLocation", getActivity());
                startActivity(new Intent(getActivity(), CreateGameActivity.class));
            }
        });
    }

    @SuppressLint("NewApi")
    private void setFeedbackRead(final Feedback feedback) {
        if (!feedback.responseRead) {
            feedCount--;
            getSherlockActivity().invalidateOptionsMenu();
            Server.readFeedback(feedback.id);
            feedback.responseRead = true;
        }
    }

    private void setFeedCount(int count) {
        // A zero count keeps its text but uses a separate background.
        feedBadgeCount.setText(Integer.toString(count));
        feedBadgeCount.setBackgroundResource(count == 0 ? R.drawable.ab_badge_background_zero : R.drawable.ab_badge_background);
    }

    private void showAboutBrameVik() {
        // One listener serves all five buttons in the popup and branches on the tapped view's id.
        View.OnClickListener c = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.launchHomepage) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/"));
                    startActivity(browserIntent);
                } else if (v.getId() == R.id.launchBlog) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/blog"));
                    startActivity(browserIntent);
                } else if (v.getId() == R.id.launchTwitter) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio")));
                } else if (v.getId() == R.id.launchFacebook) {
                    Intent intent;
                    try {
                        // getPackageInfo throws when the native app package is not installed; the
                        // catch then falls back to the web page.
                        getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/Example-Studio/100000000000001"));
                    }
                    startActivity(intent);
                } else if (v.getId() == R.id.launchGPlus) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/100000000000000000001/posts")));
                }

            }
        };
        PopupView popup = new PopupView(getActivity(), R.layout.popup_bramevik);
        popup.findViewById(R.id.launchHomepage).setOnClickListener(c);
        popup.findViewById(R.id.launchBlog).setOnClickListener(c);
        popup.findViewById(R.id.launchTwitter).setOnClickListener(c);
        popup.findViewById(R.id.launchFacebook).setOnClickListener(c);
        popup.findViewById(R.id.launchGPlus).setOnClickListener(c);
        popup.show();
    }

    /**
     * A non-null defaultText refills the box, which is how a failed send reopens with the user's
     * text.
     */
    private void showFeedbackDialog(String defaultText) {
        final PopupView popup = new PopupView(getActivity(), R.layout.popup_feedback);
        final EditText feedbackText = (EditText) popup.findViewById(R.id.feedbackText);
        if (defaultText != null) {
            feedbackText.setText(defaultText);
        }
        popup.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed and the popup closes before anything is sent; blank input is
                // dropped without a request.
                final String feedback = feedbackText.getText().toString().trim();
                popup.dismiss();
                if (feedback.length() == 0)
                    return;
                Server.sendFeedback(feedback, new Server.Callback() {
                    @Override
                    public void failure(int responseCode, ErrorResponse error) {
                        // When TwApp.handleError returns true, the dialog reopens with the same
                        // text so it can be sent again.
                        if (TwApp.handleError(getActivity(), responseCode, error))
                            showFeedbackDialog(feedback);
                    }

                    @Override
                    public void success() {
                        TwApp.toast(R.string.feedback_thanks, false);
                    }
                });
            }
        });
        // Focus is taken and the keyboard requested before the popup is shown, so typing can start
        // at once.
        feedbackText.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(feedbackText, 1);
        popup.show();
    }

    /**
     * Inverse of the panel swap in onPlayerChanged: it hides the menu page, shows the status panel
     * and toggles its spinner and retry button. It does nothing while the fragment is not active.
     */
    private void showLoadProgress(boolean progressBar, boolean reloadButton, int str) {
        if (!isActive()) {
            return;
        }
        getView().findViewById(R.id.menuPage).setVisibility(View.GONE);
        getView().findViewById(R.id.loadStatus).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loadStatusProgress).setVisibility(progressBar ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.loadRetry).setVisibility(reloadButton ? View.VISIBLE : View.GONE);
        ((TextView) getView().findViewById(R.id.loadStatusText)).setText(str);
    }
}
