/*
 * Shows and edits the achievement levels as a list in which each row is a play-count threshold
 * with a light-mode and a dark-mode color. Five built-in levels are merged with user overrides
 * that are stored as JSON in a shared preference; user-added levels come from the same store. The
 * fragment builds an InnerAdapter during onResume, and every edit changes the adapter's in-memory
 * list and marks it dirty. The dirty flag switches the menu item from Close to Save, shows the
 * revert button and blocks back presses. Nothing is written until the save-and-close item is
 * chosen while dirty.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.AchievementLevel;

public class AchievementLevelsFragment extends NavFragment {

    /**
     * Created once, on the first display call from onResume, and kept for later resumes so unsaved
     * edits survive a view rebuild.
     */
    private InnerAdapter mAdapter;
    /**
     * Reassigned on each display call so that the scroll calls in the adapter target the list that
     * is currently shown.
     */
    private RecyclerView recyclerView;

    /**
     * Null until onCreateOptionsMenu runs, so setDirty checks it before retitling.
     */
    private MenuItem saveAndCloseItem;

    /**
     * Set in onViewCreated; setDirty uses it without a null check, so dirty changes must only
     * happen after the view exists.
     */
    private Button revertButton;

    public static AchievementLevelsFragment newInstance() {
        return new AchievementLevelsFragment();
    }

    /**
     * Returns the levels sorted by ascending threshold. It starts from the five built-in levels
     * and overlays the stored settings on them. When includeAllDefaults is false, disabled
     * built-in levels are dropped, so callers get only the levels in use. The editor passes true
     * so that disabled built-ins still appear with their switch.
     */
    public static ArrayList<AchievementLevel> loadAchievementLevels(Context context, boolean includeAllDefaults) {
        Integer levelWood = 5, levelBronze = 10, levelSilver = 25, levelGold = 100, levelPlatinum = 1000;
        List<Integer> defaultLevels = Arrays.asList(levelWood, levelBronze, levelSilver, levelGold, levelPlatinum);

        // Light defaults are built from 0..1 fractions; for example, 0.984 × 255 = 250.92
        // truncates to 250 in rgbToColor.
        Map<Integer, Integer> defaultLightColors = Map.of(
                levelWood, rgbToColor(0.984, 0.962, 0.874),
                levelBronze, rgbToColor(0.907, 0.957, 0.910),
                levelSilver, rgbToColor(0.907, 0.956, 0.992),
                levelGold, rgbToColor(0.983, 0.917, 0.992),
                levelPlatinum, rgbToColor(0.984, 0.924, 0.643)
        );

        Map<Integer, Integer> defaultDarkColors = Map.of(
                levelWood, Color.rgb(75, 63, 18),
                levelBronze, Color.rgb(15, 51, 17),
                levelSilver, Color.rgb(19, 48, 71),
                levelGold, Color.rgb(50, 17, 66),
                levelPlatinum, Color.rgb(103, 89, 20)
        );

        // Keyed by threshold, so each level number occurs once; a stored entry for an existing
        // number updates that entry instead of adding a second one.
        HashMap<Integer, AchievementLevel> achievementLevels = new HashMap<>();

        for (Integer level : defaultLevels) {
            // Each built-in level gets its table colors twice, so at this point its current colors
            // equal its default colors; saveAchievementLevels and the reset icon compare these
            // pairs.
            AchievementLevel defaultLevel = new AchievementLevel(
                    level,
                    true,
                    defaultLightColors.get(level),
                    defaultDarkColors.get(level),
                    defaultLightColors.get(level),
                    defaultDarkColors.get(level)
            );
            achievementLevels.put(level, defaultLevel);
        }

        String jsonAchievementLevels = AppUtils.getSharedPreferenceString(context, "achievementLevelSettings", null);
        // The stored JSON holds a list of maps under "achievementLevels"; anything that is not an
        // ArrayList leaves only the defaults.
        Object achievementLevelInfo = AppUtils.valueForKeyInMetaData("achievementLevels", jsonAchievementLevels);

        if (achievementLevelInfo instanceof ArrayList) {
            ArrayList<?> achievementLevelsInfo = (ArrayList<?>) achievementLevelInfo;
            Log.d("AchievementLevelsFragment", "Loading " + achievementLevelsInfo.size() + " Achievement levels");

            for (Object levelInfoObj : achievementLevelsInfo) {
                // Entries that are not maps, or whose "level" is not an Integer, are silently
                // skipped.
                if (!(levelInfoObj instanceof HashMap)) {
                    continue;
                }
                HashMap levelInfo = (HashMap) levelInfoObj;
                Object levelObj = levelInfo.get("level");

                if (levelObj instanceof Integer) {
                    Integer level = (Integer) levelObj;
                    Object isDisabledObj = levelInfo.getOrDefault("isDisabled", 0);
                    // Only the Integer 1 counts as disabled, so a missing key or any other value
                    // leaves the level enabled.
                    boolean isDisabled = isDisabledObj instanceof Integer && (Integer)isDisabledObj == 1;
                    // Missing colors fall back to white and black. Unlike level and isDisabled,
                    // these values are cast without a type check.
                    Integer color = (Integer) levelInfo.getOrDefault("color", Color.WHITE);
                    Integer darkColor = (Integer) levelInfo.getOrDefault("darkColor", Color.BLACK);

                    AchievementLevel achievementLevel = achievementLevels.get(level);
                    if (achievementLevel != null) {
                        achievementLevel.isDisabled = isDisabled;
                        achievementLevel.color = color;
                        achievementLevel.darkColor = darkColor;

                        // Removing the entry after updating it means a disabled built-in level is
                        // hidden from callers that ask for active levels only.
                        if (!includeAllDefaults && isDisabled) {
                            achievementLevels.remove(level);
                        }
                    }
                    else {
                        // A stored threshold that matches no built-in level becomes a user-added
                        // level; only its number and colors are read here.
                        achievementLevel = new AchievementLevel(
                                level,
                                color,
                                darkColor
                        );
                        achievementLevels.put(level, achievementLevel);
                    }
                }
            }
        }

        ArrayList<AchievementLevel> achievementLevelsList = new ArrayList<>(achievementLevels.values());
        // HashMap order is arbitrary, so the list is sorted by threshold before it is returned.
        Collections.sort(achievementLevelsList, Comparator.comparingInt(a -> a.level));

        return achievementLevelsList;
    }

    /**
     * Writes the list as JSON under the same keys that loadAchievementLevels reads. Levels left
     * out of the list, such as deleted user levels, are simply not stored and so do not come back
     * on the next load.
     */
    public static void saveAchievementLevels(Context context, List<AchievementLevel> achievementLevels) {
        ArrayList<HashMap<String, Object>> achievementLevelsInfo = new ArrayList<>();

        for (AchievementLevel l : achievementLevels) {
            // unchanged default levels need not be stored
            if (l.isDefault && !l.isDisabled && l.color == l.defaultColor && l.darkColor == l.defaultDarkColor) continue;

            HashMap<String, Object> levelInfo = new HashMap<>();
            levelInfo.put("level", l.level);
            // Stored as 1 or 0 to match the Integer check in loadAchievementLevels.
            levelInfo.put("isDisabled", l.isDisabled ? 1 : 0);
            levelInfo.put("color", l.color);
            levelInfo.put("darkColor", l.darkColor);
            achievementLevelsInfo.add(levelInfo);
        }

        Log.d("AchievementLevelsFragment", "Saving " + achievementLevelsInfo.size() + " Achievement levels");

        String jsonAchievementLevels = AppUtils.setValueForKeyInMetaData("achievementLevels", achievementLevelsInfo, null);
        AppUtils.setSharedPreferenceString(context, "achievementLevelSettings", jsonAchievementLevels);
    }

    /**
     * Takes hue as a fraction of a full turn and converts it to degrees; for example, hue 0.5
     * gives 180. Saturation and brightness are passed through unchanged. BigDecimal.valueOf uses
     * the decimal form of the double for the multiplication.
     */
    public static int hsbToColor(double hue, double saturation, double brightness) {
        float[] hsbvals = {new BigDecimal(360).multiply(BigDecimal.valueOf(hue)).floatValue(), (float)saturation, (float)brightness};
        return Color.HSVToColor(hsbvals);
    }

    /**
     * Expects each component in 0..1; the scaled value is truncated, not rounded.
     */
    public static int rgbToColor(double red, double green, double blue) {
        return Color.rgb((int)(255.0*red), (int)(255.0*green), (int)(255.0*blue));
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The item starts titled Close because nothing is dirty yet; setDirty switches it to Save.
        inflater.inflate(R.menu.menu_achievement_levels, menu);

        saveAndCloseItem = menu.findItem(R.id.action_save_and_close);
        if (saveAndCloseItem != null) {
            saveAndCloseItem.setTitle(R.string.close_button);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The floating button belongs to the hosting activity, so it is re-imaged and rewired here
        // for adding levels.
        FloatingActionButton fab = null;
        if (getActivity() != null) {
            fab = getActivity().findViewById(R.id.fab);
        }
        if ( fab != null ) {
            fab.setImageDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.fab_add) );
            fab.show();

            fab.setOnClickListener(view -> {
                // mAdapter is read when the button is clicked, not here; by then onResume has
                // created it through display.
                mAdapter.addLevel();
            });
        }

        getActivity().setTitle( getString( R.string.title_achievement_levels ) );
        Toolbar toolbar = getActivity().findViewById( R.id.toolbar );
        if ( getActivity() instanceof PopupActivity ) {
            // hide the back button
            ((PopupActivity) getActivity()).setSupportActionBar( toolbar );
            ((PopupActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
            ((PopupActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        return inflater.inflate( R.layout.fragment_achievement_levels, container, false );
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save_and_close) {
            // Saves only when something changed; in both cases the hosting activity is closed.
            if (mAdapter.isDirty) {
                saveAchievementLevels(getActivity(), mAdapter.achievementLevels);
            }
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds or refreshes the list each time the fragment comes to the foreground.
        display( getView() );

        if ( getActivity() != null ) {
            getActivity().setTitle( getText( R.string.title_achievement_levels ) );
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        revertButton = view.findViewById(R.id.revertButton);
        // Discards unsaved edits by reloading from preferences; the button is only visible while
        // dirty.
        revertButton.setOnClickListener(v -> {
            mAdapter.revertChanges();
        });

        Button infoButton = view.findViewById(R.id.moreInfoButton);
        infoButton.setOnClickListener(v -> {
            // Opens the help page in a browser; if no app can handle the view intent, a snackbar
            // explains why nothing happened.
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.maker.example/index.php?page_id=89931#achievementlevels")));
            } catch (ActivityNotFoundException e) {
                Snackbar.make(v, "No application can handle this request.\nPlease install a web browser.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void display( View view ) {
        if ( view == null ) {
            return;
        }

        recyclerView = view.findViewById(R.id.item_list);

        // First call: sets up the layout manager and creates the adapter, which loads the levels.
        if ( mAdapter == null ) {
            LinearLayoutManager layoutManager = new LinearLayoutManager( recyclerView.getContext(), RecyclerView.VERTICAL, false );
            recyclerView.setLayoutManager( layoutManager );
            mAdapter = new InnerAdapter(getActivity(), this);
            recyclerView.setAdapter( mAdapter );
        }
        else {
            // Later calls with a new view (for example, after a view rebuild) reattach the
            // existing adapter so that in-memory edits are kept.
            if ( recyclerView.getAdapter() == null ) {
                recyclerView.setLayoutManager( new LinearLayoutManager( recyclerView.getContext(), RecyclerView.VERTICAL, false ) );
                recyclerView.setAdapter( mAdapter );
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the working copy of the levels and every edit action. The list is always kept sorted
     * by threshold, and each change calls setDirty(true) followed by notifyDataSetChanged.
     */
    class InnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<AchievementLevel> achievementLevels;
        private Activity mActivity;
        private AchievementLevelsFragment mFragment;
        /**
         * True while the list differs from what was last loaded; it is changed only through
         * setDirty, which also updates the menu, revert button and back handling.
         */
        private boolean isDirty = false;

        private static final int TYPE_ACHIEVEMENT_LEVEL_ITEM = 1;

        public InnerAdapter(Activity activity, AchievementLevelsFragment fragment) {

            mActivity = activity;
            mFragment = fragment;

            achievementLevels = loadAchievementLevels(mActivity, true);
            // Stable ids come from each level's own id rather than its position, so rows keep
            // their identity when re-sorting moves them.
            setHasStableIds(true);
        }

        private AchievementLevel getItem(int position) {
            return achievementLevels.get(position);
        }

        private int getPositionForItem(AchievementLevel item) {
            // Uses equals on the list, so it returns -1 if the item has been removed.
            return achievementLevels.indexOf(item);
        }

        public void addLevel() {
            // The value dialog calls isValidValue to accept input and setValue on confirm.
            AppUtils.SetValueCallback setValueCallback = new AppUtils.SetValueCallback() {
                @Override
                public boolean isValidValue(Integer value, String sValue, BigDecimal nValue) {
                    if (value == null) {
                        return false;
                    }

                    // Rejects a threshold that already exists, so thresholds stay unique, just as
                    // the map keys in loadAchievementLevels do.
                    for (AchievementLevel l : achievementLevels) {
                        if (l.level == value) return false;
                    }

                    return true;
                }

                @Override
                public void setValue(Integer value, String sValue, BigDecimal nValue) {
                    if (value == null) {
                        return;
                    }

                    // New levels are created with no colors given; their colors are whatever the
                    // AchievementLevel constructor chooses.
                    AchievementLevel newLevel = new AchievementLevel(value, null, null);
                    achievementLevels.add(newLevel);
                    // Re-sorting keeps ascending order; for example, adding 15 to 5, 10, 25 places
                    // it at index 2, which is then looked up for the scroll.
                    java.util.Collections.sort(achievementLevels, Comparator.comparingInt(a -> a.level));

                    setDirty(true);
                    notifyDataSetChanged();

                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(getPositionForItem(newLevel));
                    }
                }
            };

            // Opens a value dialog with no preset value.
            AppUtils.setValueAlert(getActivity(), getString(R.string.achievement_level_new_level), null, null, null, setValueCallback, "", getString(R.string.add_button));
        }

        /**
         * Only reached from the delete confirmation on user-added rows, because built-in rows hide
         * the delete icon.
         */
        public void deleteLevel(AchievementLevel level) {
            achievementLevels.remove(level);

            setDirty(true);
            notifyDataSetChanged();
        }

        public void editColor(AchievementLevel achievementLevel, boolean isDark) {
            // Edits the color for the chosen mode: dark when isDark is true, light otherwise.
            int color = isDark ? achievementLevel.darkColor : achievementLevel.color;

            float[] hsvVals = new float[3];
            Color.colorToHSV(color, hsvVals);

            ColorSelectorFragment colorSelectorFragment = ColorSelectorFragment.createInstance(
                    new ColorSelectorFragment.ColorSelectorHandler() {
                        @Override
                        public void colorSelected(ColorSelectorFragment.ColorSelectorInfo colorSelectorInfo) {
                            if (isDark) {
                                achievementLevel.darkColor = colorSelectorInfo.color;
                            }
                            else {
                                achievementLevel.color = colorSelectorInfo.color;
                            }

                            setDirty(true);
                            notifyDataSetChanged();
                        }

                        @Override
                        public ColorSelectorFragment.ColorSelectorInfo getColorInfo() {
                            return null;
                        }
                    },
                    color,
                    BigDecimal.valueOf(hsvVals[0]).divide(new BigDecimal(360), MathContext.DECIMAL64).doubleValue(),
                    hsvVals[1],
                    hsvVals[2]);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Any dialog still shown under the "dialog" tag is removed in the same transaction, so
            // only one selector is open at a time.
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }
            fragmentTransaction.addToBackStack("dialog");

            colorSelectorFragment.show(fragmentTransaction, "dialog");
            // Runs the show transaction now instead of waiting for the next frame.
            getActivity().getSupportFragmentManager().executePendingTransactions();
        }

        /**
         * Only reachable from user-added rows, because built-in rows disable tapping on the level.
         */
        public void editLevel(AchievementLevel level) {
            AppUtils.SetValueCallback setValueCallback = new AppUtils.SetValueCallback() {
                @Override
                public boolean isValidValue(Integer value, String sValue, BigDecimal nValue) {
                    if (value == null) {
                        return false;
                    }

                    for (AchievementLevel l : achievementLevels) {
                        // The level being edited is excluded, so confirming its current number
                        // passes while any other existing number is rejected.
                        if (l != level && l.level == value) return false;
                    }

                    return true;
                }

                @Override
                public void setValue(Integer value, String sValue, BigDecimal nValue) {
                    // Changes the object in place and then re-sorts; for example, changing 40 to 7
                    // in 5, 10, 25, 40 gives 5, 7, 10, 25 and scrolls to index 1.
                    level.level = value;
                    java.util.Collections.sort(achievementLevels, Comparator.comparingInt(a -> a.level));

                    setDirty(true);
                    notifyDataSetChanged();

                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(getPositionForItem(level));
                    }
                }
            };

            AppUtils.setValueAlert(getActivity(), getString(R.string.achievement_level_new_level), level.level, null, null, setValueCallback, "", getString(R.string.alert_update_button));
        }

        @Override
        public int getItemCount() {
            return achievementLevels.size();
        }

        @Override
        public long getItemId(int position) {
            AchievementLevel item = getItem(position);
            return item.id;
        }

        @Override
        public int getItemViewType(int position) {
            // Only one row type exists; onCreateViewHolder rejects any other.
            return TYPE_ACHIEVEMENT_LEVEL_ITEM;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AchievementLevelItemViewHolder) {

                AchievementLevelItemViewHolder holder1 = (AchievementLevelItemViewHolder) holder;
                AchievementLevel achievementLevel = getItem(position);

                // The row background follows the current theme's color, while both swatches always
                // show their own colors.
                boolean isInDarkMode = AppUtils.inDarkMode(mActivity);

                float[] hsv = new float[3];
                Color.colorToHSV(isInDarkMode ? achievementLevel.darkColor : achievementLevel.color, hsv);

                // The first argument is the alpha out of 255, so rows are tinted faintly: 50 for
                // enabled rows and 20 for disabled ones.
                int backgroundColor = Color.HSVToColor(achievementLevel.isDisabled ? 20 : 50, hsv);
                holder1.mItemContainer.setBackgroundColor(backgroundColor);
                holder1.levelNumber.setText(String.format(Locale.getDefault(), "%1$d", achievementLevel.level));
                // The level number's color tells built-in levels apart from user-added ones.
                holder1.levelNumber.setTextColor(ContextCompat.getColor(mActivity, achievementLevel.isDefault ? R.color.textColorBlack : R.color.colorPrimary));
                holder1.colorFillLight.setBackgroundColor(achievementLevel.color);
                holder1.colorFillDark.setBackgroundColor(achievementLevel.darkColor);
                holder1.colorButtonLight.setOnClickListener(view -> { editColor(achievementLevel, false); });
                holder1.colorButtonDark.setOnClickListener(view -> { editColor(achievementLevel, true); });

                // Color editing is blocked on disabled levels, and their controls are faded to
                // half opacity.
                holder1.colorButtonLight.setEnabled(!achievementLevel.isDisabled);
                holder1.colorButtonDark.setEnabled(!achievementLevel.isDisabled);
                holder1.colorButtonLight.setAlpha(achievementLevel.isDisabled ? 0.5f : 1.0f);
                holder1.colorButtonDark.setAlpha(achievementLevel.isDisabled ? 0.5f : 1.0f);
                holder1.levelLabel.setAlpha(achievementLevel.isDisabled ? 0.5f : 1.0f);
                holder1.levelNumber.setAlpha(achievementLevel.isDisabled ? 0.5f : 1.0f);
                holder1.lightLabel.setAlpha(achievementLevel.isDisabled ? 0.5f : 1.0f);
                holder1.darkLabel.setAlpha(achievementLevel.isDisabled ? 0.5f : 1.0f);
                holder1.resetIcon.setAlpha(achievementLevel.isDisabled ? 0.5f : 1.0f);
                holder1.deleteLevelIcon.setAlpha(!achievementLevel.isDisabled ? 1.0f : 0.5f);

                // Rows are recycled, so each branch sets the visibility and listener of every view
                // it uses. Otherwise settings from a previously bound row would leak into this
                // one.
                if (achievementLevel.isDefault) {
                    holder1.editLevelIcon.setVisibility(View.GONE);

                    holder1.enabledSwitch.setVisibility(View.VISIBLE);
                    // The old listener is cleared before setChecked, so binding a recycled row
                    // does not fire the previous row's listener and mark the list dirty.
                    holder1.enabledSwitch.setOnCheckedChangeListener(null);
                    holder1.enabledSwitch.setChecked(!achievementLevel.isDisabled);
                    holder1.enabledSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        // Built-in levels can only be switched off, never deleted; the flag is
                        // then stored by saveAchievementLevels.
                        achievementLevel.isDisabled = !isChecked;
                        setDirty(true);
                        notifyDataSetChanged();
                    });

                    holder1.levelContainer.setOnClickListener(null);
                    holder1.levelContainer.setClickable(false);

                    holder1.deleteLevelIcon.setVisibility(View.GONE);

                    // Reset appears only on an enabled built-in level whose light or dark color
                    // differs from its default.
                    if (!achievementLevel.isDisabled && (achievementLevel.color != achievementLevel.defaultColor || achievementLevel.darkColor != achievementLevel.defaultDarkColor)) {
                        holder1.resetIcon.setVisibility(View.VISIBLE);
                        holder1.resetIcon.setOnClickListener(view -> {
                            // Restores both colors together, even if only one of them was changed.
                            achievementLevel.color = achievementLevel.defaultColor;
                            achievementLevel.darkColor = achievementLevel.defaultDarkColor;
                            setDirty(true);
                            notifyDataSetChanged();
                        });
                    }
                    else {
                        holder1.resetIcon.setVisibility(View.GONE);
                    }
                }
                else {
                    holder1.editLevelIcon.setVisibility(View.VISIBLE);

                    holder1.levelContainer.setClickable(true);
                    holder1.levelContainer.setOnClickListener(view -> { editLevel(achievementLevel); });

                    holder1.enabledSwitch.setVisibility(View.GONE);

                    holder1.deleteLevelIcon.setVisibility(View.VISIBLE);
                    // Deletion asks for confirmation first; Cancel does nothing.
                    holder1.deleteLevelIcon.setOnClickListener(view -> {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.achievement_level_delete_level))
                                .setMessage(getString(R.string.achievement_level_delete_confirmation_text))
                                .setNeutralButton(R.string.alert_cancel_button, null)
                                .setPositiveButton(AppUtils.warningText(getString(R.string.alert_delete_button)), (dialogInterface, im) -> {
                                    deleteLevel(achievementLevel);
                                })
                                .setCancelable( true )
                                .create()
                                .show();
                    });

                    holder1.resetIcon.setVisibility(View.GONE);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_ACHIEVEMENT_LEVEL_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_list_item_achievement_level, parent, false);
                return new InnerAdapter.AchievementLevelItemViewHolder(view);
            }

            // Fails immediately if a new view type is introduced without a matching branch here.
            throw new RuntimeException("there is not type that matches the type " + viewType);    // fail early if a new viewType is introduced.
        }

        /**
         * Replaces the working list with a fresh load from preferences, dropping all unsaved
         * additions, deletions and color changes.
         */
        public void revertChanges() {
            isDirty = false;
            achievementLevels = loadAchievementLevels(mActivity, true);

            // Clears the dirty state everywhere it shows: back handling, menu title and revert
            // button.
            setDirty(isDirty);
            notifyDataSetChanged();
        }

        public void setDirty(boolean isDirty) {
            this.isDirty = isDirty;

            // While dirty, the popup host blocks back presses, so edits can only be left by
            // choosing Save or Revert.
            if (getActivity() instanceof PopupActivity) {
                ((PopupActivity)getActivity()).setPreventBackPressed(this.isDirty);
            }

            if (saveAndCloseItem != null) {
                saveAndCloseItem.setTitle(getString(this.isDirty ? R.string.save_menu_button : R.string.close_button));
            }
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the list does
            // not shift when it appears.
            revertButton.setVisibility(this.isDirty ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Looks up each child view once per inflated row so that binding does not repeat
         * findViewById.
         */
        public static class AchievementLevelItemViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final CardView mListItem;
            public final View mItemContainer;
            public final View levelContainer;
            public final TextView levelLabel, lightLabel, darkLabel, levelNumber;
            public final ImageView editLevelIcon, deleteLevelIcon, resetIcon;
            public final SwitchCompat enabledSwitch;
            public final View colorButtonLight, colorFillLight, colorButtonDark, colorFillDark;

            public AchievementLevelItemViewHolder(@NonNull View itemView) {
                super(itemView);

                mView = itemView;
                mListItem = itemView.findViewById(R.id.listItem);
                mItemContainer = itemView.findViewById(R.id.itemContainer);
                levelContainer = itemView.findViewById(R.id.levelContainer);
                levelLabel = itemView.findViewById(R.id.levelLabel);
                lightLabel = itemView.findViewById(R.id.lightLabel);
                darkLabel = itemView.findViewById(R.id.darkLabel);
                levelNumber = itemView.findViewById(R.id.levelNumber);
                editLevelIcon = itemView.findViewById(R.id.editLevelIcon);
                deleteLevelIcon = itemView.findViewById(R.id.deleteLevelIcon);
                enabledSwitch = itemView.findViewById(R.id.enabledSwitch);
                colorButtonLight = itemView.findViewById(R.id.colorButtonLight);
                colorFillLight = itemView.findViewById(R.id.colorFillLight);
                colorButtonDark = itemView.findViewById(R.id.colorButtonDark);
                colorFillDark = itemView.findViewById(R.id.colorFillDark);
                resetIcon = itemView.findViewById(R.id.resetIcon);
            }
        }
    }
}
