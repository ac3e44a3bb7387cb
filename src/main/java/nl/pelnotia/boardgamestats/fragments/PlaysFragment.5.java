package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyPlayRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

/**
 * Plays list screen with its filter bar, bulk edits on selected plays and sharing a text summary.
 * Bulk edits save each play, refresh the list, and push the whole selection to cloud sync when
 * syncing is on.
 */
public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {

    private boolean deepstatsActive;
    private View tagFilter;
    private FilterSettings filterSettings;
    private Game game;
    private Location location;
    Button filterStats2Button;
    private MyPlayRecyclerViewAdapter myPlayRecyclerViewAdapter;
    private boolean onlyImported;
    private boolean onlyUnposted;
    private boolean playTaggingActive;
    private Tag selectedTag;
    private boolean showingAllPlays;
    private boolean taggingActive;
    boolean hasFixedFilter = false;

    private MenuItem toggleFilter;

    /**
     * Unlike the scoring and copy changes, this edit saves without moving the sync stamp and is
     * then passed to the BGG auto-post.
     */
    private void setIgnoredForPlays (boolean ignore, ArrayList<Play> plays) {
        for (Play play : plays) {
            play.setIgnoreStats(ignore);
            play.saveToDatabase(getActivity());
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
        Play.autoPostToBgg (getActivity(), plays, null, myPlayRecyclerViewAdapter);
    }

    private void setPlayedCopyForPlays (int copyId, ArrayList<Play> plays) {
        DatabaseHelper dbh = AppUtils.getDatabaseHelper(getActivity());
        for (Play play : plays) {
            play.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy", copyId, play.getMetaData()));
            // The flag is read before saving so it reflects the play's state before this edit; the
            // save comes first and the sync stamp is then moved onto the new modification time.
            boolean wasModified = play.isModifiedSinceLastBggSync();
            play.saveToDatabase(getActivity());
            if (!wasModified) {
                // don't consider this as a play-modification
                play.setLastBggSync(play.getModificationDateTime());
                dbh.update(play);
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
    }

    /**
     * Only continues when the plays with a game id share exactly one game; plays without a game id
     * are skipped, so one game plus some id-less plays still opens the selector.
     * toolbarActionActive is set even when the method returns without a selector.
     */
    private void selectVersionForPlays (ArrayList<Play> plays) {
        toolbarActionActive = true;
        HashSet<Long> gameIds = new HashSet<>();
        for (Play play : plays) {
            if (play.getPlayedGameId() != null) {
                gameIds.add(play.getPlayedGameId());
            }
        }
        Long playedGameId;
        if (gameIds.size() == 1) {
            playedGameId = gameIds.iterator().next();
        } else {
            return;
        }
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.VERSIONS, playedGameId, null, new ArrayList<Long>(), null, false, false, false);
    }

    private void setFilterIcon(boolean configurationChanged) {
        final MenuItem filter = toggleFilter;
        if (filter != null) {
            filter.setIcon(configurationChanged ? R.drawable.icon_filter_filled : R.drawable.icon_filter);
            // Without deep stats, imported-only or unposted-only mode, the transparent icon
            // replaces whichever icon was set just above.
            if (!deepstatsActive && !onlyImported && !onlyUnposted) {
                filter.setIcon(R.drawable.icon_filter_trans);
            }
        }
    }

    private void setFilterVisibility(boolean visible) {
        View view = getActivity().findViewById(R.id.filterBar);
        if (view != null) {

            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                // The tag filter is adjusted from this count: with no positive tag rule, the
                // selected tag becomes a single one-tag AND group; with more than one, the
                // selected tag is dropped; with exactly one, both are left as they are.
                int tagIdsCountPos = countForTagFilter();
                if (selectedTag != null) {
                    if (tagIdsCountPos == 0) {
                        List<List<Long>> positiveTags = new ArrayList<>();
                        if (selectedTag != null) {
                            List<Long> child = new ArrayList<>();
                            child.add(selectedTag.getId());
                            positiveTags.add(child);
                        }
                        Pair<List<List<Long>>, List<List<Long>>> pair = new Pair<>(positiveTags, null);
                        filterSettings.setPositiveNegativeTagIdsList(pair);
                    } else if (tagIdsCountPos > 1) {
                        selectedTag = null;
                    }
                }
                final LinearLayout filterBarContainer1 = view.findViewById(R.id.filterBarContainer);
                final LinearLayout filterBarContainer2 = view.findViewById(R.id.filterBarContainer2);
                final View filterHeader = getActivity().findViewById(R.id.filterHeader);
                final View filterBarButtons = view.findViewById(R.id.filterBarButtons);
                final View filterAllButton = view.findViewById(R.id.filterAllButton);
                filterStats2Button = view.findViewById(R.id.filterStats2Button);
                filterAllButton.setVisibility(View.GONE);
                if (playTaggingActive) {
                    filterStats2Button.setVisibility(View.VISIBLE);
                    updateFilterStats2Button();
                    filterStats2Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                FilterDefinition fd = new FilterDefinition();
                                if (filterSettings.hasTagFilter()) {
                                    fd.setTagRulesAnd(FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()));
                                }
                                filterHandler = GamesFragment.displayTagFilter(getActivity(), null, fd, "Play");
                            }
                        }
                    });
                } else {
                    filterStats2Button.setVisibility(View.GONE);
                }
                filterBarButtons.setVisibility(View.GONE);
                // Both containers are emptied first because this method adds every chip again each
                // time it runs.
                filterBarContainer1.removeAllViews();
                filterBarContainer2.removeAllViews();
                filterHeader.setVisibility(View.GONE);

                int iconId = R.drawable.small_players;
                if (filterSettings.getFilteredPlayerIds().size() > 0) {
                    if (filterSettings.isAndPlayerFilter()) {
                        iconId = filterSettings.isExactPlayerFilter() ? R.drawable.small_players_exact : R.drawable.small_players_all;
                    } else if (filterSettings.isExactPlayerFilter()) {
                        iconId = R.drawable.small_players_only;
                    }
                }
                String name = AppUtils.filterName(getActivity(), filterSettings.getFilteredPlayerIds(), R.string.anybody, Player.class);
                // The "+" prefix marks a selection of several players that leaves out the base
                // player, for example two friends picked without the base player.
                if (filterSettings.getFilteredPlayerIds().size() > 1 && filterSettings.getBasePlayerIdFilter() != null && !filterSettings.getFilteredPlayerIds().contains(filterSettings.getBasePlayerIdFilter())) {
                    name = "+" + name;
                }
                // The player and period chips get the same combined flag of the three modes that
                // setFilterIcon checks.
                AppUtils.addFilterToBar(getActivity(), filterBarContainer1, iconId, name, false, filterSettings.getFilteredPlayerIds().size() > 0, deepstatsActive || onlyImported || onlyUnposted).
                        setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<Long> selectedIds = new ArrayList<Long>();
                                selectedIds.addAll(filterSettings.getFilteredPlayerIds());
                                AppUtils.showSelector(getActivity(), PlaysFragment.this, AppUtils.SelectorType.PLAYERS, null, null, selectedIds, filterSettings, true, true, false);
                            }
                        });

                AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_date, filterSettings.getPeriodSelectionTitle() == null ? getString(R.string.anytime) : filterSettings.getPeriodSelectionTitle(), false, filterSettings.getPeriodSelectionFilter() > 0, deepstatsActive || onlyImported || onlyUnposted).
                        setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.showSelector(getActivity(), PlaysFragment.this, AppUtils.SelectorType.PERIODS, null, null, null, filterSettings, true, true, false);
                            }
                        });

                //tag filter
                if (taggingActive && playTaggingActive) {
                    boolean isAndTagFilter = tagIdsCountPos == 0 || filterSettings.hasAndTagFilter();
                    tagFilter
                            = AppUtils.addFilterToBar(getActivity(), filterBarContainer1, isAndTagFilter
                            ? R.drawable.small_tags_and : R.drawable.small_tags, titleForTagFilter(tagIdsCountPos, filterSettings.hasNegativeTagFilter()), false, tagIdsCountPos > 0, true);
                    tagFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            FilterDefinition fd = new FilterDefinition();
                            if (filterSettings.hasTagFilter()) {
                                fd.setTagRulesAnd(FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()));
                            }
                            filterHandler = GamesFragment.displayTagFilter(getActivity(), null, fd, "Play");
                        }
                    });
                }
                // Reset on every rebuild. The fixed chip comes from the first match: a fixed
                // location, then the game's location filter or a link to the game, then a summary
                // of player counts and locations.
                hasFixedFilter = false;
                if (location != null) {
                    AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_locations, location.getName(), false, true, false, true);
                    hasFixedFilter = true;
                } else if (game != null) {
                    if (filterSettings.getFilteredLocationIds().size() > 0) {
                        AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_locations, AppUtils.filterName(getActivity(), filterSettings.getFilteredLocationIds(), R.string.anywhere, Location.class), false, true, false);
                        hasFixedFilter = true;
                    } else {
                        final View gameFilterView = AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_games, game.getName() + " ➡️", false, true, true, true);
                        hasFixedFilter = true;
                        gameFilterView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent details = new Intent(getActivity(), GameOverviewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putLong("gameId", game.getId());
                                // The current filter settings go to the game overview only in deep
                                // stats mode; otherwise it opens without them.
                                if (deepstatsActive) {
                                    bundle.putSerializable("filterSettings", filterSettings);
                                }
                                details.putExtras(bundle);
                                getActivity().startActivity(details);
                            }
                        });
                    }
                } else {
                    StringBuilder builder = new StringBuilder();
                    int iconId1 = 0;
                    // Player counts are joined and get one suffix, for example counts 2 and 3 give
                    // "2, 3p".
                    if (filterSettings.getFilteredPlayerCounts().size() > 0) {
                        for (int i = 0; i < filterSettings.getFilteredPlayerCounts().size(); i++) {
                            if (i > 0) {
                                builder.append(", ");
                            }
                            builder.append("" + filterSettings.getFilteredPlayerCounts().get(i));
                        }
                        builder.append("p");
                        iconId1 = R.drawable.small_playercount;
                    }
                    if (filterSettings.getFilteredLocationIds().size() > 0) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        if (filterSettings.getFilteredLocationIds().size() == 1) {
                            builder.append(Location.getInstance(getActivity(), filterSettings.getFilteredLocationIds().get(0)).getName());
                        } else {
                            builder.append(String.format(getString(R.string.label_count_location_plural), filterSettings.getFilteredLocationIds().size()));
                        }
                        // When both counts and locations are set, the location icon replaces the
                        // player-count icon because it is assigned last.
                        iconId1 = R.drawable.small_locations;
                    }
                    if (builder.length() > 0) {
                        hasFixedFilter = true;
                        View fixedFilter = AppUtils.addFilterToBar(getActivity(), filterBarContainer1, iconId1, builder.toString(), false, false, false);
                        // Only when all plays are shown can this chip be tapped. A tap clears the
                        // location and player-count filters and calls onResume to reload with the
                        // cleared settings.
                        if (showingAllPlays) {
                            fixedFilter.setEnabled(true);
                            fixedFilter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    filterSettings.setFilteredLocationIds(new ArrayList<Long>());
                                    filterSettings.setFilteredPlayerCounts(new ArrayList<Integer>());
                                    onResume();
                                }
                            });
                        }
                    }
                }

                updateTagFilterLabel();
            }
        }
        setFilterIcon(visible);
    }

    /**
     * Only sends when hosted by MainActivity; in other activities it does nothing.
     */
    private void sendPlays(List<Play> plays) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).sendPlays(plays, (ProgressBar) getView().findViewById(R.id.playsProgressBar));
        }
    }

    /**
     * In the code below, cooperative and competitive scoring codes differ by 3: competitive 1, 2
     * and 3 become cooperative 4, 5 and 6 for highest-wins, lowest-wins and no-scores plays. Plays
     * already in the wanted mode are not saved again.
     */
    private void setCooperative(boolean isCooperative, ArrayList<Play> plays) {
        DatabaseHelper dbh = AppUtils.getDatabaseHelper(getActivity());
        for (Play play : plays) {
            if (play.isCooperative() != isCooperative) {
                if (isCooperative) {
                    if (play.isNoScores()) {
                        play.setScoringSetting(6);
                    } else if (play.isHighestScoreWins()) {
                        play.setScoringSetting(4);
                    } else {
                        play.setScoringSetting(5);
                    }
                } else {
                    if (play.isNoScores()) {
                        play.setScoringSetting(3);
                    } else if (play.isHighestScoreWins()) {
                        play.setScoringSetting(1);
                    } else {
                        play.setScoringSetting(2);
                    }
                }
                // Same pattern as in setPlayedCopyForPlays: if the play had no unsynced changes,
                // the last BGG sync is set to the new modification time so the scoring change does
                // not mark it as modified.
                boolean wasModified = play.isModifiedSinceLastBggSync();
                play.saveToDatabase(getActivity());
                if (!wasModified) {
                    // don't consider this as a play-modification
                    play.setLastBggSync(play.getModificationDateTime());
                    dbh.update(play);
                }
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
    }

    /**
     * No-win/lose codes 9 to 14 sit 8 above the matching codes 1 to 6 used when winners and losers
     * are shown. Only plays whose flag differs are saved, but the whole list is still sent to
     * cloud sync and auto-post.
     */
    private void setNoWinnersLosers(boolean noWinnersLosers, ArrayList<Play> plays) {
        for (Play play : plays) {
            if (play.isNoWinLose() != noWinnersLosers) {
                if (noWinnersLosers) {
                    if (play.isCooperative()) {
                        if (play.isNoScores()) {
                            play.setScoringSetting(14);
                        }
                        if (play.isHighestScoreWins()) {
                            play.setScoringSetting(12);
                        } else {
                            play.setScoringSetting(13);
                        }

                    } else {
                        if (play.isNoScores()) {
                            play.setScoringSetting(11);
                        }
                        if (play.isHighestScoreWins()) {
                            play.setScoringSetting(9);
                        } else {
                            play.setScoringSetting(10);
                        }
                    }
                } else {
                    if (play.isCooperative()) {
                        if (play.isNoScores()) {
                            play.setScoringSetting(6);
                        }
                        if (play.isHighestScoreWins()) {
                            play.setScoringSetting(4);
                        } else {
                            play.setScoringSetting(5);
                        }

                    } else {
                        if (play.isNoScores()) {
                            play.setScoringSetting(3);
                        }
                        if (play.isHighestScoreWins()) {
                            play.setScoringSetting(1);
                        } else {
                            play.setScoringSetting(2);
                        }
                    }
                }

                play.saveToDatabase(getActivity());
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
        Play.autoPostToBgg (getActivity(), plays, null, myPlayRecyclerViewAdapter);
    }

    /**
     * With noScores set, highestScoreWins is not used. Otherwise a play is rewritten when it
     * currently has no scores or its win direction differs. The no-win/lose, cooperative and
     * competitive flags are kept: for example a cooperative no-win/lose play set to highest-wins
     * gets 12, and a plain competitive one gets 1.
     */
    private void setScoreType(boolean noScores, boolean highestScoreWins, ArrayList<Play> plays) {
        DatabaseHelper dbh = AppUtils.getDatabaseHelper(getActivity());
        for (Play play : plays) {
            if (noScores) {
                if (play.isNoScores() != noScores) {
                    if (play.isNoWinLose()) {
                        if (play.isCooperative()) {
                            play.setScoringSetting(14);
                        } else {
                            play.setScoringSetting(11);
                        }
                    } else {
                        if (play.isCooperative()) {
                            play.setScoringSetting(6);
                        } else {
                            play.setScoringSetting(3);
                        }
                    }
                    // Read before the save so the check sees the state before this edit; plays
                    // that already had unsynced changes keep their older sync stamp.
                    boolean wasModified = play.isModifiedSinceLastBggSync();
                    play.saveToDatabase(getActivity());
                    if (!wasModified) {
                        // don't consider this as a play-modification
                        play.setLastBggSync(play.getModificationDateTime());
                        dbh.update(play);
                    }
                }
            } else {
                if (play.isNoScores() || play.isHighestScoreWins() != highestScoreWins) {
                    if (play.isNoWinLose()) {
                        if (highestScoreWins) {
                            if (play.isCooperative()) {
                                play.setScoringSetting(12);
                            } else {
                                play.setScoringSetting(9);
                            }
                        } else {
                            if (play.isCooperative()) {
                                play.setScoringSetting(13);
                            } else {
                                play.setScoringSetting(10);
                            }
                        }
                    } else {
                        if (highestScoreWins) {
                            if (play.isCooperative()) {
                                play.setScoringSetting(4);
                            } else {
                                play.setScoringSetting(1);
                            }
                        } else {
                            if (play.isCooperative()) {
                                play.setScoringSetting(5);
                            } else {
                                play.setScoringSetting(2);
                            }
                        }
                    }
                    boolean wasModified = play.isModifiedSinceLastBggSync();
                    play.saveToDatabase(getActivity());
                    if (!wasModified) {
                        // don't consider this as a play-modification
                        play.setLastBggSync(play.getModificationDateTime());
                        dbh.update(play);
                    }
                }
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
    }

    private void sharePlays(List<Play> plays) {
        // Locale.US keeps the date digits and format the same whatever the device locale is. Dates
        // are compared as these strings, so plays on the same calendar day count once.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        List<Game> sharePlayGames = new ArrayList<>();
        Set<String> sharePlayDates = new HashSet<>();
        Set<Player> sharePlayers = new HashSet<>();

        // Collections.sort orders the caller's list in place by play date, so games are listed in
        // the order they were first played.
        Collections.sort(plays, new Comparator<Play>() {
            @Override
            public int compare(Play o1, Play o2) {
                return o1.getPlayDateTime().compareTo(o2.getPlayDateTime());
            }
        });

        for (Play play : plays) {
            if (play.getPlayedGame() != null && !sharePlayGames.contains(play.getPlayedGame())) {
                sharePlayGames.add(play.getPlayedGame());
            }
            sharePlayDates.add(sdf.format(play.getPlayDateTime()));
            for (Play.PlayerScore ps : play.getScores()) {
                if (ps.getPlayer() != null) {
                    // A player is left out of the count when either the player or this score entry
                    // has isNpc stored as the Integer 1; any other value or type counts as a
                    // normal player.
                    Object isNpc = AppUtils.valueForKeyInMetaData("isNpc", ps.getPlayer().getMetaData());
                    boolean playerNpc = isNpc instanceof Integer && ((Integer) isNpc).intValue() == 1;
                    isNpc = AppUtils.valueForKeyInMetaData("isNpc", ps.getMetaData());
                    boolean npc = isNpc instanceof Integer && ((Integer) isNpc).intValue() == 1;
                    if (!playerNpc && !npc) {
                        sharePlayers.add(ps.getPlayer());
                    }
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        StringBuilder buffer = new StringBuilder();
        // At most three games are named as hashtags, for example "#A, #B and #C" for three and "#A
        // and #B" for two. Above three, only the number of games is given.
        if (sharePlayGames.size() <= 3) {
            for (int i = 0; i < sharePlayGames.size(); i++) {
                Game game = sharePlayGames.get(i);
                if (i > 0) {
                    if (i == sharePlayGames.size() - 1) {
                        buffer.append(" ");
                        buffer.append(getString(R.string.last_list_item_and));
                        buffer.append(" ");
                    } else {
                        buffer.append(", ");
                    }
                }
                buffer.append(String.format("#%1$s", AppUtils.hashTagCompatibleName(game.getName())));
            }
        }
        // Plays without a game add to plays.size() but not to the game list, so they also lead to
        // the "m plays of" wording.
        if (plays.size() != sharePlayGames.size()) {
            if (sharePlayGames.size() > 3) {
                builder.append(String.format(getString(R.string.share_string_played_m_plays_of_n_games), plays.size(), sharePlayGames.size()));
            } else {
                builder.append(String.format(getString(R.string.share_string_played_m_plays_of_x), plays.size(), buffer.toString()));
            }
        } else {
            if (sharePlayGames.size() > 3) {
                builder.append(String.format(getString(R.string.share_string_played_n_games), sharePlayGames.size()));
            } else {
                builder.append(String.format(getString(R.string.share_string_played_x), buffer.toString()));
            }
        }
        builder.append(" ");
        if (sharePlayDates.size() == 1) {
            String nameDate = sharePlayDates.iterator().next();
            builder.append(String.format(getString(R.string.share_string_on_datex), nameDate));
        } else if (sharePlayDates.size() == 2) {
            List<String> dates = new ArrayList<>(sharePlayDates);
            builder.append(String.format(getString(R.string.share_string_on_datex_and_datey), dates.get(0), dates.get(1)));
        } else {
            builder.append(String.format(getString(R.string.share_string_on_x_days), sharePlayDates.size()));
        }

        // With no non-NPC players no player phrase is added; exactly one gives the solo wording.
        if (sharePlayers.size() == 1) {
            builder.append(", ");
            builder.append(getString(R.string.share_string_solo));
        } else if (sharePlayers.size() > 1) {
            builder.append(", ");
            builder.append(String.format(getString(R.string.share_text_with_n_players), sharePlayers.size()));
        }
        builder.append(" #bgstats");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        startActivity(Intent.createChooser(shareIntent, builder.toString()));
    }
}
