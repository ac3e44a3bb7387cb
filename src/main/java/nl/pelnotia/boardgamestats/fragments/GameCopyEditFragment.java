/*
 * Edits one game copy handed over by the hosting EditActivity. onCreateView takes the edit object,
 * remembers its starting BGG version id, merges the stored FieldsAllowedToPost keys into
 * editedFields and calls updateViews, which fills every row and attaches its listeners. Text
 * fields commit when focus changes, while dialogs, popups and status rows commit on tap. Each
 * commit writes into the copy's metadata, calls setDirty and records the metadata key in
 * editedFields. onDestroy adds copyVersionId when the version id differs from the baseline and
 * writes editedFields back under FieldsAllowedToPost. The copy, editedFields and the two
 * current-currency fields are state shared by all listeners.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus.CollectionStatusType;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus.CollectionWishlistStatus;

/**
 * Displayed values are re-read from the GameCopy metadata each time updateViews runs, so the
 * fields below only hold what the listeners need between events and across view re-creation.
 */
public class GameCopyEditFragment extends NavFragment {
    
    /**
     * Storage format for AcquisitionDate and InventoryDate in metadata (four-digit year, month and
     * day joined by hyphens). Locale.US keeps the digits and format fixed whatever the device
     * locale, so stored strings parse back the same way everywhere.
     */
    private DateFormat bggDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Device-locale short date format, used only for display; nothing is ever parsed back from it.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Fallback for the LastUsedCurrency preference when no currency has been picked in the popup
     * yet.
     */
    private static final String DEFAULT_CURRENCY = "USD";
    
    /**
     * The object being edited, shared with EditActivity. It stays null when the host is not an
     * EditActivity or its edit object is not a GameCopy, in which case onCreateView returns the
     * bare layout and no listeners are attached.
     */
    private GameCopy gameCopy;
    /**
     * Metadata keys edited in this session, merged with the keys already listed under
     * FieldsAllowedToPost. A set, so editing the same field several times records its key once.
     */
    private Set<String> editedFields = new HashSet<>();
    /**
     * BGG version id captured the first time a view is created, used by onDestroy as the baseline
     * for detecting a version change.
     */
    private Integer originalVersionId;
    /**
     * Guards the baseline: onCreateView runs again whenever the view is recreated, by which time
     * the version id may already have been changed, so only the first run may capture it.
     */
    private boolean originalVersionLoaded;
    /**
     * Configured in onCreate to show two to five fraction digits with no grouping, so prices have
     * no thousands separators that would later be mistaken for decimal commas.
     */
    private final NumberFormat priceFormatter = NumberFormat.getNumberInstance();
    /**
     * Currency shown in the price-paid row, set by updateCurrency. The price focus listener saves
     * it together with the price, so price and currency are always written as a pair.
     */
    private String currentCurrency;
    /**
     * Same role as currentCurrency for the current-value row, set by updateCurrency2 and saved by
     * that row's focus listener.
     */
    private String currentCurrency2;
    /**
     * Kept so onSetRating can redraw the rating after the view is built; null until updateViews
     * has run.
     */
    private View myRatingHex;
    private boolean enableRatings;
    

