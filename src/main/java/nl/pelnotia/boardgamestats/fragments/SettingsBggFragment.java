/*
 * Shows and manages the BGG account part of settings: it paints the login state, the sync status
 * and a live count of queued detail loads, and routes taps to sub-screens. updateBggStatus is the
 * one refresh routine. onResume, the login callbacks, logout and a background timer all call it,
 * and each call rereads preferences, the collection syncer and the authorizer. onCreateView must
 * assign bggAuthorizer before any refresh can run. It then wires the handlers and acts once on the
 * launch arguments: it opens the login dialog, jumps to collection sync, or tries a silent login.
 * The alpha of the three settings rows doubles as their enabled state.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.SettingsCloudSyncActivity;

/**
 * Fragment instance fields outlive the fragment's view, so the one-shot flags below are cleared
 * once acted on. This keeps them from firing again when the view is rebuilt from the back stack.
 */
public class SettingsBggFragment extends NavFragment {
    /**
     * Argument keys read in onCreate; a missing bundle or missing key leaves both flags false.
     */
    public static final String ARG_LOGIN_ON_LOAD = "loginOnLoad";
    public static final String ARG_ENABLE_COLLECTION_SYNC_ON_LOAD = "enableCollectionSyncOnLoad";
    /**
     * Preference keys written just before the collection-sync or play-import screens are pushed;
     * the plays-now key is also read at the end of onCreateView.
     */
    static final String PREF_ENABLE_COLLECTION_SYNC = "importCollection";
    static final String PREF_IMPORT_PLAYS_AFTER_COLLECTION = "importPlaysAfterCollection";
    static final String PREF_IMPORT_PLAYS_NOW = "importPlaysNow";
    /**
     * Milliseconds, used both as the first delay and as the period, so the queue count repaints
     * about once a second, starting one second after the timer is created.
     */
    private static final int UPDATE_QUEUE_SIZE_INTERVAL = 1000;
    private boolean loginOnLoad;
    private boolean enableCollectionSyncOnLoad;
    private BGGAuthorizer bggAuthorizer;
    /**
     * Created the first time the queue is seen non-empty. It stays non-null until the view is
     * destroyed, so later refreshes never start a second timer.
     */
    private Timer updateQueueSizeTimer = null;


    /**
     * Rebuilds every status label and button state from current sources rather than tracking
     * changes, so repeated calls just repaint the same state. The early return covers timer ticks
     * or callbacks that arrive after the view is gone.
     */
    private void updateBggStatus() {
        View rootView = getView();

        if (rootView == null) {
            return;
        }

        TextView collectionSyncLoadStatus = rootView.findViewById(R.id.collectionSyncLoadStatus);
        // Count of pending detail loads from the queue handed out by AppUtils; any positive value
        // shows the label, e.g. 12 fills the format string to read twelve games.
        int bggQueueSize = AppUtils.getBggXmlQueuer().queueSize();

        if (bggQueueSize > 0) {
            collectionSyncLoadStatus.setVisibility(View.VISIBLE);
            collectionSyncLoadStatus.setText(
                    String.format(
                            getString(R.string.loading_details_for_n_games),
                            bggQueueSize));

            // Only the first non-empty refresh creates the timer. The timer keeps ticking after
            // the queue drains, and each later tick hides the label through the else branch.
            if (updateQueueSizeTimer == null) {
                updateQueueSizeTimer = new Timer();

                // Keep refreshing the queue size on the main thread while details are loading
                updateQueueSizeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the Timer's own background thread, where views can't
                        // be touched; once the fragment is detached there is no activity to take a
                        // looper from, so the tick does nothing.
                        if (getActivity() == null){
                            return;
                        }

                        Handler mainHandler = new Handler(getActivity().getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                updateBggStatus();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }, UPDATE_QUEUE_SIZE_INTERVAL, UPDATE_QUEUE_SIZE_INTERVAL);
            }
        } else {
            collectionSyncLoadStatus.setVisibility(View.GONE);
        }


