/*
 * Shows players in a selectable list, either to pick the players of a play (with team and
 * anonymous-player controls) or to set a player filter with and/exact matching. The constructor
 * reads the play's scores to pre-select anonymous players, attach scores and team numbers to
 * players, and count anonymous players per team. It then reports the starting selection to the
 * listener. Selection changes go through handleSelection, which can ask for confirmation before
 * dropping a scored player, and then through handleSelectionChanged, which sets the player's team.
 * The team row keeps the per-team anonymous counts, the active team and the team switch in step
 * with the same selection list the superclass uses.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.PlayersFragment;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.RoundImage;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Player} and makes a call to the
 * specified {@link SelectableListFragment.OnSelectableListFragmentInteractionListener}.
 */
public class MyPlayerRecyclerViewAdapter extends MultipleSelectableRecyclerViewAdapter implements View.OnClickListener {

    /**
     * Read once in the constructor; when true, each player row draws its tags, otherwise the tag
     * view is hidden.
     */
    private boolean taggingActive;
    /**
     * The play being edited, or null when the list is not tied to a play; the team and anonymous
     * logic and the per-game play counts only apply when it is set.
     */
    private Play mPlay;
    private boolean enableAvatars;
    /**
     * Screen density, passed to the select-button indent animation so the offset is scaled to the
     * device.
     */
    private float densityMultiplier;
    /**
     * Cache handed to AvatarHelper when drawing player avatars.
     */
    private final AvatarHelper.ImageCache imageCache;
    /**
     * When true an extra row for teams and anonymous players is added, which shifts item positions
     * and adds one to the item count.
     */
    private boolean showTeamAnonymous = false;
    /**
     * Zero-based team that the radio buttons point at; newly selected players join this team, and
     * the label shows it plus one, so 0 appears as team 1.
     */
    private int currentTeam = 0;
    /**
     * Maps a zero-based team index to how many anonymous players are on it; without teams every
     * anonymous player is counted under key 0.
     */
    private HashMap<Integer, Integer> anonymousPlayersPerTeam;
    /**
     * Statistics for the play's game, used to show how often each player played that game once
     * they have loaded.
     */
    private BGSGameStats gameStats;
    /**
     * Width from AppUtils.getDetailScreenWidth; at 380 or more the longer "last play" caption is
     * used.
     */
    private int screenWidth;
    /**
     * View type for the team/anonymous row, separate from the header, item, footer and empty types
     * handled by the superclass.
     */
    private static final int TYPE_TEAM_ANONYMOUS = 10;