    /**
     * Binds one free-text EditText to a metadata key: fills it with the stored string (null shown
     * as empty) and compares the text with the stored value on every focus change, both gaining
     * and losing, saving only when they differ. Comparing against the stored value rather than the
     * initial text means focusing an unchanged field again does not mark the copy dirty.
     */
    private void handleCommentField(View v, int id, String key) {
        final String metaDataKey = key;
        
        EditText commentsField = (EditText)v.findViewById(id);
        
        String s = (String)AppUtils.valueForKeyInMetaData(key, gameCopy.getMetaData());
        if (s == null) {s = "";}
        commentsField.setText(s);
        commentsField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Re-read at event time rather than captured at bind time, so a value saved on an
                // earlier focus change becomes the new baseline for the next comparison.
                String s = (String)AppUtils.valueForKeyInMetaData(metaDataKey, gameCopy.getMetaData());
                if (s == null) {s = "";}
                String newS = ((EditText)v).getText().toString();
                
                if (!s.equals(newS)) {
                    setDirty();
                    gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData(metaDataKey,
                            newS, gameCopy.getMetaData()));
                    editedFields.add(metaDataKey);
                }
            }
        });
    }
    
    /**
     * Shows the currency popup anchored at v, pre-checks the entry matching the given currency
     * and, on a pick, stores its title under metaKey, remembers it as LastUsedCurrency and
     * refreshes both currency rows. The currentCurrency parameter shadows the field of the same
     * name.
     */
    private void selectCurrency(View v, String currentCurrency, String metaKey) {
        final String metaDataKey = metaKey;
        
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.currency, popup.getMenu());
        Menu menu = popup.getMenu();
        
        // Makes group id 0 checkable with exclusive, radio-style checks, so checking one item
        // clears any other checked item.
        menu.setGroupCheckable(0, true, true);
        
        boolean currencyItemFound = false;
        // A stored YEN is matched against the JPY menu title, so such copies still get the right
        // item checked.
        if (currentCurrency != null && currentCurrency.equals("YEN")) {currentCurrency = "JPY";}
        // Checks the item whose title equals the currency. Until a match is seen, the
        // currency_other item is checked as a fallback, and the exclusive group lets a later match
        // take the check over. Example: with EUR stored and Other listed before EUR, Other is
        // checked first and then EUR replaces it; a currency not in the menu leaves Other checked.
        for (int j = 0; j < popup.getMenu().size(); j++) {
            MenuItem item = popup.getMenu().getItem(j);
            
            if (item.getTitle().toString().equals(currentCurrency)) {
                item.setChecked(true);
                currencyItemFound = true;
            }
            
            if (!currencyItemFound && item.getItemId() == R.id.currency_other) {
                item.setChecked(true);
            }
        }        
        
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Picking a currency alone counts as an edit: it marks the copy dirty and records
                // the key even if the price field never loses focus.
                setDirty();
                gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData(metaDataKey,
                        menuItem.getTitle().toString(), gameCopy.getMetaData()));
                editedFields.add(metaDataKey);
                // Remembered so that rows with neither price nor currency stored default to the
                // currency picked most recently.
                AppUtils.setSharedPreferenceString(getActivity(), "LastUsedCurrency",
                        menuItem.getTitle().toString());
                // Both rows are refreshed because LastUsedCurrency feeds the default shown in
                // whichever row has nothing stored.
                updateCurrency(GameCopyEditFragment.this.getView());
                updateCurrency2(GameCopyEditFragment.this.getView());
                return true;
            }
        });
        popup.show();
    }
    
    /**
     * Every commit path in this class goes through here: it stamps the modification time on the
     * copy and, when the host is an EditActivity, tells it there are unsaved edits.
     */
    private void setDirty() {
        gameCopy.setModificationDateTime(new Date());
        
        if (getActivity() instanceof EditActivity) {
            ((EditActivity)getActivity()).setDirty();
        }
    }
    
    /**
     * Stores the tapped wishlist priority converted to its identifier, then redraws the status
     * area so the highlight moves to the tapped option.
     */
    private void setWishlistStatus(CollectionStatus.CollectionWishlistStatus status, View sender) {
        AppUtils.provideHapticFeedback(sender, false);
            
        // Unlike the other commit paths, this one records no key in editedFields.
        gameCopy.setWishlistStatus(CollectionStatus.wishlistStatusForIdentifier(status));
        
        setDirty();
        updateStatus(GameCopyEditFragment.this.getView());
    }
    
    /**
     * Turns a metadata value that may be a single string or a list into display text. Null and any
     * other type give an empty string; list elements are joined with a comma and a space using
     * their string form. Example: a list of English and German becomes "English, German", and an
     * empty list gives "".
     */
    @SuppressWarnings("rawtypes")
    private String stringFromListOrString(Object obj) {
        String s = "";
        
        if (obj == null) {
            s = "";
        } else if (obj instanceof String) {
            s = (String)obj;
        } else if (obj instanceof List) {
            List list = (List)obj;
            StringBuilder listString = new StringBuilder();

            for (Object item : list) {
                // The separator is written only before the second and later items, so there is no
                // leading or trailing comma.
                if (listString.length() > 0) {
                    listString.append(", ");
                }

                listString.append(item);
            }

            s = listString.toString();
        }

        return s;
    }
    
    /**
     * Flips one collection status flag based on whether the copy has it now, marks the copy dirty
     * and redraws all rows so icons and the wishlist panel follow the change. No key is recorded
     * in editedFields here.
     */
    private void toggleStatus(CollectionStatus.CollectionStatusType status, View sender) {
        AppUtils.provideHapticFeedback(sender, false);
        
        gameCopy.setCollectionStatus(status, !gameCopy.getCollectionStatus().hasStatus(status));
        setDirty();
        updateStatus(GameCopyEditFragment.this.getView());
    }
    
    /**
     * Resolves the currency for the paid price: the stored PricePaidCurrency if non-empty;
     * otherwise the last used currency when no price is stored either; otherwise the localized
     * "other" text, since a stored price without a currency cannot be assigned one. Example: price
     * 20 with no currency shows Other; no price and no currency with LastUsedCurrency EUR shows
     * EUR. The result goes into currentCurrency for the focus listener.
     */
    private void updateCurrency(View v) {
        ImageView dropdownImageView = (ImageView)v.findViewById(R.id.currencyDropdownButton);
        TextView currency = (TextView)v.findViewById(R.id.currencyLabel);
        String c = (String)AppUtils.valueForKeyInMetaData("PricePaidCurrency", gameCopy.getMetaData());
        String pp = (String)AppUtils.valueForKeyInMetaData("PricePaid", gameCopy.getMetaData());
        String def = AppUtils.getSharedPreferenceString(getActivity(), "LastUsedCurrency", DEFAULT_CURRENCY);
        
        if (AppUtils.isEmpty(c)) {
            if (AppUtils.isEmpty(pp)) {
                c = def;
            } else {
                c = getString(R.string.other);
            }
        }
        
        currentCurrency = c;
        
        currency.setText(c);
        
        // Both the label and the arrow open the popup. The listeners read the currentCurrency
        // field when clicked, not the local c, so they always pass the value from the latest
        // refresh.
        currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrency(v, currentCurrency, "PricePaidCurrency");
            }
        });
        
        dropdownImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrency(v, currentCurrency, "PricePaidCurrency");
            }
        });        
    }
    
    /**
     * Same resolution as updateCurrency for the current-value row, reading CurrentPriceCurrency
     * and CurrentPrice and feeding currentCurrency2.
     */
    private void updateCurrency2(View v) {
        ImageView dropdownImageView = (ImageView)v.findViewById(R.id.currencyDropdownButton2);
        TextView currency = (TextView)v.findViewById(R.id.currencyLabel2);
        String c = (String)AppUtils.valueForKeyInMetaData("CurrentPriceCurrency", gameCopy.getMetaData());
        String cv = (String)AppUtils.valueForKeyInMetaData("CurrentPrice", gameCopy.getMetaData());
        String def = AppUtils.getSharedPreferenceString(getActivity(), "LastUsedCurrency", DEFAULT_CURRENCY);
        
        if (AppUtils.isEmpty(c)) {
            if (AppUtils.isEmpty(cv)) {
                c = def;
            } else {
                c = getString(R.string.other);
            }
        }
        
        currentCurrency2 = c;
        
        currency.setText(c);
        
        currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrency(v, currentCurrency2, "CurrentPriceCurrency");
            }
        });
        
        dropdownImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrency(v, currentCurrency2, "CurrentPriceCurrency");
            }
        });        
    }
    
    /**
     * Redraws the eight status rows and the wishlist priority panel from the copy's
     * CollectionStatus. setOnClickListener replaces any earlier listener, so the repeated calls
     * after each toggle do not stack handlers.
     */
    private void updateStatus(View v) {
        ViewGroup ownedRow = (ViewGroup)v.findViewById(R.id.statusItemOwned);
        ViewGroup prevOwnedRow = (ViewGroup)v.findViewById(R.id.statusItemPrevOwned);
        ViewGroup wantToPlayRow = (ViewGroup)v.findViewById(R.id.statusItemWantToPlay);
        ViewGroup wishlistRow = (ViewGroup)v.findViewById(R.id.statusItemWishlist);
        ViewGroup wantToBuyRow = (ViewGroup)v.findViewById(R.id.statusItemWantToBuy);
        ViewGroup preorderedRow = (ViewGroup)v.findViewById(R.id.statusItemPreordered);
        ViewGroup wantInTradeRow = (ViewGroup)v.findViewById(R.id.statusItemWantInTrade);
        ViewGroup forTradeRow = (ViewGroup)v.findViewById(R.id.statusItemForTrade);
        
        // Each row is an included layout whose children share the same ids, so text and image are
        // looked up inside each row rather than from the root.
        TextView ownedText = (TextView)ownedRow.findViewById(R.id.statusText);
        TextView prevOwnedText = (TextView)prevOwnedRow.findViewById(R.id.statusText);
        TextView wantToPlayText = (TextView)wantToPlayRow.findViewById(R.id.statusText);
        TextView wishlistText = (TextView)wishlistRow.findViewById(R.id.statusText);
        TextView wantToBuyText = (TextView)wantToBuyRow.findViewById(R.id.statusText);
        TextView preorderedText = (TextView)preorderedRow.findViewById(R.id.statusText);
        TextView wantInTradeText = (TextView)wantInTradeRow.findViewById(R.id.statusText);
        TextView forTradeText = (TextView)forTradeRow.findViewById(R.id.statusText);
        
        ImageView ownedImage = (ImageView)ownedRow.findViewById(R.id.statusImage);
        ImageView prevOwnedImage = (ImageView)prevOwnedRow.findViewById(R.id.statusImage);
        ImageView wantToPlayImage = (ImageView)wantToPlayRow.findViewById(R.id.statusImage);
        ImageView wishlistImage = (ImageView)wishlistRow.findViewById(R.id.statusImage);
        ImageView wantToBuyImage = (ImageView)wantToBuyRow.findViewById(R.id.statusImage);
        ImageView preorderedImage = (ImageView)preorderedRow.findViewById(R.id.statusImage);
        ImageView wantInTradeImage = (ImageView)wantInTradeRow.findViewById(R.id.statusImage);
        ImageView forTradeImage = (ImageView)forTradeRow.findViewById(R.id.statusImage);
        
        ownedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusOwned, v);
            }
        });

        prevOwnedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusPreviouslyOwned, v);
            }
        });
        
        wantToPlayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusWantToPlay, v);
            }
        });
        
        wishlistRow.findViewById(R.id.bottomLine).setVisibility(View.GONE);
        wishlistRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusWishlist, v);
            }
        });
        
        wantToBuyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusWantToBuy, v);
            }
        });
        
        preorderedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusPreordered, v);
            }
        });
        
        wantInTradeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusWantInTrade, v);
            }
        });

        forTradeRow.findViewById(R.id.bottomLine).setVisibility(View.GONE);
        forTradeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus(CollectionStatus.CollectionStatusType.statusForTrade, v);
            }
        });
        
        // Labels come from a static lookup per status type, while icons come from the copy's own
        // status object s, so each icon reflects whether this copy has that status.
        FragmentActivity c = getActivity();
        CollectionStatus s = gameCopy.getCollectionStatus();
        
        ownedText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusOwned));
        prevOwnedText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusPreviouslyOwned));
        wantToPlayText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusWantToPlay));
        wishlistText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusWishlist));
        wantToBuyText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusWantToBuy));
        preorderedText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusPreordered));
        wantInTradeText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusWantInTrade));
        forTradeText.setText(CollectionStatus.stringForStatus(c, CollectionStatusType.statusForTrade));
        
        ownedImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusOwned));
        prevOwnedImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusPreviouslyOwned));
        wantToPlayImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusWantToPlay));
        wishlistImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusWishlist));
        wantToBuyImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusWantToBuy));
        preorderedImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusPreordered));
        wantInTradeImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusWantInTrade));
        forTradeImage.setImageResource(s.imageIdForStatus(c, CollectionStatusType.statusForTrade));
        
        // The priority panel is shown only while the wishlist status is on. Toggling wishlist off
        // hides the panel on the next redraw, but nothing here clears the stored priority.
        ViewGroup grp = (ViewGroup)v.findViewById(R.id.wishlistStatusView);
        
        
        if (s.hasStatusWishlist()) {
            grp.setVisibility(View.VISIBLE);
            View mustBack = grp.findViewById(R.id.wishlistMustBack);
            View loveBack = grp.findViewById(R.id.wishlistLoveBack);
            View likeBack = grp.findViewById(R.id.wishlistLikeBack);
            View thinkBack = grp.findViewById(R.id.wishlistThinkBack);
            View dontBack = grp.findViewById(R.id.wishlistDontBack);
            
            // The stored priority's option gets the light color and the other four the background
            // color, so at most one option is highlighted; if the identifier matches none of the
            // five, none is.
            int lightColor = getResources().getColor(R.color.colorLight);
            int backColor = getResources().getColor(R.color.background);
            mustBack.setBackgroundColor(s.wishlistStatusIdentifier() == CollectionWishlistStatus.wishlistMustHave ? lightColor : backColor);
            loveBack.setBackgroundColor(s.wishlistStatusIdentifier() == CollectionWishlistStatus.wishlistLoveToHave ? lightColor : backColor);
            likeBack.setBackgroundColor(s.wishlistStatusIdentifier() == CollectionWishlistStatus.wishlistLikeToHave ? lightColor : backColor);
            thinkBack.setBackgroundColor(s.wishlistStatusIdentifier() == CollectionWishlistStatus.wishlistThinkingAboutIt ? lightColor : backColor);
            dontBack.setBackgroundColor(s.wishlistStatusIdentifier() == CollectionWishlistStatus.wishlistDontBuyThis ? lightColor : backColor);
            
            mustBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWishlistStatus(CollectionWishlistStatus.wishlistMustHave, v);
                }
            });
            
            loveBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWishlistStatus(CollectionWishlistStatus.wishlistLoveToHave, v);
                }
            });
            
            likeBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWishlistStatus(CollectionWishlistStatus.wishlistLikeToHave, v);
                }
            });
            
            thinkBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWishlistStatus(CollectionWishlistStatus.wishlistThinkingAboutIt, v);
                }
            });

            dontBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWishlistStatus(CollectionWishlistStatus.wishlistDontBuyThis, v);
                }
            });
            
        } else {
            grp.setVisibility(View.GONE);
        }
    }
    
    /**
     * Fills every part of the layout from gameCopy and attaches every listener. The name and
     * version dialogs call it again with getView() after saving, which is null once the view is
     * destroyed; the early return covers that case.
     */
    private void updateViews(View v) {
        if (v == null) {
            return;
        }

        TextView header = (TextView)v.findViewById(R.id.gameNameHeader);
        // The header always shows the game's own name, while the row below shows the copy's name.
        header.setText(getString(R.string.game) + ": " + gameCopy.getGame().getName());
        
        TextView name = (TextView)v.findViewById(R.id.gameCopyName);
        // The copy name falls back to the game's name when the copy has none of its own.
        name.setText(gameCopy.getGameName() == null ? gameCopy.getGame().getName() : gameCopy.getGameName());
        TextView versionName = (TextView)v.findViewById(R.id.versionName);
        versionName.setText(gameCopy.getVersionName());
        View copyNameItem = v.findViewById(R.id.gameCopyNameContainer);
        View versionNameItem = v.findViewById(R.id.versionNameContainer);
        ImageView copyNameImage = (ImageView)v.findViewById(R.id.copyNameEditIcon);
        ImageView versionNameImage = (ImageView)v.findViewById(R.id.versionNameEditIcon);
        
        // A copy tied to a BGG version (id neither null nor zero) shows name and version
        // read-only: their listeners are removed and the edit icons hidden. Otherwise both rows
        // open edit dialogs and an empty version name shows a placeholder text.
        if (gameCopy.getBggVersionId() != null && gameCopy.getBggVersionId() != 0) {
            // Removing the listeners matters because updateViews runs again after edits, and
            // listeners attached while the copy had no version would otherwise stay active.
            copyNameItem.setOnClickListener(null);
            versionNameItem.setOnClickListener(null);
            
            copyNameImage.setVisibility(View.GONE);
            versionNameImage.setVisibility(View.GONE);
        } else {
            if (AppUtils.isEmpty(gameCopy.getVersionName())) {
                versionName.setText(getString(R.string.no_specific_version_set));
            }
            
            copyNameImage.setVisibility(View.VISIBLE);
            versionNameImage.setVisibility(View.VISIBLE);
            
            copyNameItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a text field inside a container with 20dp left and right margins and
                    // 3dp top and bottom, converted to pixels with the system display metrics and
                    // cut to whole pixels. Example: at density 1.5 that is 30 px and 4 px (4.5
                    // truncated).
                    LinearLayout editContainer = new LinearLayout(getActivity());
                    final EditText editText = new EditText(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    float dip = 20f;
                    Resources r = Resources.getSystem();
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            dip,
                            r.getDisplayMetrics());

                    int dpi = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            3, 
                            r.getDisplayMetrics());
                    
                    lp.setMargins((int)px, dpi, (int)px, dpi);
                    editText.setLayoutParams(lp);
                    editContainer.addView(editText);
                    editText.setVerticalScrollBarEnabled(false);
                    // Text input with sentence capitalization and keyboard suggestions turned off.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | 
                    		InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | 
                    		InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | 
                    		InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editText.setText(gameCopy.getGameName());
                    
                    
                    // Not cancelable by back press or an outside touch, so the dialog closes only
                    // through its Save or Cancel button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.alert_edit_game_copy_name))
                                .setView(editContainer)
                                .setCancelable(false);
                    
                    builder.setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Save stores the text as typed, including an empty string, marks the
                            // copy dirty and redraws the whole screen so the name row shows the
                            // new value. This edit is not recorded in editedFields.
                            gameCopy.setGameName(editText.getText().toString());
                            setDirty();
                            updateViews(getView());
                        }
                    });
                    builder.setNegativeButton(getString(R.string.alert_cancel_button), null);
                    
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            
            // Same dialog as the name editor, bound to the version name instead.
            versionNameItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout editContainer = new LinearLayout(getActivity());
                    final EditText editText = new EditText(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    float dip = 20f;
                    Resources r = Resources.getSystem();
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            dip,
                            r.getDisplayMetrics());

                    int dpi = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            3, 
                            r.getDisplayMetrics());
                    
                    lp.setMargins((int)px, dpi, (int)px, dpi);
                    editText.setLayoutParams(lp);
                    editContainer.addView(editText);
                    editText.setVerticalScrollBarEnabled(false);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | 
                    		InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | 
                    		InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | 
                    		InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editText.setText(gameCopy.getVersionName());
                    
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.alert_edit_version))
                                .setView(editContainer)
                                .setCancelable(false);
                    
                    builder.setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The redraw after saving replaces the placeholder with the typed
                            // version name, or shows the placeholder again if the text was
                            // emptied.
                            gameCopy.setVersionName(editText.getText().toString());
                            setDirty();
                            updateViews(getView());
                        }
                    });
                    builder.setNegativeButton(getString(R.string.alert_cancel_button), null);
                    
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        
        // Version metadata may hold either a list or a plain string, so publishers and languages
        // both go through stringFromListOrString.
        TextView publishers = (TextView)v.findViewById(R.id.publishers);
        publishers.setText(stringFromListOrString(AppUtils.valueForKeyInMetaData("VersionPublishers",
                gameCopy.getMetaData())));

        TextView languages = (TextView)v.findViewById(R.id.languages);
        languages.setText(stringFromListOrString(AppUtils.valueForKeyInMetaData("VersionLanguages",
                gameCopy.getMetaData())));
        
        TextView disclaimer = (TextView)v.findViewById(R.id.manualGameCopyNameFooter);
        
        // A game counts as linked only with a positive BGG id; null, zero and negative ids all
        // mean a manually entered game.
        boolean linkedToBgg = gameCopy.getGame().getBggId() != null && gameCopy.getGame().getBggId() > 0;
        String msg = "";
        
        // The footer may combine two notices: one for linked games whose copy has no version
        // chosen yet, and one whenever a CustomImageId is stored. They are joined by a newline,
        // and the footer is emptied when neither applies.
        if (linkedToBgg && (gameCopy.getBggVersionId() == null || gameCopy.getBggVersionId() == 0)) {
            msg = getString(R.string.selecting_a_bgg_version_replaces_name_and_description);
        }
        
        if (AppUtils.valueForKeyInMetaData("CustomImageId", gameCopy.getMetaData()) != null) {
            if (msg.length() > 0) {
                msg += "\n";
            }
            
            msg += getString(R.string.you_have_selected_a_custom_image_on_bgg);
        }

        disclaimer.setText(msg);
        
        ImageView imageView = (ImageView)v.findViewById(R.id.gameCopyImage);
        AppUtils.getBgsImagesHandler(getActivity()).displayImageForGameCopy(gameCopy, imageView, 150, null);

        ViewGroup chooseVersionBox = (ViewGroup)v.findViewById(R.id.choose_bgg_version_row);
        View line =  v.findViewById(R.id.line1);
        // Version selection is offered only for linked games; the button text tells choosing a
        // first version apart from switching to another one.
        if (linkedToBgg) {
            chooseVersionBox.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            Button button = (Button)v.findViewById(R.id.choose_bgg_version_button);
            if (gameCopy.getBggVersionId() == null || gameCopy.getBggVersionId() <= 0) {
                button.setText(R.string.choose_version_on_bgg);
            } else {
                button.setText(R.string.choose_other_version_on_bgg);
            }
            
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the version list for the game's BGG id with the current version id
                    // passed along. originalVersionId keeps its first-load value through the
                    // re-created view, so onDestroy can still see a version changed there.
                    VersionListFragment newFragment = VersionListFragment.newInstance(gameCopy.getGame().getBggId(),
                            gameCopy.getBggVersionId());
                    pushViewController(newFragment, true, true, false, null, false);
                }
            });
        } else {
            chooseVersionBox.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
        
        myRatingHex = v.findViewById(R.id.hexRating);
        // With ratings off, the hexagon is made INVISIBLE rather than GONE, so it still takes up
        // its space in the layout.
        if (enableRatings) {
            myRatingHex.setVisibility(View.VISIBLE);
            BigDecimal rating = gameCopy.myRating();
            AppUtils.displayRating(getActivity(), myRatingHex, rating, true, true, null, true, true);
            // Passes the hexagon's position in the window so the dropdown can be placed at it,
            // together with the current rating and the game's recent ratings for this copy.
            myRatingHex.setOnClickListener(v1 -> {
                    int[] position = { 0, 0 };
                    myRatingHex.getLocationInWindow(position);
                    
                    RatingDropdownFragment fragment = RatingDropdownFragment.newInstance(gameCopy.myRating(),
                            position[0], position[1], true,
                            gameCopy.getGame().recentRatingsForCopy(gameCopy));
                    fragment.show(getParentFragmentManager(), "dialog");
            });
        } else {
            myRatingHex.setVisibility(View.INVISIBLE);
        }
        
        updateStatus(v);
        
        // Shows the stored price through priceFormatter, so a stored 12.5 displays as 12.50 with
        // the device's decimal separator. A value BigDecimal cannot parse is shown as stored
        // instead of being dropped.
        EditText pricePaid = (EditText)v.findViewById(R.id.pricePaidField);
        String pp = (String)AppUtils.valueForKeyInMetaData("PricePaid", gameCopy.getMetaData());
        if (AppUtils.isEmpty(pp)) {
            pricePaid.setText("");
        } else {
            try {
                BigDecimal d = new BigDecimal(pp);
                pricePaid.setText(priceFormatter.format(d));
            } catch (Exception e) {
                pricePaid.setText(pp);
            }
        }
        
        // Commits only on focus loss. Commas become dots and spaces are removed before comparing,
        // because the formatter may show a comma as decimal separator; 1 234,50 is stored as
        // 1234.50. Price and currency are written as a pair whenever either differs, so leaving
        // the field also stores a currency that was only shown as a default.
        pricePaid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String origVal = (String)AppUtils.valueForKeyInMetaData("PricePaid", gameCopy.getMetaData());
                    String origCur = (String)AppUtils.valueForKeyInMetaData("PricePaidCurrency", gameCopy.getMetaData());
                    
                    if (origVal == null) {origVal = "";}
                    if (origCur == null) {origCur = "";}
                    String newVal = ((EditText)v).getText().toString();
                    newVal = newVal.replaceAll(",", ".").replaceAll(" ", "");
                    
                    if (!origVal.equals(newVal) || !origCur.equals(currentCurrency)) {
                        setDirty();
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("PricePaid",
                                newVal,
                                gameCopy.getMetaData()));
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("PricePaidCurrency",
                                currentCurrency,
                                gameCopy.getMetaData()));
                        editedFields.add("PricePaid");
                        editedFields.add("PricePaidCurrency");
                    }
                }
            }
        });
        
        // Sets currentCurrency, which the listener above reads when the field loses focus.
        updateCurrency(v);
        
        // Same display and commit logic as the paid price, using CurrentPrice,
        // CurrentPriceCurrency and currentCurrency2.
        EditText currentValue = (EditText)v.findViewById(R.id.currentValueField);
        String cv = (String)AppUtils.valueForKeyInMetaData("CurrentPrice", gameCopy.getMetaData());
        if (AppUtils.isEmpty(cv)) {
            currentValue.setText("");
        } else {
            try {
                BigDecimal d = new BigDecimal(cv);
                currentValue.setText(priceFormatter.format(d));
            } catch (Exception e) {
                currentValue.setText(cv);
            }
        }
        
        currentValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String origVal = (String)AppUtils.valueForKeyInMetaData("CurrentPrice", gameCopy.getMetaData());
                    String origCur = (String)AppUtils.valueForKeyInMetaData("CurrentPriceCurrency", gameCopy.getMetaData());

                    if (origVal == null) {origVal = "";}
                    if (origCur == null) {origCur = "";}
                    String newVal = ((EditText)v).getText().toString();
                    // Same normalization as the paid price: a value typed as 45,00 is stored as
                    // 45.00.
                    newVal = newVal.replaceAll(",", ".").replaceAll(" ", "");
                    
                    if (!origVal.equals(newVal) || !origCur.equals(currentCurrency2)) {
                        setDirty();
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("CurrentPrice",
                                newVal,
                                gameCopy.getMetaData()));
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("CurrentPriceCurrency",
                                currentCurrency2,
                                gameCopy.getMetaData()));
                        editedFields.add("CurrentPrice");
                        editedFields.add("CurrentPriceCurrency");
                    }
                }
            }
        });
        
        updateCurrency2(v);
        
        // Free text committed only on focus loss, unlike handleCommentField, which also reacts
        // when focus is gained.
        EditText acquiredFrom = (EditText)v.findViewById(R.id.acquiredFromField);
        String af = (String)AppUtils.valueForKeyInMetaData("AcquiredFrom", gameCopy.getMetaData());
        if (af == null) {af = "";}
        acquiredFrom.setText(af);
        
        acquiredFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String origVal = (String)AppUtils.valueForKeyInMetaData("AcquiredFrom", gameCopy.getMetaData());
                    
                    if (origVal == null) {origVal = "";}
                    String newVal = ((EditText)v).getText().toString();
                    
                    if (!origVal.equals(newVal)) {
                        setDirty();
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("AcquiredFrom",
                                newVal,
                                gameCopy.getMetaData()));
                        editedFields.add("AcquiredFrom");
                    }
                }
            }
        }); 

        // Shows the stored acquisition date in the short locale format. An empty value and a value
        // that fails to parse both show the not-set text; a failed parse is also logged.
        TextView acquisitionDate = (TextView)v.findViewById(R.id.acquisitionDateValue);
        String adate = (String)AppUtils.valueForKeyInMetaData("AcquisitionDate", gameCopy.getMetaData());
        Date date = null;
        
        if (!AppUtils.isEmpty(adate)) {
            try {
                // A failed parse leaves date null, which the check below turns into the not-set
                // text.
                date = bggDateFormat.parse(adate);
                acquisitionDate.setText(dateFormat.format(date));
            } catch (Exception e) {
                Log.w(getClass().getName(), "Could not parse date " + adate);
            }
        }
        
        if (date == null) {
            acquisitionDate.setText(getString(R.string.not_set));
        }
        
        // Re-reads the stored date on each click; with none stored, or one that fails to parse,
        // the picker opens on today.
        v.findViewById(R.id.acquisitionDateRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = null;
                
                String s = (String)AppUtils.valueForKeyInMetaData("AcquisitionDate", gameCopy.getMetaData());
                if (!AppUtils.isEmpty(s)) {
                    try {
                        date = bggDateFormat.parse(s);
                    } catch (Exception e) {
                        date = null;
                    }
                }
                
                final Calendar c = Calendar.getInstance();
                if (date != null) {
                    c.setTime(date);
                }
                
                // DatePicker months are zero-based like Calendar.MONTH, so they are set directly.
                // The calendar keeps its time of day, but the stored format drops it.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("AcquisitionDate",
                                bggDateFormat.format(c.getTime()), gameCopy.getMetaData()));
                        setDirty();
                        editedFields.add("AcquisitionDate");
                        acquisitionDate.setText(dateFormat.format(c.getTime()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                
                // Clear stores an empty string rather than removing the key; the display code
                // above treats empty as not set.
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alert_clear_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("AcquisitionDate", "", gameCopy.getMetaData()));
                        setDirty();
                        editedFields.add("AcquisitionDate");
                        acquisitionDate.setText(getString(R.string.not_set));
    
                    }
                });
                
                dialog.show();
            }
        });

        
        
        // Free text committed only on focus loss, compared against the stored value with null read
        // as empty.
        EditText inventoryLocation = (EditText)v.findViewById(R.id.inventoryLocationField);
        String inventoryLocationString = (String)AppUtils.valueForKeyInMetaData("InventoryLocation", gameCopy.getMetaData());
        if (inventoryLocationString == null) {inventoryLocationString = "";}
        inventoryLocation.setText(inventoryLocationString);
        inventoryLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String origVal = (String)AppUtils.valueForKeyInMetaData("InventoryLocation", gameCopy.getMetaData());
                    
                    if (origVal == null) {origVal = "";}
                    String newVal = ((EditText)v).getText().toString();
                    
                    if (!origVal.equals(newVal)) {
                        setDirty();
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("InventoryLocation", newVal, gameCopy.getMetaData()));
                        editedFields.add("InventoryLocation");
                    }
                }
            }
        }); 

        // Same display rule as the acquisition date, for InventoryDate.
        TextView inventoryDate = (TextView)v.findViewById(R.id.inventoryDateValue);
        String idate = (String)AppUtils.valueForKeyInMetaData("InventoryDate", gameCopy.getMetaData());
        // date still holds the parsed acquisition date, so it must be reset, or a valid
        // acquisition date would keep a missing inventory date from showing the not-set text.
        date = null;
        
        if (!AppUtils.isEmpty(idate)) {
            try {
                date = bggDateFormat.parse(idate);
                inventoryDate.setText(dateFormat.format(date));
            } catch (Exception e) {
                Log.w(getClass().getName(), "Could not parse date " + idate);
            }
        }
        
        if (date == null) {
            inventoryDate.setText(getString(R.string.not_set));
        }
        
        // The listener re-reads the stored value on each click, so the picker opens on the latest
        // value.
        v.findViewById(R.id.inventoryDateRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date invDate = null;
                
                String s = (String)AppUtils.valueForKeyInMetaData("InventoryDate", gameCopy.getMetaData());
                if (!AppUtils.isEmpty(s)) {
                    try {
                        invDate = bggDateFormat.parse(s);
                    } catch (Exception e) {
                        invDate = null;
                    }
                }
                
                final Calendar c = Calendar.getInstance();
                if (invDate != null) {
                    c.setTime(invDate);
                }
                
                // Same picker handling as the acquisition date: months go into Calendar unchanged
                // and the value is stored in the storage format.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("InventoryDate",
                                bggDateFormat.format(c.getTime()), gameCopy.getMetaData()));
                        setDirty();
                        editedFields.add("InventoryDate");
                        inventoryDate.setText(dateFormat.format(c.getTime()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alert_clear_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing stores an empty string, which the display code reads back as
                        // not set.
                        gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("InventoryDate", "", gameCopy.getMetaData()));
                        setDirty();
                        editedFields.add("InventoryDate");
                        inventoryDate.setText(getString(R.string.not_set));
    
                    }
                });
                
                dialog.show();
            }
        });
        
        // Six free-text fields share handleCommentField, each bound to its own metadata key.
        handleCommentField(v, R.id.commentsEditText, "PrivateComment");
        handleCommentField(v, R.id.commentsPublicEditText, "PublicComment");
        handleCommentField(v, R.id.commentsWishlistEditText, "WishlistComment");
        handleCommentField(v, R.id.tradeConditionEditText, "TradeCondition");
        handleCommentField(v, R.id.hasPartsEditText, "HaveParts");
        handleCommentField(v, R.id.wantPartsEditText, "WantParts");
    }
    
    /**
     * The formatter is configured once per fragment instance: at least two and at most five
     * fraction digits and no grouping. Example: 1234.5 shows as 1234.50, and 0.123456 is rounded
     * to 0.12346.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        priceFormatter.setMinimumFractionDigits(2);
        priceFormatter.setMaximumFractionDigits(5);
        priceFormatter.setGroupingUsed(false);
    }
    
    /**
     * Adds the delete entry handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.delete_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Takes the edit object from EditActivity on every view creation, so a recreated view shows
     * the current copy; only the version baseline is captured just once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game_copy_edit, container, false);
        
        Object obj = null;
        if (getActivity() instanceof EditActivity) {
            obj = ((EditActivity)getActivity()).getEditObject();
            
            if (obj instanceof GameCopy) {
                this.gameCopy = (GameCopy)obj;
                if (!originalVersionLoaded) {
                    originalVersionLoaded = true;
                    originalVersionId = this.gameCopy.getBggVersionId();
                }
            }
        }
        
        // The ratings preference is read again on each view creation, so a change made elsewhere
        // takes effect when the view is rebuilt.
        enableRatings = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
        
        if (gameCopy == null) {
            return view;
        }
        
        // Keys allowed to post from an earlier session are merged into editedFields, so onDestroy
        // writes back the union and no earlier key is lost.
        @SuppressWarnings("unchecked")
        List<String> fieldsToPost = (List<String>)AppUtils.valueForKeyInMetaData("FieldsAllowedToPost",
                gameCopy.getMetaData());
        if (fieldsToPost != null) {
            editedFields.addAll(fieldsToPost);
        }
        
        updateViews(view);
        
        
        return view;
    }
    
    /**
     * Writes the edit bookkeeping back into the copy's metadata before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if (gameCopy != null) {
            // Covers null on either side: null to 5 and 5 to 7 count as changes, 5 to null counts
            // because equals(null) is false, and null to null does not.
            boolean versionChanged =
                    (originalVersionId == null && gameCopy.getBggVersionId() != null) ||
                    (originalVersionId != null && !originalVersionId.equals(gameCopy.getBggVersionId()));
            
            if (versionChanged) {
                editedFields.add("copyVersionId");
            }
            // The accumulated keys are stored as a new ArrayList under FieldsAllowedToPost.
            gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("FieldsAllowedToPost",
                    new ArrayList<>(editedFields), gameCopy.getMetaData()));
        }
        super.onDestroy();
    }
    
    
    /**
     * The delete prompt depends on the copy: without a positive BGG collection id it is the plain
     * prompt. Otherwise, with ratings enabled, one message covers everything; with ratings off, a
     * second paragraph depends on whether a non-empty Rating string is stored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            String msg = getActivity().getString(R.string.alert_delete_game_copy_prompt);
            if (gameCopy.getBggCollectionId() != null && gameCopy.getBggCollectionId() > 0) {
            	if (AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false)) {
            		msg = getString(R.string.alert_delete_game_copy_from_bgg_as_well_including_details);
            	} else {
            		msg = getString(R.string.alert_delete_game_copy_from_bgg_as_well);
            		
                	msg += "\n\n";
                	Object ratingObj = AppUtils.valueForKeyInMetaData("Rating", gameCopy.getMetaData()); 
                	if (ratingObj instanceof String && ((String)ratingObj).length() > 0) {
                    	msg += getString(R.string.alert_only_rating_will_remain_on_bgg);
                	} else {
                    	msg += getString(R.string.alert_empty_item_will_remain_on_bgg);
                	}
            	}
            }
            
            AlertDialog diag = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.alert_delete_game_copy_title))
                    .setMessage(msg)
                    .setPositiveButton(AppUtils.warningText(getActivity().getString(R.string.alert_delete_button)),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting detaches the copy from its game and marks it dirty, then
                            // leaves the screen through back navigation; this class performs no
                            // other deletion step.
                            gameCopy.setGame(null);
                            setDirty();
                        
                            getActivity().onBackPressed();
                        }
                    })
                    .setNeutralButton(getActivity().getString(R.string.alert_cancel_button), null)
                    .create();
            diag.show();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Hides the soft keyboard for this fragment's window before the fragment pauses.
     */
    @Override
    public void onPause() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onPause();
    }
    
    /**
     * Making the root view focusable in touch mode and giving it focus means no text field starts
     * out focused when the screen appears.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
        }

        getActivity().setTitle(getText(R.string.title_game_copy));
    }
    
    /**
     * Redraws the rating hexagon if the view has been built. Only with markDirty does it store the
     * rating under Rating (null as an empty string) and record the key, so the display can be
     * refreshed without counting as an edit. Example: a rating of 7.5 is stored as the string 7.5.
     */
    public void onSetRating(BigDecimal rating, boolean markDirty) {
        
        if (myRatingHex != null) {
            AppUtils.displayRating(getActivity(), myRatingHex, rating, true, true, null, true, true);
        }
        

        if (markDirty) {
            setDirty();
            gameCopy.setMetaData(AppUtils.setValueForKeyInMetaData("Rating",
                    rating == null ? "" : (rating.toString()), gameCopy.getMetaData()));
            editedFields.add("Rating");
        }
    }
}
