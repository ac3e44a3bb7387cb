package nl.pelnotia.boardgamestats.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGTagSyncer;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.GameGroup;

public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public int activeList;
    private final GameOverviewActivity mActivity;
    private Game mGame;
    private boolean cooperative;
    private boolean isPlayStatsOverview = false;

    private GameGroup mGameGroup;
    private ArrayList<? extends Object> sortedItems;


    View mainContentView; // To be used by inner classes


    private boolean taggingActive;
    private boolean deepstatsActive;
    private boolean challengesActive;

    LinearLayout playerCountSelector;
    private ArrayList<TextView> playerCountSelectors;

    private ImageView scoreSheetButton;

    private BGSGameStats gameStatsPlayers;

    private ViewPager mInfoPager;
    private InfoSlidePagerAdapter mInfoPagerAdapter;
    private int lastSelectedInfoPage;


    /**
     * Rebuilds the selector from scratch each time. -1 stands for "all player counts" and is
     * always the first entry.
     */
    private void updatePlayerCountSelector() {
        if (playerCountSelector == null || isPlayStatsOverview) {
            return;
        }
        playerCountSelector.removeAllViews();
        playerCountSelectors = new ArrayList<>();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 10, 0);
        lp.weight = 1;

        // Copy before sorting so the list held by the game stats is not reordered.
        List<Integer> playerCounts;
        if (mActivity.getGameStats() == null) {
            playerCounts = new ArrayList<>();
        } else {
            playerCounts = new ArrayList<>(mActivity.getGameStats().getPlayerCounts());
        }
        Collections.sort(playerCounts);

        TextView textView = new TextView(mActivity);
        // The "all" entry is selectable even without deep stats.
        textView.setTextAppearance(mActivity, mActivity.getSelectedPlayerCount() == -1 ? R.style.PlayerCountSelector_selected : R.style.PlayerCountSelector);
        // More than 6 counts switches to the shorter label to leave room for the count entries.
        textView.setText(" " + mActivity.getString(playerCounts.size() > 6 ? R.string.all : R.string.all_player_counts) + " ");
        playerCountSelector.addView(textView, lp);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View textView) {
                selectPlayerCount((TextView) textView, -1);
            }
        });
        playerCountSelectors.add(textView);

        // Fresh params with weight 0, so only the "all" entry stretches into the leftover width.
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 10, 0);
        lp.weight = 0;

        for (final int playerCount : playerCounts) {
            textView = new TextView(mActivity);
            textView.setText(String.format(mActivity.getString(R.string.n_p_playercount), playerCount));
            // Without deep stats the count entries are shown disabled. A tap then opens the deep
            // stats info instead of selecting.
            if (deepstatsActive) {
                textView.setTextAppearance(mActivity, mActivity.getSelectedPlayerCount() == playerCount ? R.style.PlayerCountSelector_selected : R.style.PlayerCountSelector);
            } else {
                textView.setTextAppearance(mActivity, R.style.PlayerCountSelector_disabled);
            }
            playerCountSelector.addView(textView, lp);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!deepstatsActive) {
                        mActivity.popupDeepstatsInfo();
                    } else {
                        selectPlayerCount((TextView) view, playerCount);
                    }
                }
            });
            playerCountSelectors.add(textView);
        }
    }



    /**
     * Hidden for game groups. For a single game it stays visible and clickable but is dimmed to
     * 0.3 unless deep stats are on and at least one play has a score sheet.
     */
    private void updateScoreSheetButton() {

        scoreSheetButton.setVisibility(View.GONE);
        if (mGameGroup != null) {
            return;
        }


        scoreSheetButton.setVisibility(View.VISIBLE);

        scoreSheetButton.setClickable(true);
        if (gameStatsPlayers != null &&
                gameStatsPlayers.getPlayUuidsWithScoreSheets().size() > 0
                && deepstatsActive) {
            scoreSheetButton.setAlpha(1f);
        } else {
            scoreSheetButton.setAlpha(0.3f);
        }
    }


    /*
     * Snackbar
     */

    private Snackbar snackbar;

    /**
     * A snackbar that is still on screen gets its text replaced, so repeated messages do not queue
     * up one after another.
     */
    private void updateSnackbar(String message) {
        if (mActivity == null) {
            return;
        }
        View rootLayout = mActivity.findViewById(R.id.coordinatorLayout);

        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(message);
        } else {
            snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }



    private void updateTags(View mainContentView) {

        if (mainContentView == null) {
            return;
        }

        final View taggingSeparator = mainContentView.findViewById(R.id.taggingSeparator);
        final View tagsLayout = mainContentView.findViewById(R.id.tagsLayout);
        final View noTagsLayout = mainContentView.findViewById(R.id.noTagsLayout);

        // Layouts without the tagging section lack these views; nothing is changed then.
        if (taggingSeparator == null ||
                tagsLayout == null ||
                noTagsLayout == null) {
            return;
        }

        if (isPlayStatsOverview) {
            tagsLayout.setVisibility(View.GONE);
            taggingSeparator.setVisibility(View.GONE);
            noTagsLayout.setVisibility(View.GONE);
            return;
        }

        if (!taggingActive) {
            tagsLayout.setVisibility(View.GONE);

            // 0 means the promotion bar was never dismissed; any stored time hides it for good.
            long dismissedPromotionDate = AppUtils.getSharedPreferenceLong(mActivity, "hideTaggingPromotionBarDate", 0);

            if (dismissedPromotionDate == 0) {
                taggingSeparator.setVisibility(View.VISIBLE);
                noTagsLayout.setVisibility(View.VISIBLE);

                Button popupTagInfoButton = (Button) noTagsLayout.findViewById(R.id.popupTagInfoButton);
                ImageView hideTagPromotionButton = (ImageView) noTagsLayout.findViewById(R.id.hideTagPromotionButton);

                popupTagInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.popupTaggingInfo();
                    }
                });

                hideTagPromotionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The preference is written right after the animation starts, before its
                        // end action. The rerun of updateTags then sees a non-zero date and hides
                        // the bar.
                        noTagsLayout.animate().scaleY(0f).setDuration(300).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                updateTags(mainContentView);
                            }
                        });
                        AppUtils.setSharedPreferenceLong(mActivity, "hideTaggingPromotionBarDate", new Date().getTime());
                    }
                });
            } else {
                taggingSeparator.setVisibility(View.GONE);
                noTagsLayout.setVisibility(View.GONE);
            }

            return;
        }

        noTagsLayout.setVisibility(View.GONE);
        taggingSeparator.setVisibility(View.VISIBLE);
        tagsLayout.setVisibility(View.VISIBLE);

        final FlexboxLayout tagsContainer = (FlexboxLayout) mainContentView.findViewById(R.id.tagsContainer);
        final Button editTagsButton = (Button) mainContentView.findViewById(R.id.editTagsButton);
        final TextView noTagsText = (TextView) mainContentView.findViewById(R.id.noTagsText);

        List<Tag> tagsToDisplay = new ArrayList<>();

        // Keyed by tag id; counts how many games in the group carry each tag.
        HashMap<Object, Integer> tagCount = new HashMap<>();

        // A group shows the union of its games' tags, sorted, each labelled with its count. Group
        // tags get no click handler.
        if (mGameGroup != null) {
            Set<Tag> tags = new HashSet<>();

            for (Game game : mGameGroup.getGames(mActivity)) {
                List<Tag> gameTags = game.getTags();
                tags.addAll(gameTags);
                for (Tag tag : gameTags) {
                    Integer tagCountNum = tagCount.get(tag.getId());
                    tagCountNum = tagCountNum == null ? 1 : tagCountNum +1;
                    tagCount.put(tag.getId(), tagCountNum);
                }
            }
            tagsToDisplay = new ArrayList<>(tags);

            Collections.sort(tagsToDisplay);


        } else if (mGame != null) {
            tagsToDisplay = mGame.getTags();
        }


        tagsContainer.removeAllViews();
        if (tagsToDisplay.size() == 0) {
            tagsContainer.setVisibility(View.GONE);
            noTagsText.setVisibility(View.VISIBLE);
            editTagsButton.setText(mActivity.getString(R.string.add_ellipsis_button));
        } else {
            noTagsText.setVisibility(View.GONE);
            tagsContainer.setVisibility(View.VISIBLE);
            editTagsButton.setText(mActivity.getString(R.string.edit_ellipsis_button));

            for (final Tag tag : tagsToDisplay) {
                // Inflating with the container as root attaches the view and returns the
                // container, so the new tag view is fetched as the last child.
                mActivity.getLayoutInflater().inflate(R.layout.tag_view, tagsContainer);

                View tagView = tagsContainer.getChildAt(tagsContainer.getChildCount()-1);
                TextView textView = (TextView) tagView.findViewById(R.id.filterBarItemLabel);

                if (mGameGroup != null) {
                    textView.setText(tag.getDisplayName() + " (" + tagCount.get(tag.getId()) + ")");

                } else {
                    textView.setText(tag.getDisplayName());

                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The dialog message is null when the game has no date for this tag.
                            Date tagDate = mGame.dateForTag(tag);
                            String dateText = tagDate != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(tagDate) : null;

                            new AlertDialog.Builder(mActivity)
                                    .setTitle(tag.getDisplayName())
                                    .setMessage(dateText)
                                    .setPositiveButton(AppUtils.warningText(mActivity.getString(R.string.alert_remove_tag_button)),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Save before update() so the refreshed list reads
                                                    // the stored state, then sync to the cloud and BGG.
                                                    mGame.removeTag(tag);
                                                    mGame.saveToDatabase(mActivity);

                                                    update();

                                                    BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(mActivity);
                                                    if (appComSyncer.shouldDoSync()) {
                                                        appComSyncer.syncTagsWithCloud(null);
                                                    }

                                                    // BGG sync only runs with the auto-sync preference
                                                    // on and a positive BGG id.
                                                    if (AppUtils.getSharedPreferenceBool(mActivity, "BggAutoSyncTags", false) && mGame.getBggId() != null && mGame.getBggId() > 0) {
                                                        new BGGTagSyncer(mActivity).syncTagsForGame(mActivity, mGame, new BGGTagSyncer.SyncTagsForGameHandler() {
                                                            @Override
                                                            public void completion(boolean success) {
                                                                if (success) {
                                                                    // Uses the field, not the captured parameter, so the
                                                                    // refresh targets the view currently bound.
                                                                    updateTags(MyGameOverviewRecyclerViewAdapter.this.mainContentView);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            })
                                    .setNegativeButton(R.string.alert_cancel_button, null)
                                    .create().show();


                        }
                    });
                }
            }
        }
        // Tags cannot be edited for a group, so the edit button is hidden and only the empty text
        // is set.
        if (mGameGroup != null) {
            editTagsButton.setVisibility(View.GONE);
            noTagsText.setText(mActivity.getString(R.string.no_tags));
        } else {
            editTagsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mGame == null) {
                        return;
                    }

                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
                    b.putString("dataClassName", mGame.getClass().getSimpleName());
                    b.putString("dataClassUuid", mGame.getUuid());
                    b.putBoolean("isEditor", true);
                    b.putBoolean("isFilterAnd", false);
                    b.putBoolean("isAdvanced", false);
                    b.putBoolean("isNegative", false);
                    // The editor opens with no preselected ids and the "Personal" tag type.
                    b.putLongArray("preselectedTagIds", new long[]{});
                    b.putString("tagType", "Personal");
                    b.putBoolean("isFilterPopup", false);
                    intent.putExtras(b);

                    // 13: request code of the tag editor
                    mActivity.startActivityForResult(intent, 13);
                }
            });

        }

    }


    private StatsSlidePagerAdapter mStatsPagerAdapter;

    /**
     * The info pager adapter is rebuilt with the new detail width, and the last selected page is
     * restored.
     */
    public void configurationChanged() {
        if (mStatsPagerAdapter != null) {
            mStatsPagerAdapter.update();
            mStatsPagerAdapter.notifyDataSetChanged();
        }
        if (mInfoPager != null) {
            int detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
            mInfoPagerAdapter = new InfoSlidePagerAdapter(mActivity.getSupportFragmentManager(), detailScreenWidth, isPlayStatsOverview);
            setupInfoPager(detailScreenWidth, null);
            mInfoPager.setAdapter(mInfoPagerAdapter);
            mInfoPager.setCurrentItem(lastSelectedInfoPage);
        }
    }


    /**
     * The first list always shows stats; other lists need deep stats.
     */
    public boolean getShowStats() {
        return deepstatsActive || activeList == 0;
    }


    @Override
    public int getItemCount() {
        // Rows: graph pager, optional cooperative players row, one row per sorted item (or a
        // single empty row), optional add-plays footer, blank row. Examples: 4 items, not
        // cooperative gives 3 + 3 = 6; cooperative gives 3 + 4 = 7; no items gives 3 (pager,
        // empty, blank); play stats adds 1 to each. sortedItems must be non-null here.
        return (sortedItems.size() != 0
                ? (3 + (cooperative
                ? sortedItems.size()
                : (sortedItems.size() - 1)))
                : 3)
                + (isPlayStatsOverview ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Check order matters: the blank row is always last, so the footer sits at count - 2. With
        // no items and play stats the rows are pager, empty, footer, blank.
        if (position == 0) {
            return 3; // graph pager
        } else if (position == getItemCount() - 1) {
            return 4; // blank
        } else if (isPlayStatsOverview && position == getItemCount() - 2) {
            return 5; // add plays footer
        } else if (sortedItems.size() == 0) {
            return 2; // empty
        } else if (cooperative && position == 1) {
            return 1; // play players
        } else {
            return 0; // game or play item
        }
    }


    /*
     * Challenges
     */

    private Challenge.ActiveChallenges activeChallenges;

    /**
     * Loads at most once (while activeChallenges is null) and only for a single game, not a group.
     * The result is kept in the field and passed on only if the challenge adapter already exists.
     */
    public void loadChallenges() {
        if (challengesActive && activeChallenges == null && mGameGroup == null) {
            Challenge.challengesForGameAndPlay(mActivity, mGame, null, false, new Challenge.ActiveChallengesCallback() {
                @Override
                public void activeChallengesLoaded(Game game, Play play, Challenge.ActiveChallenges activeChallenges) {
                    MyGameOverviewRecyclerViewAdapter.this.activeChallenges = activeChallenges;

                    if (mChallengeAdapter != null) {
                        mChallengeAdapter.setActiveChallenges(activeChallenges);
                    }
                }
            });
        }
    }


}
