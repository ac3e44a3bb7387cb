/*
 * Summarises the saved collection sync differences into three counts (no change, changes to post
 * to BGG, changes to import from BGG) and opens the matching list in SyncChangesListFragment when
 * a row is tapped. onCreate loads the syncer's saved diffs. When some differences are only
 * possible and the thing XML reader is still working, it polls the reader with a timer. Once the
 * reader finishes, the changes are enriched on a worker thread, the diff list is rebuilt, and the
 * counts and screen are refreshed on the main thread. The sync menu action finishes the activity
 * with RESULT_OK, subject to the checks in onOptionsItemSelected.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncChange;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SyncChangesOverviewFragment extends NavFragment {
	/**
	 * Static, so every instance shares it; onDetach cancels whichever timer was assigned last.
	 */
	private static Timer checkXmlLoadTimer;
	private List<CollectionSyncDiff> diffs;
	/**
	 * Number of diffs whose Difference is Possible; loadData recomputes it, and it decides whether
	 * to wait for the XML reader.
	 */
	private int countDifferencePossibles;
	private List<CollectionSyncDiff> diffsNoChange = new ArrayList<>();
	private List<CollectionSyncDiff> diffsImportFromBgg = new ArrayList<>();
	private List<CollectionSyncDiff> diffsPostToBgg = new ArrayList<>();

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		BGGCollectionSyncer sync = AppUtils.getBggCollectionSyncer();
		diffs = sync.getSavedDiffs();
		loadData();

		BGGThingXmlReader reader = sync.getSavedReader();
		// Polling runs only when some differences are still Possible, the reader exists without
		// error, and the reader is either still loading or its results are not yet enriched.
		// countDifferencePossibles > 0 also means diffs is non-null for the clear below.
		if (countDifferencePossibles > 0 && reader != null && !reader.error() &&
				(!reader.done() || !sync.areChangesEnriched()) ) {
			// Poll until the XML reader has finished, then enrich the changes in the background
			checkXmlLoadTimer = new Timer();
			// First check after 1000 ms, then every 100 ms on the timer's own thread until the
			// reader reports done or error.
			checkXmlLoadTimer.schedule(new TimerTask() {
				@Override public void run() {
					// An error also stops polling, and enrichment then runs with the collection
					// map the reader holds.
					if (reader.done() || reader.error()) {
						// Cancelled first so no later tick starts a second executor while
						// enrichment runs.
						checkXmlLoadTimer.cancel();
						Log.d(SyncChangesOverviewFragment.this.getClass().getName(), "BGGThingXmlReader is done, processing results.");
						ExecutorService executor = Executors.newSingleThreadExecutor();
						Handler handler = new Handler(Looper.getMainLooper());
						executor.execute(() -> {
							sync.enrichChanges(sync.getSavedChanges(), reader.getCollectionMap());
							sync.setSavedXmlDataProcessed(true);
							// The field list is cleared and refilled from every change's non-null
							// diff list, then saved back to the syncer.
							diffs.clear();
							for (CollectionSyncChange change: sync.getSavedChanges()) {
								if (change.getDiffs() != null) diffs.addAll(change.getDiffs());
							}
							sync.setSavedDiffs(diffs);
							// UI work must run on the main looper: loadData rebuilds the buckets,
							// and onResume redraws the counts or returns early if the view is
							// gone.
							handler.post(() -> {
								loadData();
								SyncChangesOverviewFragment.this.onResume();
							});
						});
						// shutdown lets the single queued task finish and then ends the worker
						// thread.
						executor.shutdown();
					}
				}
			}, 1000, 100);
		}
	}


	/**
	 * Rebuilds the three buckets and the possible-difference count from diffs; clearing first
	 * keeps repeated calls from double counting. A diff whose status is in none of the groups
	 * still counts toward countDifferencePossibles but lands in no bucket. Example: statuses
	 * NoDifference, GameCopyDeleted and NewCollectionItem give 1 without change, 1 to post and 1
	 * to import.
	 */
	private void loadData() {
		countDifferencePossibles = 0;
		diffsNoChange.clear();
		diffsImportFromBgg.clear();
		diffsPostToBgg.clear();
		// With no saved diffs all counts stay 0, and onCreate starts no polling.
		if (diffs == null) return;

		for (CollectionSyncDiff diff: diffs) {
			if (diff.getDifference() == CollectionSyncDiff.Difference.Possible) countDifferencePossibles++;
			if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NoDifference) {
				diffsNoChange.add(diff);
			} else if (
					diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer ||
							diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem ||
							diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted
			) {
				diffsImportFromBgg.add(diff);
			} else if (
					diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer ||
							diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy ||
							diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted
			) {
				diffsPostToBgg.add(diff);
			}
		}


	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		if (fab != null) fab.hide();
		return inflater.inflate(R.layout.fragment_sync_changes_overview, container, false);
	}

	@Override
	public void onDetach() {
		// Stops polling once the fragment leaves its activity; an enrichment already handed to the
		// executor still runs.
		if (checkXmlLoadTimer != null) checkXmlLoadTimer.cancel();
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		if (view == null) return;

		TextView loadingMoreExplanationView = view.findViewById(R.id.loadingMoreExplanation);
		TextView withoutChangeValueView = view.findViewById(R.id.withoutChangeValue);
		TextView changesToPostValueView = view.findViewById(R.id.changesToPostValue);
		TextView changesToImportValueView = view.findViewById(R.id.changesToImportValue);
		View withoutChangeRowView = view.findViewById(R.id.withoutChangeRow);
		View changesToPostRowView = view.findViewById(R.id.changesToPostRow);
		View changesToImportRowView = view.findViewById(R.id.changesToImportRow);

		BGGThingXmlReader reader = AppUtils.getBggCollectionSyncer().getSavedReader();
		// The loading note shows only while the reader is still working and some differences are
		// still Possible.
		if (countDifferencePossibles > 0 && reader != null && !reader.done() && !reader.error()) {
			loadingMoreExplanationView.setVisibility(View.VISIBLE);
		} else {
			loadingMoreExplanationView.setVisibility(View.GONE);
		}

		// Each count is shown as the plain decimal text of its bucket's size.
		withoutChangeValueView.setText(""+diffsNoChange.size());
		changesToPostValueView.setText(""+diffsPostToBgg.size());
		changesToImportValueView.setText(""+diffsImportFromBgg.size());

		// Empty rows get no listener; setting null removes a listener from an earlier refresh when
		// that bucket has since become empty.
		if (diffsNoChange.size() > 0) {
			withoutChangeRowView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					viewListOfChanges(diffsNoChange);
				}
			});
		} else {
			withoutChangeRowView.setOnClickListener(null);
		}
		if (diffsPostToBgg.size() > 0) {
			changesToPostRowView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					viewListOfChanges(diffsPostToBgg);
				}
			});
		} else {
			changesToPostRowView.setOnClickListener(null);
		}
		if (diffsImportFromBgg.size() > 0) {
			changesToImportRowView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					viewListOfChanges(diffsImportFromBgg);
				}
			});
		} else {
			changesToImportRowView.setOnClickListener(null);
		}

		getActivity().setTitle(getText(R.string.title_collection_sync_changes));
	}

	private void viewListOfChanges(List<CollectionSyncDiff> diffs) {
		// A copy is pushed, so a later loadData clearing and refilling the bucket does not change
		// the list the next screen shows.
		pushViewController(new SyncChangesListFragment(), true, true, false, new ArrayList(diffs), false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_sync_changes, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.action_sync) {
			BGGCollectionSyncer sync = AppUtils.getBggCollectionSyncer();
			BGGThingXmlReader reader = sync.getSavedReader();
			// When sync is disabled, the dialog's negative button, which carries the enable label,
			// goes on to doSync; the positive button only closes the dialog.
			if (!sync.isSyncEnabled()) {
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_enable_collection_title).setMessage(R.string.alert_enable_collection_sync_text)
						.setNegativeButton(R.string.alert_enable_collection_sync_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doSync();
							}
						}).setPositiveButton(R.string.alert_cancel_button, null).create();
				alertDialog.show();
			} else if (countDifferencePossibles > 10 && reader != null && !reader.done() && !reader.error()) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_still_loading_details_title).setMessage(R.string.alert_still_loading_details_text)
						.setPositiveButton(R.string.alert_OK, null).create().show();
			} else {
				doSync();
			}
			// Consumes the sync item, so super is not called for it.
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// Records a cancelled result, then lets super handle the home action.
			getActivity().setResult(Activity.RESULT_CANCELED);
		}
		return super.onOptionsItemSelected(item);
	}

	private void doSync() {
		// The result is set before finish so the caller receives RESULT_OK.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
}
