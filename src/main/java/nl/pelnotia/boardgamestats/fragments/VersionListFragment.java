/*
 * Lets the user pick a BoardGameGeek version of a game from a searchable list, or pick none
 * through a menu item. The game id comes from the arguments, or from a referenced Game when one is
 * given. Versions are fetched asynchronously when the view is created and pushed to the adapter if
 * it exists; onResume builds the adapter from whatever has arrived by then. When the host
 * EditActivity is editing a GameCopy, the game's thing details are also read to find version
 * images. A selection then sets the version, may set the image, offers to rename the game, marks
 * the edit dirty and goes back. Otherwise the selection goes to the listener as a list of zero or
 * one versions.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyVersionRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGThing;
import nl.pelnotia.boardgamestats.bgg.BGGThingVersion;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.bgg.BGGVersionsReader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;

/**
 * A fragment listing the BoardGameGeek versions of a game to choose from.
 */
public class VersionListFragment extends NavFragment implements MyVersionRecyclerViewAdapter.VersionSelector {

	private static final String ARG_BGG_GAME_ID = "bggGameId";
	private static final String ARG_BGG_VERSION_ID = "bggVersionId";
	/**
	 * Set only when the attaching context implements the interface. While it is null, selections
	 * made outside a GameCopy edit are dropped.
	 */
	private SelectableListFragment.OnSelectableListFragmentInteractionListener mListener;
	private GameCopy mGameCopy;

	private Integer bggGameId;
	private Integer bggVersionId;
	/**
	 * The error from the last failed versions read; it is null after a successful read.
	 */
	private String message;
	private List<BGGBoardGameVersion> versions;
	/**
	 * Holds the version image URLs; it is filled only while a GameCopy is being edited and the
	 * details read succeeds.
	 */
	private List<BGGThingVersion> thingVersions;

	private MyVersionRecyclerViewAdapter myVersionRecyclerViewAdapter;

