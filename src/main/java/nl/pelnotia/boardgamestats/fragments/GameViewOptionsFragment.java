/*
 * Shows a dialog that lets the user switch a games list between compact, expanded and grid layouts
 * and choose which game fields each layout shows. Each layout has its own JSON settings object.
 * The three objects arrive as strings in the argument bundle and are parsed in onCreate.
 * updateDisplay binds the object for the current layout to the checkboxes, and each toggle writes
 * into it and reports it through the host's listener. setNewView changes layout: it rebinds the
 * checkboxes to another object, animates the sections and notifies the listener when the
 * animations end. The host context must implement the listener interface, which onAttach enforces.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.DialogFragment;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GameViewOptionsFragment extends DialogFragment {

    /**
     * Bundle keys; the settings travel as JSON strings because Bundle has no way to store a
     * JSONObject directly.
     */
    private static final String ARG_IS_EXPANDED = "isExpanded";
    private static final String ARG_IS_GRID_VIEW = "isGridView";
    private static final String ARG_SMALL_VIEW_SETTINGS_STRING = "smallViewSettingsString";
    private static final String ARG_LARGE_VIEW_SETTINGS_STRING = "largeViewSettingsString";
    private static final String ARG_GRID_VIEW_SETTINGS_STRING = "gridViewSettingsString";

    /**
     * Keys inside each layout's settings object. Every key holds a boolean read with optBoolean,
     * so a missing key reads as false and its checkbox starts unchecked.
     */
    public static final String VIEW_OPTION_GAME_TYPE_ICONS = "gameTypeIcons";
    public static final String VIEW_OPTION_COMBINE_STATUS_AND_TAGS = "combineStatusAndTags";
    public static final String VIEW_OPTION_COLLECTION_STATUS = "collectionStatus";
    public static final String VIEW_OPTION_TAGS = "tags";
    public static final String VIEW_OPTION_SCORING_TYPE = "scoringType";
    public static final String VIEW_OPTION_DESIGNERS = "designers";
    public static final String VIEW_OPTION_ARTISTS = "artists";
    public static final String VIEW_OPTION_PUBLISHERS = "publishers";
    public static final String VIEW_OPTION_CATEGORIES = "categories";
    public static final String VIEW_OPTION_MECHANICS = "mechanics";
    public static final String VIEW_OPTION_FAMILIES = "families";
    public static final String VIEW_OPTION_YEAR_PUBLISHED = "yearPublished";
    public static final String VIEW_OPTION_GAME_NOTES = "gameNotes";
    public static final String VIEW_OPTION_PLAYING_TIME = "playingTime";
    public static final String VIEW_OPTION_WEIGHT = "weight";
    public static final String VIEW_OPTION_GAME_NAME = "gameName";
    public static final String VIEW_OPTION_PLAY_COUNT = "playCount";
    public static final String VIEW_OPTION_CONTEXTUAL_INFO = "contextData";
    public static final String VIEW_OPTION_RATING = "rating";
    public static final String VIEW_OPTION_MY_RATING = "myRating";
    public static final String VIEW_OPTION_ALLOW_CHANGING_RATING = "allowChangingRating";
    public static final String VIEW_OPTION_RANK = "rank";
    public static final String VIEW_OPTION_CLASSIFICATION = "classification";
    public static final String VIEW_OPTION_MIN_AGE_OFFICIAL = "minAgeOfficial";
    public static final String VIEW_OPTION_MIN_AGE_COMMUNITY = "minAgeCommunity";
    public static final String VIEW_OPTION_PLAYER_COUNT_OFFICIAL = "playerCountOfficial";
    public static final String VIEW_OPTION_PLAYER_COUNT_RECOMMENDED = "playerCountRecommended";
    public static final String VIEW_OPTION_PLAYER_COUNT_BEST = "playerCountBest";


    /**
     * Current layout. Grid wins over expanded when a settings object is picked, so isGridView true
     * with isExpanded true still means grid; isExpanded then only remembers which list layout grid
     * was entered from.
     */
    private boolean isExpanded;
    private boolean isGridView;
    /**
     * Decides whether the tags and combine-status-and-tags checkboxes are shown at all.
     */
    private boolean taggingActive;
    /**
     * One settings object per layout, parsed from the arguments. Checkbox and popup listeners
     * change them in place, and the same instances are handed to the listener.
     */
    private JSONObject smallViewSettings;
    private JSONObject largeViewSettings;
    private JSONObject gridViewSettings;
    /**
     * Read once from the "EnableRatings" preference; chooses between the rating popup and a plain
     * rating checkbox.
     */
    private boolean enableRatings;
    private OnGameViewOptionsFragmentInteractionListener mListener;
    /**
     * Kept as a field so the status and tags listeners can enable or disable it; updateDisplay
     * reassigns it on every rebind.
     */
    CheckBox checkCombineStatusAndTags;

    public GameViewOptionsFragment() {
        // Required empty public constructor
    }
    /**
     * Each settings object is turned into a string, and onCreate parses new objects from it, so
     * the caller's objects are never changed by this dialog. All three objects must be non-null.
     */
    public static GameViewOptionsFragment newInstance(JSONObject smallViewSettings, JSONObject largeViewSettings, JSONObject gridViewSettings, boolean isExpanded, boolean isGridView) {
        GameViewOptionsFragment fragment = new GameViewOptionsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_EXPANDED, isExpanded);
        args.putBoolean(ARG_IS_GRID_VIEW, isGridView);
        args.putString(ARG_SMALL_VIEW_SETTINGS_STRING, smallViewSettings.toString());
        args.putString(ARG_LARGE_VIEW_SETTINGS_STRING, largeViewSettings.toString());
        args.putString(ARG_GRID_VIEW_SETTINGS_STRING, gridViewSettings.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps the two rating flags to a label. Both true gives the "both" string, only the BGG flag
     * gives the literal "BGG", only the personal flag gives "mine", and neither gives "none".
     */
    private String ratingSettingText(JSONObject settings) {
        boolean showBGGRating = settings.optBoolean(VIEW_OPTION_RATING);
        boolean showMyRating = settings.optBoolean(VIEW_OPTION_MY_RATING);
        if (showBGGRating) {
            if (showMyRating) {
                return getString(R.string.rating_view_option_both);
            } else {
                return "BGG";
            }
        } else {
            if (showMyRating) {
                return getString(R.string.rating_view_option_mine);
            } else {
                return getString(R.string.rating_view_option_none);
            }
        }
    }

    /**
     * Returns early if the view has not been created yet, before any field changes, so a switch
     * requested then is dropped.
     */
    private void setNewView(boolean isExpanded, boolean isGridView) {

        View view = getView();
        if (view == null) {
            return;
        }

        TextView titleView = view.findViewById(R.id.titleView);
        Button viewButton = view.findViewById(R.id.viewButton);
        Button viewButton2 = view.findViewById(R.id.viewButton2);
        LinearLayout basicSettings = view.findViewById(R.id.basicSettings);
        LinearLayout gridViewSection = view.findViewById(R.id.gridViewSection);
        LinearLayout expandedViewSection = view.findViewById(R.id.expandedViewSection);
        SwitchCompat smartScalingSwitch = view.findViewById(R.id.smartTextScalingSwitch);

        // Computed before the fields are overwritten, because they compare old against new.
        // Expanded list to grid, called as (true, true): isExpanded is unchanged, but the old
        // state was expanded and grid toggles, so isChangingView is true and the expanded section
        // must hide. Compact to grid, called as (false, true), changes only the grid flag.
        boolean isChangingBetweenGridView = isGridView != this.isGridView;
        boolean isChangingView = isExpanded != this.isExpanded || (this.isExpanded && isChangingBetweenGridView);
        // Fields are set before setTitles and the settings choice below, since both read the
        // fields, not the parameters.
        this.isExpanded = isExpanded;
        this.isGridView = isGridView;

        setTitles(titleView, viewButton, viewButton2);

        // The smart scaling switch applies only to the compact list on API 26 (O) and up. It is
        // set here at once and again when the expanded-section animation ends.
        smartScalingSwitch.setVisibility(this.isGridView || this.isExpanded || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? View.GONE : View.VISIBLE);

        JSONObject viewSettings;
        if (this.isGridView) {
            viewSettings = this.gridViewSettings;
        } else if (this.isExpanded) {
            viewSettings = this.largeViewSettings;
        } else {
            viewSettings = this.smallViewSettings;
        }

        updateDisplay(view, viewSettings);

        // The expanded-only section fades over 440 ms. The listener hears of the new layout only
        // in onEnd, with the reload flag true.
        if (isChangingView) {
            final JSONObject finalViewSettings = viewSettings;
            AppUtils.animateVisibility(expandedViewSection, !this.isGridView && this.isExpanded, 440, null, null, new AppUtils.AnimateVisibilityCallback() {
                @Override
                public void onEnd() {
                    smartScalingSwitch.setVisibility(GameViewOptionsFragment.this.isGridView || GameViewOptionsFragment.this.isExpanded || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? View.GONE : View.VISIBLE);
                    mListener.onUpdateViewSettings(GameViewOptionsFragment.this.isExpanded, GameViewOptionsFragment.this.isGridView, finalViewSettings, true);
                }
            });
        }

        // The two 40 ms animations swap the list-only settings with the grid section. Expanded to
        // grid sets both flags, so only the 440 ms callback notifies; compact to grid sets only
        // this one, and this callback notifies. Either way the listener is called once per switch.
        if (isChangingBetweenGridView) {
            // Only notify here when the expanded-section animation above does not already do so
            final boolean finalShouldSyncOnCallback = !isChangingView;
            final JSONObject finalViewSettings1 = viewSettings;
            AppUtils.animateVisibility(basicSettings, !this.isGridView, 40, null, null, new AppUtils.AnimateVisibilityCallback() {
                @Override
                public void onEnd() {
                    if (finalShouldSyncOnCallback) {
                        mListener.onUpdateViewSettings(GameViewOptionsFragment.this.isExpanded, GameViewOptionsFragment.this.isGridView, finalViewSettings1, true);
                    }
                }
            });
            AppUtils.animateVisibility(gridViewSection, this.isGridView, 40, null, null, null);
        }
    }

    /**
     * The title names the current layout and the two buttons name the other two. For an expanded
     * list the title reads expanded, viewButton compact and viewButton2 grid. In grid, viewButton
     * is compact and viewButton2 is expanded, which matches the click handlers in onCreateView.
     */
    private void setTitles(TextView titleView, Button viewButton, Button viewButton2) {
        if (isGridView) {
            titleView.setText(R.string.view_option_grid_view);
            viewButton.setText(R.string.view_option_compact_view);
            viewButton2.setText(R.string.view_option_expanded_view);
        } else {
            titleView.setText(isExpanded ? R.string.view_option_expanded_view : R.string.view_option_compact_view);
            viewButton.setText(isExpanded ? R.string.view_option_compact_view : R.string.view_option_expanded_view);
            viewButton2.setText(R.string.view_option_grid_view);
        }
    }

    /**
     * The old listener is removed before setChecked. Otherwise rebinding to another layout's
     * object would fire the listener bound earlier, writing the new value into the previous object
     * and notifying the host.
     */
    private void setupCheckbox(JSONObject viewSettings, CheckBox checkBox, final String setting) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(viewSettings.optBoolean(setting));

        // Only collection status and tags pass true for the listener's sync flag; the other fields
        // are reported without asking for games to be reloaded.
        final boolean shouldReloadGames = setting.equals(VIEW_OPTION_COLLECTION_STATUS) || setting.equals(VIEW_OPTION_TAGS);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                // Any exception from put or the listener is swallowed, but the enable update below
                // still runs.
                viewSettings.put(setting, isChecked);
                mListener.onUpdateViewSettings(isExpanded, isGridView, viewSettings, shouldReloadGames);
            } catch (Exception ignored) { }
            // Combining only makes sense when at least one of status or tags is on, so the combine
            // checkbox stays disabled while both are off.
            if (shouldReloadGames) {
                checkCombineStatusAndTags.setEnabled(viewSettings.optBoolean(VIEW_OPTION_COLLECTION_STATUS) || viewSettings.optBoolean(VIEW_OPTION_TAGS));
            }
        });
    }

    /**
     * Called from onCreateView and from each layout switch. Every checkbox is rebound to the given
     * object, so the same widgets edit a different layout's settings after a switch, including
     * widgets in sections that are currently hidden.
     */
    private void updateDisplay(View view, JSONObject viewSettings) {

        // Looked up again so the field always points at the checkbox of the view passed in.
        checkCombineStatusAndTags = view.findViewById(R.id.checkCombineStatusAndTags);
        checkCombineStatusAndTags.setEnabled(viewSettings.optBoolean(VIEW_OPTION_COLLECTION_STATUS) || viewSettings.optBoolean(VIEW_OPTION_TAGS));

        setupCheckbox(viewSettings, view.findViewById(R.id.checkGameTypeIcons), VIEW_OPTION_GAME_TYPE_ICONS);
        setupCheckbox(viewSettings, checkCombineStatusAndTags, VIEW_OPTION_COMBINE_STATUS_AND_TAGS);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkCollectionStatus), VIEW_OPTION_COLLECTION_STATUS);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkTags), VIEW_OPTION_TAGS);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkGameNotes), VIEW_OPTION_GAME_NOTES);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkScoringType), VIEW_OPTION_SCORING_TYPE);

        setupCheckbox(viewSettings, view.findViewById(R.id.checkDesigners), VIEW_OPTION_DESIGNERS);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkArtists), VIEW_OPTION_ARTISTS);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkPublishers), VIEW_OPTION_PUBLISHERS);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkCategories), VIEW_OPTION_CATEGORIES);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkMechanics), VIEW_OPTION_MECHANICS);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkFamilies), VIEW_OPTION_FAMILIES);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkYearPublished), VIEW_OPTION_YEAR_PUBLISHED);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkPlayingTime), VIEW_OPTION_PLAYING_TIME);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkWeight), VIEW_OPTION_WEIGHT);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkGameName), VIEW_OPTION_GAME_NAME);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkPlayCount), VIEW_OPTION_PLAY_COUNT);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkContextualInfo), VIEW_OPTION_CONTEXTUAL_INFO);

        // The grid section has its own collection-status checkbox that writes the same key as the
        // list one. Only one of the two sections is visible at a time.
        setupCheckbox(viewSettings, view.findViewById(R.id.checkGridCollectionStatus), VIEW_OPTION_COLLECTION_STATUS);

        View ratingDropdown = view.findViewById(R.id.ratingDropdown);
        CheckBox checkRating = view.findViewById(R.id.checkRating);
        // With ratings enabled, a popup replaces the checkbox so the BGG and personal rating flags
        // can be set together, along with the allow-changing flag.
        if (enableRatings) {
            TextView ratingDropdownText = view.findViewById(R.id.ratingDropdownText);
            ratingDropdown.setVisibility(View.VISIBLE);
            checkRating.setVisibility(View.GONE);
            ratingDropdownText.setText(String.format("%s: %s", getString(R.string.filter_title_rating), ratingSettingText(viewSettings)));

            // The menu is rebuilt on every click from the object's current values, so its
            // checkmarks always show the last choice.
            ratingDropdown.setOnClickListener(view1 -> {
                PopupMenu popupMenu = new PopupMenu(getActivity(), ratingDropdown);
                boolean showBGGRating = viewSettings.optBoolean(VIEW_OPTION_RATING);
                boolean showMyRating = viewSettings.optBoolean(VIEW_OPTION_MY_RATING);
                boolean allowChangingRating = viewSettings.optBoolean(VIEW_OPTION_ALLOW_CHANGING_RATING);
                // Items 0 to 3 form exclusive group 0, a radio-style choice over the two flags: 0
                // none, 1 mine, 2 BGG, 3 both. Item 4 sits in group 1 as an independent checkbox
                // behind a divider.
                popupMenu.getMenu().add(0, 0, 0, getString(R.string.rating_view_option_none)).setChecked(!showBGGRating && !showMyRating);
                popupMenu.getMenu().add(0, 1, 1, getString(R.string.rating_view_option_mine)).setChecked(!showBGGRating && showMyRating);
                popupMenu.getMenu().add(0, 2, 2, "BGG").setChecked(showBGGRating && !showMyRating);
                popupMenu.getMenu().add(0, 3, 3, getString(R.string.rating_view_option_both)).setChecked(showBGGRating && showMyRating);
                popupMenu.getMenu().add(1, 4, 4, getString(R.string.view_option_allow_changing_rating)).setChecked(allowChangingRating);
                popupMenu.getMenu().setGroupCheckable(0, true, true);
                popupMenu.getMenu().setGroupCheckable(1, true, false);
                MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            // Item 4 flips the allow-changing value captured when the menu was
                            // built; that value is current because the menu is rebuilt on each
                            // open. Other ids decode back to flags: BGG is on for ids 2 and 3,
                            // mine for ids 1 and 3. Id 3 sets both and the label becomes "both".
                            if (menuItem.getItemId() == 4) {
                                viewSettings.put(VIEW_OPTION_ALLOW_CHANGING_RATING, !allowChangingRating);
                            } else {
                                viewSettings.put(VIEW_OPTION_RATING, menuItem.getItemId() == 2 || menuItem.getItemId() == 3);
                                viewSettings.put(VIEW_OPTION_MY_RATING, menuItem.getItemId() == 1 || menuItem.getItemId() == 3);
                                ratingDropdownText.setText(String.format("%s: %s", getString(R.string.filter_title_rating), ratingSettingText(viewSettings)));
                            }
                            // Reported with the sync flag false, since rating display choices do
                            // not require reloading games.
                            mListener.onUpdateViewSettings(isExpanded, isGridView, viewSettings, false);
                        } catch (Exception ignored) { }
                        return true;
                    }
                });
                popupMenu.show();
            });
        } else {
            // Without ratings, the plain checkbox controls only the BGG rating key; the personal
            // rating key is left as it is.
            ratingDropdown.setVisibility(View.GONE);
            checkRating.setVisibility(View.VISIBLE);
            setupCheckbox(viewSettings, checkRating, VIEW_OPTION_RATING);
        }

        setupCheckbox(viewSettings, view.findViewById(R.id.checkRank), VIEW_OPTION_RANK);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkClassification), VIEW_OPTION_CLASSIFICATION);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkMinAgeOfficial), VIEW_OPTION_MIN_AGE_OFFICIAL);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkMinAgeCommunity), VIEW_OPTION_MIN_AGE_COMMUNITY);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkPlayerCountOfficial), VIEW_OPTION_PLAYER_COUNT_OFFICIAL);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkPlayerCountRecommended), VIEW_OPTION_PLAYER_COUNT_RECOMMENDED);
        setupCheckbox(viewSettings, view.findViewById(R.id.checkPlayerCountBest), VIEW_OPTION_PLAYER_COUNT_BEST);

        // Both checkboxes get a two-line "official / custom" label set in code, which replaces any
        // text from the layout.
        CheckBox checkPlayerCountOfficial = view.findViewById(R.id.checkPlayerCountOfficial);
        CheckBox checkMinAgeOfficial = view.findViewById(R.id.checkMinAgeOfficial);

        checkPlayerCountOfficial.setText(String.format("%s /\n%s", getString(R.string.filter_type_official), getString(R.string.choice_custom)));
        checkMinAgeOfficial.setText(String.format("%s /\n%s", getString(R.string.filter_type_official), getString(R.string.choice_custom)));
    }

    /**
     * Fails fast with a RuntimeException if the host does not implement the listener; onDetach
     * clears the reference again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnGameViewOptionsFragmentInteractionListener) {
            mListener = (OnGameViewOptionsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnGameViewOptionsFragmentInteractionListener");
        }
    }

    /**
     * If any settings string fails to parse, all three objects are reset to empty, so every option
     * then reads as off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taggingActive = AppUtils.hasTagging(getActivity());
        if (getArguments() != null) {
            isExpanded = getArguments().getBoolean(ARG_IS_EXPANDED);
            isGridView = getArguments().getBoolean(ARG_IS_GRID_VIEW);
            try {
                smallViewSettings = new JSONObject(getArguments().getString(ARG_SMALL_VIEW_SETTINGS_STRING));
                largeViewSettings = new JSONObject(getArguments().getString(ARG_LARGE_VIEW_SETTINGS_STRING));
                gridViewSettings = new JSONObject(getArguments().getString(ARG_GRID_VIEW_SETTINGS_STRING));
            } catch (JSONException e) {
                smallViewSettings = new JSONObject();
                largeViewSettings = new JSONObject();
                gridViewSettings = new JSONObject();
            }
        }
        // setStyle must run before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NO_TITLE, R.style.RoundedDialog);
        // Read only here, so a change to this preference shows up only in a new dialog instance.
        enableRatings = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
    }

    /**
     * The window is centred with zero offsets and the dim is cleared, so the list behind stays
     * fully visible while settings change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_view_options, container, false);

        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams wmlp = window.getAttributes();
        float scale = getContext().getResources().getDisplayMetrics().density;
        wmlp.x = 0;
        wmlp.y = 0;
        window.setAttributes(wmlp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView titleView = view.findViewById(R.id.titleView);
        Button viewButton = view.findViewById(R.id.viewButton);
        Button viewButton2 = view.findViewById(R.id.viewButton2);
        LinearLayout basicSettings = view.findViewById(R.id.basicSettings);
        LinearLayout gridViewSection = view.findViewById(R.id.gridViewSection);
        LinearLayout expandedViewSection = view.findViewById(R.id.expandedViewSection);
        SwitchCompat smartScalingSwitch = view.findViewById(R.id.smartTextScalingSwitch);

        // The starting visibility is set directly with no animation; setNewView animates every
        // later change.
        basicSettings.setVisibility(isGridView ? View.GONE : View.VISIBLE);
        gridViewSection.setVisibility(isGridView ? View.VISIBLE : View.GONE);
        expandedViewSection.setVisibility(!isGridView && isExpanded ? View.VISIBLE : View.GONE);

        setTitles(titleView, viewButton, viewButton2);

        smartScalingSwitch.setVisibility(!isGridView && !isExpanded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        smartScalingSwitch.setChecked(AppUtils.getSharedPreferenceBool(getContext(), "GamesListSmartTextScaling", true));
        // The switch stores a global preference rather than a settings key. It reports the large
        // or small object depending on isExpanded, with the reload flag true.
        smartScalingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppUtils.setSharedPreferenceBool(getContext(), "GamesListSmartTextScaling", isChecked);
            mListener.onUpdateViewSettings(isExpanded, isGridView, isExpanded ? largeViewSettings : smallViewSettings, true);
        });

        // In compact view this button means expanded, called as (true, false); from expanded or
        // grid it means compact, called as (false, false).
        viewButton.setOnClickListener(view1 -> setNewView(!isGridView && !isExpanded, false));
        // From either list layout this goes to grid and keeps isExpanded, so the expanded flag
        // survives the trip. From grid it is called as (true, false), which means the expanded
        // list.
        viewButton2.setOnClickListener(view1 -> setNewView(isGridView || isExpanded, !isGridView));

        // INVISIBLE rather than GONE keeps the space of the hidden tag checkboxes in the layout.
        view.findViewById(R.id.checkCombineStatusAndTags).setVisibility(taggingActive ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.checkTags).setVisibility(taggingActive ? View.VISIBLE : View.INVISIBLE);

        JSONObject viewSettings;
        if (isGridView) {
            viewSettings = gridViewSettings;
        } else if (isExpanded) {
            viewSettings = largeViewSettings;
        } else {
            viewSettings = smallViewSettings;
        }

        updateDisplay(view, viewSettings);

        View closeRow = view.findViewById(R.id.closeRow);
        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes by popping the activity's fragment back stack instead of calling dismiss.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Tapping anywhere on the close row acts like tapping the close button.
        closeRow.setOnClickListener(view1 -> closeButton.callOnClick());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not kept; listener calls after this point would find
        // it null.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The host receives the layout flags and the settings object itself, the same instance this
     * dialog keeps editing. The last flag says whether games need to be reloaded.
     */
    public interface OnGameViewOptionsFragmentInteractionListener {
        void onUpdateViewSettings(boolean isExpanded, boolean isGridView, JSONObject viewSettings, boolean shouldSyncGames);
    }
}
