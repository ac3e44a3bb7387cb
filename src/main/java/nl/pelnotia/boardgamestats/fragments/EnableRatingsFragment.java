/*
 * Lets the user pick whether collection sync adds all games or only games with a status, and start
 * a one-time collection import that enables ratings. The screen's state comes from the shared
 * preferences "EnableRatings" and "ratingsBeingEnabled", which updateView reads again on view
 * creation, on resume and when the import reports it has finished. The button sets
 * "ratingsBeingEnabled" before starting the syncer, so a resume or a second tap during the import
 * sees it as already running.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class EnableRatingsFragment extends NavFragment
{
	@Override
	public int getNavDrawerItemId()
	{
		return R.id.nav_settings;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_enable_ratings, container, false);

		updateView(view);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (getActivity() != null)
		{
			getActivity().setTitle(getString(R.string.enable_rating_games_title));
		}

		updateView(getView());
	}

	/**
	 * Rebuilds the whole screen from the preferences and attaches listeners again, replacing
	 * earlier ones; a null view (getView() before the view exists or after it is gone) makes this
	 * a no-op.
	 */
	private void updateView(View view)
	{
		if (view != null)
		{
			boolean enableRatings = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
			boolean ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(getActivity(), "ratingsBeingEnabled", false);

			View statusRow = view.findViewById(R.id.statusRow);
			TextView statusLabel = (TextView) view.findViewById(R.id.statusLabel);
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.statusProgressBar);

			// There are three states: neither flag hides the status row; in progress shows the
			// spinner with the waiting text; enabled shows the completed text without a spinner.
			// If both flags are true, the in-progress state wins.
			if (!enableRatings && !ratingsBeingEnabled)
			{
				statusRow.setVisibility(View.GONE);
			}
			else
			{
				statusRow.setVisibility(View.VISIBLE);
				bar.setVisibility(ratingsBeingEnabled ? View.VISIBLE : View.GONE);

				statusLabel.setText(getString(ratingsBeingEnabled ? R.string.enable_ratings_status_waiting_for_update : R.string.enable_ratings_status_update_complete_ratings_enabled));
			}

			RadioButton allGamesSwitch = (RadioButton) view.findViewById(R.id.allGamesRadio);
			View allGamesRow = view.findViewById(R.id.allGamesRow);
			RadioButton onlyGamesSwitch = (RadioButton) view.findViewById(R.id.onlyGamesRadio);
			View onlyGamesRow = view.findViewById(R.id.onlyGamesRow);

			boolean onlyGamesWithStatus = AppUtils.getSharedPreferenceBool(getActivity(), "CollectionSyncOnlyAddGameswithStatus", false);

			allGamesSwitch.setChecked(!onlyGamesWithStatus);
			onlyGamesSwitch.setChecked(onlyGamesWithStatus);

			// Each radio, when checked, saves the preference and unchecks the other, which keeps
			// exactly one of the two checked.
			allGamesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (isChecked)
				{
					AppUtils.setSharedPreferenceBool(getActivity(), "CollectionSyncOnlyAddGameswithStatus", false);
					onlyGamesSwitch.setChecked(false);
				}
			});
			onlyGamesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (isChecked)
				{
					AppUtils.setSharedPreferenceBool(getActivity(), "CollectionSyncOnlyAddGameswithStatus", true);
					allGamesSwitch.setChecked(false);
				}
			});

			// Tapping anywhere on a row checks its radio, which then runs the listener above.
			allGamesRow.setOnClickListener(v -> allGamesSwitch.setChecked(true));
			onlyGamesRow.setOnClickListener(v -> onlyGamesSwitch.setChecked(true));

			Button updateCollectionButton = (Button) view.findViewById(R.id.updateCollectionButton);
			// The import can only be started while ratings are neither enabled nor being enabled.
			updateCollectionButton.setEnabled(!enableRatings && !ratingsBeingEnabled);
			updateCollectionButton.setOnClickListener(v -> {
				// The flags are read again at click time because the values captured when the view
				// was built may be stale by then.
				boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
				boolean ratingsBeingEnabled2 = AppUtils.getSharedPreferenceBool(getActivity(), "ratingsBeingEnabled", false);

				if (!ratingsBeingEnabled2 && !ratingsEnabled)
				{
					updateCollectionButton.setEnabled(false);
					statusLabel.setText(getString(R.string.enable_ratings_status_waiting_for_update));
					bar.setVisibility(View.VISIBLE);
					statusRow.setVisibility(View.VISIBLE);
					// Written before the import starts so that a resume during the import shows
					// the waiting state and keeps the button disabled.
					AppUtils.setSharedPreferenceBool(getActivity(), "ratingsBeingEnabled", true);

					AppUtils.getBggCollectionSyncer().startImportForEnablingRatings(false, new BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler()
					{
						@Override
						public void finished(boolean success, String errorMessage)
						{
							// The screen is refreshed from the flags whatever the outcome, and
							// errorMessage is not shown.
							updateView(getView());
						}

						@Override
						public void update(String message)
						{
							Log.d(getClass().getName(), "ImportForEnablingRatingsUpdate: " + message);
						}
					});
				}
			});
		}
	}
}
