package nl.pelnotia.boardgamestats.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * Adapter for the game overview list. It binds each row by the type of its view holder: the main
 * overview view, an empty-list message, the expansions and boards counts, the footer, or a stats
 * row for a player, role or option combination. activeList picks which list is shown: 0 players, 1
 * roles, 2 players and roles, and 3 a list of option-combination rows.
 */
public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read on every bind, so a change only shows after the rows are bound again.
     */
    public int activeList;
    private final HashMap<String, Integer> colorMap = new HashMap<>();
    private Game mGame;
    private GameGroup mGameGroup;
    private BGSGameStats gameStatsPlayers;
    private boolean cooperative;
    private final GameOverviewActivity mActivity;
    /**
     * Used only with activeList 2. When set, child rows are shown with their text as it is;
     * otherwise the child text is looked up as a role key.
     */
    public boolean listPlayersPerRole;
    private boolean deepstatsActive;
    private boolean isPlayStatsOverview;

    public class EmptyItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mPlayerName;

        public EmptyItemViewHolder(View view) {
            super(view);
            mView = view;
            mPlayerName = view.findViewById(R.id.playerName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlayerName.getText() + "'";
        }
    }


    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public final TextView mDeepStatsExplanation;

        public FooterViewHolder(View view) {
            super(view);
            mDeepStatsExplanation = view.findViewById(R.id.detailedRoleStatsExplanationFooter);
        }
    }

    public class PlayStatsRowsViewHolder extends RecyclerView.ViewHolder {
        public final View mListItem1;
        public final TextView mLabel1;
        public final TextView mValue1;
        public final View mListItem2;
        public final TextView mLabel2;
        public final TextView mValue2;

        public PlayStatsRowsViewHolder(View view) {
            super(view);
            mListItem1 = view.findViewById(R.id.listItem1);
            mLabel1 = view.findViewById(R.id.label1);
            mValue1 = view.findViewById(R.id.value1);
            mListItem2 = view.findViewById(R.id.listItem2);
            mLabel2 = view.findViewById(R.id.label2);
            mValue2 = view.findViewById(R.id.value2);
        }
    }

    public class GameOverviewMainViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public GameOverviewMainViewHolder(View view) {
            super(view);
            mView = view;
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        // RecyclerView never passes null here, so this is only a guard.
        if (holder == null) {return;}
        if (holder instanceof EmptyItemViewHolder) {
            // Lists 1 and 3 and list 2 grouped per role fall through to the players message only
            // when they are not role lists. Keep this in step with how the rows are grouped.
            if (activeList == 1 || (activeList == 2 && listPlayersPerRole)) {
                ((EmptyItemViewHolder) holder).mPlayerName.setText(R.string.no_roles_entered_yet);
            } else {
                ((EmptyItemViewHolder) holder).mPlayerName.setText(R.string.no_recorded_players_yet);
            }
        } else if (holder instanceof GameOverviewMainViewHolder) {
            updateGameOverviewMain(((GameOverviewMainViewHolder) holder).mView);
        } else if (holder instanceof PlayStatsRowsViewHolder) {
            PlayStatsRowsViewHolder holderRows = ((PlayStatsRowsViewHolder) holder);
            holderRows.mLabel1.setText(R.string.expansions);
            if (mActivity.getGameStats() != null && mActivity.getGameStats().statsLoaded()) {
                List<SelectableItem> list = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion, null, 1).getSingleItems();
                int count = list.size();
                // A leading "*NONE SELECTED*" entry means plays without any choice and is not
                // counted. For example, 4 items with that entry first gives 3.
                if (count > 0 && list.get(0).getName().equals("*NONE SELECTED*")) {count--;}
                holderRows.mValue1.setText(String.format("%1$d", count));
            } else {holderRows.mValue1.setText("");}
            // Both rows open the same plays view, with every filter argument null.
            holderRows.mListItem1.setOnClickListener(v -> {mActivity.showPlays(true, null, null, null);});
            BGSGameStats dvr = mActivity.getGameStats();
            holderRows.mLabel2.setText(R.string.boards_variants);
            if (mActivity.getGameStats() != null && mActivity.getGameStats().statsLoaded()) {
                List<SelectableItem> list = dvr.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board, Variable.PlayVariableType.Board, null, 1).getSingleItems();
                int count = list.size();
                if (count > 0 && list.get(0).getName().equals("*NONE SELECTED*")) {count--;}
                holderRows.mValue2.setText(String.format("%1$d", count));
            } else {holderRows.mValue2.setText("");}
            holderRows.mListItem2.setOnClickListener(v -> {mActivity.showPlays(true, null, null, null);});
        } else if (holder instanceof FooterViewHolder) {
            // The deep stats explanation is shown only for role lists (activeList above 0) and
            // only while deep stats are off.
            if (deepstatsActive || activeList <= 0) {
                ((FooterViewHolder) holder).mDeepStatsExplanation.setVisibility(View.GONE);
            } else {
                ((FooterViewHolder) holder).mDeepStatsExplanation.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof PlayerItemViewHolder) {
            final PlayerItemViewHolder playerHolder = ((PlayerItemViewHolder) holder);
            // Holders are reused, and the cooperative game row sets italic. Reset the typeface and
            // total text first, or another row keeps the italic style or an old total.
            playerHolder.mPlayerName.setTypeface(playerHolder.mPlayerName.getTypeface(), Typeface.NORMAL);
            playerHolder.mTotalText.setText("");
            boolean showStats = getShowStats();

            // Position 1 is the first stats row, so it gets no separator above it.
            playerHolder.mTopSeparator.setVisibility(pos == 1 ? View.GONE : View.VISIBLE);
            int screenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
            // The average column is hidden on detail widths of 390 or less in the play stats
            // overview. Nothing in this method makes it visible again.
            if (isPlayStatsOverview && screenWidth <= 390) {playerHolder.mAverageText.setVisibility(View.GONE);}
            // In a cooperative game, position 1 stands for the game itself rather than a player.
            if (cooperative && pos == 1) {
                playerHolder.mPlayerName.setText(mActivity.getString(R.string.the_game));
                playerHolder.mPlayerName.setTypeface(playerHolder.mPlayerName.getTypeface(), Typeface.ITALIC);

                if (gameStatsPlayers == null || !gameStatsPlayers.statsLoaded()) {
                    playerHolder.mWinPercentageText.setText("...");
                    // && binds tighter than ||, so this is the same no-points test as the ternary
                    // form used further down.
                    playerHolder.mWinText.setText((mGameGroup == null && mGame.getNoPoints() || mGameGroup != null && mGameGroup.isNoPoints(mActivity)) ? "" : "...");
                    playerHolder.mPlayCountText.setText("");
                    playerHolder.mBestText.setText("");
                    playerHolder.mAverageText.setText("");
                } else {
                    int wins, losses, plays;

                    // plays counts only coop plays that ended in a win or a loss. playCount is
                    // shown as the total number of plays.
                    plays = gameStatsPlayers.getCoopWinLosePlayCount();
                    int playCount = gameStatsPlayers.getCoopPlayCount();
                    int fails = gameStatsPlayers.getNoWinnersCount();
                    // seen from the game: plays without winners are the game's wins
                    wins = fails;
                    losses = plays - fails;

                    // Testing plays == 0 first avoids dividing by zero below.
                    if (!showStats || plays == 0) {
                        playerHolder.mWinPercentageText.setText("-");
                    } else {
                        // Integer division truncates. For example, 3 game wins in 10 plays gives
                        // 30, and 2 in 3 gives 66.
                        playerHolder.mWinPercentageText.setText(String.format(mActivity.getString(R.string.win_percentage_value), 100 * wins / plays));
                    }
                    playerHolder.mPlayCountText.setText(String.format("%1$d", playCount));
                    // Without points there are no scores, so the average and best columns show
                    // losses and wins instead.
                    if (mGameGroup == null ? mGame.getNoPoints() : mGameGroup.isNoPoints(mActivity)) {
                        playerHolder.mWinText.setText("");
                        playerHolder.mAverageText.setText(showStats ? String.format("%1$d", losses) : "-");
                        playerHolder.mBestText.setText(showStats ? String.format("%1$d", wins) : "-");
                    } else {
                        playerHolder.mWinText.setText(showStats ? String.format("%1$d", wins) : "-");
                        playerHolder.mAverageText.setText("-");
                        playerHolder.mBestText.setText("-");
                    }
                }
            } else {
                // An item can be a Player, a Variable (an option combination), or a String role.
                // Strings that start with "-  " are child rows under the row before them in the
                // list.
                Object value = getItem(pos);
                Player player = value instanceof Player ? (Player) value : null;
                String role;

                playerHolder.mPlayer = player;
                if (value instanceof Player) {
                    playerHolder.mPlayerName.setText(player.getName());
                } else if (value instanceof Variable) {
                    String options = ((Variable) value).getLabel();
                    // The comparison ignores case here, unlike the count check above.
                    if (options.equalsIgnoreCase("*NONE SELECTED*")) {
                        playerHolder.mPlayerName.setText(mActivity.getString(R.string.no_role));
                    } else {
                        List<String> optionsList = Play.listFromOptionsString(options);
                        String optionsColoredHtml = AppUtils.coloredItemsHtml(optionsList, colorMap);
                        playerHolder.mPlayerName.setText(Html.fromHtml(optionsColoredHtml));
                    }
                } else if (value instanceof String) {
                    role = (String) value;
                    if (role.startsWith("-  ")) {
                        if (listPlayersPerRole) {
                            playerHolder.mPlayerName.setText(role);
                        } else {
                            // Removes the three-character "-  " prefix.
                            role = role.substring(3);
                            String roleName = gameStatsPlayers == null ? role : gameStatsPlayers.getRoleNamePerRoleKey().get(role);
                            // If a role key has no name, the key itself is shown.
                            if (roleName == null) {
                                roleName = role;
                            }
                            playerHolder.mPlayerName.setText("-  " + roleName);
                        }
                    } else {
                        role = gameStatsPlayers == null ? (String) value : gameStatsPlayers.getRoleNamePerRoleKey().get((value));
                        if (role == null) {role = (String) value;}
                        playerHolder.mPlayerName.setText(role);
                    }
                }
                if (gameStatsPlayers == null || !gameStatsPlayers.statsLoaded()) {
                    playerHolder.mWinPercentageText.setText("...");
                    playerHolder.mWinText.setText((mGameGroup == null && mGame.getNoPoints() || mGameGroup != null && mGameGroup.isNoPoints(mActivity)) ? "" : "...");
                    playerHolder.mPlayCountText.setText("");
                    playerHolder.mBestText.setText("");
                    playerHolder.mAverageText.setText("");
                } else {
                    // ignores starts at 0 because the last branch below never sets it. That row
                    // then always shows "-" for its win percentage.
                    int wins, losses, plays, ignores = 0;
                    Integer winPercentage;
                    BGSScore totalScore = null, bestScore, averageScore;
                    String roleKey = null;
                    View v = playerHolder.mView.findViewById(R.id.playerScore);

                    if (value instanceof Player) {
                        winPercentage = gameStatsPlayers.getWinPercentageForPlayer(player);
                        plays = gameStatsPlayers.getPlayCountForPlayer(player);
                        ignores = gameStatsPlayers.getPlayMinusIgnoredCountForPlayer(player);
                        wins = gameStatsPlayers.getWinCountForPlayer(player);
                        losses = gameStatsPlayers.getLossCountForPlayer(player);
                        bestScore = gameStatsPlayers.getBestScoreForPlayer(player);
                        // A total is only looked up for players in the play stats overview. Every
                        // other row leaves totalScore null, so its total text stays empty.
                        totalScore = isPlayStatsOverview ? gameStatsPlayers.getTotalScoreForPlayer(player) : null;
                        averageScore = gameStatsPlayers.getAverageScoreForPlayer(player);

                        // In the combined list, player rows head their groups and get the
                        // selection color.
                        if (activeList == 2) {
                            v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorSelection));
                        } else {
                            TypedValue typedValue = new TypedValue();
                            // Resolves the theme's selectable background to a resource id. It is
                            // resolved again on each bind because the same view may have had a
                            // plain color before.
                            mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                            v.setBackgroundResource(typedValue.resourceId);
                        }
                    } else if (value instanceof Variable) {
                        winPercentage = ((Variable) value).getWinPercentage();
                        plays = ((Variable) value).getPlayCount();
                        ignores = plays - ((Variable) value).getIgnoredCount();
                        wins = ((Variable) value).getWinCount();
                        losses = ((Variable) value).getLossCount();
                        bestScore = ((Variable) value).getBestScore();
                        averageScore = ((Variable) value).getAverageScore();
                        TypedValue typedValue = new TypedValue();
                        mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                        v.setBackgroundResource(typedValue.resourceId);
                    } else if (value instanceof String) {
                        role = (String) value;
                        TypedValue typedValue = new TypedValue();
                        mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

                        if (role.startsWith("-  ")) {
                            String playerName;
                            // For a child row, the parent decides how the text after the prefix is
                            // read. Under a Player it is a role key, mapped to a name; under a
                            // role String it is a player name, and the parent is the role.
                            Object parentItem = getParentItem(pos);
                            if (parentItem instanceof Player) {
                                playerName = ((Player) parentItem).getName();
                                roleKey = role.substring(3);
                                roleKey = gameStatsPlayers.getRoleNamePerRoleKey().get(roleKey);
                            } else {
                                playerName = role.substring(3);
                                roleKey = (String) parentItem;
                            }
                            winPercentage = gameStatsPlayers.getWinPercentageForRoleWithPlayerName(roleKey, playerName);
                            plays = gameStatsPlayers.getPlayCountForRoleWithPlayerName(roleKey, playerName);
                            ignores = gameStatsPlayers.getPlayMinusIgnoredCountForRoleWithPlayerName(roleKey, playerName);
                            wins = gameStatsPlayers.getWinCountForRoleWithPlayerName(roleKey, playerName);
                            losses = gameStatsPlayers.getLossCountForRoleWithPlayerName(roleKey, playerName);
                            bestScore = gameStatsPlayers.getBestScoreForRoleWithPlayerName(roleKey, playerName);
                            averageScore = gameStatsPlayers.getAverageScoreForRoleWithPlayerName(roleKey, playerName);

                            // Child rows only get the pressable background with deep stats on.
                            // That matches the click listener, which is only set for list 2 when
                            // deep stats are active.
                            if (deepstatsActive) {
                                v.setBackgroundResource(typedValue.resourceId);
                            } else {
                                v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background));
                            }
                        } else {
                            // Top-level role rows overwrite the name set above with the mapped
                            // name.
                            roleKey = gameStatsPlayers.getRoleNamePerRoleKey().get(value);
                            playerHolder.mPlayerName.setText(roleKey);
                            winPercentage = gameStatsPlayers.getWinPercentageForRole(role);
                            plays = gameStatsPlayers.getPlayCountForRole(role);
                            ignores = gameStatsPlayers.getPlayMinusIgnoredCountForRole(role);
                            wins = gameStatsPlayers.getWinCountForRole(role);
                            losses = gameStatsPlayers.getLossCountForRole(role);
                            bestScore = gameStatsPlayers.getBestScoreForRole(role);
                            averageScore = gameStatsPlayers.getAverageScoreForRole(role);

                            if (activeList == 2) {
                                v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorSelection));
                            } else {
                                v.setBackgroundResource(typedValue.resourceId);
                            }
                        }
                    } else {
                        winPercentage = null;
                        plays = 0;
                        wins = 0;
                        losses = 0;
                        bestScore = null;
                        averageScore = null;
                    }

                    // The percentage needs stats to be shown, a nonzero count from ignores, and a
                    // value. Otherwise it shows "-".
                    if (!showStats || ignores == 0 || winPercentage == null) {
                        playerHolder.mWinPercentageText.setText("-");
                    } else {
                        playerHolder.mWinPercentageText.setText(String.format(mActivity.getString(R.string.win_percentage_value), winPercentage));
                    }
                    playerHolder.mPlayCountText.setText(String.format("%1$d", plays));
                    playerHolder.mTotalText.setText(showStats && totalScore != null ? totalScore.getScoreString() : "");
                    if (mGameGroup == null ? mGame.getNoPoints() : mGameGroup.isNoPoints(mActivity)) {
                        playerHolder.mWinText.setText("");
                        playerHolder.mAverageText.setText(showStats ? String.format("%1$d", losses) : "-");
                        playerHolder.mBestText.setText(showStats ? String.format("%1$d", wins) : "-");
                    } else {
                        playerHolder.mWinText.setText(showStats ? String.format("%1$d", wins) : "-");
                        playerHolder.mAverageText.setText(showStats && averageScore != null ? averageScore.getScoreString() : "-");
                        playerHolder.mBestText.setText(showStats && bestScore != null ? bestScore.getScoreString() : "-");
                    }
                    // Rows that set no roleKey (players and option combinations) pass an empty
                    // string to the role actions.
                    final String clickedRole = roleKey != null ? roleKey : "";
                    // A null listener is still set below when nothing matches. This replaces any
                    // listener left from an earlier bind of this holder.
                    View.OnClickListener ocl = null;
                    if (activeList == 0) {    // players
                        ocl = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With deep stats on, a player row opens the plays filtered by
                                // that player. Otherwise it opens the player overview with the
                                // player id under "playerId".
                                if (value instanceof Player) {
                                    Player item = (Player) value;
                                    if (deepstatsActive) {
                                        mActivity.showPlays(true, null, item.getId(), null);
                                    } else {
                                        Intent intent = new Intent(mActivity, PlayerOverviewActivity.class);
                                        Bundle b = new Bundle();
                                        b.putLong("playerId", item.getId());
                                        intent.putExtras(b);
                                        mActivity.startActivity(intent);
                                    }
                                }
                            }
                        };
                    } else if (activeList == 3 && value instanceof Variable) {
                        ocl = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Lists each option of the combination on its own line, and shows
                                // the no-selection entry as the no-role text.
                                StringBuilder items = new StringBuilder();
                                List<String> optionsList = Play.listFromOptionsString(((Variable) value).getLabel());
                                for (String option : optionsList) {
                                    if (items.length() > 0) {items.append("\n");}
                                    if (option.equalsIgnoreCase("*NONE SELECTED*")) {
                                        items.append(mActivity.getString(R.string.no_role));
                                    } else {
                                        items.append(option);
                                    }
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.role_s)
                                        .setMessage(items.toString())
                                        .setNegativeButton(R.string.alert_OK, null)
                                        .create().show();
                            }
                        };
                    } else if (activeList == 1) {   // roles
                        ocl = v1 -> {
                            // With deep stats on, the dialog offers edit or view plays. Otherwise
                            // a tap goes straight to editing.
                            if (deepstatsActive) {
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(clickedRole)
                                        .setCancelable(true)
                                        .setNegativeButton(R.string.action_edit, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                editRole(clickedRole);
                                            }
                                        }).setPositiveButton(R.string.action_view_plays, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mActivity.showPlays(true, clickedRole, null, null);
                                    }
                                }).setNeutralButton(R.string.alert_cancel_button, null)
                                        .create().show();
                            } else {
                                editRole(clickedRole);
                            }
                        };
                    } else if (activeList == 2 && deepstatsActive) {    // players and roles
                        ocl = new View.OnClickListener() {
                            public void onClick(View view) {
                                // Only child rows react. Tapping a top-level row in the combined
                                // list does nothing.
                                if (value instanceof String) {
                                    String roleName = (String) value;
                                    Player player;
                                    String roleKey = null;
                                    if (roleName.startsWith("-  ")) {
                                        Object parentItem = getParentItem(pos);
                                        if (parentItem instanceof Player) {
                                            player = (Player) parentItem;
                                            roleKey = roleName.substring(3);
                                            roleKey = gameStatsPlayers.getRoleNamePerRoleKey().get(roleKey);
                                        } else {
                                            roleKey = (String) parentItem;
                                            String playerName = roleName.substring(3);
                                            player = null;
                                            // The player is matched by exact name among the named
                                            // players. If none matches, the plays are filtered by
                                            // role only.
                                            for (Player p : gameStatsPlayers.getNamedPlayers(mActivity)) {
                                                if (p.getName().equals(playerName)) {
                                                    player = p;
                                                    break;
                                                }
                                            }
                                        }

                                        mActivity.showPlays(true, roleKey, player == null ? null : player.getId(), null);
                                    }
                                }
                            }
                        };
                    }
                    v.setOnClickListener(ocl);
                    // The long click shows the row's displayed name, which may be a mapped role
                    // name or the plain text of the colored options. Returning true consumes the
                    // long press so no click follows it.
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            updateSnackbar(playerHolder.mPlayerName.getText().toString());
                            return true;
                        }
                    });
                }
            }
        }
    }

}
