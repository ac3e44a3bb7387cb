/*
 * Shows one row per active challenge for a single play and lets the user choose whether this play
 * counts toward each challenge. Each bind checks whether the play's UUID is in the challenge's
 * filtered exclusion list, and that decides the name colour, status text and button label. The
 * button writes a new exclusion list, saves the challenge to the database, pushes it to the cloud
 * when sync is on, and rebinds every row. Tapping a row passes the challenge and the play's game
 * ids to the listener.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Challenge}.
 */
public class MyPlayOverviewChallengeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the only view type, so getItemViewType returns it for every position and
     * onCreateViewHolder throws for any other value.
     */
    private static final int TYPE_CHALLENGE_ITEM = 0;

    private final Context context;
    /**
     * May be null, which getItemCount treats as an empty list. RecyclerView only asks for
     * positions below that count, so getChallenge is not reached while it is null.
     */
    private Challenge.ActiveChallenges activeChallenges;
    private final PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
    private final PlayOverviewFragment fragment;
    /**
     * Its UUID is matched against each challenge's exclusions, and its game ids are sent when a
     * row is tapped.
     */
    private Play mPlay;

    public MyPlayOverviewChallengeRecyclerViewAdapter(Context context, PlayOverviewFragment fragment, Play play, PlayOverviewFragment.OnPlaysFragmentInteractionListener listener, Challenge.ActiveChallenges activeChallenges) {
        this.context = context;
        this.fragment = fragment;
        this.mPlay = play;
        this.mListener = listener;
        this.activeChallenges = activeChallenges;
        // Item ids come from challenge ids through getItemId, so RecyclerView can keep rows
        // matched to challenges across notifyDataSetChanged calls; two challenges with the same id
        // would defeat that.
        this.setHasStableIds(true);
    }

    private Challenge getChallenge(int position) {
        return this.activeChallenges.activeChallenges.get(position);
    }

    @Override
    public int getItemCount() {
        if (this.activeChallenges == null) {
            return 0;
        }
        return this.activeChallenges.activeChallenges.size();
    }

    @Override
    public long getItemId(int position) {
        return getChallenge(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CHALLENGE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ChallengeItemViewHolder itemHolder = ((ChallengeItemViewHolder) holder);
        final Challenge challenge = getChallenge(position);

        itemHolder.mChallengeName.setText(challenge.getName());
        itemHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pass the played game id followed by the expansion game ids.
                List<Play.ExpansionPlay> expansionPlays = MyPlayOverviewChallengeRecyclerViewAdapter.this.mPlay.getExpansionPlays();
                // The base game id goes at index 0 and expansion ids follow in list order, so a
                // play with two expansions gives [base, exp1, exp2].
                long[] ids = new long[expansionPlays.size() + 1];
                ids[0] = MyPlayOverviewChallengeRecyclerViewAdapter.this.mPlay.getPlayedGameId();
                for (int i = 0; i < expansionPlays.size(); i++) {
                    ids[i+1] = expansionPlays.get(i).getExpansionGameId();
                }
                MyPlayOverviewChallengeRecyclerViewAdapter.this.mListener.onPlaysFragmentInteraction(challenge, AppUtils.NavigationAction.VIEW, ids);
            }
        });

        // Fill challenge status.
        final List<String> excludedPlayUuids = Challenge.getFilteredExcludedPlayUuids(challenge);
        // A null list means nothing is excluded, so the play counts and the else branch runs.
        if (excludedPlayUuids != null && excludedPlayUuids.contains(mPlay.getUuid())) {
            // Fill with 'this play does not count toward the challenge' text.
            itemHolder.mChallengeName.setTextColor(ContextCompat.getColor(context, R.color.challengeExcluded));
            itemHolder.mChallengeStatus.setText(R.string.this_play_is_excluded);
            itemHolder.mExcludeButton.setText(R.string.include_button);
            itemHolder.mExcludeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a new list from the one read at bind time instead of changing that
                    // list.
                    List<String> newFilteredPlays = new ArrayList<>();
                    newFilteredPlays.addAll(excludedPlayUuids);
                    // List.remove drops only the first matching UUID, so a UUID stored twice would
                    // stay excluded.
                    newFilteredPlays.remove(MyPlayOverviewChallengeRecyclerViewAdapter.this.mPlay.getUuid());
                    Challenge.setFilteredExcludedPlayUuids(challenge, newFilteredPlays);
                    // The database save always happens, and the cloud save only follows when the
                    // syncer reports that sync should run.
                    challenge.saveToDatabase(context);
                    if (AppUtils.getCloudSyncer(context).shouldDoSync()) {
                        AppUtils.getCloudSyncer(context).saveChallengeToCloud(challenge, true);
                    }
                    // Rebinding swaps this row to the counted state. The fragment is also told to
                    // refresh its challenges, which the exclude path does not do.
                    notifyDataSetChanged();
                    MyPlayOverviewChallengeRecyclerViewAdapter.this.fragment.updateChallenges();
                }
            });
        } else {
            // Fill with 'this play counts toward the challenge' text.
            itemHolder.mChallengeName.setTextColor(ContextCompat.getColor(context, R.color.textColorBlack));
            itemHolder.mChallengeStatus.setText(R.string.this_play_is_counted);
            itemHolder.mExcludeButton.setText(R.string.exclude_button);
            itemHolder.mExcludeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<String> newFilteredPlays = new ArrayList<>();
                    // Unlike the include path, this path can be reached with a null list, so it
                    // only copies the list when one exists.
                    if (excludedPlayUuids != null) {
                        newFilteredPlays.addAll(excludedPlayUuids);
                    }
                    newFilteredPlays.add(MyPlayOverviewChallengeRecyclerViewAdapter.this.mPlay.getUuid());
                    Challenge.setFilteredExcludedPlayUuids(challenge, newFilteredPlays);
                    // Excluding a play clears the completed flag before the save, so the stored
                    // and synced challenge carry that reset; including never sets it back.
                    challenge.setCompleted(false);
                    challenge.saveToDatabase(context);
                    if (AppUtils.getCloudSyncer(context).shouldDoSync()) {
                        AppUtils.getCloudSyncer(context).saveChallengeToCloud(challenge, true);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_CHALLENGE_ITEM:
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.fragment_play_overview_challenge, parent, false);
                return new ChallengeItemViewHolder(view);
            default:
                // Only reachable if a view type other than the single challenge type is requested.
                throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    /**
     * Replaces the whole list and rebinds all rows; passing null shows no rows.
     */
    public void setActiveChallenges(Challenge.ActiveChallenges activeChallenges) {
        this.activeChallenges = activeChallenges;
        notifyDataSetChanged();
    }

    /**
     * Update method that is called if data is changed from outside
     */
    public void update() {
        // Reloads nothing; it only rebinds with the current challenge list and play.
        notifyDataSetChanged();
    }

    public class ChallengeItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View row;
        public final TextView mChallengeName;
        public final TextView mChallengeStatus;
        public final Button mExcludeButton;

        public ChallengeItemViewHolder(View view) {
            super(view);
            mView = view;
            // The row view takes the tap that opens the challenge, separate from the exclude
            // button inside it.
            row = mView.findViewById(R.id.challengeRow);
            mChallengeName = (TextView) view.findViewById(R.id.challengeName);
            mChallengeStatus = (TextView) view.findViewById(R.id.challengeStatus);
            mExcludeButton = (Button) view.findViewById(R.id.excludeButton);
        }

        @Override
        public String toString() {
            // Adds the shown challenge name to the default holder string.
            return super.toString() + " '" + mChallengeName.getText() + "'";
        }
    }
}
