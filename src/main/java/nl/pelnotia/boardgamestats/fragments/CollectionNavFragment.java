/*
 * Fragment that shows and edits the copies of one game inside an EditActivity. onCreate works out
 * the game and its copies list from the activity's edit object, starts loading missing private
 * details for BGG games, and picks up a pending BGG collection item from the activity. Each
 * onResume removes a copy deleted in the editor, then redraws through
 * CollectionFragmentHelper.display and keeps the adapter it returns. The same list object is
 * shared with the helper, the adapter and the details loader.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyCollectionRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.EditActivity;

public class CollectionNavFragment extends NavFragment implements CollectionFragmentHelper.CollectionFragmentInterface {

    private List<GameCopy> gameCopies;
    private Game mGame;
    private MyCollectionRecyclerViewAdapter mAdapter;
    /**
     * The pending collection item; the helper applies it to the first copy added and then sets it
     * back to null.
     */
    private BGGCollectionItem firstStatelessCollectionItem;

    private RecyclerView recyclerView;

    @Override
    public BGGCollectionItem getFirstStatelessCollectionItem() { return firstStatelessCollectionItem; }
    @Override
    public void setFirstStatelessCollectionItem(BGGCollectionItem item) { firstStatelessCollectionItem = item; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three edit object shapes are accepted. A Game uses its own copies. A list of copies
        // takes the game from its first element. A single GameCopy is added to its game's copies
        // if missing and then opened straight in the editor.
        if (getActivity() instanceof EditActivity) {
            final Object editObject = ((EditActivity) getActivity()).getEditObject();
            if (editObject instanceof Game) {
                mGame = (Game) editObject;
                if (gameCopies == null) {
                    gameCopies = mGame.getCopies();
                }
            } else if (editObject instanceof List) {
                gameCopies = (List<GameCopy>) editObject;
                mGame = gameCopies.get(0).getGame();
            } else if (editObject instanceof GameCopy) {
                GameCopy copy = (GameCopy) editObject;
                mGame = copy.getGame();
                if (gameCopies == null) {
                    gameCopies = mGame.getCopies();
                }
                if (!gameCopies.contains(copy)) {
                    gameCopies.add(copy);
                }
                CollectionFragmentHelper.editGameCopy(copy, getActivity(), this);
            }
            // With no game there is nothing to show, so the activity is closed and the rest of
            // setup is skipped.
            if (mGame == null) {
                getActivity().finish();
                return;
            }

            // Only games with a BGG id above 0 load details. The refresh only happens if onResume
            // has already created the adapter; otherwise the next display reads the updated list
            // anyway.
            if (mGame.getBggId() != null && mGame.getBggId() > 0) {
                if (gameCopies != null) {
                    CollectionFragmentHelper.updateUnloadedPrivateDetails(getActivity(), gameCopies, new CollectionFragmentHelper.UpdateUnloadedPrivateDetailsHandler() {
                        @Override
                        public void completion(boolean changed) {
                            if (changed && mAdapter != null) {
                                mAdapter.setData(gameCopies);
                            }
                        }
                    });
                }
            }
        }

        // An object passed by the pushing activity becomes the pending item when it is a
        // BGGCollectionItem.
        if (getActivity() instanceof FragmentControllerPusher) {
            Object jumperObject = ((FragmentControllerPusher) getActivity()).getObjectRef();
            if (jumperObject instanceof BGGCollectionItem) {
                firstStatelessCollectionItem = (BGGCollectionItem) jumperObject;
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        return inflater.inflate(R.layout.fragment_collection, container, false);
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
        // The deleted copy is removed before display so the rows and the empty-list row match the
        // list.
        CollectionFragmentHelper.checkDeletedGameCopy(getActivity(), mAdapter, gameCopies);
        mAdapter = CollectionFragmentHelper.display(getView(), mGame, mAdapter, gameCopies, getActivity(), this);
        getActivity().setTitle(this.getText(R.string.title_edit_collection));
    }

    /**
     * Passes a rating change on to the adapter, if it exists yet.
     */
    public void onSetRating(BigDecimal newRating, boolean userNotSystemChange) {
        if (mAdapter != null) {
            mAdapter.onSetRating(newRating, userNotSystemChange);
        }
    }
}
