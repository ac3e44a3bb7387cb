/*
 * Guides the user through switching on personal ratings, with the screen's state kept entirely in
 * boolean shared preferences. updateDisplay reads those flags and rebuilds the text, view
 * visibility and click handlers; it is called when the view is created, on resume, after the start
 * button, from the import's finished callback and from a polling timer. When no collection sync
 * was ever initialized, onCreateView enables ratings directly; otherwise it starts a one-second
 * timer that waits for EnableRatings to become true and then redraws on the UI thread. onDetach
 * cancels that timer.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.SettingsTipJarActivity;

public class PersonalRatingsUpdateFragment extends NavFragment {

    /**
     * Polling timer, null until onCreateView needs it; it is cancelled once EnableRatings is seen
     * true, after a successful import, or on detach.
     */
    private Timer updateTimer = null;

    /**
     * Callers often pass getView(), which is null once the view is gone (a late timer tick or
     * import callback), hence the early return. Every call sets the listeners again, replacing the
     * ones from the previous draw.
     */
    private void updateDisplay(View view) {
        if (view == null) return;

        // Initializations
        boolean onlyAddGamesWithStatus = AppUtils.getSharedPreferenceBool(getActivity(),
                "CollectionSyncOnlyAddGameswithStatus", false);
        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(getActivity(),
                "EnableRatings", false);
        boolean updateStartedFromUpdateScreen = AppUtils.getSharedPreferenceBool(getActivity(),
                "ratingUpdateStartedFromUpdateScreen", false);
        boolean ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(getActivity(),
                "ratingsBeingEnabled", false);
        boolean collectionSyncInitialized = AppUtils.getSharedPreferenceBool(getActivity(),
                "BGGCollectionSyncInitialized", false);

        // Create welcome message
        TextView mainText = view.findViewById(R.id.mainText);
        // The checks run in priority order, with an update in progress winning. Example:
        // enabled=true, startedFromUpdateScreen=true, syncInitialized=false fails the second test
        // (no sync) and the third (started here), so it falls through to the "new" text.
        if (ratingsBeingEnabled) {
            mainText.setText(R.string.rating_intro_updating);
        } else if (ratingsEnabled && updateStartedFromUpdateScreen && collectionSyncInitialized) {
            mainText.setText(R.string.rating_intro_updated);
        } else if (ratingsEnabled && !updateStartedFromUpdateScreen) {
            mainText.setText(R.string.rating_intro_released);
        } else {
            mainText.setText(R.string.rating_intro_new);
        }

        // Switch feature views
        View featureViewRatings1 = view.findViewById(R.id.featureViewRatings1);
        View featureViewRatings2 = view.findViewById(R.id.featureViewRatings2);
        // The second feature view is used when ratings are on but were not reached through this
        // screen after a sync; ratings enabled in onCreateView without a sync (started=true,
        // initialized=false) land here.
        if (ratingsEnabled && (!updateStartedFromUpdateScreen || !collectionSyncInitialized)) {
            featureViewRatings1.setVisibility(View.GONE);
            featureViewRatings2.setVisibility(View.VISIBLE);
        } else {
            featureViewRatings1.setVisibility(View.VISIBLE);
            featureViewRatings2.setVisibility(View.GONE);
        }

        View ratingExplanations = view.findViewById(R.id.ratingExplanations);
        ratingExplanations.setVisibility(ratingsEnabled ? View.VISIBLE : View.GONE);

        View readMoreLink = view.findViewById(R.id.readMoreLink);
        // Without an app that can open the link, startActivity throws, and the user gets a
        // snackbar instead of a crash.
        readMoreLink.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.app.example/rating-games/")));
            } catch (ActivityNotFoundException e) {
                Snackbar.make(view, "No application can handle this request." +
                    "\nPlease install a web browser.",  Snackbar.LENGTH_LONG).show();
            }
        });

        View inProgressViews = view.findViewById(R.id.inProgressViews);
        inProgressViews.setVisibility(ratingsBeingEnabled ? View.VISIBLE : View.GONE);

        View collectionSyncSettings = view.findViewById(R.id.collectionSyncSettings);

        View syncSettingAllGames = view.findViewById(R.id.syncSettingAllGames);
        View syncSettingLimitedGames = view.findViewById(R.id.syncSettingLimitedGames);
        // The sync summary appears only when ratings are on and a sync exists, and exactly one of
        // its two lines shows, chosen by the limited-games flag.
        collectionSyncSettings.setVisibility(ratingsEnabled && collectionSyncInitialized
            ? View.VISIBLE : View.GONE);
        syncSettingAllGames.setVisibility(!onlyAddGamesWithStatus ? View.VISIBLE : View.GONE);
        syncSettingLimitedGames.setVisibility(onlyAddGamesWithStatus ? View.VISIBLE : View.GONE);

        View ratingSyncChoices = view.findViewById(R.id.ratingSyncChoices);
        // The all/limited choice is offered only before enabling, with an existing sync and no
        // update running; both radios start from the stored preference.
        if (!ratingsEnabled && collectionSyncInitialized && !ratingsBeingEnabled) {
            ratingSyncChoices.setVisibility(View.VISIBLE);
            View ratingChoiceAllGames = view.findViewById(R.id.ratingChoiceAllGames);
            View ratingChoiceLimitGames = view.findViewById(R.id.ratingChoiceLimitGames);

            RadioButton allGamesRadio = (RadioButton) view.findViewById(R.id.ratingRadioAllGames);
            RadioButton limitGamesRadio = (RadioButton) view.findViewById(R.id.ratingRadioLimitGames);
            allGamesRadio.setChecked(!onlyAddGamesWithStatus);
            limitGamesRadio.setChecked(onlyAddGamesWithStatus);

            // Clicking a row only checks its radio; the radio's change listener then stores the
            // preference and unchecks the other radio. The limited row also writes the preference
            // itself, and the listener writes the same value again.
            ratingChoiceAllGames.setOnClickListener(v -> allGamesRadio.setChecked(true));
            ratingChoiceLimitGames.setOnClickListener(v -> {
                    AppUtils.setSharedPreferenceBool(getActivity(), "CollectionSyncOnlyAddGameswithStatus", true);
                    limitGamesRadio.setChecked(true);
            });

            // Acting only when a radio becomes checked stops the sibling's programmatic uncheck
            // from writing the preference back.
            allGamesRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    AppUtils.setSharedPreferenceBool(getActivity(), "CollectionSyncOnlyAddGameswithStatus", false);
                    limitGamesRadio.setChecked(false);
                }
            });

            limitGamesRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    AppUtils.setSharedPreferenceBool(getActivity(), "CollectionSyncOnlyAddGameswithStatus", true);
                    allGamesRadio.setChecked(false);
                }
            });

        } else {
            ratingSyncChoices.setVisibility(View.GONE);
        }

        // setup buttons
        Button visitTipJarButton = view.findViewById(R.id.visitTipJarButton);
        Button closeButton = view.findViewById(R.id.closeButton);
        Button laterButton = view.findViewById(R.id.laterButton);
        Button moreInfoButton = view.findViewById(R.id.moreInfoButton);
        Button startUpdateButton = view.findViewById(R.id.startUpdateButton);
        // The buttons form two sets: once ratings are on or being enabled, Close shows, plus the
        // tip jar only when enabled; otherwise Later, More info and Start show.
        visitTipJarButton.setVisibility(ratingsEnabled ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(ratingsEnabled || ratingsBeingEnabled ? View.VISIBLE : View.GONE);
        laterButton.setVisibility(ratingsEnabled || ratingsBeingEnabled ? View.GONE :  View.VISIBLE);
        moreInfoButton.setVisibility(ratingsEnabled || ratingsBeingEnabled ? View.GONE : View.VISIBLE);
        startUpdateButton.setVisibility(ratingsEnabled || ratingsBeingEnabled ? View.GONE : View.VISIBLE);

        visitTipJarButton.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SettingsTipJarActivity.class)));

        // ratingUpdateConfirmed is recorded only when ratings are actually enabled; during an
        // update in progress, Close just navigates back.
        closeButton.setOnClickListener(v -> {
            if (ratingsEnabled) {
                AppUtils.setSharedPreferenceBool(getActivity(),
                        "ratingUpdateConfirmed", true);
            }
            getActivity().onBackPressed();
        });

        laterButton.setOnClickListener(v -> getActivity().onBackPressed() );

        moreInfoButton.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.app.example/index.php?page_id=81986")));
            } catch (ActivityNotFoundException e) {
                Snackbar.make(view, "No application can handle this request." +
                        "\nPlease install a web browser.",  Snackbar.LENGTH_LONG).show();
            }
        });

        startUpdateButton.setOnClickListener(v -> {
            // The flags are read again instead of using the captured ones, because this listener
            // may come from an older draw. If ratings are already on or on their way, it only
            // redraws, so no second import starts.
            boolean ratingsEnabledNow = AppUtils.getSharedPreferenceBool(getActivity(),
                    "EnableRatings", false);
            boolean ratingsBeingEnabledNow = AppUtils.getSharedPreferenceBool(getActivity(),
                    "ratingsBeingEnabled", false);

            if (ratingsBeingEnabledNow || ratingsEnabledNow) {
                updateDisplay(view);  return;
            }

            // Both flags are written before the import starts, so the redraw at the end of this
            // handler already shows the in-progress state.
            AppUtils.setSharedPreferenceBool(getActivity(),
                    "ratingUpdateStartedFromUpdateScreen", true);
            AppUtils.setSharedPreferenceBool(getActivity(),
                    "ratingsBeingEnabled", true);

            // finished redraws through getView(), which may be null by then. The timer is
            // cancelled only when success is true, so after a failure it keeps polling.
            AppUtils.getBggCollectionSyncer().startImportForEnablingRatings(false, new BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler() {
                @Override
                public void finished(boolean success, String message) {
                    updateDisplay(getView());
                    if (success && updateTimer != null) {
                        updateTimer.cancel();
                    }
                }

                @Override
                public void update(String message) {
                    // Progress messages are only logged; the screen is not updated from them.
                    Log.d(this.getClass().getName(), "ImportForEnablingRatingsUpdate: " + message);

                }
            });
            updateDisplay(view);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_ratings_update, container, false);

        // The floating action button belongs to the host activity, so it is hidden there for as
        // long as this screen is used.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        // Change the title bar
        getActivity().setTitle(R.string.title_personal_ratings);

        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
        boolean collectionSyncInitialized = AppUtils.getSharedPreferenceBool(getActivity(),
                "BGGCollectionSyncInitialized", false);

        // With no earlier collection sync there is nothing to import, so ratings are switched on
        // at once and the initial groups are created before the first draw. With a sync, enabling
        // waits on the import, and the timer watches for it.
        if (!ratingsEnabled) {
            if (!collectionSyncInitialized) {
                AppUtils.setSharedPreferenceBool(getActivity(), "ratingUpdateStartedFromUpdateScreen", true);
                AppUtils.setSharedPreferenceBool(getActivity(), "EnableRatings", true);
                Group.createInitialGroups(getActivity());
            } else {

                // Any earlier timer is cancelled first, so recreating the view never leaves two
                // timers polling.
                if (updateTimer != null) updateTimer.cancel();
                updateTimer = new Timer();
                updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // This runs on the timer's own thread, first after one second and then
                        // every second, until it sees ratings enabled.
                        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(getActivity(),
                                "EnableRatings", false);
                        if (!ratingsEnabled) return;

                        if (updateTimer != null) updateTimer.cancel();
                        if (getActivity() != null) {
                            // Views may only be changed on the UI thread. getActivity() is null
                            // after detach, so it is checked before posting.
                            getActivity().runOnUiThread(() -> updateDisplay(getView()));
                        }
                    }
                }, 1000L, 1000L);
            }
        }

        updateDisplay(view);
        return view;
    }

    @Override
    public void onDetach() {
        // Without this cancel, the timer thread keeps running after the fragment has left its
        // activity.
        if (this.updateTimer != null) {
            this.updateTimer.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on resume picks up flags changed while the screen was hidden, such as an
        // import that finished in the meantime.
        updateDisplay(getView());
    }

}
