/*
 * Lists the copies of one Game so the user can pick them, as a SelectableListFragment without
 * search. The game comes from the listener's object reference or, when a nonzero refObjectId
 * argument is given, is loaded by that id, which wins. Each onResume reloads the copies and either
 * builds the adapter from the base class's selection state or gives the new list to the existing
 * adapter, then sets the title by selection mode. The "none" menu item reports an empty GameCopy
 * selection to the listener.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MySelectGameCopyRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SelectGameCopyFragment extends SelectableListFragment {

    /**
     * Returns the game chosen in onCreate, or null if neither the listener nor the arguments
     * supplied one.
     */
    public Game getGame() {
        return mGame;
    }

    private Game mGame;
    /**
     * Replaced with a fresh list from the game on every resume.
     */
    ArrayList<GameCopy> copies;

    @Override
    boolean displaySearch() {
        return false;
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_locations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mListener is dereferenced without a null check, so it must already be set when onCreate
        // runs.
        if (mListener.getObjectRef() instanceof Game) {
            mGame = (Game) mListener.getObjectRef();
        }

        // Checked after the listener, so a nonzero refObjectId overrides a game from the listener;
        // 0 means no id was given.
        if (getArguments() != null) {
            long refObjectId = getArguments().getLong("refObjectId", 0);
            if (refObjectId != 0) {
                mGame = Game.getInstance(getActivity(), refObjectId);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // none_menu supplies the menu_none item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.none_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // Assumes both the host activity and its fab exist; there is no null guard here.
        fab.hide();
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_none) {
            if (mListener != null) {
                // return empty list
                mListener.onSelectableListFragmentInteraction(GameCopy.class, new ArrayList<>(), null, AppUtils.NavigationAction.SELECTED);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears any subtitle on the support action bar when the screen is paused.
        if(getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The game's copies are reset and read again on every resume, so the list is rebuilt each
        // time the screen comes back; mGame must be non-null here.
        mGame.resetCopies();
        copies = mGame.getCopies();
        recyclerView = (RecyclerView) getView().findViewById(R.id.item_list);
        // The adapter is built once with the base class's selection flags and selectedIds; later
        // resumes attach the same adapter to the RecyclerView found in the current view and pass
        // it the new list.
        if (mAdapter == null) {
            // Set the adapter
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
            mAdapter = new MySelectGameCopyRecyclerViewAdapter(getActivity(), copies, mListener, this, isSelecting, selectedIds, isMultipleSelect, isFilter);
            recyclerView.setAdapter(mAdapter);
        } else {
            recyclerView.setAdapter(mAdapter);
            mAdapter.updateItems(copies, false);
        }
        // Multi-select and single-select get different titles, and plain browsing gets the copies
        // title.
        if (isSelecting) {
            if (isMultipleSelect) {
                getActivity().setTitle(getString(R.string.select_game_copies));
            }
            else {
                getActivity().setTitle(getString(R.string.select_game_copy));
            }

        }
        else {
            getActivity().setTitle(getText(R.string.title_game_copies));
        }
    }
}
