/*
 * Shows the beta-feature settings, with one working toggle for ratings. onCreateView hides two
 * rows and shows the enable-ratings row depending on a feature list read from shared preferences,
 * and it links a row to an external web page. onResume loads the "EnableRatings" preference into a
 * field and labels the button from it. toggleRatings uses that field to decide the direction: it
 * disables the feature directly, or enables it either directly or through EnableRatingsFragment
 * when BGG collection sync is on.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SettingsBetaFragment extends NavFragment {
    /**
     * Cached copy of "EnableRatings", read in onResume; toggleRatings uses it to choose the
     * direction and updates it after each direct change, so the button text follows without
     * reading the preference again.
     */
    private boolean ratingsEnabled;

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int visibility = View.VISIBLE;
        View view = inflater.inflate(R.layout.fragment_settings_beta, container, false);
        String features = AppUtils.getSharedPreferenceString(getActivity(), "enabledFeatureViaCloudSync", "");
        // bggDataRow and ratingsRow are always hidden here. If the feature string is null the
        // enable row stays visible; otherwise it shows only when the string contains "ratings",
        // e.g. "stats,ratings" shows it.
        view.findViewById(R.id.bggDataRow).setVisibility(View.GONE);
        view.findViewById(R.id.ratingsRow).setVisibility(View.GONE);
        view.findViewById(R.id.enableRatingsRow).setVisibility(View.VISIBLE);
        if (features != null) {
            if (!features.contains("ratings")) {
                visibility = View.GONE;
            }
            view.findViewById(R.id.enableRatingsRow).setVisibility(visibility);
        }
        view.findViewById(R.id.linkToRatingInfo).setOnClickListener(clickedView -> openRatingInfo(clickedView));
        return view;
    }

    private void openRatingInfo(View view) {
        try {
            // "android.intent.action.VIEW" is Intent.ACTION_VIEW; startActivity throws
            // ActivityNotFoundException when no app handles it, which the catch below reports.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.tabletop-tracker.example/rating-games/"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can open the link.
            Snackbar.make(view, "No application can handle this request.\nPlease install a web browser.", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.settings_header_beta_features));
        // When there is no view, the button lookup is skipped and ratingsEnabled is not refreshed.
        Button enableRatingsButton = getView() == null ? null : (Button) getView().findViewById(R.id.enableRatingsButton);
        if (enableRatingsButton != null) {
            this.ratingsEnabled = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
            enableRatingsButton.setText(getString(this.ratingsEnabled ? R.string.button_disable_ratings : R.string.button_enable_ratings_ellipsis));
            enableRatingsButton.setOnClickListener(view -> toggleRatings(enableRatingsButton, view));
        }
    }

    private void toggleRatings(Button enableRatingsButton, View view) {
        // Disabling clears "EnableRatings" and the two rating-update flags, then tells the user
        // that a restart applies the change fully.
        if (this.ratingsEnabled) {
            AppUtils.setSharedPreferenceBool(getActivity(), "EnableRatings", false);
            AppUtils.setSharedPreferenceBool(getActivity(), "ratingUpdateConfirmed", false);
            AppUtils.setSharedPreferenceBool(getActivity(), "ratingUpdateStartedFromUpdateScreen", false);
            AppUtils.displayAlert(getActivity(), getString(R.string.button_disable_ratings), getString(R.string.alert_messsage_restart_to_apply_fully), getString(R.string.alert_OK), null);
            enableRatingsButton.setText(getString(R.string.button_enable_ratings_ellipsis));
            this.ratingsEnabled = false;
            return;
        }
        BGGCollectionSyncer collectionSyncer = AppUtils.getBggCollectionSyncer();
        // With BGG collection sync on, enabling is handed to EnableRatingsFragment and nothing is
        // stored here; ratingsEnabled stays false until onResume reads the preference again.
        if (collectionSyncer != null && collectionSyncer.isSyncEnabled()) {
            pushViewController(new EnableRatingsFragment(), true, true, false, null, false);
            return;
        }
        // Otherwise the preference is set here, the button switches to its disable text, and
        // Group.createInitialGroups runs only after the flag and field are updated.
        AppUtils.setSharedPreferenceBool(getActivity(), "EnableRatings", true);
        AppUtils.displayAlert(getActivity(), getString(R.string.button_enable_ratings_ellipsis), getString(R.string.alert_messsage_restart_to_apply_fully), getString(R.string.alert_OK), null);
        enableRatingsButton.setText(getString(R.string.button_disable_ratings));
        this.ratingsEnabled = true;
        Group.createInitialGroups(getActivity());
    }
}
