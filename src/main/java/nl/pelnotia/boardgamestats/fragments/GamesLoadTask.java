/*
 * Loads the filtered games off the UI thread and orders them for the games list according to the
 * fragment's current sort option. doInBackground records the selected group and sort, moves cached
 * details from the old list onto the newly loaded one, then sorts that list in place with a
 * comparator chosen for the option. For most options it first tries a comparator whose name
 * tie-break uses AppUtils.naturalOrderingCompare; if that sort throws, it sorts again with a twin
 * that compares names with the plain Collator. The task reads the GamesFragment fields directly
 * while it runs, so it checks twice that group and sort are unchanged and returns null otherwise.
 * onPostExecute installs a non-null result and hides the progress bar, and progress updates only
 * make the bar visible.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.AsyncTask;
import android.util.Log;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import nl.pelnotia.boardgamestats.adapters.MyGameRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AppUtils.SortOption;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;

/**
 * Sort settings are read from the fragment's fields while the task runs, not taken from the
 * execute arguments; the Float progress values only switch the adapter's progress bar on.
 */
class GamesLoadTask extends AsyncTask<String, Float, ArrayList<Game>>
{
    /**
     * Shared with the UI: the task reads its group, sort, reversal flag, filter and game list, and
     * in onPostExecute replaces its list and redraws it.
     */
    final GamesFragment gamesFragment;
    /**
     * Supplies the filtered list; this task only reorders what getFilteredGames returns.
     */
    final DataLoader loader;

    /**
     * Only stores the collaborators; the settings used for sorting are read later, when
     * doInBackground runs.
     */
    GamesLoadTask(GamesFragment gamesFragment, DataLoader loader)
    {
        super();

        this.gamesFragment = gamesFragment;
        this.loader = loader;
    }