    /**
     * Needs a play and its players to set up teams; with a null play only the plain list setup and
     * screen metrics are done. playPlayers supplies the Player instances that named scores are
     * matched to by id.
     */
    public MyPlayerRecyclerViewAdapter(Activity activity, AvatarHelper.ImageCache imageCache, ArrayList<? extends DataClass> allItems, SelectableListFragment.OnSelectableListFragmentInteractionListener listener, SelectableListFragment selectableListFragment, boolean multipleSelect, ArrayList<Long> otherSelectedItems, boolean isSelecting, boolean isFilter, Play play, ArrayList<Player> playPlayers) {
        super(activity,allItems, Player.class, listener, selectableListFragment, multipleSelect, otherSelectedItems, isSelecting, isFilter);
        this.imageCache = imageCache;
        this.mPlay = play;
        this.taggingActive = AppUtils.hasTagging(this.activity);
        this.enableAvatars = true;

        // determine the density multiplier for the device
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics must be read before densityMultiplier is taken, as a new DisplayMetrics
        // holds no real values.
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.densityMultiplier = metrics.density;

        // load the game stats if we have a play
        if (this.mPlay != null && this.mPlay.getPlayedGame() != null) {
            // Reuses stats cached on the play if present; otherwise a new BGSGameStats is created,
            // and either way the callback rebinds all rows so the per-game play counts appear once
            // loading finishes.
            this.gameStats = this.mPlay.getGameStats();
            if (this.gameStats == null) {
                this.gameStats = new BGSGameStats(this.mPlay.getPlayedGame(), new BGSGameStats.GameStatsCallback() {
                    @Override
                    public void gameStatsLoaded(BGSGameStats collectionStats) {
                        notifyDataSetChanged();
                    }
                });
            } else {
                this.gameStats.getStatsWhenLoaded(new BGSGameStats.GameStatsCallback() {
                    @Override
                    public void gameStatsLoaded(BGSGameStats collectionStats) {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        // set information from play
        if (this.mPlay != null) {
            // Rebuilt from the scores each time the adapter is created, so the counts reflect the
            // stored play rather than any earlier adapter state.
            this.anonymousPlayersPerTeam = new HashMap<>();
            int teamIndex = 0;
            for (Play.PlayerScore playerScore : this.mPlay.getScores()) {
                Player player = null;
                boolean playerScoreBelongsToAnonymousPlayer = false;
                // Anonymous score owners are not in playPlayers, so the score's own Player is
                // taken and added straight to the selection.
                if (playerScore.getPlayer() != null && playerScore.getPlayer().getAnonymous()) {
                    playerScoreBelongsToAnonymousPlayer = true;
                    player = playerScore.getPlayer();
                    this.mSelectedItems.add(player);
                } else if (playerScore.getPlayer() != null) {
                    // Named players are found by id in playPlayers and get their score attached;
                    // when no id matches, player stays null and only the team counting below runs.
                    for (Player aPlayer : playPlayers) {
                        if (aPlayer.getId().equals(playerScore.getPlayer().getId())) {
                            player = aPlayer;
                            player.setPlayerScore(playerScore);
                            break;
                        }
                    }
                }
                int team = 0;
                if (this.mPlay.getUsesTeams()) {
                    try {
                        // A stored team string like "2" gives team 2; null, empty or non-numeric
                        // text such as "x" falls back to team 0.
                        team = playerScore.getTeam() != null && !playerScore.getTeam().equals("") ? Integer.parseInt(playerScore.getTeam()) : 0;
                    } catch (Exception ex) {
                        // no valid team -> use the first team
                        team = 0;
                    }
                    // should always be true, but who knows
                    if (player != null) {
                        player.setTeam(team);
                    }
                } else {
                    // everyone gets their own team on a regular basis.
                    if (player != null) {
                        // Without teams each scored entry gets its own index. A score with no data
                        // does not advance it, so for scores [with data, without, with] the teams
                        // are 0, 1, 1.
                        player.setTeam(teamIndex);
                    }
                    if (playerScore.hasData(false)) {
                        teamIndex++;
                    }
                    if (playerScore.getRole() != null && playerScore.getRole().length() > 0) {
                        // The role is copied into the team role so it survives when teams are
                        // switched on later; the team switch listener copies it back the other
                        // way.
                        playerScore.setTeamRole(playerScore.getRole());
                    }
                }
                // In non-team mode team is still 0 here, so all anonymous players are counted
                // under key 0.
                if (playerScoreBelongsToAnonymousPlayer) {
                    Integer anonymousPlayerCount = this.anonymousPlayersPerTeam.get(team);
                    if (anonymousPlayerCount == null) {
                        anonymousPlayerCount = 0;
                    }
                    anonymousPlayerCount++;
                    this.anonymousPlayersPerTeam.put(team, anonymousPlayerCount);
                }
            }
            // it is possible that we have still items in otherItemsToKeep (deleted items that are yet
            // associated with this play. Also, the selectedItemsById are not related to to actual plays,
            // so we add them after preparing the score list.
            ArrayList<DataClass> fullSelection = new ArrayList<>();
            // The selection and the items kept from other selections are joined so the listener
            // receives every player of the play, including ones not in the list.
            fullSelection.addAll(this.mSelectedItems);
            if (this.selectedItemsToKeep != null) {
                fullSelection.addAll(this.selectedItemsToKeep);
            }
            // In mapping mode the listener is not told about the starting selection.
            if (!this.mSelectableListFragment.isMapping()) {
                // make sure we sync the scores of the selected players
                listener.onSelectableListFragmentInteraction(this.mItemClass, fullSelection, null, AppUtils.NavigationAction.SELECTION_STARTED);
            }
        }

        // the screen width determines whether the longer last play caption fits
        this.screenWidth = AppUtils.getDetailScreenWidth(this.activity, false);
    }

    /**
     * Assumes the owning fragment is a PlayersFragment; the cast throws otherwise.
     */
    private PlayersFragment getFragment() {
        return (PlayersFragment) this.mSelectableListFragment;
    }

    /**
     * Tags the button with its team index so onClick can tell it from other clicks, and checks
     * only the button matching the active team.
     */
    private void updateSelector(RadioButton radioButton, int teamIndex, int currentTeam) {
        radioButton.setOnClickListener(this);
        radioButton.setTag(R.id.team_key, teamIndex);
        radioButton.setChecked(teamIndex == currentTeam);
    }

    /**
     * Chooses the empty-list hint by mode: filter mode tells the user how to clear the filter,
     * normal mode how to add a player.
     */
    @Override
    protected String getEmptyText() {
        if (this.mIsFilter) {
            return this.activity.getString(R.string.press_clear_to_clear_the_player_filter);
        } else {
            return this.activity.getString(R.string.add_your_first_player_with_the_plus_button);
        }
    }

    /**
     * Same mode split as getEmptyText, for the title of the empty state.
     */
    @Override
    protected String getEmptyTitle() {
        if (this.mIsFilter) {
            return this.activity.getString(R.string.no_players_to_select_from);
        } else {
            return this.activity.getString(R.string.no_players_added_yet);
        }    }

    /**
     * Translates an adapter position into a list position by taking one off when the
     * team/anonymous row is shown.
     */
    @Override
    public DataClass getItem(int position) {
        // the team / anonymous row shifts the items by one
        return this.showTeamAnonymous ? super.getItem(position - 1) : super.getItem(position);
    }

    /**
     * Counts the team/anonymous row as one extra row when it is shown.
     */
    @Override
    public int getItemCount() {
        return this.showTeamAnonymous ? super.getItemCount() + 1 : super.getItemCount();
    }

    /**
     * With the team row shown, position 1 is the team row, and the header, empty and footer checks
     * run on the shifted positions. The codes are 0 header, -1 empty list (only at position 2), 2
     * footer (last position) and 1 item. Without the row the superclass decides.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.showTeamAnonymous) {
            if (position == 1) {
                return TYPE_TEAM_ANONYMOUS;
            } else {
                // header
                if (this.isPositionHeader(position)) {
                    return 0;
                }

                // no items
                if (position == 2 && this.mValues.size() == 0) {
                    return -1;
                }

                // footer
                if (position == this.getItemCount() - 1) {
                    return 2;
                }

                // item
                return 1;
            }
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Only in multiple-select picking, and only for a player who already has a score, can a
     * confirmation dialog come first. While a dialog is open the method returns without changing
     * the selection; the remove or overwrite button applies it, and cancel leaves everything as it
     * was.
     */
    @Override
    public void handleSelection(final DataClass dataClassItem, final boolean selected) {
        if (this.mIsSelecting && this.mIsMultipleSelect && dataClassItem != null) {
            Player player = (Player)dataClassItem;
            Play.PlayerScore playerScore = player.getPlayerScore();
            if (playerScore != null) {
                if (this.getFragment().getUsesTeams()) {
                    // other score on this team?
                    boolean currentTeamHasOtherPlayerScores = false;
                    // other score on other team?
                    Play.PlayerScore newTeamSomeoneElseScore = null;
                    // Looks at every other player with a score: one on the active team is kept as
                    // newTeamSomeoneElseScore (the last one found wins), and one on this player's
                    // own team marks that team as still having other scores.
                    for (DataClass mValue : mValues) {
                        if (mValue instanceof Player) {
                            Player aPlayer = (Player) mValue;
                            Play.PlayerScore pPlayerScore = aPlayer.getPlayerScore();
                            if (pPlayerScore != null && pPlayerScore != playerScore) {
                                if (aPlayer.getTeam() == this.currentTeam) {
                                    newTeamSomeoneElseScore = pPlayerScore;
                                }
                                if (aPlayer.getTeam() == player.getTeam()) {
                                    currentTeamHasOtherPlayerScores = true;
                                }
                            }
                        }
                    }
                    // Removing the only scored player of a team empties that team, so this asks
                    // first.
                    if (!currentTeamHasOtherPlayerScores && playerScore.hasData(true)) {
                        new AlertDialog.Builder(this.activity)
                                .setTitle(R.string.alert_remove_last_player_from_team_title)
                                .setMessage(R.string.alert_remove_last_player_from_team_text)
                                .setPositiveButton(R.string.alert_remove_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MyPlayerRecyclerViewAdapter.super.handleSelection(dataClassItem, selected);
                                        getFragment().updateSubtitle(mSelectedItems.size());
                                    }
                                })
                                .setNegativeButton(R.string.alert_cancel_button, null)
                                .create().show();
                        return;
                    } else if (playerScore.hasData(true)) {
                        // A scored player on the active team is being taken out of the play, so
                        // the score would go; this asks for confirmation.
                        if (player.getTeam() == this.currentTeam) {
                            new AlertDialog.Builder(this.activity)
                                    .setTitle(R.string.alert_remove_player_from_play_title)
                                    .setMessage(R.string.alert_remove_player_from_play_text)
                                    .setPositiveButton(R.string.alert_remove_button, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            MyPlayerRecyclerViewAdapter.super.handleSelection(dataClassItem, selected);
                                            getFragment().updateSubtitle(mSelectedItems.size());
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_cancel_button, null)
                                    .create().show();
                            return;
                        } else if (newTeamSomeoneElseScore != null && newTeamSomeoneElseScore.getScore() != null && !newTeamSomeoneElseScore.getScore().equals("")) {
                            new AlertDialog.Builder(this.activity)
                                    .setTitle(R.string.alert_moving_player_to_team_title)
                                    .setMessage(String.format(this.activity.getString(R.string.alert_moving_player_to_team_text), player.getName(), playerScore.getCalculatedScore(), this.currentTeam, newTeamSomeoneElseScore.getCalculatedScore()))
                                    .setPositiveButton(R.string.alert_overwrite_button, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            MyPlayerRecyclerViewAdapter.super.handleSelection(dataClassItem, selected);
                                            getFragment().updateSubtitle(mSelectedItems.size());
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_cancel_button, null)
                                    .create().show();
                            return;
                        }
                    }
                } else {
                    // Without teams, any player whose score holds data needs confirmation before
                    // removal.
                    if (playerScore.hasData(false)) {
                        new AlertDialog.Builder(this.activity)
                                .setTitle(R.string.alert_remove_player_from_play_title)
                                .setMessage(R.string.alert_remove_player_from_play_text)
                                .setPositiveButton(R.string.alert_remove_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MyPlayerRecyclerViewAdapter.super.handleSelection(dataClassItem, selected);
                                        getFragment().updateSubtitle(mSelectedItems.size());
                                    }
                                })
                                .setNegativeButton(R.string.alert_cancel_button, null)
                                .create().show();
                        return;
                    }
                }
            }
        }
        // Reached when no confirmation is needed; the subtitle is then refreshed with the new
        // selection size, as in each dialog's confirm handler.
        super.handleSelection(dataClassItem, selected);
        this.getFragment().updateSubtitle(this.mSelectedItems.size());
    }

    /**
     * Keeps the player's team in step with the selection before the superclass records the change.
     */
    @Override
    protected boolean handleSelectionChanged(final DataClass dataClassItem, final boolean selected) {
        Player player = (Player)dataClassItem;

        // With teams, selecting puts the player on the active team. Deselecting a player on
        // another team moves them to the active team and returns true without calling the
        // superclass. Deselecting on the active team sets the team to -1.
        if (this.getFragment().getUsesTeams()) {
            if (selected) {
                player.setTeam(this.currentTeam);
            } else {
                // player being deselected. If it is already deselected we allow removal of a player score
                // if on the same team (or last player on any other team). Otherwise, we update the team to
                // the current one (which eliminates a player score)
                if (player.getTeam() != this.currentTeam) {
                    player.setTeam(this.currentTeam);
                    return true;
                } else {
                    // no score exists for player on this team, so clear the team in the player instance
                    player.setTeam(-1);
                }
            }
        } else {
            // selection is the default team
            player.setTeam(0);
        }
        // Reached in every case except the move to another team.
        return super.handleSelectionChanged(dataClassItem, selected);
    }

    /**
     * Binds the team/anonymous row here and passes every other row to the superclass.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof MyPlayerRecyclerViewAdapter.TeamAnonymousViewHolder) {
            // selection stuff for teams
            final TeamAnonymousViewHolder holder = (TeamAnonymousViewHolder)viewHolder;
            int anonymousPlayerCount;
            // prevent calling the check change listener for on initial set
            holder.usesTeamsSwitch.setOnCheckedChangeListener(null);
            Integer anonymousPlayerCountCandidate;
            // With teams on, the selector is shown and the eight buttons are tagged 0 to 7 with
            // the active one checked; the anonymous count is then read for the active team, or for
            // team 0 when teams are off.
            if (this.getFragment().getUsesTeams()) {
                holder.usesTeamsSwitch.setChecked(true);
                holder.teamSelectorArea.setVisibility(View.VISIBLE);
                updateSelector(holder.team1, 0, currentTeam);
                updateSelector(holder.team2, 1, currentTeam);
                updateSelector(holder.team3, 2, currentTeam);
                updateSelector(holder.team4, 3, currentTeam);
                updateSelector(holder.team5, 4, currentTeam);
                updateSelector(holder.team6, 5, currentTeam);
                updateSelector(holder.team7, 6, currentTeam);
                updateSelector(holder.team8, 7, currentTeam);
                anonymousPlayerCountCandidate = this.anonymousPlayersPerTeam.get(currentTeam);
            } else {
                holder.usesTeamsSwitch.setChecked(false);
                holder.teamSelectorArea.setVisibility(View.GONE);
                anonymousPlayerCountCandidate = this.anonymousPlayersPerTeam.get(0);
            }
            if (anonymousPlayerCountCandidate == null) {
                anonymousPlayerCountCandidate = 0;
            }

            anonymousPlayerCount = anonymousPlayerCountCandidate;
            holder.anonymousPlayersLabel.setText(this.activity.getString(R.string.anonymous_players_label) + " " + anonymousPlayerCount);
            // The team is read again at click time, since the active team or team mode may have
            // changed since binding.
            holder.anonymousAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int team = getFragment().getUsesTeams() ? currentTeam: 0;
                    Integer anonymousPlayerCountCandidate = MyPlayerRecyclerViewAdapter.this.anonymousPlayersPerTeam.get(team);
                    if (anonymousPlayerCountCandidate == null) {
                        anonymousPlayerCountCandidate = 0;
                    }
                    anonymousPlayerCountCandidate++;
                    MyPlayerRecyclerViewAdapter.this.anonymousPlayersPerTeam.put(team, anonymousPlayerCountCandidate);
                    // refresh all rows so the new count is shown
                    notifyItemRangeChanged(0, getItemCount(), 1);
                    // add an anonymous player to selection
                    Player anonymousPlayer = Player.getAnonymousPlayer(getFragment().getActivity());
                    anonymousPlayer.setTeam(team);
                    mSelectedItems.add(anonymousPlayer);
                    ArrayList<DataClass> fullSelection = new ArrayList<>();
                    fullSelection.addAll(mSelectedItems);
                    // Keep-list items not yet in the selection are added. A keep-list anonymous
                    // player that is already present is added once more, so it appears twice.
                    if (selectedItemsToKeep != null) {
                        // add the items of the keep list that are not selected yet; anonymous
                        // players from the keep list are always added
                        for (DataClass dataClass: selectedItemsToKeep) {
                            if (fullSelection.contains(dataClass)) {
                                if (dataClass instanceof Player) {
                                    Player player = (Player)dataClass;
                                    if (player.getAnonymous()) {
                                        fullSelection.add(dataClass);
                                    }
                                }
                            } else {
                                fullSelection.add(dataClass);
                            }
                        }
                    }
                    // SELECTION_CHANGED hands the whole selection, keep-list items included, to
                    // the listener, which syncs the play's players.
                    mListener.onSelectableListFragmentInteraction(mItemClass, fullSelection, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                    getFragment().updateSubtitle(mSelectedItems.size());
                }
            });
            // Mirrors the add button: does nothing at a count of 0, otherwise takes one off and
            // removes one anonymous player.
            holder.anonymousSubtractButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int team = getFragment().getUsesTeams() ? currentTeam: 0;
                    Integer anonymousPlayerCountCandidate = MyPlayerRecyclerViewAdapter.this.anonymousPlayersPerTeam.get(team);
                    if (anonymousPlayerCountCandidate == null) {
                        anonymousPlayerCountCandidate = 0;
                    }
                    if (anonymousPlayerCountCandidate == 0) {
                        return;
                    }
                    anonymousPlayerCountCandidate--;
                    MyPlayerRecyclerViewAdapter.this.anonymousPlayersPerTeam.put(team, anonymousPlayerCountCandidate);
                    // refresh all rows so the new count is shown
                    notifyItemRangeChanged(0, getItemCount(), 1);
                    // remove an anonymous player from the selection
                    for (int i = 0; i < mSelectedItems.size(); i++) {
                        Player player = (Player) mSelectedItems.get(i);
                        if (player.getAnonymous() && (getFragment().getUsesTeams() == false || player.getTeam() == team)) {
                            mSelectedItems.remove(i);
                            break;
                        }
                    }

                    // Builds the full selection and notifies the same way the add button does.
                    ArrayList<DataClass> fullSelection = new ArrayList<>();
                    fullSelection.addAll(mSelectedItems);
                    if (selectedItemsToKeep != null) {
                        // add the items of the keep list that are not selected yet; anonymous
                        // players from the keep list are always added
                        for (DataClass dataClass: selectedItemsToKeep) {
                            if (fullSelection.contains(dataClass)) {
                                if (dataClass instanceof Player) {
                                    Player player = (Player)dataClass;
                                    if (player.getAnonymous()) {
                                        fullSelection.add(dataClass);
                                    }
                                }
                            } else {
                                fullSelection.add(dataClass);
                            }
                        }
                    }
                    mListener.onSelectableListFragmentInteraction(mItemClass, fullSelection, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                    getFragment().updateSubtitle(mSelectedItems.size());
                }
            });

            // Runs when the user flips the switch, after the state above was set with no listener
            // attached.
            holder.usesTeamsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // update all anonymous players in the map so we know there team association
                    MyPlayerRecyclerViewAdapter.this.anonymousPlayersPerTeam = new HashMap<>();
                    int teamIndex = 0;
                    for (Play.PlayerScore playerScore : MyPlayerRecyclerViewAdapter.this.mPlay.getScores()) {
                        boolean playerScoreBelongsToAnonymousPlayer = false;
                        int team = 0;
                        if (playerScore.getPlayer() != null && playerScore.getPlayer().getAnonymous()) {
                            playerScoreBelongsToAnonymousPlayer = true;
                            // Anonymous players keep their stored team when teams are switched on,
                            // and all go under team 0 when switched off.
                            if (isChecked) {
                                team = playerScore.getPlayer().getTeam();
                            }
                        } else {
                            // Switching teams on gives each named score its own team string, using
                            // the same rule as the constructor: only scores with data advance the
                            // index. Switching off copies the team role back into the role. Named
                            // scores then skip the counting below.
                            if (isChecked) {
                                // map the player to a team
                                if (!AppUtils.isEmpty(playerScore.getRole())) {
                                    playerScore.setTeamRole(playerScore.getRole());
                                }
                                playerScore.setTeam(teamIndex + "");
                                if (playerScore.hasData(false)) {
                                    teamIndex++;
                                }
                            } else {
                                if (!AppUtils.isEmpty(playerScore.getTeamRole())) {
                                    playerScore.setRole(playerScore.getTeamRole());
                                }
                            }
                            continue;
                        }
                        if (playerScoreBelongsToAnonymousPlayer) {
                            Integer anonymousPlayerCountCandidate = MyPlayerRecyclerViewAdapter.this.anonymousPlayersPerTeam.get(team);
                            if (anonymousPlayerCountCandidate == null) {
                                anonymousPlayerCountCandidate = 0;
                            }
                            anonymousPlayerCountCandidate++;
                            MyPlayerRecyclerViewAdapter.this.anonymousPlayersPerTeam.put(team, anonymousPlayerCountCandidate);
                        }
                    }
                    // The new mode is stored on the fragment before the rebind, because
                    // getUsesTeams drives team labels, checkmarks and handleSelection.
                    getFragment().setUsesTeams(holder.usesTeamsSwitch.isChecked());
                    // Starts at position 1 and covers every later row, updating the team labels
                    // and checkmarks.
                    notifyItemRangeChanged(1, getItemCount() - 1);
                }
            });
        } else {
            // call superclass, that handles the item views
            super.onBindViewHolder(viewHolder, position);
        }
    }

    /**
     * Clicks on tagged team radio buttons change the active team and redraw every row so
     * checkmarks and counts follow. All other clicks go to the superclass.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof RadioButton && view.getTag(R.id.team_key) != null) {
            this.currentTeam = (Integer)view.getTag(R.id.team_key);
            notifyDataSetChanged();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Only the player row and the team/anonymous row are built here; any other view type throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_player, parent, false);
            return new MyPlayerRecyclerViewAdapter.ItemViewHolder(view);
        } else if (viewType == TYPE_TEAM_ANONYMOUS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_player_select_header, parent, false);
            return new TeamAnonymousViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    /**
     * Joins the display name with the BGG name and the bgaUsername and yucataUsername metadata
     * values, each followed by "|" and skipping nulls. Name "X" with BGG name "xb" and no metadata
     * gives "X|xb|".
     */
    @Override
    String searchableName(DataClass dataClassItem) {
        Player instance = ((Player)dataClassItem);
        String bggname = instance.getBggName();
        String bganame = (String)AppUtils.valueForKeyInMetaData("bgaUsername", instance.getMetaData());
        String yucataname = (String)AppUtils.valueForKeyInMetaData("yucataUsername", instance.getMetaData());
        StringBuilder sb = new StringBuilder(instance.getName());
        if (bggname != null) {
            sb.append("|");
            sb.append(bggname);
        }
        if (bganame != null) {
            sb.append("|");
            sb.append(bganame);
        }
        if (yucataname != null) {
            sb.append("|");
            sb.append(yucataname);
        }
        sb.append("|");
        return sb.toString();
    }

    /**
     * Shows "n players", or "m of n players" when a name filter narrows the list, and adds the
     * number of items being edited while in edit mode.
     */
    @Override
    void setHeaderViewDetails(HeaderViewHolder headerViewHolder) {
        int collectionCount = this.mValues.size();
        // Without a name filter the filtered count equals the full count, so the simple form is
        // used. For example, 10 players with 3 matching gives the count-of-count text with 3 and
        // 10; singular or plural follows the total, not the match count.
        int filteredCount = (this.nameFilter == null) ? this.mValues.size() : this.mValuesFilteredOnName.size();
        String countString;
        if (collectionCount == filteredCount) {
            countString = String.format(this.activity.getString((collectionCount == 1) ? R.string.label_count_player_singular : R.string.label_count_player_plural),collectionCount);
        } else {
            countString = String.format(this.activity.getString((collectionCount == 1) ? R.string.label_count_of_count_player_singular : R.string.label_count_of_count_player_plural),filteredCount, collectionCount);
        }
        if (isEditing()) {
            // The selected count goes through the locale's number format so large counts get the
            // usual grouping.
            NumberFormat nf = NumberFormat.getNumberInstance();
            countString += ", " + String.format(this.activity.getString(R.string.x_selected), nf.format(getEditingItems().size()));
        }
        headerViewHolder.mItemCount.setText(countString);
    }

    /**
     * Binds one player row: name, checkmark, background, edit controls, play statistics, image and
     * tags, using the editing state and the selected flag passed in.
     */
    @Override
    void setItemViewDetails(SelectableRecyclerViewAdapter.ItemViewHolder holder, DataClass dataClass, boolean selected) {
        ItemViewHolder itemHolder = (ItemViewHolder)holder;
        Player player = (Player)itemHolder.mItem;
        itemHolder.mNameView.setText(player.getName());
        // The checkmark starts hidden for every bind, since holders are reused, and is shown
        // further down only for selected players.
        itemHolder.mCheckmark.setVisibility(View.INVISIBLE);

        // set select / deselect buttons or backgrounds, depening on wether we are editing or selection
        if (this.isEditing()) {
            // set the correct background colour to show whether the item is editing
            if (this.getEditingItems().contains(player)) {
                itemHolder.mView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorSelectionLightGrey)));
                itemHolder.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_on));
            } else {
                itemHolder.mView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background)));
                itemHolder.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_off));
            }
            // In edit mode the select button is slid in, and long clicks are turned off so a
            // reused holder does not keep an earlier listener.
            setIndentWithAnimation(itemHolder.selectButton, true, this.densityMultiplier);
            // no long click listeners if view is in editing mode
            holder.mView.setOnLongClickListener(null);
        } else {
            setIndentWithAnimation(itemHolder.selectButton, false, this.densityMultiplier);
            // A long click starts edit mode if needed and toggles this player in the editing set.
            // It then tells the fragment and redraws all rows so the backgrounds and select icons
            // update.
            if (!this.mIsFilter && !mIsSelecting) {
                // setting the filter does not allow editing, and when selecting, long click is the normal select action
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);
                        if (!MyPlayerRecyclerViewAdapter.this.isEditing()) {
                            MyPlayerRecyclerViewAdapter.this.setEditing(true);
                        }
                        if (MyPlayerRecyclerViewAdapter.this.getEditingItems().contains(player)) {
                            MyPlayerRecyclerViewAdapter.this.getEditingItems().remove(player);
                        } else {
                            MyPlayerRecyclerViewAdapter.this.getEditingItems().add(player);
                        }
                        if (MyPlayerRecyclerViewAdapter.this.mSelectableListFragment != null) {
                            MyPlayerRecyclerViewAdapter.this.mSelectableListFragment.editSelectionChanged(MyPlayerRecyclerViewAdapter.this.getEditingItems());
                        }
                        MyPlayerRecyclerViewAdapter.this.notifyDataSetChanged();
                        return false;
                    }
                });
            }
            // With teams, a selected player's name gets a one-based team suffix (team 0 shows as
            // 1), and the checkmark appears only for players on the active team.
            if (selected) {
                if (this.getFragment().getUsesTeams()) {
                    itemHolder.mNameView.setText(player.getName() + " (" + this.activity.getString(R.string.team) + " " + (player.getTeam() + 1) + ")");
                    if (player.getTeam() == this.currentTeam) {
                        itemHolder.mCheckmark.setVisibility(View.VISIBLE);
                    }
                } else {
                    itemHolder.mCheckmark.setVisibility(View.VISIBLE);
                }
                itemHolder.mView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSelection));
            } else {
                itemHolder.mView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // With a play, once the stats are loaded the row shows how often the player played this
        // game. Before that it falls through to the last-play captions below.
        if ((this.mPlay != null) && this.gameStats != null && this.gameStats.statsLoaded()) {
            itemHolder.mPlayCountView.setText("");
            int playCount = this.gameStats.getPlayCountForPlayer(player);
            itemHolder.mLastPlayView.setText(String.format(this.activity.getString((playCount == 1)  ? R.string.n_play_of_this_game : R.string.n_plays_of_this_game), playCount));
        } else if (player.getLastPlay() == null) {
            itemHolder.mLastPlayView.setText(R.string.no_plays);
            itemHolder.mPlayCountView.setText("");
        } else {
            String lastplayCaption = AppUtils.formatRelativeDate(this.activity, player.getLastPlay(), false);
            // The longer "last play" wording is used only at widths of 380 or more; below that the
            // bare relative date is shown.
            if (this.screenWidth >= 380) {
                lastplayCaption = String.format(this.activity.getString((R.string.label_last_play)), lastplayCaption);
            }
            String captionFormat = this.activity.getString((player.getPlayCount() == 1) ? R.string.label_count_play_singular : R.string.label_count_play_plural);
            String playCount = String.format(captionFormat, player.getPlayCount());
            // a little more informative captions when selecting Plays (instead of selecting last play to add a score to)
            if (this.mIsSelecting) {
                itemHolder.mLastPlayView.setText(playCount);
                itemHolder.mPlayCountView.setText("");
            } else {
                itemHolder.mLastPlayView.setText(lastplayCaption);
                itemHolder.mPlayCountView.setText(playCount);
            }
        }
        // drawing of images
        if (this.enableAvatars) {
            // AvatarHelper chooses between the player's own image and the avatar layout, drawing
            // at size 40 through the shared cache.
            AvatarHelper.drawPlayerImageOrAvatar(activity, imageCache, player, itemHolder.mPlayerAvatar, itemHolder.mPlayerImage, 40, false, false);
        } else {
            // Here the player's bitmap is drawn as a round image with a thin primary-colour
            // border, or the default image is used when the player has none.
            Bitmap image = player.getPlayerImage(this.activity);
            if (image != null) {
                RoundImage drawableImage = new RoundImage(image);
                drawableImage.setBorderColor(ContextCompat.getColor(this.activity, R.color.colorPrimary));
                drawableImage.setBorderWidth(1);
                itemHolder.mPlayerImage.setImageDrawable(drawableImage);
            } else {
                itemHolder.mPlayerImage.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.player_default_image));
            }
        }

        // draw the tags in the player row
        if (this.taggingActive) {
            itemHolder.mTagView.setVisibility(TextView.VISIBLE);
            // Tag views from a previous bind are cleared before drawing, since holders are reused.
            itemHolder.mTagView.removeAllViews();
            AppUtils.drawTagsInView(this.activity, player.getTags(), 0, itemHolder.mTagView, itemHolder.mTagView.densityMultiplier);
        } else {
            itemHolder.mTagView.setVisibility(TextView.GONE);
        }
    }

    /**
     * Turns otherSelectedIds into Player objects for the keep list. The fragment's player list is
     * used when it has one; otherwise each id is loaded, and ids that return no player are
     * skipped.
     */
    @Override
    protected void setSelectedItemsToKeep() {
        ArrayList<Player> allPlayers = this.getFragment() == null  ? null : this.getFragment().getAllPlayers();
        if (allPlayers != null) {
            for (Player player : allPlayers) {
                if (this.otherSelectedIds.contains(player.getId())) {
                    this.selectedItemsToKeep.add(player);
                }
            }
        } else {
            for (Long id : this.otherSelectedIds) {
                Player player = Player.getInstance(this.activity, id);
                if (player != null) {
                    this.selectedItemsToKeep.add(player);
                }
            }
        }
    }

    /**
     * Changes the row count and position shift; no change notification is sent here.
     */
    public void setShowTeamAnonymous(boolean showTeamAnonymous) {
        this.showTeamAnonymous = showTeamAnonymous;
    }

    /**
     * Sets up the header for filter mode: the count is replaced by the clear button, the and/exact
     * radio group and an explanation.
     */
    @Override
    void updateHeaderViewForFilter(final HeaderViewHolder hvHolder) {
        hvHolder.mItemCount.setVisibility(View.GONE);
        hvHolder.clearFilterButton.setVisibility(View.VISIBLE);
        hvHolder.playersFilterGroup.setVisibility(View.VISIBLE);
        hvHolder.filterExplanation.setVisibility(View.VISIBLE);
        hvHolder.clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing empties the selection, rebinds all rows and sends the empty selection
                // to the listener so the filtered results update.
                mSelectedItems.clear();
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onSelectableListFragmentInteraction(mItemClass, mSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                }
            }
        });

        // set the filter explanation to the state indicated by the filter
        final FilterSettings filterSettings = ((PlayersFragment) this.mSelectableListFragment).getEditingFilter();

        // set the radio title and explanation dependent on the filter state
        if (filterSettings.isAndPlayerFilter()) {
            // Two flags give four buttons: and+exact is Exactly, and alone is All, exact alone is
            // Only, and neither is Any.
            if (filterSettings.isExactPlayerFilter()) {
                hvHolder.filterExactly.setChecked(true);
            } else {
                hvHolder.filterAll.setChecked(true);
            }
        } else {
            if (filterSettings.isExactPlayerFilter()) {
                hvHolder.filterOnly.setChecked(true);
            } else {
                hvHolder.filterAny.setChecked(true);
            }
        }
        updateFilterExplanation(filterSettings, hvHolder.filterExplanation);

        // set the change listener for the radiogroup
        hvHolder.playersFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // map the checked radio button to the and / exact filter flags
                filterSettings.setAndPlayerFilter(checkedId == R.id.radioFilterAll || checkedId == R.id.radioFilterExactly);
                filterSettings.setExactPlayerFilter(checkedId == R.id.radioFilterOnly || checkedId == R.id.radioFilterExactly);
                updateFilterExplanation(filterSettings, hvHolder.filterExplanation);
                // use the listener to update the presented amount of plays
                if (mListener != null) {
                    // Sends the unchanged selection again so the listener recounts with the new
                    // filter mode.
                    mListener.onSelectableListFragmentInteraction(mItemClass, mSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                }
            }
        });
    }

    /**
     * Replaces the items, then reports the current selection so the listener stays in step with
     * the refreshed list.
     */
    @Override
    public void updateItems(ArrayList<? extends DataClass> items, boolean removeAllItems) {
        // the screen width may have changed, so calculate it again
        this.screenWidth = AppUtils.getDetailScreenWidth(this.activity, false);
        super.updateItems(items, removeAllItems);
        this.mListener.onSelectableListFragmentInteraction(this.mItemClass, mSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
    }

    /**
     * Holds the views of one player row for setItemViewDetails.
     */
    public class ItemViewHolder extends SelectableRecyclerViewAdapter.ItemViewHolder {
        public final TextView mNameView;
        public final TextView mLastPlayView;
        public final TextView mPlayCountView;
        public final ShapeableImageView mPlayerImage;
        public final FrameLayout mPlayerAvatar;
        public final ImageView mCheckmark;
        public final BGSCollectionStatusView mTagView;
        public final ImageView selectButton;

        public ItemViewHolder(View view) {
            super(view);
            this.mNameView = view.findViewById(R.id.playerName);
            this.mLastPlayView = view.findViewById(R.id.lastPlay);
            this.mPlayCountView = view.findViewById(R.id.playCount);
            this.mPlayerImage = view.findViewById(R.id.playerImage);
            this.mPlayerAvatar = view.findViewById(R.id.playerAvatar);
            this.mCheckmark = view.findViewById(R.id.checkmark);
            this.mTagView = view.findViewById(R.id.tagView);
            this.selectButton = view.findViewById(R.id.selectButton);
        }
    }

    /**
     * Holds the team switch, the eight team radio buttons (teams 0 to 7), and the anonymous-player
     * label and add/subtract buttons of the extra row.
     */
    public class TeamAnonymousViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final Switch usesTeamsSwitch;
        public final View teamSelectorArea;
        public final RadioGroup teamSelector;
        public final RadioButton team1;
        public final RadioButton team2;
        public final RadioButton team3;
        public final RadioButton team4;
        public final RadioButton team5;
        public final RadioButton team6;
        public final RadioButton team7;
        public final RadioButton team8;
        public final TextView anonymousPlayersLabel;
        public final Button anonymousAddButton;
        public final Button anonymousSubtractButton;
        public TeamAnonymousViewHolder(View view) {
            super(view);
            this.mView = view;
            this.usesTeamsSwitch = (Switch)view.findViewById(R.id.teamSwitch);
            this.teamSelectorArea = view.findViewById(R.id.teamSelectorArea);
            this.teamSelector = view.findViewById(R.id.teamSelector);
            this.team1 = (RadioButton)view.findViewById(R.id.teamSelector1);
            this.team2 = (RadioButton)view.findViewById(R.id.teamSelector2);
            this.team3 = (RadioButton)view.findViewById(R.id.teamSelector3);
            this.team4 = (RadioButton)view.findViewById(R.id.teamSelector4);
            this.team5 = (RadioButton)view.findViewById(R.id.teamSelector5);
            this.team6 = (RadioButton)view.findViewById(R.id.teamSelector6);
            this.team7 = (RadioButton)view.findViewById(R.id.teamSelector7);
            this.team8 = (RadioButton)view.findViewById(R.id.teamSelector8);
            this.anonymousPlayersLabel = (TextView)view.findViewById(R.id.anonymous_players_label);
            this.anonymousAddButton = view.findViewById(R.id.add_anonymous_button);
            this.anonymousSubtractButton = view.findViewById(R.id.subtract_anonymous_button);
        }
    }
}