        TextView usernameValue = rootView.findViewById(R.id.usernameValue);
        TextView bggLoggedInStatus = rootView.findViewById(R.id.bggLoggedInStatus);
        Button loginToBggButton = rootView.findViewById(R.id.loginToBggButton);
        Button logoutFromBggButton = rootView.findViewById(R.id.logoutFromBggButton);
        View playPostingSettingsRow = rootView.findViewById(R.id.playPostingSettingsRow);
        TextView playPostingSettingsStatus = rootView.findViewById(R.id.playPostingSettingsStatus);
        View collectionSyncSettingsRow = rootView.findViewById(R.id.collectionSyncSettingsRow);
        View tagSyncingSettingsRow = rootView.findViewById(R.id.tagSyncingSettingsRow);
        TextView tagSyncingSettingsStatus = rootView.findViewById(R.id.tagSyncingSettingsStatus);
        TextView collectionSyncSettingsStatus = rootView.findViewById(R.id.collectionSyncSettingsStatus);
        // Auto-post and tag-sync flags come from shared preferences, defaulting to false when
        // never set; the logout handler below turns the auto-post one off.
        boolean autoPost = AppUtils.getSharedPreferenceBool(getActivity(), "BggAutoPostPlays", false);
        playPostingSettingsStatus.setText(
                autoPost
                        ? R.string.auto_post_is_enabled
                        : R.string.auto_post_is_disabled);

        boolean autoSync = AppUtils.getSharedPreferenceBool(getActivity(), "BggAutoSyncTags", false);
        tagSyncingSettingsStatus.setText(
                getString(
                        autoSync
                                ? R.string.tag_sync_enabled
                                : R.string.tag_sync_disabled));

        // Three syncer flags give four cases. Disabled wins over the other two, both on reads as
        // enabled, both off reads as paused, and anything else is spelled out phrase by phrase.
        BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
        boolean importUpdatesAutomatically = syncer.shouldSyncChangesAutomatically();
        boolean checkForUpdates = syncer.shouldCheckForChanges();
        boolean enabled = syncer.isSyncEnabled();

        if (!enabled) {
            collectionSyncSettingsStatus.setText(R.string.sync_is_not_setup);
        } else if (importUpdatesAutomatically && checkForUpdates) {
            collectionSyncSettingsStatus.setText(R.string.collection_sync_enabled);
        } else if (!importUpdatesAutomatically && !checkForUpdates) {
            collectionSyncSettingsStatus.setText(R.string.collection_sync_paused);
        } else {
            // Reached only when exactly one of the two flags is true, so the text is that flag's
            // single phrase, e.g. automatic import on and checking off gives only the
            // posted-automatically phrase.
            StringBuilder status = new StringBuilder();
            if (importUpdatesAutomatically) {
                status.append(getString(R.string.local_changes_posted_automatically));
            }
            if (checkForUpdates) {
                if (status.length() > 0) {
                    status.append(", ");
                }
                status.append(getString(R.string.changes_checked_regularly));
                if (importUpdatesAutomatically) {
                    status.append(", ");
                    status.append(getString(R.string.imported_automatically_inline));
                }
            }
            collectionSyncSettingsStatus.setText(status.toString());
        }


        // The username stored through the secure preference accessor decides between the
        // no-account layout and the two account layouts below; null means no name is stored.
        String loggedInUsername = AppUtils.getSharedPreferenceStringSecure(getActivity(), "BGGUserName", null);

