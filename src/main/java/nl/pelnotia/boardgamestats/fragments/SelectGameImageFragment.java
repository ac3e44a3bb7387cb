/*
 * Shows the images of a game taken from the hosting activity and lets the user pick one. onAttach
 * takes the host as listener and onCreate reads the game from it. onCreateView hides the host's
 * FAB. If the game has a BGG id, it also downloads that thing's details and copies new image,
 * thumbnail and per-version image URLs onto the game and its copies, marking an EditActivity host
 * dirty. It registers a permission launcher that the adapter receives, and onResume builds or
 * reattaches the list adapter over the same game object.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyGameImageRecylerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGThing;
import nl.pelnotia.boardgamestats.bgg.BGGThingVersion;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;

public class SelectGameImageFragment extends NavFragment {

    /**
     * Stays null when the host's object is not a Game, which makes onCreateView pop the back stack
     * and onResume return early.
     */
    private Game mGame;

    private RecyclerView recyclerView;
    private MyGameImageRecylerViewAdapter mAdapter;

    private ActivityResultLauncher<String> permissionRequester;

    /**
     * Set in onAttach and cleared in onDetach; onCreate dereferences it without a null check, so
     * it relies on onAttach having run first.
     */
    private SelectableListFragment.OnSelectableListFragmentInteractionListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof SelectableListFragment.OnSelectableListFragmentInteractionListener) {
            mListener = (SelectableListFragment.OnSelectableListFragmentInteractionListener) context;
        } else {
            // Failing here surfaces a wrong host at attach time instead of as a null dereference
            // in onCreate.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null object reference also fails instanceof, leaving mGame null.
        if (mListener.getObjectRef() instanceof Game) {
            mGame = (Game)mListener.getObjectRef();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The FAB belongs to the activity layout, so it may be absent; nothing in this fragment
        // shows it again.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) fab.hide();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game_image_list, container, false);

        if (mGame == null) {
            // The inflated view is still returned, since onCreateView must hand back a view even
            // while leaving.
            getActivity().getSupportFragmentManager().popBackStack();
            return view;
        }

        // Both null and 0 mean the game has no BGG id, so no download is started.
        if (mGame.getBggId() != null && mGame.getBggId() != 0) {
            BGGThingXmlReader reader = new BGGThingXmlReader();
            reader.readDetailsForGameIds(Collections.singletonList(mGame.getBggId()), new BGGThingXmlReader.ReadCollectionReturnHandler() {
                @Override
                public void completion(@Nullable List<BGGThing> things, boolean errorInDownload, @Nullable String messagePrefix) {
                    if (!errorInDownload) {
                        // Only one id was requested, so anything other than exactly one result
                        // leaves the game untouched.
                        if (things != null && things.size() == 1) {
                            boolean doUpdate = false;

                            BGGThing mainThing = things.get(0);

                            // A missing remote image never clears the stored URL, and an unchanged
                            // one does not mark the activity dirty.
                            if (!AppUtils.isEmpty(mainThing.getImage()) && !mainThing.getImage().equals(mGame.getImageUrl())) {
                                mGame.setImageUrl(mainThing.getImage());
                                if (getActivity() instanceof EditActivity) {
                                    ((EditActivity) getActivity()).setDirty();
                                }
                                doUpdate = true;
                            }

                            if (!AppUtils.isEmpty(mainThing.getThumbnail()) && !mainThing.getThumbnail().equals(mGame.getThumbnailUrl())) {
                                mGame.setThumbnailUrl(mainThing.getThumbnail());
                                if (getActivity() instanceof EditActivity) {
                                    ((EditActivity) getActivity()).setDirty();
                                }
                                doUpdate = true;
                            }

                            if (mainThing.getVersions() != null && mainThing.getVersions().size() > 0) {
                                // Each copy is matched to the first version whose id equals its
                                // stored version id; the break stops the search at that match
                                // whether or not the image changed.
                                for (GameCopy copy : mGame.getCopies()) {
                                    for (BGGThingVersion version : mainThing.getVersions()) {
                                        if (version.getVersionId().equals(copy.getBggVersionId())) {
                                            // Copies with a custom image keep their own image
                                            if (!AppUtils.isEmpty(version.getImage()) && !version.getImage().equals(copy.getImageUrl())) {
                                                // A copy whose metadata has a CustomImageId entry
                                                // keeps its URL even when the version's image
                                                // differs.
                                                if (AppUtils.valueForKeyInMetaData("CustomImageId", copy.getMetaData()) == null) {
                                                    copy.setImageUrl(version.getImage());
                                                    // Only the copy gets a new modification time; the
                                                    // game's image changes above do not set one.
                                                    copy.setModificationDateTime(new Date());
                                                    if (getActivity() instanceof EditActivity) {
                                                        ((EditActivity) getActivity()).setDirty();
                                                    }
                                                    doUpdate = true;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            // If the download finishes before onResume has made the adapter,
                            // nothing is refreshed here, but the adapter built later reads the
                            // same, already updated game object.
                            if (doUpdate && mAdapter != null) {
                                mAdapter.setData(mGame);
                            }
                        }
                    }
                }
            });
        }


        // The launcher is passed to the adapter in onResume, so the adapter can request the
        // permission and the outcome comes back here.
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                // When the permission is granted, the image selection the adapter started is
                // resumed through selectImage.
                if (result) {
                    if (mAdapter != null) {
                        mAdapter.selectImage();
                    }
                }
                else {
                    // The dialog offers only a cancel button; a denial gives no retry path.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getString(R.string.alert_title_not_enough_permissions))
                            .setMessage(getActivity().getString(R.string.alert_text_not_enough_permissions_add_image))
                            .setPositiveButton(R.string.alert_cancel_button, null)
                            .create()
                            .show();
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mGame == null) return;

        // The list is looked up on each resume because the view may have been recreated while
        // mAdapter survived.
        recyclerView = (RecyclerView) getView().findViewById(R.id.list);
        if (mAdapter == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            mAdapter = new MyGameImageRecylerViewAdapter(getActivity(), mGame, permissionRequester);
            recyclerView.setAdapter(mAdapter);
        } else {
            // A recreated RecyclerView has no layout manager or adapter, so the kept adapter is
            // reattached instead of rebuilt.
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(mAdapter);
            }
            // Refreshes rows from the game, picking up changes made by the download or elsewhere
            // while paused.
            mAdapter.setData(mGame);
        }

        getActivity().setTitle(getString(R.string.title_game_image));
    }

}
