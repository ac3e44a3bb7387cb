/*
 * Static helpers that the collection fragments use to show one game's copies and to add, edit,
 * delete and refresh them. display wires the header, the empty-list "add" row, both add controls,
 * the RecyclerView adapter and the swipe actions; swiping right or tapping add ends in the same
 * push of GameCopyEditFragment. The copy being edited reaches that editor through the
 * EditActivity's edit object, and checkDeletedGameCopy reads it back afterwards to drop a copy
 * whose game was cleared. The copies list passed in is shared and changed in place by adding,
 * deleting and that check.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyCollectionRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;

/**
 * Helper class to ease 'sharing' a tiny bit of code functionality between CollectionEditFragment
 * and CollectionNavFragment
 */

public class CollectionFragmentHelper {

    /**
     * Implemented by a fragment that holds a pending BGG collection item; addCopyToCollection
     * fills the next new copy from it and then clears it.
     */
    interface CollectionFragmentInterface {
        BGGCollectionItem getFirstStatelessCollectionItem();
        void setFirstStatelessCollectionItem(BGGCollectionItem item);
    }

    /**
     * Builds a new copy of the game stamped with the current time, fills it from any pending
     * collection item, appends it to copies, marks the activity dirty and opens the copy in the
     * editor. The copy is in the list before editing starts, so if the editor deletes it,
     * checkDeletedGameCopy has to take it out again.
     */
    static void addCopyToCollection(final Game game, final List<GameCopy> copies, final Activity activity, final NavFragment navFragment) {
        GameCopy copy = new GameCopy();
        copy.setGame(game);
        copy.setGameName(game.getName());
        copy.setModificationDateTime(new Date());

        BGGCollectionItem collectionItem = null;
        // The cast in the clearing step below is only reached when collectionItem is non-null,
        // which can only happen after this instanceof check succeeded.
        if (navFragment instanceof CollectionFragmentInterface) {
            collectionItem = ((CollectionFragmentInterface) navFragment).getFirstStatelessCollectionItem();
        }
        if (collectionItem != null) {
            copy.setBggCollectionId(collectionItem.getCollectionId());
            copy.copyBasicInfoFromCollectionItem(collectionItem);
            copy.copyPrivateDetailsFromCollectionItem(collectionItem,false, false);
            ((CollectionFragmentInterface) navFragment).setFirstStatelessCollectionItem(null); // map only once
        }

        // Adding before the push means the caller's list already holds the copy when the editor
        // returns and display redraws.
        copies.add(copy);
        setDirty(activity);
        // GameCopyEditFragment is built with no arguments, so the copy is handed over only through
        // this edit object, set before the push.
        if (activity instanceof EditActivity) {
            ((EditActivity) activity).setEditObject(copy);
        }
        navFragment.pushViewController(new GameCopyEditFragment(), true, true, false, null, false);
    }

    /**
     * Runs when a collection fragment resumes. A GameCopy edit object whose game is null counts as
     * deleted and is removed from gameCopies by list equality. If the activity is not an
     * EditActivity, the edit object is not a GameCopy, or the game is still set, the list is left
     * as it is.
     */
    static void checkDeletedGameCopy(Activity activity, MyCollectionRecyclerViewAdapter mAdapter, List<GameCopy> gameCopies) {
        if (activity instanceof EditActivity) {
            EditActivity editActivity = (EditActivity) activity;
            final Object editObject = editActivity.getEditObject();
            if (editObject instanceof GameCopy) {
                GameCopy copy = (GameCopy) editActivity.getEditObject();
                if (copy.getGame() == null) {
                    // deleted
                    gameCopies.remove(copy);
                }
            }
        }
    }

    private static void setDirty(Activity activity) {
        if (activity instanceof EditActivity) {
            ((EditActivity) activity).setDirty();
        }
    }

