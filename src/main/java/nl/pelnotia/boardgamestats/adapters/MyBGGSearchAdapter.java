/*
 * A RecyclerView adapter for search results in SearchBGGActivity. When no results are held, it
 * shows a single placeholder row with either a progress spinner or a message. Each result row
 * shows name, year, id and owned status, marks the game that is already linked, and flags games
 * already in the local collection. A row click can pass through several stages: a check of
 * existing copies' version ids when an existing game is relinked, then a warning about duplicate
 * games, and finally handleSelection. handleSelection either sends the user to version selection
 * or calls the activity's selectGame while the row shows progress. The gameSelected flag is shared
 * across all rows to stop repeated selections.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGGame;
import nl.pelnotia.boardgamestats.bgg.BGGVersionsReader;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.SearchBGGActivity;

public class MyBGGSearchAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;

    private final SearchBGGActivity activity;
    private List<BGGGame> mGames;
    /**
     * Message for the placeholder row. When it is null and no games are held, the spinner shows
     * instead.
     */
    private String aMessage;
    /**
     * BGG id already linked to the game being edited. A value of 0 turns off the relinking checks
     * in the row click handler.
     */
    private final int existingBggId;
    private final long updatingGameId;
    /**
     * Set when a selectGame call starts, and reset only by its errorOnSelecting callback. While it
     * is set, further selections and detail-button clicks are ignored.
     */
    private boolean gameSelected = false;

    public MyBGGSearchAdapter(SearchBGGActivity activity, List<BGGGame> games, String message, int existingBggId,
                              long updatingGameId) {
        this.activity = activity;
        mGames = games;
        aMessage = message;
        this.existingBggId = existingBggId;
        this.updatingGameId = updatingGameId;
    }

    /**
     * Looks up local games with the same BGG id. If any exist, a dialog offers a separate entry or
     * a cancel; otherwise selection goes straight on without allowing a duplicate add.
     */
    private void checkForExistingGamesAndSelectScrapedGame(final ItemViewHolder itemHolder, final BGGGame game) {
        // check if a game with the given bggId was already added
        List<Game> existingGames = AppUtils.getDataLoader().getGamesByBggId(Integer.parseInt(game.getBggId()));
        if (existingGames.size() > 0) {
            String verboseString = activity.getString(R.string.game_already_added_dialog_text)
                    + "\n\n" + activity.getString(R.string.hint_game_name) + ": " + existingGames.get(0).getName();

            new AlertDialog.Builder(activity).setTitle(activity
                    .getString(R.string.game_already_added_dialog_title))
                    .setMessage(verboseString)
                    // add a separate entry if you add a game copy for the same boardgame
                    .setNegativeButton(
                            activity.getString(R.string.add_separate_entry_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Choosing a separate entry selects with
                                    // allowAddForExistingGame true, which also skips the
                                    // version-selection branch in handleSelection.
                                    handleSelection(itemHolder, game, true);
                                }})
                    // cancel without selecting
                    .setPositiveButton(
                            R.string.alert_cancel_button,
                            null)
                    .create().show();
            return; // return without doing anything else
        }
        handleSelection(itemHolder, game, false);
    }

    private BGGGame getGame(int position) {
        return mGames.get(position);
    }

    private void handleSelection(final ItemViewHolder itemHolder, BGGGame game, boolean allowAddForExistingGame) {
        // select a game version
        if (activity.getStatusToSet().statusCount() != 0 && !allowAddForExistingGame
                && !AppUtils.getSharedPreferenceBool(activity, "DontSelectNewGameVersion", false)) {
            activity.selectVersion(game);
            return;
        }
        if (gameSelected) {
            // don't allow double clicking
            return;
        }
        // The flag is set before the activity call, so a second tap during selection returns
        // early.
        gameSelected = true;
        itemHolder.mDetailButton.setVisibility(View.INVISIBLE);
        itemHolder.mDetailProgress.setVisibility(View.VISIBLE);
        // The row swaps its detail button for a progress bar until selection finishes. Only the
        // error callback restores it.
        this.activity.selectGame(game, allowAddForExistingGame, new SearchBGGActivity.SearchBggSelectGameResult() {
            @Override
            public void errorOnSelecting() {
                gameSelected = false;
                itemHolder.mDetailButton.setVisibility(View.VISIBLE);
                itemHolder.mDetailProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void displayMessage(String message) {
        mGames = null; // otherwise the message is not displayed
        aMessage = message;
        this.notifyDataSetChanged();
    }

    /**
     * Clearing both fields makes onBindViewHolder take the spinner branch of the placeholder row.
     */
    public void displayProgress() {
        mGames = null; // otherwise the progress is not displayed
        aMessage = null; // otherwise still the message is displayed
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or empty list still yields one row, the placeholder. For example, 0 results give
        // 1 row and 3 results give 3 rows.
        return mGames == null || mGames.size() == 0 ? 1 : mGames.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same view type, so a single layout serves both the placeholder
        // and the result rows.
        switch (position) {
            default:
                return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Placeholder row: the click listener is cleared and every game view is hidden, so a
        // recycled result row leaves nothing behind.
        if (mGames == null || mGames.size() == 0) {
            itemHolder.mView.setOnClickListener(null);
            itemHolder.mGameImage.setVisibility(View.INVISIBLE);
            itemHolder.mGameName.setVisibility(View.INVISIBLE);
            itemHolder.mYear.setVisibility(View.INVISIBLE);
            itemHolder.mCheckmark.setVisibility(View.INVISIBLE);
            itemHolder.mBGGStatus.setVisibility(View.INVISIBLE);
            itemHolder.mDetailButton.setVisibility(View.INVISIBLE);
            itemHolder.mDetailProgress.setVisibility(View.INVISIBLE);
            itemHolder.mInCollectionView.setVisibility(View.INVISIBLE);
            if (aMessage != null) {
                itemHolder.mErrorLabel.setText(aMessage);
                itemHolder.mErrorLabel.setVisibility(View.VISIBLE);
                itemHolder.mSearchProgress.setVisibility(View.INVISIBLE); // no need to show progress anymore
            } else {
                itemHolder.mErrorLabel.setVisibility(View.INVISIBLE);
                itemHolder.mSearchProgress.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Result rows must reset each view's visibility explicitly, because the holder may have
        // been used for the placeholder before.
        itemHolder.mGameImage.setVisibility(View.VISIBLE);
        itemHolder.mGameName.setVisibility(View.VISIBLE);
        itemHolder.mYear.setVisibility(View.VISIBLE);
        itemHolder.mBGGStatus.setVisibility(View.VISIBLE);
        itemHolder.mDetailButton.setVisibility(View.VISIBLE);
        itemHolder.mDetailProgress.setVisibility(View.INVISIBLE);
        itemHolder.mSearchProgress.setVisibility(View.INVISIBLE);
        itemHolder.mErrorLabel.setVisibility(View.INVISIBLE);
        final BGGGame game = getGame(position);

        // The id is kept as a string and parsed here, so a non-numeric id would throw
        // NumberFormatException.
        Integer bggId = Integer.parseInt(game.getBggId());
        // Integer.equals with the autoboxed int compares values, so the currently linked game gets
        // the checkmark and not the in-collection icon.
        if(bggId.equals(existingBggId)) {
            itemHolder.mCheckmark.setVisibility(View.VISIBLE);
            itemHolder.mInCollectionView.setVisibility(View.INVISIBLE);
        } else {
            itemHolder.mCheckmark.setVisibility(View.INVISIBLE);

            // TODO: use DataLoader async
            DataLoader dataLoader = AppUtils.getDataLoader(activity);

            // Queries the local database synchronously while the row is bound, to find games
            // already linked to this BGG id.
            final List<Game> results = dataLoader.getGamesByBggId(bggId);
            itemHolder.mInCollectionView.setVisibility(results.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            // The alert names only the first matching local game.
            itemHolder.mInCollectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = activity.getString(R.string.in_collection_alert_text)
                            + "\n\n" + activity.getString(R.string.hint_game_name)
                            + ": " + results.get(0).getName();

                    AppUtils.displayAlert(activity,
                        activity.getString(R.string.in_collection_alert_title),
                        message,
                        activity.getString(R.string.alert_OK),
                        null);
                }
            });
        }
        itemHolder.mGameName.setText(game.getName());
        itemHolder.mYear.setText(game.getYear());
        // When an alternative name exists, it is appended after the year, for example "1995, Other
        // Name".
        if (game.getAka() != null) {
            itemHolder.mYear.setText(game.getYear() + ", " + game.getAka());
        }
        // For example, id "13" with owned status "owned" gives "#13, owned". Without a status,
        // only "#13" is shown.
        String status = "#" + game.getBggId();
        if (game.getOwnedStatus() != null) {
            status += ", " + game.getOwnedStatus();
        }
        itemHolder.mBGGStatus.setText(status);

        // Clears the recycled image before the async load, so the previous row's thumbnail does
        // not appear under the new name.
        itemHolder.mGameImage.setImageBitmap(null);
        AppUtils.getImageLoader(activity).displayImage(game.getThumbUrl(), itemHolder.mGameImage, 50, null);

        itemHolder.mDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a game is being selected, the detail button does nothing.
                if (gameSelected) {
                    return;
                }
                // Opens the game's URL in a browser; any exception while parsing or starting the
                // activity is swallowed.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.getGameUrl()));
                    activity.startActivity(browserIntent);
                } catch (Exception ignored) { }
            }
        });

        itemHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These checks run only when relinking a game that already has a BGG id. Picking
                // that same id again skips straight to handleSelection, without the duplicate-game
                // dialog.
                if (existingBggId != 0) {
                    if (game.getBggId().equals("" + existingBggId)) {
                        // this is the same game, so we can just accept it
                        handleSelection(itemHolder, game, false);
                        return;
                    }
                    // changing? see what versioned copies there are already in the collection
                    if(updatingGameId != 0) {
                        Game currentGame = Game.getInstance(activity, updatingGameId);

                        Integer bggId = Integer.parseInt(game.getBggId());
                        if(currentGame != null) {
                            final List<Integer> specificVersions = new ArrayList<>();
                            final List<Long> specificCollectionIds = new ArrayList<>();
                            for (GameCopy copy : currentGame.getCopies()) {
                                if (copy.getBggVersionId() != null && copy.getBggVersionId() > 0) {
                                    specificVersions.add(copy.getBggVersionId());
                                }
                                if (copy.getBggCollectionId() != null) {
                                    specificCollectionIds.add(copy.getBggCollectionId());
                                }
                            }
                            // The version check runs only if some copy has a specific version.
                            // Otherwise, and also when currentGame is null, control falls through
                            // to the final selection call.
                            if (specificVersions.size() > 0) {
                                // Fetches the new game's versions asynchronously. The click
                                // handler then returns, and the callback alone continues the flow.
                                new BGGVersionsReader().readVersionsForBoardGame(activity, bggId, new BGGVersionsReader.ReadCallbackHandler() {
                                    @Override
                                    public void readResult(List<BGGBoardGameVersion> versions, boolean networkError, String message) {
                                        List<Integer> versionsAccountedFor = new ArrayList<>();
                                        boolean allVersionsFound = false;
                                        // A network error leaves allVersionsFound false and
                                        // versionsAccountedFor empty, so the warning dialog is
                                        // always shown in that case.
                                        if (!networkError) {
                                            allVersionsFound = true;
                                            // Each copy version must appear by object id in the
                                            // fetched list. For example, copy versions [101, 202]
                                            // against fetched versions {101, 300} give
                                            // accountedFor [101] and allVersionsFound false.
                                            for (Integer version : specificVersions) {
                                                boolean thisVersionFound = false;
                                                for (BGGBoardGameVersion v : versions) {
                                                    Integer objectId = Integer.parseInt(v.getObjectId());
                                                    if (objectId.equals(version)) {
                                                        versionsAccountedFor.add(objectId);
                                                        thisVersionFound = true;
                                                        break;
                                                    }
                                                }
                                                if (!thisVersionFound) {
                                                    allVersionsFound = false;
                                                }
                                            }
                                        }
                                        if (allVersionsFound) {
                                            // successfully got all specific versions the current copies were
                                            // selected for, so accept change
                                            checkForExistingGamesAndSelectScrapedGame(itemHolder, game);
                                        } else {
                                            // Pop up
                                            new AlertDialog.Builder(activity).setTitle(activity
                                                    .getString(R.string.alert_changing_bgg_link_title))
                                                    .setMessage(R.string.alert_changing_bgg_link_text)
                                                    // continue changing selected game
                                                    .setPositiveButton(AppUtils.warningText(activity
                                                            .getString(R.string.alert_continue_button)),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    // On continue, each copy whose version id was not
                                                                    // matched loses its version id, version name and
                                                                    // year published. After a network error, that means
                                                                    // every copy.
                                                                    for (GameCopy c : currentGame.getCopies()) {
                                                                        if (!versionsAccountedFor.contains(c.getBggVersionId())) {
                                                                            c.setBggVersionId(null);
                                                                            c.setVersionName(null);
                                                                            c.setYearPublished(null);
                                                                        }
                                                                    }
                                                                    checkForExistingGamesAndSelectScrapedGame(itemHolder, game);
                                                                }
                                                            })
                                                    .setNegativeButton(R.string.alert_cancel_button, null)
                                                    .create().show();
                                        }
                                    }
                                });
                                // completion result handled, other accepting handled on completion of alert
                                return;
                            }
                        }
                    }
                }
                // Reached when no relinking checks apply, or when no copy has a specific version
                // to verify.
                checkForExistingGamesAndSelectScrapedGame(itemHolder, game);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ITEM: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_bgg_game, parent, false);
                return new ItemViewHolder(view);
            }
            default:
                // Only TYPE_ITEM exists, so any other view type is rejected here.
                throw new RuntimeException("there is not type that matches the type " + viewType + "");
        }
    }

    /**
     * Replaces the results and redraws all rows. aMessage is kept, so an empty list still shows
     * the last message.
     */
    public void setGames(List<BGGGame> games) {
        mGames = games;
        this.notifyDataSetChanged();
    }

    /**
     * Holds the views of the fragment_bgg_game layout for a single row, whether it is the
     * placeholder or a result.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mGameName;
        public final TextView mYear;
        public final TextView mBGGStatus;
        public final ProgressBar mSearchProgress;
        public final ProgressBar mDetailProgress;
        public final TextView mErrorLabel;
        public final ImageButton mDetailButton;
        public final ImageView mGameImage;
        public final ImageView mInCollectionView;
        public final ImageView mCheckmark;
        public Play mItem;

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
            mGameName = (TextView) view.findViewById(R.id.gameName);
            mYear = (TextView) view.findViewById(R.id.year);
            mBGGStatus = (TextView) view.findViewById(R.id.versionIdentifier);
            mSearchProgress = (ProgressBar) view.findViewById(R.id.searchingProgress);
            mDetailProgress = (ProgressBar) view.findViewById(R.id.detailProgress);
            mErrorLabel = (TextView) view.findViewById(R.id.errorLabel);
            // The detail button is the ImageButton with id checkmarkView, which is separate from
            // mCheckmark below.
            mDetailButton = (ImageButton) view.findViewById(R.id.checkmarkView);
            mGameImage = (ImageView) view.findViewById(R.id.gameImage);
            mInCollectionView = (ImageView) view.findViewById(R.id.inCollectionView);
            mCheckmark = (ImageView) view.findViewById(R.id.checkmark);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mGameName.getText() + "'";
        }
    }

}