        if (loggedInUsername == null) {
            usernameValue.setText(getString(R.string.no_username_set));
            bggLoggedInStatus.setText(getString(R.string.not_logged_in));
            loginToBggButton.setText(R.string.login_to_bgg_button);
            loginToBggButton.setEnabled(true);
            logoutFromBggButton.setVisibility(View.GONE);
            // Half alpha marks a row as unavailable. The click handlers in onCreateView compare
            // the alpha with exactly 1.0f, so any other value blocks navigation.
            playPostingSettingsRow.setAlpha(0.5f);
            collectionSyncSettingsRow.setAlpha(0.5f);
            tagSyncingSettingsRow.setAlpha(0.5f);
        } else {
            usernameValue.setText(loggedInUsername);

            // A stored name with no logged-in user from the authorizer means a login is in
            // progress, has failed, or hasn't run; the rows stay dimmed in all three cases.
            if (bggAuthorizer.getLoggedInUser() == null) {
                playPostingSettingsRow.setAlpha(0.5f);
                collectionSyncSettingsRow.setAlpha(0.5f);
                tagSyncingSettingsRow.setAlpha(0.5f);

                // While busy, both buttons are disabled so a second login or a logout can't start
                // mid-attempt; the login button's own handler also returns early when busy.
                if (bggAuthorizer.isBusy()) {
                    bggLoggedInStatus.setText(R.string.logging_in_status);
                    loginToBggButton.setText(R.string.change_login_button);
                    loginToBggButton.setEnabled(false);
                    logoutFromBggButton.setEnabled(false);
                    logoutFromBggButton.setVisibility(View.VISIBLE);
                } else if (bggAuthorizer.lastLoginFailed()){
                    bggLoggedInStatus.setText(R.string.login_failed);
                    loginToBggButton.setEnabled(true);
                    loginToBggButton.setText(R.string.login_to_bgg_button);
                    logoutFromBggButton.setVisibility(View.VISIBLE);
                    logoutFromBggButton.setEnabled(true);
                } else {
                    bggLoggedInStatus.setText(R.string.not_logged_in);
                    loginToBggButton.setEnabled(true);
                    loginToBggButton.setText(R.string.login_to_bgg_button);
                    logoutFromBggButton.setVisibility(View.GONE);
                }
            } else {
                // With a logged-in user, a busy authorizer only changes the status text; the rows
                // are fully opaque and both buttons stay enabled.
                if (bggAuthorizer.isBusy()) {
                    bggLoggedInStatus.setText(R.string.logging_in_status);
                } else {
                    bggLoggedInStatus.setText(R.string.logged_in);
                }
                playPostingSettingsRow.setAlpha(1.0f);
                collectionSyncSettingsRow.setAlpha(1.0f);
                tagSyncingSettingsRow.setAlpha(1.0f);
                logoutFromBggButton.setVisibility(View.VISIBLE);
                logoutFromBggButton.setEnabled(true);
                loginToBggButton.setText(R.string.change_login_button);
                loginToBggButton.setEnabled(true);
            }
        }
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null when the fragment was created without a bundle; both flags then
        // keep their default of false.
        if (getArguments() != null) {
            loginOnLoad = getArguments().getBoolean(ARG_LOGIN_ON_LOAD);
            enableCollectionSyncOnLoad = getArguments().getBoolean(ARG_ENABLE_COLLECTION_SYNC_ON_LOAD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_bgg, container, false);

        View aboutBgg = rootView.findViewById(R.id.settingsAboutBgg);
        // Must be assigned here, because updateBggStatus calls into bggAuthorizer without a null
        // check. onResume, the lifecycle refresh, only runs after onCreateView.
        bggAuthorizer = AppUtils.getBggAuthorizer();

        aboutBgg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsHtmlViewerFragment viewer = SettingsHtmlViewerFragment.newInstance(
                        getString(R.string.settings_title_about_boardgamegeek),
                        null,
                        SettingsHelpFragment.helpHtmlBgg(getActivity()),
                        false);
                pushViewController(viewer, true, true, false, null, false);
            }
        });

        View importPlaysFromBggButton = rootView.findViewById(R.id.settingsImportPlaysFromBgg);
        importPlaysFromBggButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavFragment importPlaysFragment = new SettingsBggImportPlaysFragment();
                pushViewController(importPlaysFragment, true, true, false, null, false);
            }
        });

        View importGamesFromBggButton = rootView.findViewById(R.id.settingsImportGamesFromBgg);
        importGamesFromBggButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavFragment importFragment = new SettingsBggImportGamesFragment();
                pushViewController(importFragment, true, true, false, null, false);
            }
        });

        final View playPostingSettingsRow = rootView.findViewById(R.id.playPostingSettingsRow);
        playPostingSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alpha is the enabled flag set by updateBggStatus: 1.0f only when a user is
                // logged in and 0.5f otherwise, so a tap on a dimmed row is ignored.
                if (playPostingSettingsRow.getAlpha() == 1.0f) {
                    NavFragment importFragment = new SettingsBggPlayPostingFragment();
                    pushViewController(importFragment, true, true, false, null, false);
                }
            }
        });

        final View collectionSyncSettingsRow = rootView.findViewById(R.id.collectionSyncSettingsRow);
        collectionSyncSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collectionSyncSettingsRow.getAlpha() == 1.0f) {
                    NavFragment importFragment = new SettingsBggCollectionSyncFragment();
                    pushViewController(importFragment, true, true, false, null, false);
                }
            }
        });

        final View tagSyncingSettingsRow = rootView.findViewById(R.id.tagSyncingSettingsRow);
        tagSyncingSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagSyncingSettingsRow.getAlpha() == 1.0f) {
                    NavFragment importFragment = new SettingsBggTagSyncingFragment();
                    pushViewController(importFragment, true, true, false, null, false);
                }
            }
        });

        final Button loginToBggButton = rootView.findViewById(R.id.loginToBggButton);
        loginToBggButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while an attempt is running. This also guards the retry path in
                // failure() and the simulated tap at the end of onCreateView.
                if (bggAuthorizer.isBusy()){
                    return;
                }

                AppUtils.getSharedPreferenceStringSecure(getActivity(), "BGGUserName", null);

                // The callback gets the dialog's outcome. Cancel, success and the retry prompt's
                // Cancel button clear lookingForMyData, while failure only reads it.
                bggAuthorizer.displayLoginDialog(
                        getActivity(),
                        new BGGPlaySyncActor.LoginToBggWithCredentialsCallback() {
                            @Override
                            public void cancelled() {
                                // Clearing the flag means a later failure won't show the
                                // where-is-my-data prompt.
                                AppUtils.setSharedPreferenceBool(getActivity(), "lookingForMyData", false);
                            }

                            @Override
                            public void failure() {
                                // The retry prompt appears only while the flag is set; otherwise a
                                // failure shows nothing here, and the status labels are left to
                                // statusUpdated.
                                boolean lookingForMyData = AppUtils.getSharedPreferenceBool(getActivity(), "lookingForMyData", false);
                                if (lookingForMyData) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.alert_where_is_my_data_title)
                                            .setMessage(R.string.alert_do_you_want_to_try_again)
                                            .setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Retry re-runs this same click handler, so the busy
                                                    // check and the same callback apply again.
                                                    loginToBggButton.callOnClick();
                                                }
                                            })
                                            .setNeutralButton(R.string.alert_try_cloud_sync_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cloud sync is switched on first, then the
                                                    // cloud-sync screen is started from the main
                                                    // activity with the startAuthorization extra set to
                                                    // true.
                                                    Activity context = AppUtils.getMainActivity();

                                                    AppUtils.getCloudSyncer(context).setSyncEnabled(true);

                                                    Intent intent = new Intent(getActivity(), SettingsCloudSyncActivity.class);
                                                    intent.putExtra("startAuthorization", true);
                                                    context.startActivity(intent);

                                                    getActivity().finish();
                                                }
                                            })
                                            .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppUtils.setSharedPreferenceBool(getActivity(), "lookingForMyData", false);
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            }

                            @Override
                            public void statusUpdated() {
                                // Forwards progress so the labels and buttons repaint while the
                                // attempt runs.
                                updateBggStatus();
                            }

                            @Override
                            public void success() {
                                AppUtils.setSharedPreferenceBool(getActivity(), "lookingForMyData", false);

                                // The import prompt shows when the fragment was launched with the
                                // collection-sync argument, or when the collection syncer reports
                                // sync off. Clearing the argument flag makes it count once, so
                                // later successes prompt only while sync stays off.
                                if (enableCollectionSyncOnLoad || !AppUtils.getBggCollectionSyncer().isSyncEnabled()) {
                                    enableCollectionSyncOnLoad = false; // just one time

                                    if (getActivity() != null) {
                                        // hasExistingPlays is true only when the call returns ten
                                        // or more plays: 10 gives true, 9 gives false. True limits
                                        // the prompt to one collection-import button; false offers
                                        // collection plus plays, collection only, or plays only.
                                        boolean hasExistingPlays = AppUtils.getDataLoader(getActivity()).getAllPlays(10, 0, null, null).size() > 9;

                                        String[] buttonTexts;
                                        // Both arrays are built in matching order, with text i
                                        // placed beside action i.
                                        View.OnClickListener[] buttonActions;

                                        if (hasExistingPlays) {
                                            buttonTexts = new String[]{
                                                    getString(R.string.alert_import_collection)
                                            };
                                            buttonActions = new View.OnClickListener[]{
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // load collection
                                                            AppUtils.setSharedPreferenceBool(getActivity(), PREF_ENABLE_COLLECTION_SYNC, true);
                                                            // Turns collection sync on with the follow-up play
                                                            // import off. The collection-only button and the
                                                            // collection-sync launch argument write the same
                                                            // pair of values.
                                                            AppUtils.setSharedPreferenceBool(getActivity(), PREF_IMPORT_PLAYS_AFTER_COLLECTION, false);
                                                            NavFragment collectionFragment = new SettingsBggCollectionSyncFragment();
                                                            pushViewController(collectionFragment, true, true, false, null, false);
                                                        }
                                                    }
                                            };
                                        } else {
                                            buttonTexts = new String[]{
                                                    getString(R.string.alert_import_collection_and_plays_button),
                                                    getString(R.string.alert_import_collection_only_button),
                                                    getString(R.string.alert_import_plays_only_button),
                                            };
                                            buttonActions = new View.OnClickListener[]{
                                                    // load plays + collection
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // load collection + plays
                                                            AppUtils.setSharedPreferenceBool(getActivity(), PREF_ENABLE_COLLECTION_SYNC, true);
                                                            // The follow-up play import flag is true here; that
                                                            // is the only difference from the collection-only
                                                            // action.
                                                            AppUtils.setSharedPreferenceBool(getActivity(), PREF_IMPORT_PLAYS_AFTER_COLLECTION, true);
                                                            NavFragment collectionFragment = new SettingsBggCollectionSyncFragment();
                                                            pushViewController(collectionFragment, true, true, false, null, false);
                                                        }
                                                    },
                                                    // load collection
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // load collection
                                                            AppUtils.setSharedPreferenceBool(getActivity(), PREF_ENABLE_COLLECTION_SYNC, true);
                                                            AppUtils.setSharedPreferenceBool(getActivity(), PREF_IMPORT_PLAYS_AFTER_COLLECTION, false);
                                                            NavFragment collectionFragment = new SettingsBggCollectionSyncFragment();
                                                            pushViewController(collectionFragment, true, true, false, null, false);
                                                        }
                                                    },
                                                    // load plays
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // load plays
                                                            AppUtils.setSharedPreferenceBool(getActivity(), PREF_IMPORT_PLAYS_NOW, true);
                                                            // The plays-now flag written just before this is
                                                            // also checked whenever this fragment's view is
                                                            // created, and that check pushes the play import
                                                            // screen again while the flag stays set.
                                                            NavFragment playImportFragment = new SettingsBggImportPlaysFragment();
                                                            pushViewController(playImportFragment, true, true, false, null, false);
                                                        }
                                                    }
                                            };
                                        }

                                        AppUtils.displayMultiButtonAlert(
                                                getActivity(),
                                                getString(R.string.alert_login_to_bgg_successful_title),
                                                getString(R.string.alert_successfully_logged_in_to_bgg_import_existing_collection_and_plays),
                                                buttonTexts,
                                                buttonActions,
                                                true,
                                                getString(R.string.alert_not_now_button),
                                                null);
                                    }
                                }
                            }
                        });
            }
        });

        final Button logoutFromBggButton = rootView.findViewById(R.id.logoutFromBggButton);
        logoutFromBggButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button carries the Cancel label and no listener, so it only
                // dismisses; the logout action sits on the negative button.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_logout_title)
                        .setMessage(R.string.alert_logout_from_boardgame_geek_text)
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .setNegativeButton(R.string.alert_logout_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Logging out also turns auto-posting off. The repaint
                                        // then picks a layout from whatever username the
                                        // preferences still hold.
                                        bggAuthorizer.logout(getActivity());
                                        AppUtils.setSharedPreferenceBool(getActivity(), "BggAutoPostPlays", false);
                                        updateBggStatus();
                                    }
                                })
                        .create()
                        .show();
            }
        });

        // Launch arguments are acted on once. The first branch logs in only if no user is logged
        // in yet; otherwise the fragment jumps to collection sync if asked, or else tries a
        // background login whose result only triggers a repaint.
        if (loginOnLoad && bggAuthorizer.getLoggedInUser() == null) {
            // Cleared before the simulated tap, so a rebuilt view of this same fragment won't open
            // the dialog again.
            loginOnLoad = false;
            loginToBggButton.callOnClick();
        } else if (enableCollectionSyncOnLoad) {
            // Both flags are cleared so neither branch runs again when this view is recreated.
            loginOnLoad = false;
            enableCollectionSyncOnLoad = false;
            AppUtils.setSharedPreferenceBool(getActivity(), PREF_ENABLE_COLLECTION_SYNC, true);
            AppUtils.setSharedPreferenceBool(getActivity(), PREF_IMPORT_PLAYS_AFTER_COLLECTION, false);
            NavFragment collectionFragment = new SettingsBggCollectionSyncFragment();
            pushViewController(collectionFragment, true, true, false, null, false);
        } else {
            // The handler ignores the error string and status and just repaints, because
            // updateBggStatus reads the outcome from the authorizer itself.
            bggAuthorizer.doLogin(getActivity(), false, new BGGAuthorizer.BGGLoginResultHandler() {
                @Override
                public void handleResult(String errorString, BGGAuthorizer.BGGAuthorizationStatus status) {
                    updateBggStatus();
                }
            });
        }

        // Checked on every view creation, apart from the branches above, so the play import screen
        // is pushed even if one of those branches has already pushed another screen.
        if (AppUtils.getSharedPreferenceBool(getActivity(), PREF_IMPORT_PLAYS_NOW, false)) {
            NavFragment importFragment = new SettingsBggImportPlaysFragment();
            pushViewController(importFragment, true, true, false, null, false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repaints before any login attempt, so the screen shows the current state at once.
        updateBggStatus();
        // A new actor is made on each resume. When it reports no login, it starts one whose
        // callback only forwards status updates and does nothing on cancel, failure or success.
        BGGPlaySyncActor playSyncActor = new BGGPlaySyncActor();
        if (!playSyncActor.isLoggedInToBgg()) {
            playSyncActor.loginToBgg(
                    getActivity(),
                    new BGGPlaySyncActor.LoginToBggWithCredentialsCallback() {
                        @Override
                        public void cancelled() {
                        }

                        @Override
                        public void failure() {
                        }

                        @Override
                        public void statusUpdated() {
                            updateBggStatus();
                        }

                        @Override
                        public void success() {
                        }
                    });

        }

        // The title is set on every resume, so it is back whenever this screen returns to the
        // foreground.
        this.getActivity().setTitle(getString(R.string.settings_title_boardgamegeek));
    }

    @Override
    public void onDestroyView() {
        // The timer only refreshes this view. A new view's onResume starts it again.
        if (updateQueueSizeTimer != null) {
            updateQueueSizeTimer.cancel();
            // Nulled so the next view's first non-empty refresh creates a fresh timer; a cancelled
            // java.util.Timer can't take new tasks.
            updateQueueSizeTimer = null;
        }
        super.onDestroyView();
    }
}
