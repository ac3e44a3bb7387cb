/*
 * Lists the stored challenges, with a flag from the arguments that switches between current and
 * previous challenges. That flag goes to the adapter, hides the add button and picks the title.
 * The activity's floating action button opens a popup menu, and each entry starts EditActivity
 * with a challenge type and preset values, or PopupActivity with the template list, all through
 * the activity's startActivityForResult. Each resume reloads the challenges from DataLoader. If
 * MainActivity hands back a newly created object id, the fragment shows an alert and tells the
 * host activity's listener about the new challenge.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyChallengeRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnChallengesListFragmentInteractionListener} interface.
 */
public class ChallengesFragment extends NavFragment {

    /**
     * Argument key read in onCreate. Stored in the arguments Bundle so the flag survives the
     * fragment being recreated.
     */
    private static final String PARAM_OLD_CHALLENGES = "oldChallenges";
    /**
     * Stays false when the fragment has no arguments, so it then shows current challenges.
     */
    private boolean listOldChallenges;
    /**
     * The host activity, set in onAttach and cleared in onDetach. onResume passes it to the
     * adapter and calls it for a newly created challenge.
     */
    private OnChallengesListFragmentInteractionListener mListener;
    /**
     * Kept across resumes so later resumes replace its data instead of building a new adapter.
     */
    private MyChallengeRecyclerViewAdapter mAdapter;
    /**
     * Calls requestLayout on every scroll step, forcing a new layout pass. A single instance is
     * kept so onResume can remove it before adding it, which avoids registering it twice.
     */
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            view.requestLayout();
        }
    };

    /**
     * Sends only the screen to show and the challenge type. The specialised launchers below add
     * preset values on top of these two keys.
     */
    private void createChallengeOfType(int challengeType) {
        Intent intent = new Intent(getActivity(), EditActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_CHALLENGE);
        b.putInt("challengeType", challengeType);
        intent.putExtras(b);
        // Started from the activity, not the fragment, so the result (request code ACTIVITY_RESULT_OBJECT_CREATED) arrives in
        // the activity's onActivityResult. All four launchers here use the same code.
        getActivity().startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_OBJECT_CREATED);
    }

    /**
     * Same launch as createChallengeOfType with the cost-per-play type, plus setValue1 preset to
     * 0.
     */
    private void createNewCostPerPlayChallenge() {
        Intent intent = new Intent(getActivity(), EditActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_CHALLENGE);
        b.putInt("challengeType", Challenge.CHALLENGE_TYPE_COSTPERPLAY);
        b.putInt("setValue1", 0);
        intent.putExtras(b);
        getActivity().startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_OBJECT_CREATED);
    }

    /**
     * Uses the standard type with setValue1 0 and setValue2 5. It also sets the noStartDate flag
     * and restricts the game type to base games.
     */
    private void createNewXPlaysEachChallenge() {
        Intent intent = new Intent(getActivity(), EditActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_CHALLENGE);
        b.putInt("challengeType", Challenge.CHALLENGE_TYPE_STANDARD);
        b.putInt("setValue1", 0);
        b.putInt("setValue2", 5);
        b.putBoolean("noStartDate", true);
        b.putInt("gameType",FilterDefinition.GAME_TYPE_BASE);
        intent.putExtras(b);
        getActivity().startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_OBJECT_CREATED);
    }

    /**
     * Opens the template list in PopupActivity with the same request code as the other launchers.
     * A challenge created from a template therefore comes back through the same result path.
     */
    private void openChallengeTemplateBrowser() {
        Intent intent = new Intent(getActivity(), PopupActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("fragmentToView", MainActivity.FragmentToView.CHALLENGE_TEMPLATES);
        intent.putExtras(b);
        getActivity().startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_OBJECT_CREATED);
    }


    /**
     * Puts the flag in the arguments, not in a field, because the fragment manager restores
     * arguments when it recreates the fragment through the empty constructor.
     */
    public static ChallengesFragment newInstance(boolean oldChallenges) {
        ChallengesFragment fragment = new ChallengesFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_OLD_CHALLENGES, oldChallenges);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChallengesFragment() {
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_challenges;
    }

    /**
     * Fails at once with a RuntimeException when the host context does not implement the listener
     * interface, so mListener is never left unset while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChallengesListFragmentInteractionListener) {
            mListener = (OnChallengesListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * The flag is read here, before onCreateView uses it to decide whether the add button is
     * visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listOldChallenges = getArguments().getBoolean(PARAM_OLD_CHALLENGES);
        }
    }

    /**
     * The activity must contain a view with id fab, since it is used here without a null check.
     * Because the button is shared with the activity, its icon and click listener are replaced
     * each time this view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));

        if (listOldChallenges) {
            fab.hide();
        } else {
            fab.show();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the tapped button and shows dividers between menu
                // groups.
                PopupMenu popup = new PopupMenu(getActivity(), view);
                MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
                popup.getMenuInflater().inflate(R.menu.new_challenge_menu, popup.getMenu());
                popup.getMenu().findItem(R.id.menu_challenge_costperplay);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Plain item types go through createChallengeOfType, while the preset and
                        // template entries use their own launchers. Any other id is ignored, yet
                        // the click is still reported as handled.
                        if (item.getItemId() == R.id.menu_challenge_xy) {
                            createChallengeOfType(Challenge.CHALLENGE_TYPE_STANDARD);
                        } else if (item.getItemId() == R.id.menu_challenge_x_plays) {
                            createChallengeOfType(Challenge.CHALLENGE_TYPE_PLAYS);
                        } else if (item.getItemId() == R.id.menu_challenge_x_plays_each) {
                            createNewXPlaysEachChallenge();
                        } else if (item.getItemId() == R.id.menu_challenge_hindex) {
                            createChallengeOfType(Challenge.CHALLENGE_TYPE_HINDEX);
                        } else if (item.getItemId() == R.id.menu_challenge_costperplay) {
                            createNewCostPerPlayChallenge();
                        } else if (item.getItemId() == R.id.menu_challenge_templates) {
                            openChallengeTemplateBrowser();
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
        return view;
    }

    /**
     * Dropping the listener stops the fragment from calling into an activity it is no longer
     * attached to.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The list is only refreshed when the root view is itself a RecyclerView. The title and the
     * new-challenge alert below run either way.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set the adapter
        if (getView() instanceof RecyclerView) {
            Context context = getView().getContext();
            final RecyclerView recyclerView = (RecyclerView) getView();
            recyclerView.removeOnScrollListener(mScrollListener);
            recyclerView.addOnScrollListener(mScrollListener);
            ArrayList<Challenge> challenges = new DataLoader(getActivity()).getAllChallenges();

            // The first resume sets the layout manager and creates the adapter. Later resumes
            // reattach the kept adapter if the view lost it, then hand it the freshly loaded
            // challenges.
            if (mAdapter == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                mAdapter = new MyChallengeRecyclerViewAdapter(getActivity(), this, challenges, mListener, listOldChallenges);
                recyclerView.setAdapter(mAdapter);
            } else {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(mAdapter);
                }
                mAdapter.setChallenges(challenges);
            }
        }
        if (listOldChallenges) {
            getActivity().setTitle(getString(R.string.previous_challenges));
        } else {
            getActivity().setTitle(getText(R.string.title_challenges));
        }

        // Show an alert for the newly created challenge
        if (getActivity() instanceof MainActivity) {
            // A null return means no new object is pending, and then no alert is shown.
            Long newCreatedObjectId = ((MainActivity) getActivity()).popNewCreatedObjectId();
            if (newCreatedObjectId != null) {
                String alertMessage = getString(R.string.alert_new_challenge_text);
                Challenge newChallenge = Challenge.getInstance(getActivity(), newCreatedObjectId);
                // A challenge whose metadata has a "challengeTemplate" key gets an extra paragraph
                // about template-created challenges added to the alert text.
                if (AppUtils.valueForKeyInMetaData("challengeTemplate", newChallenge.getMetaData()) != null) {
                    alertMessage += "\n\n" + getString(R.string.challenge_template_created_explanation);
                }
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_new_challenge_title))
                        .setMessage(alertMessage)
                        .setPositiveButton(getString(R.string.happy_gaming_button), null)
                        .create();
                alert.show();
                // The activity is notified right after the dialog is shown. mListener is non-null
                // here because onAttach requires it.
                mListener.onChallengesListFragmentInteraction(newChallenge);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnChallengesListFragmentInteractionListener {
        /**
         * Called with the new challenge from onResume. The same listener is also handed to the
         * list adapter.
         */
        void onChallengesListFragmentInteraction(Challenge item);
    }
}
