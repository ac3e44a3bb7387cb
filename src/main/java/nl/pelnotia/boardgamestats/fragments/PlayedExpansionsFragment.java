/*
 * Shows the expansions recorded for one play as a vertical list, each row with the expansion's
 * image, name, collection status and type icon. newInstance stores the play id in the arguments
 * and onCreate reads it back. onResume reloads the play each time the fragment resumes and pops
 * the back stack when there is no id or no play. display creates the inner adapter once and
 * afterwards only hands it the reloaded play. The adapter sorts the play's expansions by name and
 * forwards row taps to the host activity, which onAttach requires to be an
 * OnPlaysFragmentInteractionListener.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment.OnPlaysFragmentInteractionListener;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Use the {@link PlayedExpansionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlayedExpansionsFragment extends NavFragment {
    /**
     * Bundle key under which newInstance stores the play id and onCreate reads it back.
     */
    private static final String ARG_PARAM_PLAY_ID = "paramPlayId";

    /**
     * Stays null when the fragment has no arguments; onResume then leaves the screen instead of
     * showing a list.
     */
    private Long mPlayId;
    private OnPlaysFragmentInteractionListener mListener;
    private MyPlayedExpansionsRecyclerViewAdapter mAdapter;
    /**
     * Reloaded in every onResume and then handed to the adapter by display.
     */
    private Play mPlay;

    /**
     * Binds mPlay to the list inside the given root view. onResume passes getView(), which is null
     * until onCreateView has returned a view.
     */
    private void display(View view) {
        if (view == null) {
            return;  // view is not yet attached to the Fragment
        }

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        // On the first call the adapter is built, and its constructor sorts mPlay's expansions at
        // once, so mPlay must already be loaded.
        if (mAdapter == null) {
            Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

            // The activity is used for drawables and image loading; mListener is the host captured
            // in onAttach.
            mAdapter = new MyPlayedExpansionsRecyclerViewAdapter(getActivity(), mPlay, mListener);
            recyclerView.setAdapter(mAdapter);
        } else {
            // The adapter can outlive the view. A freshly inflated RecyclerView then has no
            // adapter or layout manager, so both are attached again.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(mAdapter);
            }
            // Re-sorts the freshly loaded play's expansions and redraws every row.
            mAdapter.setData(mPlay);
        }
    }

    /**
     * playId is unboxed for putLong, so passing null throws a NullPointerException here.
     */
    public static PlayedExpansionsFragment newInstance(Long playId) {
        PlayedExpansionsFragment fragment = new PlayedExpansionsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM_PLAY_ID, playId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g., upon screen orientation changes).
     */
    public PlayedExpansionsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host as the receiver of row taps; any host not implementing the listener
        // throws when the fragment is attached.
        if (context instanceof OnPlaysFragmentInteractionListener) {
            mListener = (OnPlaysFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPlayOverviewFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getLong yields 0 for a missing key, so mPlayId is null only when no arguments were
            // set at all.
            mPlayId = getArguments().getLong(ARG_PARAM_PLAY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hides the host's floating action button, if there is one, while this list is shown; the
        // list itself is filled in onResume, not here.
        FloatingActionButton fab = null;
        if (getActivity() != null) {
            fab = getActivity().findViewById(R.id.fab);
        }
        if (fab != null) {
            fab.hide();
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_played_expansions_list, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the fragment's reference is dropped; the adapter keeps the listener it was given at
        // construction.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume means changes made on other screens show up when the user
        // returns here.
        if (mPlayId != null) {
            mPlay = Play.getInstance(getActivity(), mPlayId);
        }
        // Without a play there is nothing to list, so the fragment removes itself by popping the
        // back stack.
        if (mPlayId == null || mPlay == null) {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            display(getView());
            if (getActivity() != null) {
                getActivity().setTitle(getText(R.string.played_expansions));
            }
        }
    }

    /**
     * Holds the expansions of mPlay in sorted order; the list is rebuilt in the constructor and in
     * setData, and each row taps through to the game.
     */
    class MyPlayedExpansionsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The only view type: getItemViewType always returns it, and onCreateViewHolder throws for
         * any other value.
         */
        private final static int TYPE_GAME = 1;
        private Activity mActivity;
        private OnPlaysFragmentInteractionListener mListener;
        private Play mPlay;
        private List<Play.ExpansionPlay> expansions;

        private Play.ExpansionPlay getItemAtIndex(int position) {
            return expansions.get(position);
        }

        public MyPlayedExpansionsRecyclerViewAdapter(Activity activity, Play play, final OnPlaysFragmentInteractionListener listener) {
            mActivity = activity;
            mPlay = play;
            mListener = listener;
            updateExpansionsList();
        }

        /**
         * Sorts the list from getExpansionPlays in place with a Collator for the default locale.
         * Each expansion name first goes through AppUtils.sortableName with the article list from
         * AppUtils.articlesForSorting.
         */
        private void updateExpansionsList() {
            expansions = mPlay.getExpansionPlays();
            final Collator collator = Collator.getInstance();
            final String[] articles = AppUtils.articlesForSorting(getActivity());
            Collections.sort(expansions, new Comparator<Play.ExpansionPlay>() {
                @Override
                public int compare(Play.ExpansionPlay lhs, Play.ExpansionPlay rhs) {
                    return collator.compare(AppUtils.sortableName(lhs.getExpansionGame().getName(), articles), AppUtils.sortableName(rhs.getExpansionGame().getName(), articles));
                }
            });
        }

        @Override
        public int getItemCount() {
            return expansions.size();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_GAME;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ExpansionGameViewHolder) {
                ExpansionGameViewHolder expansionHolder = (ExpansionGameViewHolder) holder;
                final Game game = getItemAtIndex(position).getExpansionGame();
                expansionHolder.mGameName.setText(game.getName());

                // The label is cleared and hidden, so a recycled row never carries text over into
                // this list.
                expansionHolder.mLeftLabel.setText("");
                expansionHolder.mLeftLabel.setVisibility(View.GONE);

                // Clear the previous image before loading the new one
                expansionHolder.mGameImage.setImageBitmap(null);
                // Clearing both the bitmap and the game-id tag before displayImage keeps a
                // recycled row from holding on to the previous game's image state.
                expansionHolder.mGameImage.setTag(R.id.bgg_game_id, null);
                game.displayImage(mActivity, expansionHolder.mGameImage, 80);

                CollectionStatus combinedCollectionStatus = game.getCombinedCollectionStatus();
                // The copy count passed on below is the size of the copies list of
                // game.gameForCopies().
                List copies = game.gameForCopies().getCopies();
                CollectionStatus.displayCollectionStatus(combinedCollectionStatus, expansionHolder.mStatusView, false, false, "", copies.size(), 0, 18, 3, false, false);

                // The flags are Boolean objects and are null-checked before unboxing. Base game
                // and expansion both true gives the combined icon, expansion alone gives the
                // expansion icon, and anything else, including null flags, clears the icon; for
                // example base true with expansion null shows no icon.
                if (game.getBaseGame() != null && game.getExpansion() != null && game.getBaseGame() && game.getExpansion()) {
                    expansionHolder.mGameTypeIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.game_type_both));
                } else if (game.getExpansion() != null && game.getExpansion()) {
                    expansionHolder.mGameTypeIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.game_type_expansion));
                } else {
                    expansionHolder.mGameTypeIcon.setImageDrawable(null);
                }

                expansionHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the adapter's own listener from construction, which onDetach does
                        // not clear, and passes the game captured for this row.
                        mListener.onPlaysFragmentInteraction(game, AppUtils.NavigationAction.VIEW);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case TYPE_GAME:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment_played_expansion, parent, false);
                    return new ExpansionGameViewHolder(view);
                default:
                    // Reached only if a view type other than TYPE_GAME appears, which
                    // getItemViewType never returns.
                    throw new RuntimeException("there is not type that matches the type " + viewType);
            }
        }

        /**
         * Replaces the play, re-sorts its expansions and refreshes the whole list, because
         * positions may shift after sorting.
         */
        public void setData(Play play) {
            mPlay = play;
            updateExpansionsList();
            notifyDataSetChanged();
        }

        public class ExpansionGameViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mGameImage;
            public final TextView mGameName;
            public final ImageView mGameTypeIcon;
            public final TextView mLeftLabel;
            public final BGSCollectionStatusView mStatusView;

            public ExpansionGameViewHolder(View view) {
                super(view);
                mView = view;
                mGameImage = (ImageView) view.findViewById(R.id.gameImage);
                mGameName = (TextView) view.findViewById(R.id.gameName);
                mGameTypeIcon = (ImageView) view.findViewById(R.id.gameTypeIcon);
                // The left label is bound to the view with id lastPlay and is always hidden in
                // this list.
                mLeftLabel = (TextView) view.findViewById(R.id.lastPlay);
                mStatusView = view.findViewById(R.id.collectionStatusView);
            }

            @Override
            public String toString() {
                return super.toString() + " 'ExpansionGameViewHolder'";
            }
        }
    }
}