    /**
     * Opens an existing copy in the editor, unless it cannot be edited yet. Editing is blocked
     * only when all four hold: the copy has a BGG collection id, that id is above 0, private
     * details are still unloaded, and sync is enabled. For example, a copy with id 0, or any copy
     * while sync is off, goes straight to the editor. When blocked, an alert is shown and the edit
     * object is left unchanged.
     */
    public static void editGameCopy(final GameCopy copy, final Activity activity, final NavFragment navFragment) {
        BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
        if (copy.getBggCollectionId() != null && copy.getBggCollectionId() > 0 && copy.hasUnloadedPrivateDetails() && syncer.isSyncEnabled()) {
            // Not possible to edit: private details not loaded yet

            AppUtils.displayAlert(activity,
                    activity.getString(R.string.alert_private_detail_not_loaded_title),
                    activity.getString(R.string.alert_private_detail_not_loaded_text),
                    activity.getString(R.string.alert_cancel_button), null);

            return;
        }
        if (activity instanceof EditActivity) {
            ((EditActivity) activity).setEditObject(copy);
        }
        navFragment.pushViewController(new GameCopyEditFragment(), true, true, false, null, false);
    }

    /**
     * Draws the copies screen and returns the adapter, creating one on first use. Callers must
     * keep the return value and pass it back, as CollectionNavFragment does in onResume. If mGame
     * or parentView is null, nothing is touched and the given adapter is returned.
     */
    static MyCollectionRecyclerViewAdapter display(final View parentView,
                                            final Game mGame,
                                            MyCollectionRecyclerViewAdapter mAdapter,
                                            final List<GameCopy> gameCopies,
                                            final Activity activity,
                                            final NavFragment navFragment) {
        if (mGame != null && parentView != null) {

            // header
            final TextView headerLabel = parentView.findViewById(R.id.headerLabel);
            // The game name is formatted into the header string, and the whole result is
            // upper-cased.
            final String labelText = String.format(activity.getString(R.string.copies_of_x_header), mGame.getName()).toUpperCase();
            headerLabel.setText(labelText);

            final View bigAddCopyButtonRow = parentView.findViewById(R.id.noCopiesInCollectionRow);
            // The large add row shows only for an empty list; the delete handler calls display
            // again so this is re-evaluated after the last copy is removed.
            if (gameCopies.size() == 0) {
                bigAddCopyButtonRow.setVisibility(View.VISIBLE);
            } else {
                bigAddCopyButtonRow.setVisibility(View.GONE);
            }

            // The whole add row and its button both lead to addCopyToCollection with the same
            // arguments.
            parentView.findViewById(R.id.addCopyToCollectionRow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCopyToCollection(mGame, gameCopies, activity, navFragment);
                }
            });