	/**
	 * bggGameId must not be null, because putInt unboxes it.
	 */
	public static VersionListFragment newInstance(Integer bggGameId, Integer bggVersionId) {
		VersionListFragment fragment = new VersionListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_BGG_GAME_ID, bggGameId);
		// When no version is given, the key is left out; onCreate reads the missing key as 0 and
		// turns it back into null.
		if (bggVersionId != null)
			args.putInt(ARG_BGG_VERSION_ID, bggVersionId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Does nothing unless the host is an EditActivity.
	 */
	private void setDirty() {
		if (getActivity() instanceof EditActivity) {
			((EditActivity) getActivity()).setDirty();
		}
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public VersionListFragment() {
	}

	@Override
	public void onAttach(Context context) {
		if (context instanceof SelectableListFragment.OnSelectableListFragmentInteractionListener) {
			mListener = (SelectableListFragment.OnSelectableListFragmentInteractionListener) context;
		}
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			bggGameId = getArguments().getInt(ARG_BGG_GAME_ID);
			// getInt returns 0 for a missing key, so 0 is treated as no preselected version.
			bggVersionId = getArguments().getInt(ARG_BGG_VERSION_ID);
			if (bggVersionId == 0) bggVersionId = null;

			// When a referenced game exists, its BGG id overrides the id passed in the arguments.
			long refObjectId = getArguments().getLong("refObjectId", 0);
			if (refObjectId != 0) {
				Game game = Game.getInstance(getActivity(), refObjectId);
				if (game != null) {
					bggGameId = game.getBggId();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu holds the item that picks no version, handled in onOptionsItemSelected.
		inflater.inflate(R.menu.none_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_version_list, container, false);

		if (getActivity() instanceof EditActivity) {
			Object editObject = ((EditActivity) getActivity()).getEditObject();
			if (editObject instanceof GameCopy) {
				mGameCopy = (GameCopy) editObject;
				// Only the first returned thing is used. On failure thingVersions stays null, and
				// versionSelected then leaves the image unchanged.
				BGGThingXmlReader reader = new BGGThingXmlReader();
				reader.readDetailsForGameIds(Collections.singletonList(bggGameId), new BGGThingXmlReader.ReadCollectionReturnHandler() {
					@Override
					public void completion(List<BGGThing> things, boolean failure, String errorMessage) {
						if (!failure && things != null && things.size() > 0) {
							BGGThing thing = things.get(0);
							thingVersions = thing.getVersions();
						}
					}
				});
			}
		}

		BGGVersionsReader versionsReader = new BGGVersionsReader();
		// The result may arrive before onResume creates the adapter; the fields set here are then
		// passed to it when onResume creates it.
		versionsReader.readVersionsForBoardGame(getActivity(), bggGameId, new BGGVersionsReader.ReadCallbackHandler() {
			@Override
			public void readResult(List<BGGBoardGameVersion> versions, boolean failure, String errorMessage) {
				if (failure) {
					message = errorMessage;
					VersionListFragment.this.versions = null;
				} else {
					message = null;
					VersionListFragment.this.versions = versions;
				}
				if (myVersionRecyclerViewAdapter != null) {
					myVersionRecyclerViewAdapter.updateData(VersionListFragment.this.versions, bggVersionId, message);
				}
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_none) {
			// A null version clears the GameCopy's version, or sends the listener an empty list.
			versionSelected(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Hides the soft keyboard the search field may have opened before the fragment leaves the
		// screen.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().setTitle(getText(R.string.title_choose_a_version));

		RecyclerView list = getView().findViewById(R.id.item_list);
		// The adapter survives view recreation, so on later resumes it is attached to the new list
		// and refreshed with the latest versions, selection and message.
		if (myVersionRecyclerViewAdapter == null) {
			myVersionRecyclerViewAdapter = new MyVersionRecyclerViewAdapter(getActivity(), this, versions, bggVersionId, message);
			list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
			list.setAdapter(myVersionRecyclerViewAdapter);
		} else {
			list.setAdapter(myVersionRecyclerViewAdapter);
			myVersionRecyclerViewAdapter.updateData(versions, bggVersionId, message);
		}

		SearchView searchView = getView().findViewById(R.id.searchView);
		// Every text change re-filters the list. Submitting also clears focus and hides the
		// keyboard, because the keyboard stays up while the field has focus.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {

				searchView.clearFocus(); // so one can hide the keyboard.
				InputMethodManager imm =
						(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

				myVersionRecyclerViewAdapter.setFilterText(query);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				myVersionRecyclerViewAdapter.setFilterText(newText);
				return true;
			}
		});
	}

	@Override
	public void versionSelected(BGGBoardGameVersion version) {
		// when editing a game copy, set the version, then go back to the edit activity.
		// otherwise pass the selection to the listener.
		if (mGameCopy != null) {
			mGameCopy.setVersion(version);
			String metaData = mGameCopy.getMetaData();
			// A version image replaces the copy's image only when no custom image id is set in its
			// metadata. Versions are matched by comparing the thing version id, as a string, with
			// the version's object id, and the first match wins.
			Object customImageId = AppUtils.valueForKeyInMetaData("CustomImageId", metaData);
			if (customImageId == null && thingVersions != null && version != null) {
				String versionId = version.getObjectId();
				Iterator<BGGThingVersion> thingVersionIterator = thingVersions.iterator();
				BGGThingVersion thingVersion;
				while (thingVersionIterator.hasNext()) {
					thingVersion = thingVersionIterator.next();
					if (String.valueOf(thingVersion.getVersionId()).equals(versionId)) {
						mGameCopy.setImageUrl(thingVersion.getImage());
						break;
					}
				}
			}
			Game game = mGameCopy.getGame();
			// Both dialog buttons mark the edit dirty and go back, and only the positive one
			// renames the game. Picking no version skips the dialog.
			if (version != null && !game.getName().equals(version.getLinkedName())) {
				// alert dialog: do you want to change the game name from this to that?
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.alert_title_change_game_name))
						.setMessage(String.format(getString(R.string.alert_text_change_game_name), game.getName(), version.getLinkedName()))
						.setPositiveButton(getString(R.string.alert_change_name_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								game.setName(version.getLinkedName());
								setDirty();
								getActivity().onBackPressed();
							}
						})
						.setNegativeButton(getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setDirty();
								getActivity().onBackPressed();
							}
						})
						.create()
						.show();
			} else {
				setDirty();
				getActivity().onBackPressed();
			}
		} else {
			if (mListener != null) {
				// The listener receives a list with the chosen version, or an empty list when none
				// was picked.
				ArrayList<BGGBoardGameVersion> result = new ArrayList<>();
				if (version != null)
					result.add(version);
				mListener.onSelectableListFragmentInteraction(BGGBoardGameVersion.class, result, null, AppUtils.NavigationAction.SELECTED);
			}
		}
	}
}
