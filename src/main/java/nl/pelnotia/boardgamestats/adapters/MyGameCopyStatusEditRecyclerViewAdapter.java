/*
 * Shows one editable row per game copy in a collection popup, where each row toggles collection
 * statuses such as owned, wishlist or for trade. When the copy list is empty, a single placeholder
 * row is shown instead. The first status tap on that row creates a new copy for the game, appends
 * it to the shared list and, if the fragment has a first stateless collection item, fills the copy
 * from it. Every change takes the same path: find or create the copy for the row, change its
 * status, stamp the modification time, report it to the owning fragment, and rebind all rows. The
 * wishlist row switches between a plain toggle and an active form that opens a popup for choosing
 * the wishlist level.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.fragments.QuickCollectionPopupFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

/**
 * Adapter for showing game copies and their statuses.
 */
public class MyGameCopyStatusEditRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list object passed in by the caller, stored by reference. Copies created by
     * copyForPosition are appended to this same object, so the caller sees them too, and
     * setGameCopies swaps it out entirely.
     */
    private List<GameCopy> gameCopies;
    private final Activity mActivity;
    /**
     * Stored by the constructor but not read by any method shown here; all updates go through
     * mFragment instead.
     */
    private final QuickCollectionPopupFragment.OnGameCopyStatusEditFragmentInteractionListener mListener;
    /**
     * The game whose gameForCopies() result becomes the game and name of any copy created from the
     * placeholder row.
     */
    private final Game mGame;
    /**
     * The owning fragment. It supplies the pending stateless collection item and the set of
     * changed copies, receives every updated copy, and opens the editor for a copy.
     */
    private final QuickCollectionPopupFragment mFragment;
    /**
     * When above zero, every real copy row is drawn as a bulk-edit header ("editing 1 game" or
     * "editing N games") with no image, edit button or rating.
     */
    private final int editingCopyCount;
    /**
     * Read once at construction from the "EnableRatings" shared preference, defaulting to false. A
     * later change to the preference only takes effect when a new adapter is built.
     */
    private boolean enableRatings;

    public MyGameCopyStatusEditRecyclerViewAdapter(Activity activity, Game game,
                                                   List<GameCopy> myGameCopies,
                                                   int gameCopyCount,
                                                   QuickCollectionPopupFragment.OnGameCopyStatusEditFragmentInteractionListener listener,
                                                   QuickCollectionPopupFragment fragment) {
        mActivity = activity;
        mListener = listener;
        mGame = game;
        gameCopies = myGameCopies;
        mFragment = fragment;
        editingCopyCount = gameCopyCount;
        this.enableRatings = AppUtils.getSharedPreferenceBool(activity, "EnableRatings", false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself. Every row uses
        // this one layout, matching the constant view type.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_game_copy_status_edit, parent, false);
        return new GameCopyStatusEditViewHolder(view);
    }

    /**
     * Returns the copy at position. If getItem yields null, which happens only when the list is
     * empty, it builds a new copy for mGame and appends it. For example, with an empty list a tap
     * at position 0 creates a copy and adds it, so the list size becomes 1, getItemCount stays 1,
     * and position 0 now maps to the new copy.
     */
    private GameCopy copyForPosition(int position) {
        GameCopy gameCopy = getItem(position);
        if (null == gameCopy) {
            gameCopy = new GameCopy();
            gameCopy.setGame(mGame.gameForCopies());
            gameCopy.setGameName(mGame.gameForCopies().getName());
            // New copies start with the current time as their modification time; handleCopyUpdate
            // stamps it again after the change.
            gameCopy.setModificationDateTime(new Date());


            // The fragment's first stateless collection item is used for at most one new copy. It
            // supplies the collection id, basic info and private details, and is then cleared on
            // the fragment, so a later new copy starts without it.
            if (null != mFragment.getFirstStatelessCollectionItem()) {
                gameCopy.setBggCollectionId(mFragment.getFirstStatelessCollectionItem().getCollectionId());
                gameCopy.copyBasicInfoFromCollectionItem(mFragment.getFirstStatelessCollectionItem());
                gameCopy.copyPrivateDetailsFromCollectionItem(mFragment.getFirstStatelessCollectionItem(), false, false);
                mFragment.setFirstStatelessCollectionItem(null);
            }

            // Appending here is what turns the placeholder row into a real copy row on the next
            // bind.
            gameCopies.add(gameCopy);
        }
        return gameCopy;
    }

    /**
     * Shared finishing step for every status change. A null copy is ignored. Otherwise the copy
     * gets a fresh modification time, is passed to the fragment, and every row is rebound.
     */
    private void handleCopyUpdate(GameCopy gameCopy) {
        if (null == gameCopy) return;

        gameCopy.setModificationDateTime(new Date());
        mFragment.gameCopyUpdated(gameCopy);
        // A full rebind is used rather than a per-item refresh, so rows that depend on fragment
        // state, such as the edit-button visibility driven by changedGameCopies, also update.
        notifyDataSetChanged();
    }

    /**
     * Sets the selected wishlist status at the given position.
     *
     * @param wishlistStatus The status to set.
     * @param position       The index to use for getting the copy in the list.
     */
    private void setWishlistStatus(CollectionStatus.CollectionWishlistStatus wishlistStatus, int position) {
        // May create the copy, so choosing a wishlist level on the placeholder row also adds a
        // first copy.
        GameCopy copy = copyForPosition(position);
        // The chosen enum value is converted through wishlistStatusForIdentifier before it is
        // stored on the copy.
        copy.setWishlistStatus(CollectionStatus.wishlistStatusForIdentifier(wishlistStatus));
        handleCopyUpdate(copy);
    }

    /**
     * Shows a popup with the wishlist status for the position and status given.
     *
     * @param view     The view to use.
     * @param status   The status to use.
     * @param position The index to use for getting the copy in the list.
     */
    private void showWishlistStatusPopup(View view, final CollectionStatus status, final int position) {
        PopupMenu popup = new PopupMenu(mActivity, view);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.wishlist_status_menu, popup.getMenu());
        // Makes the items in the default group checkable and exclusive, so at most one checkmark
        // shows.
        popup.getMenu().setGroupCheckable(Menu.NONE, true, true);

        // The status passed in is the one captured when the row was bound, so the checkmark
        // reflects that bind. The loop below checks only the item that matches one of the five
        // levels; any other value leaves all items unchecked.
        CollectionStatus.CollectionWishlistStatus wishlistStatus = status.wishlistStatusIdentifier();

        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem menu = popup.getMenu().getItem(i);
            if (menu.getItemId() == R.id.menu_wishlist_must && wishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistMustHave) {
                menu.setChecked(true);
            }
            if (menu.getItemId() == R.id.menu_wishlist_love && wishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistLoveToHave) {
                menu.setChecked(true);
            }
            if (menu.getItemId() == R.id.menu_wishlist_like && wishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave) {
                menu.setChecked(true);
            }
            if (menu.getItemId() == R.id.menu_wishlist_think && wishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistThinkingAboutIt) {
                menu.setChecked(true);
            }
            if (menu.getItemId() == R.id.menu_wishlist_dont && wishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistDontBuyThis) {
                menu.setChecked(true);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem itemClicked) {
                // "None" flips the wishlist flag through toggleStatus. This popup only opens from
                // the active wishlist row, so the flag is set at that point. selectedStatus then
                // stays null, so no level is written.
                if (itemClicked.getItemId() == R.id.menu_wishlist_none) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusWishlist, position, view);
                }

                // Maps the tapped menu id to a wishlist level. An id outside these five leaves it
                // null and nothing is stored.
                CollectionStatus.CollectionWishlistStatus selectedStatus = null;
                if (itemClicked.getItemId() == R.id.menu_wishlist_must) {
                    selectedStatus = CollectionStatus.CollectionWishlistStatus.wishlistMustHave;
                }
                if (itemClicked.getItemId() == R.id.menu_wishlist_love) {
                    selectedStatus = CollectionStatus.CollectionWishlistStatus.wishlistLoveToHave;
                }
                if (itemClicked.getItemId() == R.id.menu_wishlist_like) {
                    selectedStatus = CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave;
                }
                if (itemClicked.getItemId() == R.id.menu_wishlist_think) {
                    selectedStatus = CollectionStatus.CollectionWishlistStatus.wishlistThinkingAboutIt;
                }
                if (itemClicked.getItemId() == R.id.menu_wishlist_dont) {
                    selectedStatus = CollectionStatus.CollectionWishlistStatus.wishlistDontBuyThis;
                }
                if (null != selectedStatus) {
                    setWishlistStatus(selectedStatus, position);
                }
                // The click is always reported as handled, whatever item was chosen.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Toggle the status at the given index.
     *
     * @param type     The status type to toggle.
     * @param position The index to use for getting the copy in the list.
     */
    private void toggleStatus(CollectionStatus.CollectionStatusType type, int position, View view) {
        // Haptic feedback fires before the change, including on the placeholder row where a new
        // copy is about to be created.
        AppUtils.provideHapticFeedback(view, false);

        GameCopy copy = copyForPosition(position);
        // Flips only the given status type: a type that is currently set is cleared, and one that
        // is not set is turned on.
        copy.setCollectionStatus(type, !copy.getCollectionStatus().hasStatus(type));
        handleCopyUpdate(copy);
    }

    /**
     * Resets every part of the recycled row on each bind so no state from an earlier copy remains.
     * Each click listener captures this row's position and, through copyForPosition, finds or
     * creates the copy when tapped.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
        if (h instanceof GameCopyStatusEditViewHolder) {
            final GameCopyStatusEditViewHolder holder = (GameCopyStatusEditViewHolder) h;
            final GameCopy gameCopy = getItem(position);
            holder.mItem = gameCopy;
            // The placeholder row uses an empty CollectionStatus so the status icons below can
            // still be drawn.
            CollectionStatus collectionStatus = gameCopy == null ? new CollectionStatus() : gameCopy.getCollectionStatus();

            // Hidden first and shown again only for a real copy outside bulk-edit mode with
            // ratings enabled, so a recycled row never keeps a stale rating.
            holder.hexRating.setVisibility(View.GONE);

            // Placeholder row for an empty list: it explains that setting any status will add the
            // first copy.
            if (null == gameCopy) {
                holder.imageView.setVisibility(View.GONE);
                holder.gameName.setText(mActivity.getString(R.string.no_copies_in_collection));
                holder.versionName.setText(mActivity.getString(R.string.set_a_status_to_add_a_first_copy));
                holder.imageView.setImageDrawable(null);
                holder.editButton.setVisibility(View.GONE);
            } else {
                // Bulk-edit mode. A shared header replaces the copy's own name, image, edit button
                // and rating.
                if (editingCopyCount > 0) {
                    holder.imageView.setVisibility(View.GONE);
                    holder.imageView.setImageDrawable(null);
                    holder.editButton.setVisibility(View.GONE);
                    // One copy uses the singular string. Otherwise the count is formatted into the
                    // plural string; for example, 3 gives the editing_n_games text filled with 3.
                    holder.gameName.setText(editingCopyCount == 1 ? mActivity.getString(R.string.editing_1_game) :
                            String.format(mActivity.getString(R.string.editing_n_games), editingCopyCount));
                    holder.versionName.setText(mActivity.getString(R.string.only_your_changes_will_be_saved));
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                    // Falls back to the linked game's name when the copy has no name of its own.
                    holder.gameName.setText(AppUtils.isEmpty(gameCopy.getGameName()) ? gameCopy.getGame().getName() : gameCopy.getGameName());
                    holder.versionName.setText(gameCopy.getVersionName());

                    // While no copy has changed, every row shows its edit button. Once any copy
                    // has changed, only the changed copies keep it.
                    Set<GameCopy> copies = mFragment.changedGameCopies();
                    if (copies.size() > 0 && !copies.contains(gameCopy)) {
                        holder.editButton.setVisibility(View.GONE);
                    } else {
                        holder.editButton.setVisibility(View.VISIBLE);
                    }

                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFragment.editGameCopy(gameCopy);
                        }
                    });
                    // Loads the copy's image into the row at size 80; the remaining arguments are
                    // left to the images handler.
                    AppUtils.getBgsImagesHandler(mActivity).displayImageForGameCopy(gameCopy, holder.imageView, 80, null);

                    View hexRating = holder.hexRating;
                    if (enableRatings) {
                        hexRating.setVisibility(View.VISIBLE);
                        BigDecimal myRating = gameCopy.myRating();
                        AppUtils.displayRating(mActivity, hexRating, myRating, true, false, null, false, false);
                    }

                }

            }

            // The seven plain status rows all follow one pattern: tapping a row flips that status
            // type for this row's copy.
            holder.statusItemOwned.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusOwned, position, v);
                }
            });
            holder.statusItemPrevOwned.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusPreviouslyOwned, position, v);
                }
            });
            holder.statusItemWantToPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusWantToPlay, position, v);
                }
            });
            holder.statusItemWantToBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusWantToBuy, position, v);
                }
            });
            holder.statusItemPreordered.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusPreordered, position, v);
                }
            });
            holder.statusItemWantInTrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusWantInTrade, position, v);
                }
            });

            // Hides the view with id bottomLine inside the for-trade row.
            holder.statusItemForTrade.findViewById(R.id.bottomLine).setVisibility(View.GONE);
            holder.statusItemForTrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatus(CollectionStatus.CollectionStatusType.statusForTrade, position, v);
                }
            });

            // Labels come from the status type alone. The icons below come from the row's
            // CollectionStatus, so they can differ per copy.
            holder.statusTextOwned.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusOwned));
            holder.statusTextPrevOwned.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreviouslyOwned));
            holder.statusTextWantToPlay.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToPlay));
            holder.statusTextWantToBuy.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToBuy));
            holder.statusTextPreordered.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreordered));
            holder.statusTextWantInTrade.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantInTrade));
            holder.statusTextForTrade.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusForTrade));

            holder.statusImageOwned.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusOwned));
            holder.statusImagePrevOwned.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreviouslyOwned));
            holder.statusImageWantToPlay.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToPlay));
            holder.statusImageWantToBuy.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToBuy));
            holder.statusImagePreordered.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreordered));
            holder.statusImageWantInTrade.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantInTrade));
            holder.statusImageForTrade.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusForTrade));

            // An icon is dimmed to half opacity only when its getter returns null. Any non-null
            // value gets full opacity.
            holder.statusImageOwned.setAlpha(null == collectionStatus.hasStatusOwned() ? 0.5f : 1f);
            holder.statusImagePrevOwned.setAlpha(null == collectionStatus.hasStatusPreviouslyOwned() ? 0.5f : 1f);
            holder.statusImageWantToPlay.setAlpha(null == collectionStatus.hasStatusWantToPlay() ? 0.5f : 1f);
            holder.statusImageWantToBuy.setAlpha(null == collectionStatus.hasStatusWantToBuy() ? 0.5f : 1f);
            holder.statusImagePreordered.setAlpha(null == collectionStatus.hasStatusPreordered() ? 0.5f : 1f);
            holder.statusImageWantInTrade.setAlpha(null == collectionStatus.hasStatusWantInTrade() ? 0.5f : 1f);
            holder.statusImageForTrade.setAlpha(null == collectionStatus.hasStatusForTrade() ? 0.5f : 1f);

            // The wishlist has two alternative rows. The active form is used only when
            // hasStatusWishlist is non-null and true; the plain form covers both null and false.
            if (null != collectionStatus.hasStatusWishlist() && collectionStatus.hasStatusWishlist()) {
                holder.statusItemWishlist.setVisibility(View.GONE);
                holder.statusItemWishlistActive.setVisibility(View.VISIBLE);

                // Captured for the popup so it can mark the current wishlist level as checked.
                final CollectionStatus status = collectionStatus;
                // Tapping anywhere on the active row opens the level popup.
                holder.statusItemWishlistActive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWishlistStatusPopup(v, status, position);
                    }
                });
                // The icon inside the active row has its own listener, so tapping it turns the
                // wishlist off directly instead of opening the popup.
                ImageView img = holder.statusItemWishlistActive.findViewById(R.id.statusImage);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleStatus(CollectionStatus.CollectionStatusType.statusWishlist, position, v);
                    }
                });

                holder.statusTextWishlistActive.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWishlist));
                holder.statusImageWishlistActive.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWishlist));

                // Shows the current wishlist level next to the active label.
                holder.statusTextWishlistStatus.setText(CollectionStatus.stringForWishlistStatus(mActivity, collectionStatus.wishlistStatusIdentifier()));

                // Inside this branch hasStatusWishlist is known to be non-null, so the active icon
                // is always at full opacity.
                holder.statusImageWishlistActive.setAlpha(null != collectionStatus.hasStatusWishlist() ? 1f : 0.5f);
            } else {
                holder.statusItemWishlistActive.setVisibility(View.GONE);
                holder.statusItemWishlist.setVisibility(View.VISIBLE);
                // Hides the view with id bottomLine inside the plain wishlist row, the same
                // treatment the for-trade row gets.
                holder.statusItemWishlist.findViewById(R.id.bottomLine).setVisibility(View.GONE);

                // In the plain form, one tap sets the wishlist flag; the level is chosen later
                // from the active row's popup.
                holder.statusItemWishlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleStatus(CollectionStatus.CollectionStatusType.statusWishlist, position, v);
                    }
                });

                holder.statusTextWishlist.setText(CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWishlist));
                holder.statusImageWishlist.setImageResource(collectionStatus.imageIdForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWishlist));

                // Here hasStatusWishlist is null or false. The icon dims only for null, matching
                // the rule used for the other statuses.
                holder.statusImageWishlist.setAlpha(null != collectionStatus.hasStatusWishlist() ? 1f : 0.5f);

            }
        }
    }

    /**
     * Only one view type exists, so every row, including the placeholder, uses
     * GameCopyStatusEditViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one item, so the placeholder row for adding a first copy is
        // drawn.
        if (gameCopies.size() == 0) {
            return 1;
        }

        return gameCopies.size();
    }

    /**
     * Retrieves the game copy at the given position.
     *
     * @param position The position for the copy.
     * @return The game copy for the given position, or null if there are no copies.
     */
    public GameCopy getItem(int position) {
        // For any position on an empty list this returns null, which marks the placeholder row.
        // Otherwise position must fall within the list's bounds.
        if (gameCopies.size() == 0) {
            return null;
        }
        return gameCopies.get(position);
    }

    /**
     * Replaces the backing list reference and rebinds every row. Later placeholder taps append to
     * the new list.
     */
    public void setGameCopies(List<GameCopy> myCopies) {
        gameCopies = myCopies;
        this.notifyDataSetChanged();
    }

    /**
     * Caches every view of one row so binding only sets values on them. Each status row is a group
     * holding the same child ids, statusText and statusImage, so each lookup is made within its
     * own group.
     */
    public class GameCopyStatusEditViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView imageView;
        final TextView gameName;
        final TextView versionName;
        final ImageView editButton;

        /**
         * Not final, unlike the other fields, but only assigned in the constructor.
         */
        ViewGroup statusItemOwned;
        ViewGroup statusItemPrevOwned;
        ViewGroup statusItemWantToPlay;
        ViewGroup statusItemWishlist;
        /**
         * The active wishlist row, shown instead of statusItemWishlist when the wishlist flag is
         * true. It has an extra level label and a details image.
         */
        ViewGroup statusItemWishlistActive;
        ViewGroup statusItemWantToBuy;
        ViewGroup statusItemPreordered;
        ViewGroup statusItemWantInTrade;
        ViewGroup statusItemForTrade;

        final TextView statusTextOwned;
        final TextView statusTextPrevOwned;
        final TextView statusTextWantToPlay;
        final TextView statusTextWishlist;
        final TextView statusTextWishlistActive;
        final TextView statusTextWishlistStatus;
        final TextView statusTextWantToBuy;
        final TextView statusTextPreordered;
        final TextView statusTextWantInTrade;
        final TextView statusTextForTrade;

        final ImageView statusImageOwned;
        final ImageView statusImagePrevOwned;
        final ImageView statusImageWantToPlay;
        final ImageView statusImageWishlist;
        final ImageView statusImageWishlistActive;
        final ImageView detailsImageWishlist;
        final ImageView statusImageWantToBuy;
        final ImageView statusImagePreordered;
        final ImageView statusImageWantInTrade;
        final ImageView statusImageForTrade;
        final View hexRating;

        /**
         * The copy last bound to this row, or null for the placeholder row. The adapter sets it on
         * each bind.
         */
        GameCopy mItem;

        /**
         * The status groups are looked up before their children, because the text and image
         * lookups below search within each group.
         */
        public GameCopyStatusEditViewHolder(View view) {
            super(view);
            mView = view;
            imageView = view.findViewById(R.id.gameImage);
            gameName = view.findViewById(R.id.gameName);
            versionName = view.findViewById(R.id.versionName);
            editButton = view.findViewById(R.id.editImageView);

            statusItemOwned = view.findViewById(R.id.statusItemOwned);
            statusItemPrevOwned = view.findViewById(R.id.statusItemPrevOwned);
            statusItemWantToPlay = view.findViewById(R.id.statusItemWantToPlay);
            statusItemWishlist = view.findViewById(R.id.statusItemWishlist);
            statusItemWishlistActive = view.findViewById(R.id.statusItemWishlistActive);
            statusItemWantToBuy = view.findViewById(R.id.statusItemWantToBuy);
            statusItemPreordered = view.findViewById(R.id.statusItemPreordered);
            statusItemWantInTrade = view.findViewById(R.id.statusItemWantInTrade);
            statusItemForTrade = view.findViewById(R.id.statusItemForTrade);

            statusTextOwned = statusItemOwned.findViewById(R.id.statusText);
            statusTextPrevOwned = statusItemPrevOwned.findViewById(R.id.statusText);
            statusTextWantToPlay = statusItemWantToPlay.findViewById(R.id.statusText);
            statusTextWishlist = statusItemWishlist.findViewById(R.id.statusText);
            statusTextWishlistActive = statusItemWishlistActive.findViewById(R.id.statusText);
            // Only the active wishlist row has this label, which shows the chosen wishlist level.
            statusTextWishlistStatus = statusItemWishlistActive.findViewById(R.id.wishlistStatusText);
            statusTextWantToBuy = statusItemWantToBuy.findViewById(R.id.statusText);
            statusTextPreordered = statusItemPreordered.findViewById(R.id.statusText);
            statusTextWantInTrade = statusItemWantInTrade.findViewById(R.id.statusText);
            statusTextForTrade = statusItemForTrade.findViewById(R.id.statusText);

            statusImageOwned = statusItemOwned.findViewById(R.id.statusImage);
            statusImagePrevOwned = statusItemPrevOwned.findViewById(R.id.statusImage);
            statusImageWantToPlay = statusItemWantToPlay.findViewById(R.id.statusImage);
            statusImageWishlist = statusItemWishlist.findViewById(R.id.statusImage);
            statusImageWishlistActive = statusItemWishlistActive.findViewById(R.id.statusImage);
            // Looked up from the active wishlist row but not used by the binding code shown here.
            detailsImageWishlist = statusItemWishlistActive.findViewById(R.id.detailsImage);
            statusImageWantToBuy = statusItemWantToBuy.findViewById(R.id.statusImage);
            statusImagePreordered = statusItemPreordered.findViewById(R.id.statusImage);
            statusImageWantInTrade = statusItemWantInTrade.findViewById(R.id.statusImage);
            statusImageForTrade = statusItemForTrade.findViewById(R.id.statusImage);

            // Looked up from the whole row because the rating view is not inside any status group.
            hexRating = mView.findViewById(R.id.hexRating);
        }

        /**
         * Adds the bound name text to the default description, which helps identify a row in logs.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + gameName.getText() + "'";
        }
    }
}