            Button addButton = parentView.findViewById(R.id.addCopyToCollectionButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCopyToCollection(mGame, gameCopies, activity, navFragment);
                }
            });

            final RecyclerView recyclerView = parentView.findViewById(R.id.gameCopyList);
            // On the first call the layout manager and adapter are created. On later calls the
            // adapter is reused and reattached only if this RecyclerView has none, such as after
            // the view was recreated. It is then given the current list.
            if (mAdapter == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
                mAdapter = new MyCollectionRecyclerViewAdapter(activity, navFragment, gameCopies);
                recyclerView.setAdapter(mAdapter);
            } else {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
                    recyclerView.setAdapter(mAdapter);
                }
                mAdapter.setData(gameCopies);
            }
            final MyCollectionRecyclerViewAdapter finalAdapter = mAdapter;
            // Every row can be swiped: left asks to delete the copy, right opens it for editing.
            AppUtils.SwipeActionListener swipeActionListener = new AppUtils.SwipeActionListener() {
                @Override
                public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                    return true;
                }

                @Override
                public void swipedLeft(int position) {
                    final GameCopy gameCopy = finalAdapter.getItemAtIndex(position);
                    String alertText = activity.getString(R.string.alert_delete_game_copy_prompt);

                    // The prompt depends on the copy. A local copy gets the generic text. A
                    // BGG-linked copy with the EnableRatings preference on gets the "including
                    // details" text. Otherwise it gets the BGG text plus a line chosen by whether
                    // the "Rating" metadata is a non-empty string.
                    if (gameCopy.getBggCollectionId() != null && gameCopy.getBggCollectionId() > 0) {
                        // Part of BGG collection
                        if (AppUtils.getSharedPreferenceBool(activity, "EnableRatings", false)) {
                            alertText = activity.getString(R.string.alert_delete_game_copy_from_bgg_as_well_including_details);
                        } else {
                            alertText = activity.getString(R.string.alert_delete_game_copy_from_bgg_as_well) + "\n\n";
                            Object ratingFromMeta = AppUtils.valueForKeyInMetaData("Rating", gameCopy.getMetaData());
                            if (ratingFromMeta instanceof String && ((String) ratingFromMeta).length() > 0) {
                                alertText += activity.getString(R.string.alert_only_rating_will_remain_on_bgg);
                            } else {
                                alertText += activity.getString(R.string.alert_empty_item_will_remain_on_bgg);
                            }
                        }
                    }

                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.alert_delete_game_copy_title))
                            .setMessage(alertText)
                            .setPositiveButton(AppUtils.warningText(activity.getString(R.string.alert_delete_button)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After confirming, the copy is removed and the adapter
                                    // refreshed, and both the activity and a
                                    // CollectionEditFragment are marked dirty.
                                    gameCopies.remove(gameCopy);
                                    finalAdapter.setData(gameCopies);
                                    if (activity instanceof EditActivity) {
                                        ((EditActivity) activity).setDirty();
                                    }
                                    if (navFragment instanceof CollectionEditFragment) {
                                        ((CollectionEditFragment) navFragment).setDirty(true);
                                    }
                                    // In case all copies deleted, and we move to big button view
                                    display(parentView, mGame, finalAdapter, gameCopies, activity, navFragment);
                                }
                            })
                            .setNeutralButton(activity.getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The swipe has already moved the row off screen, so
                                    // cancelling or dismissing the dialog notifies the adapter to
                                    // redraw it in place.
                                    finalAdapter.notifyDataSetChanged();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finalAdapter.notifyDataSetChanged();
                                }
                            })
                            .create().show();
                }

                @Override
                public void swipedRight(int position) {
                    GameCopy copy = finalAdapter.getItemAtIndex(position);
                    editGameCopy(copy, activity, navFragment);
                }
            };

            // Hooks the listener to the list, using delete colour and icon for left swipes and
            // edit colour and icon for right swipes.
            AppUtils.addSwipeListenerToRecyclerView(activity, recyclerView, 0f, R.color.swipe_delete_background, R.drawable.ic_delete_white, R.color.swipe_edit_background, R.drawable.ic_edit_white, swipeActionListener, null);

        }

        return mAdapter;
    }

    /**
     * Receives true only when private details were actually loaded, so the caller knows to refresh
     * its list.
     */
    interface UpdateUnloadedPrivateDetailsHandler {
        void completion(boolean changed);
    }

    /**
     * Loads missing private BGG details for the given copies. With sync disabled, the handler gets
     * false at once. Otherwise the syncer's result is mapped: success with updated details gives
     * true, success without changes gives false, and failure gives false followed by an alert.
     */
    static void updateUnloadedPrivateDetails(final Activity activity, final List<GameCopy> gameCopies, final UpdateUnloadedPrivateDetailsHandler handler) {
        BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
        if (syncer.isSyncEnabled()) {
            syncer.updateUnloadedPrivateDetailsForGameForCopies(gameCopies, new BGGCollectionSyncer.SuccessHandler() {
                @Override
                public void completion(boolean success, boolean detailsUpdated) {
                    if (success) {
                        if (detailsUpdated) {
                            // Details loaded: prompt an update of the table
                            handler.completion(true);
                        } else {
                            handler.completion(false);
                        }
                    } else {
                        // Loading failed
                        handler.completion(false);

                        // Display warning
                        AppUtils.displayAlert(activity,
                                activity.getString(R.string.alert_details_not_loaded_title),
                                activity.getString(R.string.alert_details_not_loaded_text),
                                activity.getString(R.string.alert_OK),
                                null);

                    }
                }
            });
        } else {
            handler.completion(false);
        }
    }
}
