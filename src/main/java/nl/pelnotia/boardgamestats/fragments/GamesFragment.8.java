package nl.pelnotia.boardgamestats.fragments;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import j$.util.Collection$_EL;
import j$.util.stream.Collectors;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyGameRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.adapters.SelectableRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;

import org.json.JSONObject;

public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {

    private FilterDefinition activeFilter;
    private FilterHandler filterHandler;

    private boolean addButtonEnabled = true;
    private boolean selectionMandatory = false;

    private Group selectedGroup = null;
    private MenuItem selectMenuItem = null;
    private boolean taggingActive = false;
    private ArrayList<Game> games = new ArrayList<>();
    private List<Game> allRelevantGames;
    private HashSet<Integer> checkedBggIds = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_list, container, false);
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        taggingActive = AppUtils.hasTagging(getActivity());

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag blocks repeated taps from starting more than one create action. It is
                // reset only in onResume, so if mListener is null the button stays disabled until
                // the next resume.
                if (addButtonEnabled) {
                    addButtonEnabled = false;
                    if (mListener != null) {
                        ArrayList<FilterRuleCollection> filters = null;
                        // A filter is prefilled for the new game only when the group's filter has
                        // exactly one AND collection that is not negated and holds a single
                        // status. Any other shape passes null filters.
                        if (selectedGroup != null && selectedGroup.getFilterDefinition(getActivity()) != null
                                && selectedGroup.getFilterDefinition(getActivity()).getCollectionRulesAnd().size() == 1) {
                            FilterRuleCollection rules = (FilterRuleCollection) selectedGroup.getFilterDefinition(getActivity()).getCollectionRulesAnd().get(0);
                            if (!rules.isNegation() && rules.statusCount() == 1) {
                                filters = new ArrayList<>();
                                filters.add(rules);
                            }
                        }

                        AppUtils.setSharedPreferenceBool(getActivity(), "NavSearchGameOnBgg", true);
                        // An empty string is passed instead of null when there is no adapter or no
                        // name filter.
                        mListener.onSelectableListFragmentInteraction(Game.class, filters,
                                (mAdapter == null || mAdapter.getNameFilter() == null ? "" : mAdapter.getNameFilter()),
                                AppUtils.NavigationAction.CREATE);
                    }
                }
            }
        });

        // Any Throwable from loading the drawable is logged and shown to the user, and view
        // creation continues without that icon.
        try {
            fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));
        } catch (Throwable th) {
            FirebaseCrashlytics.getInstance().log("Caught exception in settings fab_add, displayed message to user.");
            FirebaseCrashlytics.getInstance().recordException(th);
            AppUtils.displayAlert(getActivity(), "Resource load issue",
                    "BG Stats has encountered an issue while loading a resource.\n\nPlease check if you have installed the app from the Google Play store directly, or contact us to investigate the issue.",
                    "OK", null );
        }

        // In mapping mode no new game can be added.
        if (isMapping)
            fab.hide();
        else
            fab.show();

        setupFilter();

        // The observer added here is removed in onDetach.
        AppUtils.getMainActivity().addObserver(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.getMainActivity().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            setIsEditing(!isEditing);
            return true;
        }
        else if (item.getItemId() == R.id.action_toggle_filter) {
            DataLoader dl = new DataLoader(getActivity());
            // Only the "All Games" and "Custom Filter…" groups toggle into each other, and the
            // strings must match exactly, including the ellipsis character. Other groups are left
            // unchanged. This branch falls through to super instead of returning true.
            if (selectedGroup == null || selectedGroup.getDataName().equals("All Games")) {
                Group group = dl.getGroup("Custom Filter…", "Basis");
                updateSelectedGroup(group, false);
            }
            else if (selectedGroup.getDataName().equals("Custom Filter…")) {
                Group group = dl.getGroup("All Games", "Basis");
                updateSelectedGroup(group, false);
            }
        }
        else if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            // An empty back stack gives a null tag, which never matches "MultipleSelect".
            FragmentManager.BackStackEntry backEntry = count == 0 ? null : fm.getBackStackEntryAt(count - 1);
            String tag = backEntry != null ? backEntry.getName() : null;
            if ("MultipleSelect".equals(tag)) {
                // Home is consumed only when it actually ended editing. Otherwise handling
                // continues below.
                boolean isEditingWas = isEditing;
                setIsEditing(false);
                if (isEditingWas) {
                    return true;
                }
            }

            // If a selection is required and nothing has been picked, leaving the screen closes
            // the whole activity.
            if (isSelecting && selectionMandatory && selectedIds.size() == 0) {
                getActivity().finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // The dropdown custom view is restored but hidden, leaving the plain title for the next
        // screen.
        actionBar.setCustomView(R.layout.statusbar_dropdown);
        actionBar.setDisplayShowCustomEnabled(false);
    }

    boolean toolbarActionActive;
    @Override
    public void onRefresh() {
        BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
        if (syncer.isSyncEnabled()) {
            updateSnackbar(getString(R.string.sync_status_syncing_with_bgg));
            syncer.quickCheckAndProcessBggChanges(new BGGCollectionSyncer.UpdateHandler() {
                @Override
                public void update(String message) {
                    updateSnackbar(message);
                }
            }, new BGGCollectionSyncer.BggChangesCheckHandler() {
                @Override
                public void completion(boolean success, boolean changesFound, List<Integer> changedBggIds) {
                    // The check finishes asynchronously, so the fragment may no longer be
                    // attached.
                    if (getActivity() == null)
                        return;

                    if (!success)
                        updateSnackbar(getString(R.string.bgg_collection_sync_problem_try_again_later));
                    else {
                        if (!changesFound) {
                            updateSnackbar(getString(R.string.sync_status_bgg_sync_done));
                            updateSnackbar(getString(R.string.sync_status_no_changes_found));
                        }
                        else {
                            if (syncer.shouldSyncChangesAutomatically())
                                updateSnackbar(getString(R.string.sync_status_bgg_sync_done));
                            else {
                                updateSnackbar(getString(R.string.sync_status_bgg_sync_found_changes));
                                // The list is redrawn only when changes were found but not applied
                                // automatically.
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // Cloud sync always runs after the BGG check, whatever its outcome. When BGG
                    // sync is off, it runs directly.
                    onRefreshCloudSync();
                }
            });
        }
        else onRefreshCloudSync();
    }

    @Override
    public void onResume() {
        // After a toolbar action, one resume is skipped without reloading. The flag is cleared so
        // the next resume does the full refresh.
        if (toolbarActionActive) {
            super.onResume();
            toolbarActionActive = false;
            return;
        }
        else {
            super.onResume();
            addButtonEnabled = true;

            // This is a one-shot flag: it is cleared first, then the cached relevant games and
            // checked ids are dropped so the list is rebuilt.
            if (AppUtils.getSharedPreferenceBool(getActivity(), "bggPropertiesReset", false)) {
                AppUtils.setSharedPreferenceBool(getActivity(), "bggPropertiesReset", false);
                allRelevantGames = null;
                if (mAdapter instanceof  MyGameRecyclerViewAdapter)
                    ((MyGameRecyclerViewAdapter)mAdapter).resetAllRelevantGames();
                checkedBggIds.clear();
            }

            displayGames(true);
            updateFilterMenuItem();

            // setupFilter is rerun only when tagging becomes enabled after creation. Turning
            // tagging off does not rebuild the filter.
            if (!taggingActive && AppUtils.hasTagging(getActivity())) {
                taggingActive = AppUtils.hasTagging(getActivity());
                setupFilter();
            }

            AppUtils.getBggCollectionSyncer().checkChangesOnBggIfApplicable();

            if (getActivity() instanceof MainActivity) {
                // The new object id is popped, so it is handled at most once. Outside
                // multiple-select mode this returns early and skips updateGames.
                Long newObjectId = ((MainActivity)getActivity()).popNewCreatedObjectId();
                if (newObjectId != null) {
                    Game game = Game.getInstance(getActivity(), newObjectId);
                    mAdapter.handleSelection(game, false);
                    if (!isSelecting || !isMultipleSelect)
                        return;

                    moveSelectedItemsToTop();
                }
            }
        }

        // This is reached after a skipped toolbar resume too, but not after the early return for a
        // newly created game.
        updateGames();
    }

    public void onSetRating(BigDecimal rating, boolean isComment) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter)
            ((MyGameRecyclerViewAdapter)mAdapter).onSetRating(rating, isComment);
    }

    /**
     * The list must not be empty, because nextInt(0) throws. The drawn game is removed from the
     * caller's list, so "try another" never repeats a game and is offered only while games remain.
     */
    public void randomize(final List<Game> games) {
        final Game game = games.get(new Random().nextInt(games.size()));
        games.remove(game);

        String filterName = getActivity() == null ? "-" : getActivity().getTitle().toString();

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setHorizontalGravity(Gravity.START);

        final ImageView dice = new ImageView(getActivity());
        dice.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dice.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.randomize_large));
        // The sizes are in dp, converted with the system density. At density 2.0 the image is
        // 160px square, with 40px side margins and 6px vertical margins.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        int sizeVal = (int)(80 * scale);
        final int marginSide = (int)(20 * scale);
        final int marginVert = (int)(3 * scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeVal, sizeVal);
        params.setMargins(marginSide, marginVert, marginSide, marginVert);
        dice.setLayoutParams(params);
        ll.addView(dice);

        TextView label = new TextView(getActivity());
        LinearLayout.LayoutParams layoutLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutLabel.setMargins(marginSide, marginVert, marginSide, marginVert);
        label.setLayoutParams(layoutLabel);
        label.setText(String.format(getString(R.string.alert_random_game_text), filterName));
        ll.addView(label);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(game.getName())
                .setView(ll)
                .setNegativeButton(getString(R.string.alert_play_this_game_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<Game> list = new ArrayList<>();
                        list.add(game);
                        mListener.onSelectableListFragmentInteraction(Game.class, list, null,
                                (isSelecting ? AppUtils.NavigationAction.SELECTED : AppUtils.NavigationAction.VIEW_AND_CREATE_PLAY));
                    }
                })
                .setNeutralButton(getString(R.string.close_button), null);

        if (games.size() > 0) {
            builder.setPositiveButton(getString(R.string.alert_try_another_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() == null)
                        return;

                    randomize(games);
                }
            });
        }

        final AlertDialog alert = builder.create();
        alert.show();

        // Replace the dice with the game's image once it is loaded
        final ImageView tmp = new ImageView(getActivity());
        BGSImagesHandler bgsImagesHandler = AppUtils.getBgsImagesHandler(getActivity());
        bgsImagesHandler.displayImageForGame(game, tmp, null, 80, new BGSImagesHandler.ImagesHandlerCallbackHandler() {
            @Override
            public void callback(boolean success, boolean fromCache) {
                if (success)
                    dice.setImageDrawable(tmp.getDrawable());
            }
        }, false, R.drawable.gamebox_loading);

        dice.setClickable(true);
        dice.setFocusable(true);
        dice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before navigating, so it does not stay over the game
                // view.
                alert.dismiss();

                ArrayList<Game> list = new ArrayList<>();
                list.add(game);
                mListener.onSelectableListFragmentInteraction(Game.class, list, null,
                        AppUtils.NavigationAction.VIEW);
            }
        });
    }

    @Override
    void searchDisplayed() {
        super.searchDisplayed();

        if (selectMenuItem != null)
            selectMenuItem.setVisible(false);

        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    void searchHidden() {
        super.searchHidden();

        if (selectMenuItem != null)
            selectMenuItem.setVisible(!isSelecting);

        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The dropdown image may be absent from the current toolbar layout.
        ImageView statusbarImage = getActivity().findViewById(R.id.statusbar_dropdown_image);
        if (statusbarImage != null)
            statusbarImage.setVisibility(View.VISIBLE);
    }

    public void selectGroup(Group group) {
        updateSelectedGroup(group, false);
    }

    public void setActiveFilter(FilterDefinition activeFilter) {
        this.activeFilter = activeFilter;
        setCustomFilterIfApplicable();
        // onResume is called directly to rerun the full list refresh with the new filter.
        onResume();
    }

    public void setFilterHandler(FilterHandler filterHandler) {
        this.filterHandler = filterHandler;
    }

    @Override
    protected void setIsEditing(boolean isEditing) {
        super.setIsEditing(isEditing, this.selectMenuItem, false, recyclerView, true);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity)activity).getSupportActionBar();
            if (ab != null) {
                if (isEditing)
                    ab.setSubtitle(String.format(getString(R.string.n_selected), 0));
                else
                    ab.setSubtitle(null);
            }
        }

        if (mAdapter instanceof MyGameRecyclerViewAdapter)
            ((MyGameRecyclerViewAdapter)mAdapter).setEditing(isEditing);
    }

    @Override
    protected void setupToolbar() {
        action1Button.setText(R.string.status_toolbar_button);
        action2Button.setText(R.string.edit_toolbar_button);
    }

    @Override
    boolean showDropDownInSearch() {
        return true;
    }

    public void showFilterStats() {
        // Nothing opens for an empty list. selectedGroup is expected to be non-null here.
        List visibleItems = mAdapter.getVisibleItems();
        if (visibleItems.isEmpty())
            return;

        String name = selectedGroup.getName();
        // The length checks keep the name from becoming empty. For example, "tag:Family" gives
        // "Family", while a bare "tag:" keeps the raw name. A "tagId:" name is looked up, and the
        // raw name stays if no tag is found.
        if (selectedGroup.getName().startsWith("tag:") && selectedGroup.getName().length() > 4)
            name = selectedGroup.getName().substring(4);
        else if (selectedGroup.getName().startsWith("tagId:") && selectedGroup.getName().length() > 6) {
            Tag tag = Tag.getInstance(getActivity(), selectedGroup.getName().substring(6));
            if (tag != null)
                name = tag.getName();
        }

        // Strip the trailing ellipsis from the custom filter name
        if (selectedGroup.getDataName().equals("Custom Filter…") && name.endsWith("…"))
            name = name.substring(0, name.length() - 1);

        int hiddenExpansions = mAdapter instanceof MyGameRecyclerViewAdapter
                ? ((MyGameRecyclerViewAdapter)mAdapter).hiddenExpansions() : 0;
        // The suffix tells the overview that expansions were hidden from the counted games.
        if (hiddenExpansions > 0)
            name = name + " (" + getString(R.string.game_list_result_no_expansions_lc) + ")";

        String title = mAdapter.getNameFilter() != null && !mAdapter.getNameFilter().isEmpty()
                ? name + " (" + getString(R.string.game_list_result_filtered_lc) + ")" : name;

        // Only the ids of the visible games are passed on, in their displayed order, through the
        // group reference in the bundle.
        GameGroup gameGroup = new GameGroup(title,
                (List) Collection$_EL.stream(visibleItems).map(item -> ((Game) item).getId())
                        .collect(Collectors.toList()));
        Intent intent = new Intent(getActivity(), GameOverviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("gameGroup", gameGroup.getGameGroupRef());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    void tryDeletion(DataClass item, int adapterPosition, int i1, int i2) {
        // The result handlers each handle one outcome. On cancel, the list is redrawn so the row
        // shows again. On full deletion, only that row is removed with animation. On partial
        // deletion, the whole list is reloaded through onResume.
        checkGamesToDelete(Collections.singletonList((Game) item), new GameDeletionResultHandler() {
            @Override
            public void cancelled() {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void deletionDone() {
                mAdapter.removeAnimated(adapterPosition);
            }

            @Override
            public void deletionPartlyDone() {
                onResume();
            }
        });
    }

    public void updateViewSettings(boolean z, boolean z1, JSONObject settings, boolean z2) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter)
            ((MyGameRecyclerViewAdapter)mAdapter).handleUpdateViewSettings(z, z1, settings, z2);
    }

    public interface FilterHandler {
        FilterDefinition handle(String filterName, ArrayList<String> dropdownStrings, FilterSettings existingFilterSettings);
    }

    interface GameDeletionResultHandler {
        void cancelled();
        void deletionDone();
        void deletionPartlyDone();
    }

    static class TagFilterInfo {
        public String title;
        public boolean isAndTagFilter;
        public boolean isNegative;
        public boolean isActive;
        List<Long> selectedTagIds;

        public TagFilterInfo(String title, boolean isAndTagFilter, boolean isNegative, boolean isActive, List<Long> selectedTagIds) {
            this.title = title;
            this.isAndTagFilter = isAndTagFilter;
            this.isNegative = isNegative;
            this.isActive = isActive;
            this.selectedTagIds = selectedTagIds;
        }
    }
}
