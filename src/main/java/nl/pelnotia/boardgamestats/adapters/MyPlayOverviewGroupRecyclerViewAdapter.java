package nl.pelnotia.boardgamestats.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Play} and makes a call to the
 * specified {@link nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment.OnPlaysFragmentInteractionListener}.
 */
public class MyPlayOverviewGroupRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * All three view types inflate the same layout and use PlayerItemViewHolder. The type only
     * separates rows for recycling.
     */
    private static final int TYPE_PLAYER_ITEM = 0;
    private static final int TYPE_THE_GAME_ITEM = 1;
    private static final int TYPE_ANONYMOUS_ITEM = 2;

    private final Context context;
    private BGSGameStats gameStatsPlayers;
    private List<Player> realPlayers;
    private List<Player> anonymousPlayers;
    private final PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
    private final int selectableItemBackground;
    private Play mPlay;
    private boolean cooperative;

    public MyPlayOverviewGroupRecyclerViewAdapter(Context context, Play play, PlayOverviewFragment.OnPlaysFragmentInteractionListener listener, BGSGameStats gameStats) {
        this.context = context;
        this.mPlay = play;
        this.mListener = listener;
        // Resolves the theme's selectable background once. Its resource id is reused for every
        // clickable player row.
        TypedValue mTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, mTypedValue, true);
        selectableItemBackground = mTypedValue.resourceId;

        // Cooperative is read only here, so the "The game" row is fixed for the adapter's lifetime
        // even if update() is called.
        this.cooperative = mPlay.isCooperative();

        gameStatsPlayers = gameStats;
        updateRealPlayers();
    }

    /**
     * Return a player score for a position (if this position has a player score).
     * @param position the position for which a play score is requested.
     * @return Play.PlayerScore if this position has one, null otherwise.
     */
    private Play.PlayerScore getPlayerScore(int position) {
        // Position of first player changes when the play is cooperative.
        if (cooperative) {
            // The first item is actually the 'The game' item.
            if (position == 0) {
                // Returns null both for the "The game" row and for positions past the named
                // players, which is the anonymous summary row. For example, when cooperative with
                // 3 named players, position 0 is the game, positions 1–3 map to indices 0–2, and
                // position 4 is the anonymous row.
                return null;
            }

            // Substract 1 position.
            position--;
        }

        // Position is now the position in list of real players.
        // Check if we go over the list.
        if (position >= realPlayers.size()) {
            return null;
        }

        // Get player.
        Player player = realPlayers.get(position);

        // Get scores for this play and check if they contain a score for this player (for realPlayers there always should be one).
        for (Play.PlayerScore score : mPlay.getScores()) {
            // Player ids are compared with equals, so the getId() value must not be null.
            if (player.getId().equals(score.getPlayerId())) {
                // Found it, return it.
                return score;
            }
        }

        // A named player without a score in this play also returns null, so that position is
        // rendered as the anonymous summary row.
        return null;
    }

    /**
     * Update the internal lists of real and anonymous players.
     */
    private void updateRealPlayers() {
        // Copies into new lists so the sort below does not reorder the lists held by the stats
        // object. With no stats, both lists are empty.
        realPlayers = gameStatsPlayers == null ? new ArrayList<>() : new ArrayList<>(gameStatsPlayers.getNamedPlayers(context));
        anonymousPlayers = gameStatsPlayers == null ? new ArrayList<>() : new ArrayList<>(gameStatsPlayers.getAnonymousPlayers(context));

        // Now sort the list on player name.
        Collections.sort(realPlayers, new Comparator<Player>() {
            @Override
            public int compare(Player player1, Player player2) {
                // Case-sensitive name order; a null name would throw.
                return player1.getName().compareTo(player2.getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per named player, plus one anonymous row if there are any anonymous players,
        // plus one "The game" row when cooperative. For example, cooperative with 2 named and 3
        // anonymous players gives 2 + 1 + 1 = 4.
        int count = realPlayers.size();
        if (anonymousPlayers.size() > 0) {
            // Add one for the row showing the number of anonymous players.
            count++;
        }
        if (cooperative) {
            // When cooperative, add another row at the top (The game).
            count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (cooperative && position == 0) {
            return TYPE_THE_GAME_ITEM;
        } else {
            // When cooperative, position zero holds the 'The game' item.
            if (cooperative) {
                position--;
            }
            // Any position past the named players is treated as the anonymous row.
            if (position < realPlayers.size()) {
                // This is a player.
                return TYPE_PLAYER_ITEM;
            } else {
                // This is the player that displays the number of anonymous players.
                return TYPE_ANONYMOUS_ITEM;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PlayerItemViewHolder playerHolder = ((PlayerItemViewHolder) holder);
        // For checking (no-score) games the columns change meaning. Wins is left blank, Best shows
        // wins and Average shows losses.
        final boolean checkingGame = mPlay.isNoScores();

        if (holder == null) {
            return;
        }

        // One specific options will be added at the top
        // when the play is cooperative, all the rest will move down.
        // This option is 'The game' player.
        if (cooperative && position == 0) {
            // With 'The game' as name.
            playerHolder.mPlayerName.setText(context.getString(R.string.the_game));

            // "..." marks stats still loading. The wins field stays blank for checking games
            // because that column is unused there.
            if (gameStatsPlayers == null || !gameStatsPlayers.statsLoaded()) {
                // Set all unknown.
                playerHolder.mWinText.setText(checkingGame ? "" : "...");
                playerHolder.mWinPercentageText.setText("...");
                playerHolder.mBestText.setText("");
                playerHolder.mAverageText.setText("");
            } else {
                int coopWins = gameStatsPlayers.getNoWinnersCount();
                int coopCount = gameStatsPlayers.getCoopWinLosePlayCount();
                // Losses are only plays with a win/lose result minus wins.
                int coopLosses = coopCount - coopWins;

                // Integer division truncates, so 2 wins out of 3 shows 66. A count of 0 shows "-"
                // instead of dividing by zero.
                playerHolder.mWinPercentageText.setText(coopCount == 0 ? "-" : String.format(context.getString(R.string.win_percentage_value), ((coopWins * 100) / coopCount)));

                // Set stats.
                if (checkingGame) {
                    playerHolder.mWinText.setText("");
                    playerHolder.mAverageText.setText(String.format("%1$d", coopLosses));
                    playerHolder.mBestText.setText(String.format("%1$d", coopWins));
                } else {
                    playerHolder.mWinText.setText(String.format("%1$d", coopWins));
                    playerHolder.mAverageText.setText("-");
                    playerHolder.mBestText.setText("-");
                }
            }
        } else {
            // This item is a player.
            // Find player at this position with a score attached.
            Play.PlayerScore score = getPlayerScore(position);

            if (score == null) {
                // If there is no player and no score for this item, it must be the anonymous player item.
                int numAnonymous = gameStatsPlayers == null ? 0 : gameStatsPlayers.getAnonymousPlayerCount();

                // Chooses the singular string only for exactly 1 anonymous player; 0 uses the
                // plural.
                playerHolder.mPlayerName.setText(String.format(context.getString(numAnonymous == 1 ? R.string.n_anonymous_player : R.string.n_anonymous_players), numAnonymous));
                playerHolder.mWinPercentageText.setText("-");
                playerHolder.mBestText.setText("");
                playerHolder.mAverageText.setText("");
                if (gameStatsPlayers == null || !gameStatsPlayers.statsLoaded()) {
                    playerHolder.mWinText.setText(checkingGame ? "" : "...");
                } else {
                    int numWins = 0;
                    // Sum the wins of all anonymous players.
                    for (Player player : anonymousPlayers) {
                        // The anonymous row shows the sum of all anonymous players' wins.
                        numWins += gameStatsPlayers.getWinCountForPlayer(player);
                    }

                    // Set wins according to checking or non-checking game.
                    playerHolder.mWinText.setText(! checkingGame ? String.format("%1$d", numWins) : "");
                }
                // The anonymous row ends here without setting mScore or the click handler.
                return;
            }

            // If we found a score for this position, this item is a player.
            playerHolder.mScore = score;
            final Player player = score.getPlayer();

            playerHolder.mPlayerName.setText(score.getPlayer().getName());

            // Set statistics, if available...
            if (gameStatsPlayers == null || !gameStatsPlayers.statsLoaded()) {
                playerHolder.mWinText.setText(checkingGame ? "" : "...");
                playerHolder.mWinPercentageText.setText("...");
                playerHolder.mBestText.setText("");
                playerHolder.mAverageText.setText("");
            } else {
                // Set win percentage.
                Integer winPercentage = gameStatsPlayers.getWinPercentageForPlayer(player);
                playerHolder.mWinPercentageText.setText(winPercentage == null ? "-" : String.format(context.getString(R.string.win_percentage_value), winPercentage));

                // Set stats for wins/losses - best - average.
                if (checkingGame) {
                    playerHolder.mWinText.setText("");
                    playerHolder.mAverageText.setText(String.format("%1$d", gameStatsPlayers.getLossCountForPlayer(player)));
                    playerHolder.mBestText.setText(String.format("%1$d", gameStatsPlayers.getWinCountForPlayer(player)));
                } else {
                    playerHolder.mWinText.setText(String.format("%1$d", gameStatsPlayers.getWinCountForPlayer(player)));
                    playerHolder.mAverageText.setText(gameStatsPlayers.getAverageScoreForPlayer(player).getScoreString());
                    playerHolder.mBestText.setText(gameStatsPlayers.getBestScoreForPlayer(player).getScoreString());
                }
            }

            // Background and click handler are set or cleared on every bind because holders are
            // recycled between rows.
            View playerScore = playerHolder.mView.findViewById(R.id.playerScore);
            if (player != null && ! player.getAnonymous()) {
                playerScore.setBackgroundResource(selectableItemBackground);
                playerScore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onPlaysFragmentInteraction(score.getPlayer(), AppUtils.NavigationAction.VIEW);
                    }
                });
            } else {
                // Anonymous players get no ripple and no click, so a recycled row cannot open the
                // previous player.
                playerScore.setBackground(null);
                playerScore.setOnClickListener(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_PLAYER_ITEM:
            case TYPE_THE_GAME_ITEM:
            case TYPE_ANONYMOUS_ITEM:
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.fragment_play_overview_group, parent, false);
                return new PlayerItemViewHolder(view);
            default:
                throw new RuntimeException("there is no type that matches the type " + viewType);
        }
    }

    /**
     * The lists are rebuilt before notifying so getItemCount and bind see the same data.
     */
    public void setGameStats(BGSGameStats gameStats) {
        gameStatsPlayers = gameStats;

        updateRealPlayers();

        this.notifyDataSetChanged();
    }

    /**
     * Update method that is called if data is changed from outside
     */
    public void update() {
        // Rebuilds the player lists from the current stats object, but cooperative is not re-read.
        updateRealPlayers();
        this.notifyDataSetChanged();
    }

    public class PlayerItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mPlayerName;
        public final TextView mWinText;
        public final TextView mWinPercentageText;
        public final TextView mAverageText;
        public final TextView mBestText;
        public Play.PlayerScore mScore;

        public PlayerItemViewHolder(View view) {
            super(view);
            mView = view;
            mPlayerName = (TextView) view.findViewById(R.id.playerName);
            mWinText = (TextView) view.findViewById(R.id.wins);
            mWinPercentageText = (TextView) view.findViewById(R.id.winPercentage);
            mAverageText = (TextView) view.findViewById(R.id.average);
            mBestText = (TextView) view.findViewById(R.id.best);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlayerName.getText() + "'";
        }
    }
}
