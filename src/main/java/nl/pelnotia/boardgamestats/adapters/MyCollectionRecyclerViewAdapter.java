/*
 * Shows game copies as cards in a RecyclerView: name, version, an optional rating hex, collection
 * status, a thumbnail and a stack of extra rows built from the copy's metadata. onBindViewHolder
 * refills a recycled holder each time, rebuilding the extra rows and resetting version styling and
 * hex visibility. Tapping a card hands the copy to CollectionFragmentHelper for editing. Tapping
 * the hex opens RatingDropdownFragment and records that hex and copy in fields. onSetRating later
 * reads those fields to redraw the hex and store the rating, so it acts only after such a tap.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.fragments.CollectionFragmentHelper;
import nl.pelnotia.boardgamestats.fragments.EditFragment;
import nl.pelnotia.boardgamestats.fragments.NavFragment;
import nl.pelnotia.boardgamestats.fragments.RatingDropdownFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

/**
 * {@link RecyclerView.Adapter} that can display a {@link GameCopy}.
 */
public class MyCollectionRecyclerViewAdapter
extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parses stored acquisition and inventory dates, which are kept as year-month-day text; the
     * fixed US locale keeps parsing independent of the device's locale settings.
     */
    private DateFormat bggDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Formats the parsed dates for display in the device's default locale and medium style, so the
     * shown text differs from the stored form.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    private final Activity mActivity;

    private List<GameCopy> gameCopies;

    /**
     * The only view type: getItemViewType returns it for every position and onCreateViewHolder
     * throws for anything else.
     */
    private static final int TYPE_GAME_COPY = 0;

    /**
     * Read only in the constructor from the EnableRatings shared preference, defaulting to false;
     * it decides whether each bound row shows the rating hex and reacts to taps on it.
     */
    private boolean enableRatings;

    /**
     * Hex view of the row whose rating was last tapped; null until the first tap, and read by
     * onSetRating to redraw that hex with the new value.
     */
    private View activeRatingHex;

    /**
     * Copy belonging to activeRatingHex, set in the same tap; onSetRating writes the chosen rating
     * into its metadata.
     */
    private GameCopy activeGameCopy;

    private final NavFragment collectionFragment;

    /**
     * Display density taken in the constructor, used to turn fixed sizes into pixels: at density
     * 2.0 the 120-unit label width becomes 240 px and the 2-unit row margin becomes 4 px.
     */
    private float densityMultiplier;

    /**
     * Looks up each child view of an inflated collection item once, so binding a recycled row only
     * sets values.
     */
    public class CollectionItemViewHolder
    extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mGameCopyImage;
        public final TextView mGameCopyName;
        public final TextView mVersionName;
        public final TextView mPricePaid;
        public final TextView mPrivateComment;
        public final TextView mPublicComment;
        public final TextView mWishlistComment;
        public final BGSCollectionStatusView collectionStatusView;
        public final ViewGroup optionalDetails;
        public final View hexRating;
        public final LinearLayout stackView;

        public CollectionItemViewHolder(View view) {
            super(view);
            mView = view;
            mGameCopyImage = view.findViewById(R.id.gameCopyImage);
            mGameCopyName = view.findViewById(R.id.gameCopyName);
            mVersionName = view.findViewById(R.id.versionName);
            mPricePaid = view.findViewById(R.id.valuePricePaid);
            mPrivateComment = view.findViewById(R.id.valuePrivateComment);
            mPublicComment = view.findViewById(R.id.valuePublicComment);
            mWishlistComment = view.findViewById(R.id.valueWishlistComment);
            collectionStatusView = view.findViewById(R.id.collectionStatusView);
            optionalDetails = view.findViewById(R.id.optionalDetails);
            hexRating = view.findViewById(R.id.hexRating);
            stackView = view.findViewById(R.id.stackView);
        }

        @Override
        public String toString() {
            return super.toString() + " 'CollectionItemViewHolder'";
        }
    }

    /**
     * Appends one label-value row to the stack, or nothing when the value is null or empty, which
     * is how absent metadata fields drop out of the card. The label gets a fixed width so the
     * values of successive rows start at the same horizontal position.
     */
    private void addExtraLine(LinearLayout stackView, String label, String value) {
        if (value != null && !value.isEmpty()) {
            LinearLayout horizontalStack = new LinearLayout(mActivity);
            horizontalStack.setOrientation(LinearLayout.HORIZONTAL);
            TextView tv = new TextView(mActivity);
            tv.setTextAppearance(mActivity, R.style.GameOverviewLabel);
            tv.setText(label);
            horizontalStack.addView(tv);
            // Layout params are read only after addView, which gives the label default params;
            // before that call they would be null.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tv.getLayoutParams());
            // width of the label in pixels.
            params.width = (int)(120*densityMultiplier);
            tv.setLayoutParams(params);
            tv = new TextView(mActivity);
            tv.setTextAppearance(mActivity, R.style.GameOverviewValue);
            tv.setText(value);
            horizontalStack.addView(tv);
            stackView.addView(horizontalStack);
            // Same ordering as for the label: the row's params exist only once it has been added
            // to stackView, and the top margin is then set on a copy of them.
            params = new LinearLayout.LayoutParams(horizontalStack.getLayoutParams());
            params.setMargins(0, (int) (2*densityMultiplier), 0, 0);
            horizontalStack.setLayoutParams(params);
        }
    }

    private boolean isNullOrZero(Integer n) {
        if (n == null) {
            return true;
        }
        if (n.intValue() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the given list itself, so later edits to it show only after a notify call or setData.
     */
    public MyCollectionRecyclerViewAdapter(
            Activity activity, NavFragment collectionFragment, List<GameCopy> items) {
        mActivity = activity;
        gameCopies = items;
        this.collectionFragment = collectionFragment;
        enableRatings = AppUtils.getSharedPreferenceBool(mActivity, "EnableRatings", false);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityMultiplier = metrics.density;
    }

    /**
     * Direct list lookup; an index outside 0 to getItemCount()-1 throws IndexOutOfBoundsException.
     */
    public GameCopy getItemAtIndex(int index) {
        return gameCopies.get(index);
    }

    /**
     * Inflates the collection item layout without attaching it, leaving attachment to the
     * RecyclerView; any view type other than TYPE_GAME_COPY is rejected with a RuntimeException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case TYPE_GAME_COPY:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_collection_item, parent, false);

                viewHolder = new CollectionItemViewHolder(view);
                break;
            default:
                throw new RuntimeException("there is not type that matches the type " + viewType);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_GAME_COPY;
    }

    /**
     * Refills a possibly recycled holder: the version typeface and hex visibility are set in both
     * branches, and the extra rows are rebuilt from scratch, so those parts never keep a previous
     * copy's state. A null copy leaves the holder as it was.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CollectionItemViewHolder) {
            final CollectionItemViewHolder itemHolder = (CollectionItemViewHolder) holder;
            final GameCopy copy = getItemAtIndex(position);
            if (copy != null) {
                // Shows the copy's own name, falling back to the linked game's name when the copy
                // has none.
                itemHolder.mGameCopyName.setText(
                        AppUtils.isEmpty(copy.getGameName()) ? copy.getGame().getName() : copy.getGameName());

                // make sure to reset formatting if there's no version name!
                if (AppUtils.isEmpty(copy.getVersionName())) {
                    itemHolder.mVersionName.setText(mActivity.getString(R.string.no_specific_version_set));
                    // Italic marks the placeholder text for a copy without a version.
                    itemHolder.mVersionName.setTypeface(itemHolder.mVersionName.getTypeface(),
                            Typeface.ITALIC);
                } else {
                    itemHolder.mVersionName.setText(copy.getVersionName());
                    // Typeface.create with NORMAL builds an upright variant, undoing the italic a
                    // recycled row may carry from the placeholder branch.
                    itemHolder.mVersionName.setTypeface(
                            Typeface.create(itemHolder.mVersionName.getTypeface(), Typeface.NORMAL));
                }

                // Display the rating if the user has enabled ratings
                // the layout view is sometimes re-used, so the visibility is always set
                View hexParent = itemHolder.hexRating;
                if (enableRatings) {
                    hexParent.setVisibility(View.VISIBLE);
                    BigDecimal rating = copy.myRating();
                    AppUtils.displayRating(mActivity, hexParent, rating, true, true, null, true, true);
                    // The tap records this row's hex and copy in the adapter fields before opening
                    // the dropdown; onSetRating relies on them to know which row the chosen rating
                    // belongs to, and a later tap on another row replaces them.
                    hexParent.setOnClickListener(view -> {
                        activeRatingHex = hexParent;
                        activeGameCopy = copy;

                        // Window coordinates of the hex, filled in by getLocationInWindow, are
                        // passed to the dropdown as its anchor, together with the current rating
                        // and the game's recent ratings for this copy.
                        int[] anchor = new int[] {0, 0};
                        hexParent.getLocationInWindow(anchor);
                        RatingDropdownFragment.newInstance(
                                copy.myRating(), anchor[0], anchor[1],
                                        true, copy.getGame().recentRatingsForCopy(copy))
                                .show(collectionFragment.getParentFragmentManager(), "dialog");
                    });
                } else {
                    // INVISIBLE still reserves the hex's space, so the rest of the card lays out
                    // the same whether or not ratings are enabled.
                    hexParent.setVisibility(View.INVISIBLE);
                }

                // display collection status
                CollectionStatus.displayCollectionStatus(copy.getCollectionStatus(), itemHolder.collectionStatusView,
                        true, true, mActivity.getString(R.string.no_status_set), 0, 0, 18, 3, false, false);

                // Tapping the card hands the copy to CollectionFragmentHelper.editGameCopy with
                // the activity and host fragment.
                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CollectionFragmentHelper.editGameCopy(copy, mActivity, collectionFragment);
                    }
                });

                // add optional info into the stackview
                itemHolder.stackView.removeAllViews();
                // Rows are added in a fixed order: public comment, price paid, acquired from,
                // acquisition date, private comment, inventory location, inventory date, current
                // value, wishlist comment, trade condition, want parts, have parts. Each metadata
                // value is cast to String.
                String cellValue;

                // add Public comment
                cellValue = (String) AppUtils.valueForKeyInMetaData("PublicComment", copy.getMetaData());
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.public_comment_label), cellValue);
                // add price paid
                cellValue = (String) AppUtils.valueForKeyInMetaData("PricePaid", copy.getMetaData());
                String currencyCode = (String) AppUtils.valueForKeyInMetaData("PricePaidCurrency", copy.getMetaData());
                // A price row appears only for a non-empty value; the currency code may be empty,
                // which only changes the formatter.
                if (!AppUtils.isEmpty(cellValue)) {
                    // attempt to format price pretty
                    boolean failed = true;
                    // Any exception from parsing or formatting leaves failed true and falls back
                    // to the raw text. For example, value 1234.5 with no usable currency gives
                    // 1,234.50 in a US English locale, while value about 20 with code EUR falls
                    // back to EUR about 20.
                    try {
                        // attempt to parse number
                        BigDecimal number = new BigDecimal(cellValue);

                        // attempt to parse currency code
                        Currency currency = null;
                        // A missing code, one equal to the localized other option ignoring case,
                        // or an unknown code all leave currency null, so the plain number format
                        // is used.
                        if (!AppUtils.isEmpty(currencyCode) &&
                                !currencyCode.equalsIgnoreCase(collectionFragment.getString(R.string.other))) {
                            try {
                                currency = Currency.getInstance(currencyCode);
                            } catch (IllegalArgumentException e) {
                                // no valid currency code provided. Meh, we'll just do a regular formatting
                            }
                        }

                        // initialize a formatter
                        NumberFormat format;
                        if (currency == null) {
                            // we don't have valid currency information, just format it with the default
                            format = NumberFormat.getNumberInstance();
                        } else {
                            // The default locale's currency format with its currency replaced, so
                            // symbol placement follows the locale while the symbol follows the
                            // stored code.
                            format = NumberFormat.getCurrencyInstance();
                            format.setCurrency(currency);
                        }
                        // make sure to exclude superfluous zeros (making sure to show at least 2 decimals, though).
                        format.setMinimumFractionDigits(2);
                        //noinspection MagicNumber
                        format.setMaximumFractionDigits(5);

                        // format into string
                        String formattedNumber = format.format(number);

                        // Between 2 and 5 decimals are shown: 7 becomes 7.00 and 3.1234567 is
                        // rounded to 3.12346.
                        addExtraLine(itemHolder.stackView,
                                collectionFragment.getString(R.string.price_paid_label), formattedNumber);
                        // Set only after the row was added, so a failure before this point yields
                        // the raw row instead, never both.
                        failed = false;
                    } catch (Exception e) {
                        // Didn't parse as a number. Continue with failed
                    }

                    // attempt to do a crude formatting
                    if (failed) {
                        // attempt to restore the original value
                        addExtraLine(itemHolder.stackView,
                                collectionFragment.getString(R.string.price_paid_label),
                                (currencyCode != null ? currencyCode : "") + " " + cellValue);
                    }
                }
                // add acquired from
                cellValue = (String) AppUtils.valueForKeyInMetaData("AcquiredFrom", copy.getMetaData());
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.acquired_from_label), cellValue);
                // add acquisition date
                cellValue = (String) AppUtils.valueForKeyInMetaData("AcquisitionDate", copy.getMetaData());
                // Stored dates are re-parsed and shown in the locale's medium style; unlike the
                // price rows, a value that fails to parse adds no row at all rather than showing
                // the raw text.
                if (!AppUtils.isEmpty(cellValue)) {
                    try {
                        // Parse the Date instance so we can print it in the desired format
                        Date date = bggDateFormat.parse(cellValue);
                        String formatted = dateFormat.format(date);
                        addExtraLine(itemHolder.stackView,
                                collectionFragment.getString(R.string.acquisition_date_label), formatted);
                    } catch (Exception e) {
                        // not a valid date, leave it out
                    }
                }
                // add private comment
                cellValue = (String) AppUtils.valueForKeyInMetaData("PrivateComment", copy.getMetaData());
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.private_comment_label), cellValue);
                // add Inventory location
                cellValue = (String) AppUtils.valueForKeyInMetaData("InventoryLocation", copy.getMetaData());
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.inventory_location_label), cellValue);
                // add Inventory date
                cellValue = (String) AppUtils.valueForKeyInMetaData("InventoryDate", copy.getMetaData());
                // Same parse-and-reformat handling as the acquisition date, with the same rule
                // that an unparseable value adds no row.
                if (!AppUtils.isEmpty(cellValue)) {
                    try {
                        // Parse the Date instance so we can print it in the desired format
                        Date date = bggDateFormat.parse(cellValue);
                        String formatted = dateFormat.format(date);
                        addExtraLine(itemHolder.stackView,
                                collectionFragment.getString(R.string.inventory_date_label), formatted);
                    } catch (Exception e) {
                        // not a valid date, leave it out
                    }
                }
                // add Current value
                cellValue = (String) AppUtils.valueForKeyInMetaData("CurrentPrice", copy.getMetaData());
                // Current value follows the same formatting and fallback rules as price paid, read
                // from the CurrentPrice and CurrentPriceCurrency fields; currencyCode is
                // reassigned here so the earlier code is not reused for this row.
                currencyCode = (String) AppUtils.valueForKeyInMetaData("CurrentPriceCurrency", copy.getMetaData());
                if (!AppUtils.isEmpty(cellValue)) {
                    // attempt to format price pretty
                    boolean failed = true;
                    try {
                        // attempt to parse number
                        BigDecimal number = new BigDecimal(cellValue);

                        // attempt to parse currency code
                        Currency currency = null;
                        if (!AppUtils.isEmpty(currencyCode) &&
                                !currencyCode.equalsIgnoreCase(collectionFragment.getString(R.string.other))) {
                            try {
                                currency = Currency.getInstance(currencyCode);
                            } catch (IllegalArgumentException e) {
                                // no valid currency code provided. Meh, we'll just do a regular formatting
                            }
                        }

                        // initialize a formatter
                        NumberFormat format;
                        if (currency == null) {
                            // we don't have valid currency information, just format it with the default
                            format = NumberFormat.getNumberInstance();
                        } else {
                            format = NumberFormat.getCurrencyInstance();
                            format.setCurrency(currency);
                        }
                        // make sure to exclude superfluous zeros (making sure to show at least 2 decimals, though).
                        format.setMinimumFractionDigits(2);
                        //noinspection MagicNumber
                        format.setMaximumFractionDigits(5);

                        // format into string
                        String formattedNumber = format.format(number);

                        addExtraLine(itemHolder.stackView,
                                collectionFragment.getString(R.string.current_value_label), formattedNumber);
                        failed = false;
                    } catch (Exception e) {
                        // Didn't parse as a number. Continue with failed
                    }

                    // attempt to do a crude formatting
                    if (failed) {
                        // attempt to restore the original value
                        addExtraLine(itemHolder.stackView,
                                collectionFragment.getString(R.string.current_value_label),
                                (currencyCode != null ? currencyCode : "") + " " + cellValue);
                    }
                }
                // add wishlist comment
                cellValue = (String) AppUtils.valueForKeyInMetaData("WishlistComment", copy.getMetaData());
                // The last four rows are plain text fields added as stored, each dropped when
                // empty.
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.wishlist_comment_label), cellValue);
                // add trade condition
                cellValue = (String) AppUtils.valueForKeyInMetaData("TradeCondition", copy.getMetaData());
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.trade_condition_label), cellValue);
                // add want parts list
                cellValue = (String) AppUtils.valueForKeyInMetaData("WantParts", copy.getMetaData());
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.want_parts_label), cellValue);
                // add have parts list
                cellValue = (String) AppUtils.valueForKeyInMetaData("HaveParts", copy.getMetaData());
                addExtraLine(itemHolder.stackView, collectionFragment.getString(R.string.have_parts_label), cellValue);

                // display the thumbnail image
                AppUtils.getBgsImagesHandler(mActivity).
                        displayImageForGameCopy(copy, itemHolder.mGameCopyImage, 120, null);
            }
        }
    }

    /**
     * Applies a chosen rating to the row and copy recorded by the last hex tap. The hex is redrawn
     * whenever one has been recorded; metadata changes and dirty flags happen only when
     * updateMetaData is true and a copy has been recorded, so a call before any hex tap does
     * nothing.
     */
    public void onSetRating(BigDecimal rating, boolean updateMetaData) {
        // the edit data is marked as dirty immediately
        if (activeRatingHex != null) {
            AppUtils.displayRating(mActivity, activeRatingHex, rating, true, true, null, true, true);
        }
        if (activeGameCopy != null && updateMetaData) {
            // The hosting activity and the host fragment are each marked dirty when they are edit
            // screens; the two checks are independent, so either, both or neither may apply.
            if (mActivity instanceof EditActivity) {
                ((EditActivity)mActivity).setDirty();
            }
            if (collectionFragment instanceof EditFragment) {
                ((EditFragment)collectionFragment).setDirty(true);
            }
            // update the meta data
            activeGameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("Rating",
                    rating == null ? "" : rating.toString(), activeGameCopy.getMetaData()));

            // also mark this property as allowed to be posted
            List<String> allowedToPost = (List<String>) AppUtils.valueForKeyInMetaData("FieldsAllowedToPost",
                    activeGameCopy.getMetaData());
            // A null rating was stored as an empty string above. When the copy has no
            // FieldsAllowedToPost list yet, a new one is started so the Rating entry can be
            // recorded.
            if (allowedToPost == null) {
                allowedToPost = new ArrayList<>();
            }
            // Rating is appended to the list read from the metadata, and the list is then stored
            // back under FieldsAllowedToPost.
            allowedToPost.add("Rating");

            // store the updated list of fields allowed to post
            activeGameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("FieldsAllowedToPost",
                    allowedToPost, activeGameCopy.getMetaData()));
        }
    }

    @Override
    public int getItemCount() {
        return gameCopies.size();
    }

    /**
     * Replaces the list reference and redraws every row; no per-item change is reported, so the
     * RecyclerView runs no insert or remove animations.
     */
    public void setData(List<GameCopy> gameCopies) {
        this.gameCopies = gameCopies;
        notifyDataSetChanged();
    }
}
