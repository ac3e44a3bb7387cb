/*
 * Shows the app's versions in a scrolling list, newest first. The list combines a fixed set of
 * versions with the keys of the minor and patch update maps from BGSIntroduction. onResume calls
 * display, which attaches the inner adapter to the list the first time and only refreshes it on
 * later calls. Each row either shows its updates as bullet text or, for a version with no update
 * list, shows an arrow and opens that version's popup when tapped. The host activity's floating
 * action button is hidden when the view is created.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.BGSIntroduction;

/**
 * A fragment showing the version history of the app.
 */
public class VersionHistoryFragment extends NavFragment {

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public VersionHistoryFragment() {
	}

	/**
	 * Created on the first display and then kept, so the sorted version list is built only once
	 * per fragment instance.
	 */
	private InnerAdapter mAdapter;

	private void display(View rootLayout) {
		// onResume passes getView(), which is null when no view was created.
		if (rootLayout == null) {
			return;
		}

		RecyclerView recyclerView = rootLayout.findViewById(R.id.item_list);
		if (mAdapter == null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
			mAdapter = new InnerAdapter(getActivity());
			recyclerView.setAdapter(mAdapter);
		} else {
			// After the view is recreated, the new RecyclerView has no adapter, so the layout
			// manager and the existing adapter are attached again before the refresh.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
				recyclerView.setAdapter(mAdapter);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unused")
	public static VersionHistoryFragment newInstance() {
		return new VersionHistoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The floating action button belongs to the activity, so it is looked up there and hidden
		// while this list is shown.
		FloatingActionButton addGameButton = null;
		if (getActivity() != null) {
			addGameButton = getActivity().findViewById(R.id.fab);
		}
		if (addGameButton != null) {
			addGameButton.hide();
		}
		return inflater.inflate(R.layout.fragment_version_history, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		display(getView());
		if (getActivity() != null) getActivity().setTitle(getText(R.string.version_history_english));
	}

	/**
	 * {@link RecyclerView.Adapter} that displays the versions of the app and their updates.
	 */
	class InnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * The only view type; getItemViewType returns it for every row.
		 */
		private static final int TYPE_VERSION_HISTORY_ITEM = 1;
		private List<String> versionCodes = new ArrayList<>();
		/**
		 * Values are the lines of update text for each version. Minor keys have two parts (such as
		 * "6.4") because ".0" is appended when sorting. Patch keys are used as they are, so they
		 * need all three parts.
		 */
		HashMap<String, List<String>> minorUpdatesList = new HashMap<>();
		HashMap<String, List<String>> patchUpdatesList = new HashMap<>();

		private Activity mActivity;

		public InnerAdapter(Activity activity) {
			mActivity = activity;
			updateProperties();
		}

		private void updateProperties() {
			minorUpdatesList = BGSIntroduction.minorUpdatesList(mActivity);
			patchUpdatesList = BGSIntroduction.patchUpdatesList(mActivity);

			// These fixed entries have no list of their own: one ending in ".0.0" always becomes a
			// popup row, and one like "6.5.0" does unless "6.5" is a minor key.
			List<String> sortedList = new ArrayList<>();
			sortedList.add("6.5.0");
			sortedList.add("6.4.0");
			sortedList.add("6.0.0");
			sortedList.add("5.0.0");
			sortedList.add("4.0.0");
			sortedList.add("3.0.0");
			sortedList.add("3.5.0");
			sortedList.add("3.6.0");
			sortedList.add("4.2.0");

			// Appending ".0" gives every entry the three numeric parts the comparator parses; a
			// string with fewer parts makes it throw.
			for (String item : minorUpdatesList.keySet()) {
				sortedList.add(item +".0");
			}
			sortedList.addAll(patchUpdatesList.keySet());

			// sort list based on version code number, newest first
			Collections.sort(sortedList, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					String[] comps1 = s1.split("\\.");
					int eins1 = Integer.parseInt(comps1[0]);
					int zwei1 = Integer.parseInt(comps1[1]);
					int drei1 = Integer.parseInt(comps1[2]);
					String[] comps2 = s2.split("\\.");
					int eins2 = Integer.parseInt(comps2[0]);
					int zwei2 = Integer.parseInt(comps2[1]);
					int drei2 = Integer.parseInt(comps2[2]);

					if (eins1 == eins2) {
						if (zwei1 == zwei2) {
							return Integer.compare(drei2, drei1);
						}
						return Integer.compare(zwei2, zwei1);
					}
					return Integer.compare(eins2, eins1);
				}
			});
			versionCodes = sortedList;
		}

		@Override
		public int getItemCount() {
			return versionCodes.size();
		}

		@Override
		public int getItemViewType(int position) {
			return TYPE_VERSION_HISTORY_ITEM;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			if (holder instanceof VersionHistoryItemViewHolder) {
				VersionHistoryItemViewHolder vh = ((VersionHistoryItemViewHolder) holder);
				String versionCode = versionCodes.get(position);
				List<String> updates;

				// clean up version code
				if (versionCode.endsWith(".0")) {
					if (versionCode.endsWith(".0.0")) {
						versionCode = versionCode.substring(0, versionCode.length() - 4);
						updates = null;
					} else {
						versionCode = versionCode.substring(0, versionCode.length() - 2);
						updates = minorUpdatesList.get(versionCode);
					}
				} else {
					updates = patchUpdatesList.get(versionCode);
				}

				// set views
				vh.mVersionLabel.setText("Version " + versionCode);
				// A row without updates, including a minor key missing from the map, gets the
				// arrow and a tap handler instead of text.
				if (updates == null) {
					vh.mDetailArrow.setVisibility(View.VISIBLE);
					vh.mLine.setVisibility(View.GONE);
					vh.mUpdatesText.setVisibility(View.GONE);
					final String clickedVersionCode = versionCode;
					// The tap handler compares the shortened code, so "6.0.0" must match "6"; a
					// code with no matching branch does nothing on tap.
					vh.mListItem.setOnClickListener(v -> {
						// just pop up the respective pop up view
						if (clickedVersionCode.equals("3")) {
							BGSIntroduction.showUpdate30(mActivity);
						}
						if (clickedVersionCode.equals("3.5")) {
							BGSIntroduction.showUpdate35(mActivity);
						}
						if (clickedVersionCode.equals("3.6")) {
							BGSIntroduction.showUpdate36(mActivity);
						}
						if (clickedVersionCode.equals("4")) {
							BGSIntroduction.showUpdate40(mActivity);
						}
						if (clickedVersionCode.equals("4.2")) {
							BGSIntroduction.showUpdate42(mActivity);
						}
						if (clickedVersionCode.equals("5")) {
							BGSIntroduction.showUpdate50(mActivity);
						}
						if (clickedVersionCode.equals("6")) {
							BGSIntroduction.showUpdate60(mActivity);
						}
						if (clickedVersionCode.equals("6.4")) {
							BGSIntroduction.showUpdate64(mActivity);
						}
						if (clickedVersionCode.equals("6.5")) {
							BGSIntroduction.showUpdate65(mActivity);
						}
					});
				} else {
					vh.mDetailArrow.setVisibility(View.GONE);
					vh.mLine.setVisibility(View.VISIBLE);
					vh.mUpdatesText.setVisibility(View.VISIBLE);
					// Holders are recycled, so the tap handler left over from an earlier popup row
					// must be removed here.
					vh.mListItem.setOnClickListener(null);

					// Each entry goes on its own line. A leading "." is dropped, a "#" prefix is
					// dropped and the entry is shown without a bullet, and all other entries get a
					// bullet. Empty entries add no text, but their line break is still added when
					// text came before them.
					StringBuilder sb = new StringBuilder();
					for (String update : updates) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						if (!update.isEmpty()) {
							if (update.startsWith(".")) {
								update = update.substring(1);
							}
							if (update.startsWith("#")) {
								sb.append(update.substring(1));
							} else {
								sb.append("\u2022 ");
								sb.append(update);
							}
						}
					}
					// An empty list, or one with only empty entries, still shows a single
					// placeholder bullet.
					if (sb.length() == 0) {
						sb.append("\u2022 Internal changes.");
					}
					vh.mUpdatesText.setText(sb.toString());
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			switch (viewType) {
				case TYPE_VERSION_HISTORY_ITEM:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.fragment_list_item_version_history, parent, false);
					return new VersionHistoryItemViewHolder(view);
				default:
					// Unreachable while getItemViewType returns only TYPE_VERSION_HISTORY_ITEM.
					throw new RuntimeException("there is not type that matches the type " + viewType);
			}
		}

		/**
		 * Holds the views of a version history list item so they don't
		 * need to be re-queried.
		 */
		public static class VersionHistoryItemViewHolder extends RecyclerView.ViewHolder {
			public final View mView;
			public final View mListItem;
			public final TextView mVersionLabel;
			public final ImageView mDetailArrow;
			public final View mLine;
			public final TextView mUpdatesText;

			public VersionHistoryItemViewHolder(View itemView) {
				super(itemView);
				mView = itemView;
				mListItem = itemView.findViewById(R.id.listItem);
				mVersionLabel = itemView.findViewById(R.id.versionLabel);
				mDetailArrow = itemView.findViewById(R.id.detailArrow);
				mLine = itemView.findViewById(R.id.line1);
				mUpdatesText = itemView.findViewById(R.id.updatesText);
			}
		}
	}
}