    /**
     * Runs on a worker thread. It returns either the sorted list, which is the same ArrayList the
     * loader returned, or null when the group or sort option changed while loading or sorting.
     */
    @Override
    protected ArrayList<Game> doInBackground(String... msg)
    {
        // Group and sort are captured before the slow load and later compared by reference with
        // the fragment's live fields, to detect a new choice made during this run.
        Group myGroup = gamesFragment.selectedGroup;
        SortOption mySort = gamesFragment.selectedSort;

        // onProgressUpdate ignores the value, so 0, 0.5 and 1 each just make the progress bar
        // visible.
        publishProgress(0f);

        //retrieve from the loader
        gamesFragment.cacheDetailsFromGames(gamesFragment.games);
        // This runs between caching the old list's details and restoring them into the new list,
        // so the two calls stay paired around the load; the sort option, reversal flag and filter
        // are read live from the fragment.
        ArrayList<Game> unsortedGames = loader.getFilteredGames(gamesFragment.selectedSort, gamesFragment.sortReversed, gamesFragment.activeFilter);

        // Only group and sort option take part in this check; the reversal flag and the filter are
        // not compared. On a mismatch control falls to the final return null.
        if (myGroup == gamesFragment.selectedGroup && mySort == gamesFragment.selectedSort)
        {
            publishProgress(0.5f);
            // Copies the details cached before the load onto the freshly loaded games, before any
            // sorting takes place.
            gamesFragment.putDetailsFromCacheIntoGames(unsortedGames);
            // Every branch below sorts unsortedGames in place and assigns that same object here.
            ArrayList<Game> sorted;

            //Sort the games using the collator
            Collator primaryCollator = Collator.getInstance();

            //articles
            String[] articles = AppUtils.articlesForSorting(gamesFragment.getActivity());

            // Alphabetical order is left entirely to AppUtils.sortGamesNaturally, which receives
            // the reversal flag and the articles used to build sortable names.
            if (gamesFragment.selectedSort == SortOption.ALPHABETICAL)
            {
                AppUtils.sortGamesNaturally(unsortedGames, primaryCollator, articles, gamesFragment.sortReversed);
                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.MOST_PLAYS || gamesFragment.selectedSort == SortOption.PUBLICATION_YEAR)
            {
                // Only MOST_PLAYS gets a primary sort here. For PUBLICATION_YEAR the run pass
                // below works on the loader's order, and it only name-sorts games whose equal sort
                // values already sit next to each other.
                if (gamesFragment.selectedSort == SortOption.MOST_PLAYS)
                {
                    //sorted by sort value, games with equal values are sorted by name below
                    Collections.sort(unsortedGames, (g1, g2) -> compareBySortValue(g1, g2));
                }

                //uses sort value
                //! depends on result of previous sort step

                ArrayList<Game> currentBatch = new ArrayList<>();
                // Sort value of the run being collected. Starting at null means a leading run of
                // games without a sort value is gathered like any other run.
                Object sortValue = null;

                // Single pass: adjacent games with equal sort values collect in currentBatch, and
                // each finished run is name-sorted and written back over its own positions.
                // Example with values 5, 5, 3: at i = 2 the value changes, so the two-game batch
                // is sorted and written to positions 0 and 1, and the 3 starts a new batch.
                for (int i = 0; i < unsortedGames.size(); i++)
                {
                    Game g = unsortedGames.get(i);

                    // A run ends on a null after a non-null, or on a non-null that does not equal
                    // the previous value. A null after a null matches neither test, so consecutive
                    // nulls form one run. For the first game with a non-null value this only
                    // clears the still-empty batch.
                    if ((g.getSortValue() == null && sortValue != null)
                            || (g.getSortValue() != null && !g.getSortValue().equals(sortValue)))
                    {
                        //end of a batch (or handling the null batch)
                        //sort the current one, and move it to the main arraylist in a replace
                        if (currentBatch.size() > 1)
                        {
                            //sort current batch
                            AppUtils.sortGamesNaturally(currentBatch, primaryCollator, articles, gamesFragment.sortReversed);

                            //now put batch into the main
                            int index = i - currentBatch.size();
                            // The batch holds exactly the games at index through i - 1, added in
                            // order, so writing it back changes only that run and leaves the rest
                            // of the list as it was.
                            for (int j = index; j < i; j++)
                            {
                                //it's at the right spot now in the current batch
                                unsortedGames.set(j, currentBatch.get(j - index));
                            }
                        }
                        // One-game batches need no sort and are cleared too, since their game is
                        // already in the right place.
                        currentBatch.clear();
                    }
                    // The current game opens the next batch or extends this one, and its value
                    // becomes the reference for the following game.
                    currentBatch.add(g);
                    sortValue = g.getSortValue();
                }
                //the last run has no following value change, so sort it here
                if (currentBatch.size() > 1)
                {
                    AppUtils.sortGamesNaturally(currentBatch, primaryCollator, articles, gamesFragment.sortReversed);
                    // The last run ends at the end of the list, so it starts at size minus batch
                    // length: in a five-game list whose last three share a value it covers
                    // positions 2 to 4.
                    int index = unsortedGames.size() - currentBatch.size();
                    for (int j = index; j < unsortedGames.size(); j++)
                    {
                        unsortedGames.set(j, currentBatch.get(j - index));
                    }
                }
                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.COLLECTION_STATUS)
            {
                // The wishlist flag only comes from an active simple collection filter; without
                // one, CollectionStatus.compare is called with hasWishlist false.
                FilterRuleCollection simpleCollectionFilter = GamesFragment.getActiveSimpleCollectionFilter(gamesFragment.activeFilter);
                boolean hasWishlist = (simpleCollectionFilter != null && simpleCollectionFilter.hasStatusWishlist());

                // Any Throwable from the first sort triggers the second one. That includes one
                // thrown by the comparator, or the IllegalArgumentException that Collections.sort
                // may raise when it detects a comparator breaking its contract. The second sort
                // uses the twin comparator whose name tie-break is the plain collator.
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByCollectionStatusThenName(hasWishlist, articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByCollectionStatusCollator(hasWishlist, primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.MODIFICATION_DATE)
            {
                // Same try and retry pattern as the collection status branch; the two comparators
                // differ only in how tied names are compared.
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByModificationDate(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByModificationDateCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.ACQUISITION_DATE)
            {
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByAcquisitionDate(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByAcquisitionDateCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.PURCHASE_PRICE)
            {
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByPurchasePrice(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByPurchasePriceCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.PLAYING_TIME)
            {
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByPlayingTime(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByPlayingTimeCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL
                    || gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED
                    || gamesFragment.selectedSort == SortOption.PLAYER_COUNT_BEST)
            {
                //compare on both min and max player count
                try
                {
                    // The three player-count options share one comparator, which picks the min and
                    // max fields from the selected option on every comparison.
                    Collections.sort(unsortedGames, (g1, g2) -> compareByPlayerCount(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByPlayerCountCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.WEIGHT)
            {
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByWeight(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByWeightCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.RATING)
            {
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByRating(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByRatingCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.RANK)
            {
                try
                {
                    Collections.sort(unsortedGames, (g1, g2) -> compareByRank(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByRankCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else if (gamesFragment.selectedSort == SortOption.MY_RATING)
            {
                try
                {
                    // Own ratings are read through gameForCopies(), like the date and price
                    // options, rather than from the game directly.
                    Collections.sort(unsortedGames, (g1, g2) -> compareByMyRating(articles, primaryCollator, g1, g2));
                } catch (Throwable t)
                {
                    //fall back to the plain collator when the sort fails
                    Collections.sort(unsortedGames, (g1, g2) -> compareByMyRatingCollator(primaryCollator, articles, g1, g2));
                }

                sorted = unsortedGames;
            } else
            {
                //no matching sort option, keep the loaded order
                sorted = unsortedGames;
            }

            // The check is repeated because sorting a large list takes time; a change made during
            // the sort also discards the result.
            if (!(myGroup == gamesFragment.selectedGroup && mySort == gamesFragment.selectedSort))
            {
                Log.d("GamesFragment", "UpdateGames() stopping because group or sort changed");
                return null;
            }
            // Progress is reported just before returning, though onPostExecute hides the bar right
            // after.
            publishProgress(1f);
            return sorted;
        }

        Log.d("GamesFragment", "UpdateGames() stopping because group or sort changed");
        return null;
    }

    /**
     * Runs on the UI thread. A null result leaves the fragment untouched, including isLoading, its
     * current list and the progress bar.
     */
    @Override
    protected void onPostExecute(ArrayList<Game> games)
    {
        if (games != null)
        {
            gamesFragment.isLoading = false;
            // The fragment's list is replaced before displayGames(false) runs, so the redraw uses
            // the sorted games.
            gamesFragment.games = games;
            gamesFragment.displayGames(false);
            // Only MyGameRecyclerViewAdapter has a progress bar to hide; any other adapter is left
            // as it is.
            if (gamesFragment.mAdapter instanceof MyGameRecyclerViewAdapter)
            {
                ((MyGameRecyclerViewAdapter) gamesFragment.mAdapter).setProgressBarVisibility(false);
            }
        }
    }

    /**
     * Runs on the UI thread for each publishProgress call. The fraction itself is never shown.
     */
    @Override
    protected void onProgressUpdate(Float... progress)
    {
        if (gamesFragment.mAdapter instanceof MyGameRecyclerViewAdapter)
        {
            //show the progress bar while loading
            ((MyGameRecyclerViewAdapter) gamesFragment.mAdapter).setProgressBarVisibility(true);
        }
    }

    /**
     * Values that are not Integer, including null, count as 0. The default order is descending
     * because the operands are swapped, so 12 plays come before 3; reversed gives ascending. Equal
     * counts return 0 and are name-sorted afterwards by the run pass.
     */
    private int compareBySortValue(Game g1, Game g2)
    {
        Integer g1Value = g1.getSortValue() instanceof Integer ? (Integer) g1.getSortValue() : 0;
        Integer g2Value = g2.getSortValue() instanceof Integer ? (Integer) g2.getSortValue() : 0;
        if (gamesFragment.sortReversed)
        {
            return g1Value.compareTo(g2Value);
        } else
        {
            return g2Value.compareTo(g1Value);
        }
    }

    /**
     * Orders by CollectionStatus.compare, swapping the operands when reversed. Ties go to natural
     * name order, which stays ascending in both directions because false is passed.
     */
    private int compareByCollectionStatusThenName(boolean hasWishlist, String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        CollectionStatus st1 = g1.getCombinedCollectionStatus();
        CollectionStatus st2 = g2.getCombinedCollectionStatus();
        int result;
        if (gamesFragment.sortReversed)
        {
            //reversed
            result = st2.compare(st1, hasWishlist);
        } else
        {
            //not reversed logic
            result = st1.compare(st2, hasWishlist);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
        }
        return result;
    }

    /**
     * Twin of compareByPlayingTime with the same sentinels and directions; only the final name
     * tie-break uses primaryCollator.compare, always ascending.
     */
    private int compareByPlayingTimeCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        Integer g1Min = g1.getMinPlayTime();
        Integer g1Max = g1.getMaxPlayTime();
        Integer g2Min = g2.getMinPlayTime();
        Integer g2Max = g2.getMaxPlayTime();

        //put nulls at the bottom now
        if (g1Min == null || g1Min == 0)
        {
            g1Min = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g1Max == null || g1Max == 0)
        {
            g1Max = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Min == null || g2Min == 0)
        {
            g2Min = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Max == null || g2Max == 0)
        {
            g2Max = (gamesFragment.sortReversed ? 0 : 100000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Max.compareTo(g1Max);
        } else
        {
            result = g1Min.compareTo(g2Min);
        }

        if (result == 0)
        {
            if (gamesFragment.sortReversed)
            {
                result = g2Min.compareTo(g1Min);
            } else
            {
                result = g1Max.compareTo(g2Max);
            }

            if (result == 0)
            {
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = primaryCollator.compare(s1, s2);
            }
        }
        return result;
    }

    /**
     * Min and max come from one of three field pairs chosen by selectedSort: the official counts,
     * the recommended range, or, for PLAYER_COUNT_BEST and any other option, the best range. They
     * are then ordered like playing times, but with 10000 as the sentinel.
     */
    private int compareByPlayerCount(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        Integer g1Min;
        // selectedSort is read from the fragment on every comparison, once for each of the four
        // values.
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g1Min = g1.getMinPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g1Min = g1.getBgg_playersRecMin();
        } else
        {
            g1Min = g1.getBgg_playersBestMin();
        }
        Integer g1Max;
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g1Max = g1.getMaxPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g1Max = g1.getBgg_playersRecMax();
        } else
        {
            g1Max = g1.getBgg_playersBestMax();
        }
        Integer g2Min;
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g2Min = g2.getMinPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g2Min = g2.getBgg_playersRecMin();
        } else
        {
            g2Min = g2.getBgg_playersBestMin();
        }
        Integer g2Max;
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g2Max = g2.getMaxPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g2Max = g2.getBgg_playersRecMax();
        } else
        {
            g2Max = g2.getBgg_playersBestMax();
        }

        //put nulls at the bottom now
        if (g1Min == null || g1Min == 0)
        {
            // A missing or zero count becomes 10000 when ascending, so it follows any real count,
            // and 0 when reversed, so it ends last in descending order. Not reversed, a game with
            // no minimum therefore compares as 10000 against a real minimum of 2 and comes after
            // it.
            g1Min = (gamesFragment.sortReversed ? 0 : 10000);
        }
        if (g1Max == null || g1Max == 0)
        {
            g1Max = (gamesFragment.sortReversed ? 0 : 10000);
        }
        if (g2Min == null || g2Min == 0)
        {
            g2Min = (gamesFragment.sortReversed ? 0 : 10000);
        }
        if (g2Max == null || g2Max == 0)
        {
            g2Max = (gamesFragment.sortReversed ? 0 : 10000);
        }

        int result;
        // Not reversed, games are ordered by minimum ascending, then maximum ascending; reversed,
        // by maximum descending, then minimum descending. With A 2-4 and B 2-6, ascending ties on
        // 2 and puts A first because 4 < 6; reversed puts B first because 6 > 4.
        if (gamesFragment.sortReversed)
        {
            result = g2Max.compareTo(g1Max);
        } else
        {
            result = g1Min.compareTo(g2Min);
        }

        if (result == 0)
        {
            if (gamesFragment.sortReversed)
            {
                result = g2Min.compareTo(g1Min);
            } else
            {
                result = g1Max.compareTo(g2Max);
            }

            if (result == 0)
            {
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                // Names stay A to Z even in a reversed sort because false is passed.
                result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
            }
        }
        return result;
    }

    /**
     * Twin of compareByPlayerCount with the same fields, sentinels and directions; tied names are
     * compared with primaryCollator, ascending.
     */
    private int compareByPlayerCountCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        Integer g1Min;
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g1Min = g1.getMinPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g1Min = g1.getBgg_playersRecMin();
        } else
        {
            g1Min = g1.getBgg_playersBestMin();
        }
        Integer g1Max;
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g1Max = g1.getMaxPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g1Max = g1.getBgg_playersRecMax();
        } else
        {
            g1Max = g1.getBgg_playersBestMax();
        }
        Integer g2Min;
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g2Min = g2.getMinPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g2Min = g2.getBgg_playersRecMin();
        } else
        {
            g2Min = g2.getBgg_playersBestMin();
        }
        Integer g2Max;
        if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_OFFICIAL)
        {
            g2Max = g2.getMaxPlayerCount();
        } else if (gamesFragment.selectedSort == SortOption.PLAYER_COUNT_RECOMMENDED)
        {
            g2Max = g2.getBgg_playersRecMax();
        } else
        {
            g2Max = g2.getBgg_playersBestMax();
        }

        //put nulls at the bottom now
        if (g1Min == null || g1Min == 0)
        {
            g1Min = (gamesFragment.sortReversed ? 0 : 10000);
        }
        if (g1Max == null || g1Max == 0)
        {
            g1Max = (gamesFragment.sortReversed ? 0 : 10000);
        }
        if (g2Min == null || g2Min == 0)
        {
            g2Min = (gamesFragment.sortReversed ? 0 : 10000);
        }
        if (g2Max == null || g2Max == 0)
        {
            g2Max = (gamesFragment.sortReversed ? 0 : 10000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Max.compareTo(g1Max);
        } else
        {
            result = g1Min.compareTo(g2Min);
        }

        if (result == 0)
        {
            if (gamesFragment.sortReversed)
            {
                result = g2Min.compareTo(g1Min);
            } else
            {
                result = g1Max.compareTo(g2Max);
            }

            if (result == 0)
            {
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = primaryCollator.compare(s1, s2);
            }
        }
        return result;
    }

    /**
     * Missing or zero weight becomes 100000 when ascending and 0 when reversed, so it lands at the
     * bottom either way. Weights 3 and missing: ascending compares 3 with 100000 and puts 3 first;
     * reversed compares 3 with 0 in descending order and still puts 3 first.
     */
    private int compareByWeight(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        Integer g1Value = g1.getBgg_weight();
        Integer g2Value = g2.getBgg_weight();

        //put nulls at the bottom now
        if (g1Value == null || g1Value == 0)
        {
            g1Value = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Value == null || g2Value == 0)
        {
            g2Value = (gamesFragment.sortReversed ? 0 : 100000);
        }

        int result;
        // Ascending by default, descending when reversed. Tied values fall back to ascending
        // natural name order.
        if (gamesFragment.sortReversed)
        {
            result = g2Value.compareTo(g1Value);
        } else
        {
            result = g1Value.compareTo(g2Value);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
        }
        return result;
    }

    /**
     * Twin of compareByWeight; only the tie-break differs, using primaryCollator.compare.
     */
    private int compareByWeightCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        Integer g1Value = g1.getBgg_weight();
        Integer g2Value = g2.getBgg_weight();

        //put nulls at the bottom now
        if (g1Value == null || g1Value == 0)
        {
            g1Value = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Value == null || g2Value == 0)
        {
            g2Value = (gamesFragment.sortReversed ? 0 : 100000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Value.compareTo(g1Value);
        } else
        {
            result = g1Value.compareTo(g2Value);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = primaryCollator.compare(s1, s2);
        }
        return result;
    }

    /**
     * Same scheme as compareByWeight, applied to the average rating with a sentinel of 1000000
     * instead of 100000.
     */
    private int compareByRating(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        Integer g1Value = g1.getBgg_ratingAverage();
        Integer g2Value = g2.getBgg_ratingAverage();

        //put nulls at the bottom now
        if (g1Value == null || g1Value == 0)
        {
            g1Value = (gamesFragment.sortReversed ? 0 : 1000000);
        }
        if (g2Value == null || g2Value == 0)
        {
            g2Value = (gamesFragment.sortReversed ? 0 : 1000000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Value.compareTo(g1Value);
        } else
        {
            result = g1Value.compareTo(g2Value);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
        }
        return result;
    }

    /**
     * Twin of compareByRating; tied values are ordered by primaryCollator.compare.
     */
    private int compareByRatingCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        Integer g1Value = g1.getBgg_ratingAverage();
        Integer g2Value = g2.getBgg_ratingAverage();

        //put nulls at the bottom now
        if (g1Value == null || g1Value == 0)
        {
            g1Value = (gamesFragment.sortReversed ? 0 : 1000000);
        }
        if (g2Value == null || g2Value == 0)
        {
            g2Value = (gamesFragment.sortReversed ? 0 : 1000000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Value.compareTo(g1Value);
        } else
        {
            result = g1Value.compareTo(g2Value);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = primaryCollator.compare(s1, s2);
        }
        return result;
    }

    /**
     * Ascending rank by default, so rank 1 leads. A missing or zero rank becomes 100000, or 0 when
     * reversed, which puts unranked games after ranked ones in both directions.
     */
    private int compareByRank(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        Integer g1Value = g1.getBgg_rank();
        Integer g2Value = g2.getBgg_rank();

        //put nulls at the bottom now
        if (g1Value == null || g1Value == 0)
        {
            g1Value = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Value == null || g2Value == 0)
        {
            g2Value = (gamesFragment.sortReversed ? 0 : 100000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Value.compareTo(g1Value);
        } else
        {
            result = g1Value.compareTo(g2Value);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
        }
        return result;
    }

    /**
     * Twin of compareByRank with the plain collator as tie-break.
     */
    private int compareByRankCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        Integer g1Value = g1.getBgg_rank();
        Integer g2Value = g2.getBgg_rank();

        //put nulls at the bottom now
        if (g1Value == null || g1Value == 0)
        {
            g1Value = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Value == null || g2Value == 0)
        {
            g2Value = (gamesFragment.sortReversed ? 0 : 100000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Value.compareTo(g1Value);
        } else
        {
            result = g1Value.compareTo(g2Value);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = primaryCollator.compare(s1, s2);
        }
        return result;
    }

    /**
     * A null rating is placed with a fixed 1 or -1 and ignores the reversal, so unrated games
     * always come after rated ones; 7.5 against null yields -1 either way. Non-null ratings are
     * ascending by default and descending when reversed. BigDecimal.compareTo ignores scale, so
     * 7.5 and 7.50 tie and are ordered by name.
     */
    private int compareByMyRating(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        BigDecimal g1Value = g1.gameForCopies().getMyRating();
        BigDecimal g2Value = g2.gameForCopies().getMyRating();

        //null on the bottom
        int result;
        if (g1Value == null)
        {
            if (g2Value == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (g2Value == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = g2Value.compareTo(g1Value);
                } else
                {
                    result = g1Value.compareTo(g2Value);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
                }
            }
        }
        return result;
    }

    /**
     * Twin of compareByCollectionStatusThenName; only the tie-break differs, using
     * primaryCollator.compare.
     */
    private int compareByCollectionStatusCollator(boolean hasWishlist, Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        CollectionStatus st1 = g1.getCombinedCollectionStatus();
        CollectionStatus st2 = g2.getCombinedCollectionStatus();
        int result;
        if (gamesFragment.sortReversed)
        {
            //reversed
            result = st2.compare(st1, hasWishlist);
        } else
        {
            //not reversed logic
            result = st1.compare(st2, hasWishlist);
        }

        if (result == 0)
        {
            String s1 = g1.getSortableName(articles);
            String s2 = g2.getSortableName(articles);
            result = primaryCollator.compare(s1, s2);
        }
        return result;
    }

    /**
     * Twin of compareByMyRating with the same null handling; names are compared with
     * primaryCollator.
     */
    private int compareByMyRatingCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        BigDecimal g1Value = g1.gameForCopies().getMyRating();
        BigDecimal g2Value = g2.gameForCopies().getMyRating();

        //null on the bottom
        int result;
        if (g1Value == null)
        {
            if (g2Value == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = primaryCollator.compare(s1, s2);
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (g2Value == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = g2Value.compareTo(g1Value);
                } else
                {
                    result = g1Value.compareTo(g2Value);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    result = primaryCollator.compare(s1, s2);
                }
            }
        }
        return result;
    }

    /**
     * The stored value is a String compared with String.compareTo, character by character. By
     * default the order is descending, because value2 is compared with value1, and ascending when
     * reversed; nulls go last either way. Unlike the other comparators, tied names receive
     * sortReversed, so they flip along with the main order.
     */
    private int compareByModificationDate(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        String value1 = g1.gameForCopies().getLastCollectionStatusModDate();
        String value2 = g2.gameForCopies().getLastCollectionStatusModDate();
        int result;

        //null on the bottom
        if (value1 == null)
        {
            if (value2 == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, gamesFragment.sortReversed);
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (value2 == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = value1.compareTo(value2);
                } else
                {
                    result = value2.compareTo(value1);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, gamesFragment.sortReversed);
                }
            }
        }
        return result;
    }

    /**
     * Twin of compareByModificationDate. The collator has no reverse flag, so the reversed name
     * order is produced by swapping the arguments.
     */
    private int compareByModificationDateCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        String value1 = g1.gameForCopies().getLastCollectionStatusModDate();
        String value2 = g2.gameForCopies().getLastCollectionStatusModDate();
        int result;

        //null on the bottom
        if (value1 == null)
        {
            if (value2 == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                if (gamesFragment.sortReversed)
                {
                    result = primaryCollator.compare(s2, s1);
                } else
                {
                    result = primaryCollator.compare(s1, s2);
                }
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (value2 == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = value1.compareTo(value2);
                } else
                {
                    result = value2.compareTo(value1);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    if (gamesFragment.sortReversed)
                    {
                        result = primaryCollator.compare(s2, s1);
                    } else
                    {
                        result = primaryCollator.compare(s1, s2);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Later acquisition dates come first by default because value2 is compared with value1;
     * reversed puts earlier dates first. Games without a date always follow dated ones, and tied
     * names stay ascending.
     */
    private int compareByAcquisitionDate(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        Date value1 = g1.gameForCopies().getLastAcquisitionDate();
        Date value2 = g2.gameForCopies().getLastAcquisitionDate();
        int result;

        //null on the bottom
        if (value1 == null)
        {
            if (value2 == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (value2 == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = value1.compareTo(value2);
                } else
                {
                    result = value2.compareTo(value1);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
                }
            }
        }
        return result;
    }

    /**
     * Twin of compareByAcquisitionDate with primaryCollator.compare as the name tie-break.
     */
    private int compareByAcquisitionDateCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        Date value1 = g1.gameForCopies().getLastAcquisitionDate();
        Date value2 = g2.gameForCopies().getLastAcquisitionDate();
        int result;

        //null on the bottom
        if (value1 == null)
        {
            if (value2 == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = primaryCollator.compare(s1, s2);
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (value2 == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = value1.compareTo(value2);
                } else
                {
                    result = value2.compareTo(value1);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    result = primaryCollator.compare(s1, s2);
                }
            }
        }
        return result;
    }

    /**
     * Only the price amount is compared and the currency is ignored, so 10 in one currency ties
     * with 10 in another and the tie goes to the names. A null PriceAndCurrency and a null price
     * are treated alike and placed last. Prices are ascending by default and descending when
     * reversed.
     */
    private int compareByPurchasePrice(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        Game.PriceAndCurrency value1Full = g1.gameForCopies().getTotalPurchasePrice();
        Game.PriceAndCurrency value2Full = g2.gameForCopies().getTotalPurchasePrice();
        BigDecimal value1 = value1Full == null ? null : value1Full.price;
        BigDecimal value2 = value2Full == null ? null : value2Full.price;
        int result;

        //null on the bottom
        if (value1 == null)
        {
            if (value2 == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (value2 == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = value2.compareTo(value1);
                } else
                {
                    result = value1.compareTo(value2);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
                }
            }
        }
        return result;
    }

    /**
     * Twin of compareByPurchasePrice; tied names are compared with primaryCollator.compare.
     */
    private int compareByPurchasePriceCollator(Collator primaryCollator, String[] articles, Game g1, Game g2)
    {
        Game.PriceAndCurrency value1Full = g1.gameForCopies().getTotalPurchasePrice();
        Game.PriceAndCurrency value2Full = g2.gameForCopies().getTotalPurchasePrice();
        BigDecimal value1 = value1Full == null ? null : value1Full.price;
        BigDecimal value2 = value2Full == null ? null : value2Full.price;
        int result;

        //null on the bottom
        if (value1 == null)
        {
            if (value2 == null)
            {
                //both null, only then sort alphabetically
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = primaryCollator.compare(s1, s2);
            } else
            {
                //g2 not null
                result = 1;
            }
        } else
        {
            if (value2 == null)
            {
                //g1 not null
                result = -1;
            } else
            {
                //normal reversed logic
                if (gamesFragment.sortReversed)
                {
                    result = value2.compareTo(value1);
                } else
                {
                    result = value1.compareTo(value2);
                }

                if (result == 0)
                {
                    //otherwise sort alphabetically
                    String s1 = g1.getSortableName(articles);
                    String s2 = g2.getSortableName(articles);
                    result = primaryCollator.compare(s1, s2);
                }
            }
        }
        return result;
    }

    /**
     * Missing or zero times become 100000 when ascending and 0 when reversed, so they sort last.
     * Not reversed, games go by minimum, then maximum, both ascending: A 30-60 and B 30-90 tie on
     * 30, and A comes first because 60 < 90. Reversed, they go by maximum, then minimum, both
     * descending, so B comes first because 90 > 60.
     */
    private int compareByPlayingTime(String[] articles, Collator primaryCollator, Game g1, Game g2)
    {
        Integer g1Min = g1.getMinPlayTime();
        Integer g1Max = g1.getMaxPlayTime();
        Integer g2Min = g2.getMinPlayTime();
        Integer g2Max = g2.getMaxPlayTime();

        //put nulls at the bottom now
        if (g1Min == null || g1Min == 0)
        {
            g1Min = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g1Max == null || g1Max == 0)
        {
            g1Max = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Min == null || g2Min == 0)
        {
            g2Min = (gamesFragment.sortReversed ? 0 : 100000);
        }
        if (g2Max == null || g2Max == 0)
        {
            g2Max = (gamesFragment.sortReversed ? 0 : 100000);
        }

        int result;
        if (gamesFragment.sortReversed)
        {
            result = g2Max.compareTo(g1Max);
        } else
        {
            result = g1Min.compareTo(g2Min);
        }

        if (result == 0)
        {
            if (gamesFragment.sortReversed)
            {
                result = g2Min.compareTo(g1Min);
            } else
            {
                result = g1Max.compareTo(g2Max);
            }

            // Only when minimum and maximum both tie are names compared, always A to Z.
            if (result == 0)
            {
                String s1 = g1.getSortableName(articles);
                String s2 = g2.getSortableName(articles);
                result = AppUtils.naturalOrderingCompare(s1, s2, primaryCollator, false);
            }
        }
        return result;
    }
}
