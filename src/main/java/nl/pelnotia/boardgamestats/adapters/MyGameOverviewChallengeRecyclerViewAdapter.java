/*
 * Adapter that lists a game's active challenges on the game overview screen. With several
 * challenges it shows a summary row at position 0 that counts completed, achieved and remaining
 * challenges, and tapping it inserts or removes the challenge rows below it. A single challenge is
 * shown as one item row with no summary. Before challenge data arrives, a challenge count cached
 * per game in shared preferences lets it show a placeholder summary row. setActiveChallenges swaps
 * in new data, refreshes that cache and collapses the list, while update only rebinds the rows.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

public class MyGameOverviewChallengeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Two view types: a summary row, and one row per challenge.
     */
    private final static int TYPE_CHALLENGE_ITEM = 0;
    private final static int TYPE_SUMMARY_ITEM = 1;

    private final GameOverviewActivity mActivity;
    private final GameOverviewActivity mGameOverviewActivity;
    private Game mGame;
    /**
     * Null until challenge data has been loaded; setActiveChallenges replaces it later.
     */
    private Challenge.ActiveChallenges activeChallenges;
    /**
     * Either the size of the loaded challenge list, or the value cached under
     * "GameLastActiveChallengesCount" plus the game id while nothing is loaded.
     */
    private int lastActiveChallengesCount;
    /**
     * Only matters with two or more challenges, where it decides whether rows 1..n are shown under
     * the summary.
     */
    private boolean challengesExpanded;

    public MyGameOverviewChallengeRecyclerViewAdapter(GameOverviewActivity parent, Game forGame, GameOverviewActivity gameOverviewActivity, Challenge.ActiveChallenges activeChallenges) {
        mActivity = parent;
        mGame = forGame;
        mGameOverviewActivity = gameOverviewActivity;
        this.activeChallenges = activeChallenges;
        // With no list loaded, the count from a previous session is read back (default 0); with a
        // list, its size is written so a later screen can show it before loading finishes.
        if (activeChallenges == null || activeChallenges.activeChallenges == null) {
            lastActiveChallengesCount = AppUtils.getSharedPreferenceInt(parent, "GameLastActiveChallengesCount" + mGame.getId(), 0);
        } else {
            lastActiveChallengesCount = this.activeChallenges.activeChallenges.size();
            AppUtils.setSharedPreferenceInt(parent, "GameLastActiveChallengesCount" + mGame.getId(), lastActiveChallengesCount);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The branches here follow the same order as getItemCount, so each position it reports
        // gets the matching view type.
        if (activeChallenges == null && lastActiveChallengesCount > 0) {
            return TYPE_SUMMARY_ITEM;
        } else if (activeChallenges == null || activeChallenges.activeChallenges == null || 0 == activeChallenges.activeChallenges.size()) {
            return TYPE_CHALLENGE_ITEM;
        } else if (1 == activeChallenges.activeChallenges.size()) {
            return TYPE_CHALLENGE_ITEM;
        } else {
            // With several challenges the summary is always row 0, and challenges take rows 1..n.
            if (position == 0) {
                return TYPE_SUMMARY_ITEM;
            } else {
                return TYPE_CHALLENGE_ITEM;
            }
        }
    }
    @Override
    public int getItemCount() {
        // Cached count but no data yet: one placeholder summary row. Data that is present but
        // empty: no rows at all.
        if (activeChallenges == null && lastActiveChallengesCount > 0) {
            return 1;
        } else if (activeChallenges == null || activeChallenges.activeChallenges == null || 0 == activeChallenges.activeChallenges.size()) {
            return 0;
        } else if (activeChallenges.activeChallenges.size() == 1) {
            return 1; // a single challenge gets rendered without summary
        } else if (challengesExpanded) {
            return activeChallenges.activeChallenges.size() + 1;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ChallengeSummaryViewHolder) {
            final ChallengeSummaryViewHolder holder = (ChallengeSummaryViewHolder)viewHolder;
            // Placeholder case: shows the cached count and a "calculating" status, and hides the
            // toggle because there is no list to expand.
            if (activeChallenges == null && lastActiveChallengesCount > 0) {
                holder.mChallengeCountLabel.setText(String.format(mActivity.getString(R.string.this_game_is_in_n_challenges), lastActiveChallengesCount));
                holder.mChallengeStatus.setText(R.string.status_calculating_last_challenge_status);
                holder.mToggleButton.setVisibility(View.INVISIBLE);
                return;
            }
            int completed = 0;
            int achieved = 0;
            int remaining = 0;
            for (Challenge c : activeChallenges.activeChallenges) {
                // A challenge missing from the play count map is treated as having 0 plays.
                Integer tmp = activeChallenges.activeChallengePlayCounts.get(c.getId());
                int playCount = tmp == null ? 0 : tmp;
                if (c.getCompleted()) ++completed;
                else if (c.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                    BGSGameStats stats = mActivity.getGameStats();
                    BigDecimal price = stats == null ? null : stats.getCostTotal();
                    // value2 must be non-zero here, because BigDecimal division by zero throws
                    // ArithmeticException.
                    BigDecimal scaledTarget = new BigDecimal(c.getValue2());
                    // number of plays needed to reach the target cost per play
                    BigDecimal target = price == null ? null : price.multiply(new BigDecimal(100)).divide(scaledTarget, 0, RoundingMode.UP);
                    if (target != null && playCount >= target.intValue()) {
                        ++achieved;
                    } else {
                        ++remaining;
                    }
                } else if (c.getType() != Challenge.CHALLENGE_TYPE_PLAYS && c.getType() != Challenge.CHALLENGE_TYPE_PERIOD && playCount >= c.getValue2()) {
                    ++achieved;
                } else {
                    ++remaining;
                }
            }

            holder.mChallengeCountLabel.setText(String.format(mActivity.getString(R.string.this_game_is_in_n_challenges), activeChallenges.activeChallenges.size()));
            holder.mChallengeStatus.setText(String.format(mActivity.getString(R.string.game_challenges_completion_string), completed, achieved, remaining));
            holder.mToggleButton.setImageDrawable(ContextCompat.getDrawable(mActivity, challengesExpanded ? R.drawable.menu_hide_detail : R.drawable.menu_show_detail));
            holder.mToggleButton.setVisibility(View.VISIBLE);
            // One listener is set on both the toggle button and the whole row, so tapping either
            // one expands or collapses the list.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    challengesExpanded = !challengesExpanded;
                    if (challengesExpanded) {
                        // The item count goes from 1 to size+1, so the inserted range starts at 1
                        // and has size items. Collapsing removes the same range.
                        notifyItemRangeInserted(1, activeChallenges.activeChallenges.size());
                    } else {
                        notifyItemRangeRemoved(1, activeChallenges.activeChallenges.size());
                    }
                    holder.mToggleButton.setImageDrawable(ContextCompat.getDrawable(mActivity, challengesExpanded ? R.drawable.menu_hide_detail : R.drawable.menu_show_detail));
                }
            };
            holder.mToggleButton.setOnClickListener(listener);
            holder.row.setOnClickListener(listener);
            // When expanded, the inner separator leads into the item rows. When collapsed, the
            // summary closes the list with the end separator.
            if (challengesExpanded) {
                holder.mSeparator.setVisibility(View.VISIBLE);
                holder.mEndSeparator.setVisibility(View.INVISIBLE);
            } else {
                holder.mSeparator.setVisibility(View.INVISIBLE);
                holder.mEndSeparator.setVisibility(View.VISIBLE);
            }
        } else if (viewHolder instanceof ChallengeItemViewHolder) {
            final ChallengeItemViewHolder holder = (ChallengeItemViewHolder)viewHolder;
            // Only reached when activeChallenges is loaded and not empty, because getItemCount
            // returns 0 otherwise.
            final Challenge challenge = getChallenge(position);
            Integer tmp = activeChallenges.activeChallengePlayCounts.get(challenge.getId());
            int playCount = tmp == null ? 0 : tmp;
            holder.mChallengeName.setText(challenge.getName());

            // Plays, period and alphabet challenges show only the raw play count, with the
            // singular string when the count is exactly 1.
            if (challenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || challenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD || challenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
                holder.mChallengeStatus.setText(String.format(mActivity.getString(playCount == 1 ? R.string.recorded_n_play_of_this_game : R.string.recorded_n_plays_of_this_game), playCount));
            } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                BGSGameStats stats = mActivity.getGameStats();
                BigDecimal price = stats == null ? null : stats.getCostTotal();
                // Until game stats are available, an ellipsis stands in for the status.
                if (stats == null) {
                    holder.mChallengeStatus.setText("…");
                } else if (price == null) {
                    holder.mChallengeStatus.setText(mActivity.getString(R.string.no_price_set));
                } else {
                    BigDecimal scaledTarget = new BigDecimal(challenge.getValue2());
                    BigDecimal target = price.multiply(new BigDecimal(100)).divide(scaledTarget, 0, RoundingMode.UP);
                    if (target != null) {
                        // The shown progress is capped at the target. For example, 30 plays
                        // against a target of 23 shows 23 of 23.
                        holder.mChallengeStatus.setText(String.format(mActivity.getString(target.intValue() == 1 ? R.string.completed_m_of_n_play_of_this_game : R.string.completed_m_of_n_plays_of_this_game), Math.min(playCount, target.intValue()), target.intValue()));
                    }
                }
            } else {
                // Other types show plays against value2 without a cap, so progress can exceed the
                // goal.
                holder.mChallengeStatus.setText(String.format(mActivity.getString(challenge.getValue2() == 1 ? R.string.completed_m_of_n_play_of_this_game : R.string.completed_m_of_n_plays_of_this_game), playCount, challenge.getValue2()));
            }
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the tapped challenge through the overview activity.
                    mGameOverviewActivity.showChallenge(challenge);
                }
            });
            // Position 0 here is the single-challenge case, and position size is the last row of
            // an expanded list. Both close the list with the end separator.
            if (position == 0 || position == activeChallenges.activeChallenges.size()) {
                holder.mSeparator.setVisibility(View.INVISIBLE);
                holder.mEndSeparator.setVisibility(View.VISIBLE);
            } else {
                holder.mSeparator.setVisibility(View.VISIBLE);
                holder.mEndSeparator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_CHALLENGE_ITEM) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_game_overview_challenge, parent, false);
            return new ChallengeItemViewHolder(view);
        } else if (viewType == TYPE_SUMMARY_ITEM) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_game_overview_challenge_summary, parent, false);
            return new ChallengeSummaryViewHolder(view);
        } else {
            // Reached only if a view type other than the two constants is requested.
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    /**
     * Maps an adapter position to a list index. With one challenge there is no summary, so
     * position 0 is index 0. Otherwise position minus 1, because row 0 is the summary.
     */
    private Challenge getChallenge(int adapterPosition) {
        return activeChallenges.activeChallenges.size() == 1 ? activeChallenges.activeChallenges.get(0) : activeChallenges.activeChallenges.get(adapterPosition - 1);
    }

    public void setActiveChallenges(Challenge.ActiveChallenges activeChallenges) {
        this.activeChallenges = activeChallenges;
        if (activeChallenges == null || activeChallenges.activeChallenges == null) {
            lastActiveChallengesCount = AppUtils.getSharedPreferenceInt(mActivity, "GameLastActiveChallengesCount" + mGame.getId(), 0);
        } else {
            lastActiveChallengesCount = this.activeChallenges.activeChallenges.size();
            AppUtils.setSharedPreferenceInt(mActivity, "GameLastActiveChallengesCount" + mGame.getId(), lastActiveChallengesCount);
        }
        // The list is collapsed again so new data starts as a single summary row;
        // notifyDataSetChanged then rebinds every row with the new counts.
        challengesExpanded = false;
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one challenge row. The separator pair is toggled by onBindViewHolder
     * depending on where the row sits.
     */
    public class ChallengeItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mChallengeName;
        public final TextView mChallengeStatus;
        public final View mSeparator;
        public final View row;
        public final View mEndSeparator;

        public ChallengeItemViewHolder(View view) {
            super(view);
            mView = view;
            row = view.findViewById(R.id.challengeRow);
            mChallengeName = view.findViewById(R.id.challengeName);
            mChallengeStatus = view.findViewById(R.id.challengeStatus);
            mSeparator = view.findViewById(R.id.separator);
            mEndSeparator = view.findViewById(R.id.endSeparator);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mChallengeName.getText() + "'";
        }
    }

    /**
     * Holds the views of the summary row, including the expand/collapse toggle button.
     */
    public class ChallengeSummaryViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mChallengeCountLabel;
        public final TextView mChallengeStatus;
        public final View mSeparator;
        public final View row;
        public final View mEndSeparator;
        public final ImageButton mToggleButton;

        public ChallengeSummaryViewHolder(View view) {
            super(view);
            mView = view;
            row = view.findViewById(R.id.challengesSummaryRow);
            mChallengeCountLabel = view.findViewById(R.id.challengeCountLabel);
            mChallengeStatus = view.findViewById(R.id.challengeStatus);
            mToggleButton = view.findViewById(R.id.toggleChallengesButton);
            mSeparator = view.findViewById(R.id.separator);
            mEndSeparator = view.findViewById(R.id.endSeparator);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mChallengeCountLabel.getText() + "'";
        }
    }

    /**
     * Rebinds every row without changing the data, for example after game stats used by cost per
     * play challenges become available.
     */
    public void update() {
        notifyDataSetChanged();
    }
}
