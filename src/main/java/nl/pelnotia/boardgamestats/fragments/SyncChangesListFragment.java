/*
 * Shows a list of collection sync differences handed over by the hosting activity and lets it be
 * filtered by change type. onCreate reads the list, gathers the distinct uppercase labels from
 * changeLabelForDiff and picks a title and an explanation string. onResume binds the list to a
 * RecyclerView through one adapter that is kept across resumes. selectChangeType swaps the
 * adapter's data for the subset whose label matches.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MySyncChangesListAdapter;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;

public class SyncChangesListFragment extends NavFragment {
	private RecyclerView rv;
	private MySyncChangesListAdapter mAdapter;
	/**
	 * Set once in onCreate from the activity's object reference; it stays null when that reference
	 * is missing or is not a List, and onCreateView then pops this fragment off the back stack.
	 */
	private List<CollectionSyncDiff> diffs;
	/**
	 * Stays 0 when diffs is empty or holds only statuses outside the three groups, and onResume
	 * then leaves the activity title unchanged.
	 */
	private int titleResId = 0;
	private int explanationResId = 0;
	/**
	 * Distinct labels from changeLabelForDiff; as a HashSet, duplicates collapse and iteration
	 * order does not follow insertion order.
	 */
	private Set<String> changeTypes = new HashSet<>();

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() instanceof FragmentControllerPusher) {
			Object ref = ((FragmentControllerPusher) getActivity()).getObjectRef();
			// Unchecked cast; the elements are first read as CollectionSyncDiff in the loop below.
			if (ref instanceof List) diffs = (List) ref;
			if (diffs == null) return;
			for (CollectionSyncDiff diff: diffs) {
				String changeLabel = changeLabelForDiff(diff);
				if (changeLabel != null) changeTypes.add(changeLabel);
				// Each diff overwrites titleResId, so the title comes from the last diff whose
				// status falls in one of the three groups.
				if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NoDifference) {
					titleResId = R.string.title_items_without_change;
				}else if (
						diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy ||
								diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer ||
								diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted
				) {
					titleResId = R.string.title_changes_to_post_to_bgg;
				} else if (
						diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem ||
								diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer ||
								diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted
				) {
					titleResId = R.string.title_changes_to_import_from_bgg;
				}
			}
			// The explanation maps one-to-one from the chosen title; with no title it stays 0.
			if (titleResId == R.string.title_items_without_change) {
				explanationResId = R.string.the_items_below_have_no_status_difference_text;
			} else if (titleResId == R.string.title_changes_to_post_to_bgg) {
				explanationResId = R.string.these_items_have_changed_in_the_app_explanation;
			} else if (titleResId == R.string.title_changes_to_import_from_bgg) {
				explanationResId = R.string.these_items_have_changed_on_bgg_explanation;
			}
		}
		setHasOptionsMenu(true);
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		if (fab != null) fab.hide();
		View view = inflater.inflate(R.layout.fragment_sync_changes_list, container, false);
		// Without data the fragment removes itself, but the view is still returned for this pass.
		if (diffs == null) getActivity().getSupportFragmentManager().popBackStack();
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		rv = getView().findViewById(R.id.list);
		// The adapter outlives the view: the first resume creates it with the full list, and later
		// resumes reuse it.
		if (mAdapter == null) {
			LinearLayoutManager layoutManager = new LinearLayoutManager(rv.getContext(), RecyclerView.VERTICAL, false);
			rv.setLayoutManager(layoutManager);
			mAdapter = new MySyncChangesListAdapter(getActivity(), this, diffs);
			rv.setAdapter(mAdapter);
		} else {
			// A recreated view brings a new RecyclerView with no adapter or layout manager, so
			// both are attached again before refreshing.
			if (rv.getAdapter() == null) {
				rv.setLayoutManager(new LinearLayoutManager(rv.getContext(), RecyclerView.VERTICAL, false));
				rv.setAdapter(mAdapter);
			}
			// Resets any filter chosen through selectChangeType back to the full list.
			mAdapter.setData(diffs);
		}
		if (titleResId != 0) getActivity().setTitle(getText(titleResId));
	}


	public void selectChangeType(String typeName) {
		// The localised "all" label clears the filter; typeName must not be null.
		if (typeName.equals(getString(R.string.all))) {
			mAdapter.setData(diffs);
			return;
		}
		List<CollectionSyncDiff> filteredDiffs = new ArrayList<>();
		for (CollectionSyncDiff diff: diffs) {
			// Matches against the same uppercase labels stored in changeTypes, e.g. a NewGameCopy
			// diff with isNewGame false matches the uppercase new_copy string.
			if (typeName.equals(changeLabelForDiff(diff))) filteredDiffs.add(diff);
		}
		mAdapter.setData(filteredDiffs);
	}

	/**
	 * Maps a status to an uppercase label from string resources, so the fragment must be attached.
	 * The collection-item and game-copy variants of deletion, new and update share one label each,
	 * and new items split by isNewGame into new game or new copy. Any other status returns null,
	 * and onCreate leaves that out of changeTypes.
	 */
	public String changeLabelForDiff(CollectionSyncDiff diff) {
		if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NoDifference) {
			return getString(R.string.no_change).toUpperCase();
		} else if (
				diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted ||
						diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted
		) {
			return getString(R.string.deletion).toUpperCase();
		} else if (
				diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem ||
						diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy
		) {
			if (diff.isNewGame()) {
				return getString(R.string.new_game_inline).toUpperCase();
			} else {
				return getString(R.string.new_copy).toUpperCase();
			}
		} else if (
				diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer ||
						diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer
		) {
			return getString(R.string.update).toUpperCase();
		} else {
			return null;
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getChangeTypes() {
		return changeTypes;
	}

	/**
	 * 0 when onCreate chose no title.
	 */
	public int getExplanationResId() {
		return explanationResId;
	}
}
