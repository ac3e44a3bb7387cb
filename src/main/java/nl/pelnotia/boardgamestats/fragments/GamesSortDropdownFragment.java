/*
 * Shows the games-list sort options as a small undimmed dialog pinned to the top centre of the
 * screen, with a check mark on the active option. The current sort arrives as an enum name in the
 * fragment arguments, is restored in onCreate and is handed to the inner adapter the first time
 * the view resumes. The adapter inflates the sort menu resource into MenuItems, drops the
 * personal-rating entry unless ratings are enabled in shared preferences, and binds one row per
 * item. Tapping a row dismisses the dialog and passes the chosen MenuItem to the host activity,
 * which must implement the nested listener interface.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Fragment that contains games list sort options as a dropdown within a {@link DialogFragment} window.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnGamesSortDropdownFragmentInteractionListener}
 * interface.
 *
 */
public class GamesSortDropdownFragment extends DialogFragment {
    /**
     * The fragment argument representing the current sort value.
     */
    private static final String ARG_CURRENT_SORT_NAME = "currentSortName";
    /**
     * Host activity captured in onAttach and cleared in onDetach; the adapter's click handler
     * reads it through the enclosing instance.
     */
    private OnGamesSortDropdownFragmentInteractionListener mListener;
    /**
     * Created once, on the first onResume that has a view, and reused on later resumes so the
     * inflated menu items are not rebuilt.
     */
    private MyGamesSortDropdownRecyclerViewAdapter mAdapter;

    /**
     * Sort whose row shows the check mark; never null after onCreate.
     */
    private AppUtils.SortOption currentSort;

    /**
     * Returns a new instance of this class.
     *
     * @param currentSort The current sort value.
     */
    public static GamesSortDropdownFragment newInstance(AppUtils.SortOption currentSort) {
        // The sort is stored by its enum name in the arguments bundle so the platform can recreate
        // the fragment with the same value; a null currentSort fails here with a
        // NullPointerException from name().
        GamesSortDropdownFragment fragment = new GamesSortDropdownFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CURRENT_SORT_NAME, currentSort.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Constructor.
     */
    public GamesSortDropdownFragment() {
    }

    /**
     * Enforces the listener contract at attach time so a wrong host fails at once rather than on
     * the first row tap.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnGamesSortDropdownFragmentInteractionListener) {
            mListener = (OnGamesSortDropdownFragmentInteractionListener) context;
        }
        else {
            // Thrown for any context that is not a listener, for example an activity that forgot
            // to implement the interface.
            throw new RuntimeException(context.toString() + " must implement OnGamesSortDropdownFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set default sort
        if (getArguments() != null) {
            // A missing key falls back to ALPHABETICAL through the getString default; a stored
            // name that is not a SortOption constant makes valueOf throw IllegalArgumentException.
            currentSort = AppUtils.SortOption.valueOf(
                    getArguments().getString(ARG_CURRENT_SORT_NAME, AppUtils.SortOption.ALPHABETICAL.name()));
        }
        // Covers a fragment created without arguments, where the block above is skipped and the
        // field is still null.
        if (currentSort == null) {
            currentSort = AppUtils.SortOption.ALPHABETICAL;
        }

        // The style must be set here, before the dialog is built, for the untitled dialog theme to
        // take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SortDropdownDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the dialog machinery adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_games_sort_dropdown, container, false);

        // Assumes the fragment is shown as a dialog; when used as a plain embedded fragment
        // getDialog() returns null and this line fails.
        Window window = getDialog().getWindow();

        // Places the dropdown at the top of the screen, centred horizontally, instead of the
        // default centred dialog.
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        window.getAttributes();

        // Remove dim
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Touches handled by the list rows are consumed by those children, so only touches that
        // reach the decor view itself trigger this listener.
        View decorView = window.getDecorView();
        // Dismiss the dialog on any touch outside the list
        decorView.setOnTouchListener(new View.OnTouchListener() {
            // Returns false when the dialog is already gone, letting the event continue through
            // normal dispatch.
            public boolean onTouch(View v, MotionEvent event) {
                Dialog dialog = getDialog();

                if (dialog != null) {
                    dialog.dismiss();
                    // consume the event
                    return true;
                }

                // pass the event on
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so a detached fragment does not keep it alive; a row tap
        // arriving after this would find it null.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only fill the recycler view if the view has been created (not destroyed)
        if (getView() != null) {
            // The adapter is built here rather than in onCreateView because its constructor needs
            // getView() to be non-null to anchor the PopupMenu.
            RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
            if (mAdapter == null) {
                // The adapter receives this fragment as the DialogFragment it dismisses on a tap.
                mAdapter = new MyGamesSortDropdownRecyclerViewAdapter(getActivity(), this, currentSort);
                recyclerView.setAdapter(mAdapter);
            }
            else {
                // Ensure the adapter is set
                if (recyclerView.getAdapter() == null) {
                    // Reattaches the kept adapter when the recycler view has none, for example
                    // after the view was recreated.
                    recyclerView.setAdapter(mAdapter);
                }

                // Ensure the correct sort item is selected
                mAdapter.setSort(currentSort);
            }
        }
    }

    /**
     * This interface must be implemented by containing activities to interact with this fragment.
     */
    public interface OnGamesSortDropdownFragmentInteractionListener {
        /**
         * Callback for when a sort is clicked
         */
        void onSetSort(MenuItem item);
    }

    /**
     * Non-static so click handlers can reach the outer fragment's mListener; rows map one to one
     * to the filtered menu items.
     */
    class MyGamesSortDropdownRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_ITEM = 1;
        private static final int TYPE_DIVIDER = 2;
        private final DialogFragment mFragment;
        /**
         * Filled once in the constructor; stays empty when the fragment has no view at that time,
         * giving a list with no rows.
         */
        private final List<MenuItem> sortActions = new ArrayList<>();
        /**
         * Adapter's own copy of the selected sort, replaced only through setSort.
         */
        private AppUtils.SortOption currentSort;

        public MyGamesSortDropdownRecyclerViewAdapter(Activity activity, DialogFragment fragment, AppUtils.SortOption currentSort) {
            mFragment = fragment;
            this.currentSort = currentSort;

            // Get all items from the menu resource. This will ensure that any changes to that resource
            // will be picked up
            if (mFragment.getView() != null) {
                // The PopupMenu is used only to inflate the menu resource into MenuItems with
                // titles and icons; it is never shown here.
                PopupMenu menu = new PopupMenu(activity, mFragment.getView());
                menu.getMenuInflater().inflate(R.menu.games_list_sort_bgg, menu.getMenu());

                // Remove ratings if ratings are not being used
                boolean enableRatings = AppUtils.getSharedPreferenceBool(fragment.getContext(), "EnableRatings", false);
                // Keeps every item except sort_my_rating, which is kept only when EnableRatings is
                // true; with the default false, the personal-rating row is absent.
                for (int i = 0; i < menu.getMenu().size(); i++) {
                    MenuItem item = menu.getMenu().getItem(i);
                    if (item.getItemId() != R.id.sort_my_rating || enableRatings) {
                        sortActions.add(item);
                    }
                }
            }
        }

        /**
         * Get the {@link MenuItem} at the given index.
         *
         * @param index The index of the item.
         * @return The {@code MenuItem} at the given index.
         */
        private MenuItem getItem(int index) {
            return sortActions.get(index);
        }

        @Override
        public int getItemCount() {
            return sortActions.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is a sort item, so TYPE_ITEM is the only type returned here.
            return TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Binding applies only to item rows; any other holder type is left as inflated.
            if (holder instanceof RuleTypeViewHolder) {
                RuleTypeViewHolder ruleTypeHolder = (RuleTypeViewHolder) holder;
                MenuItem item = getItem(position);
                if (item.getItemId() == R.id.sort_alpha) {
                    // Each branch shows the check icon only when the row's menu id matches the
                    // current sort: with RECENT_PLAY, only the sort_recent row is VISIBLE and
                    // every other row is INVISIBLE, which keeps the icon's space so rows stay the
                    // same width.
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.ALPHABETICAL ? View.VISIBLE : View.INVISIBLE);

                }
                else if (item.getItemId() == R.id.sort_recent) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.RECENT_PLAY ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_most) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.MOST_PLAYS ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_modification) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.MODIFICATION_DATE ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_year) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.PUBLICATION_YEAR ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_status) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.COLLECTION_STATUS ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_first) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.FIRST_PLAY ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_acquired) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.ACQUISITION_DATE ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_price_paid) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.PURCHASE_PRICE ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_playing_time) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.PLAYING_TIME ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_player_count_official) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.PLAYER_COUNT_OFFICIAL ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_player_count_recommended) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_player_count_best) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.PLAYER_COUNT_BEST ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_weight) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.WEIGHT ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_rating) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.RATING ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_rank) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.RANK ? View.VISIBLE : View.INVISIBLE);
                }
                else if (item.getItemId() == R.id.sort_my_rating) {
                    ruleTypeHolder.mCheckIcon.setVisibility(currentSort == AppUtils.SortOption.MY_RATING ? View.VISIBLE : View.INVISIBLE);
                }
                else {
                    // Menu ids with no matching SortOption never show a check mark.
                    ruleTypeHolder.mCheckIcon.setVisibility(View.INVISIBLE);
                }
                ruleTypeHolder.mRuleLabel.setText(item.getTitle());

                if (item.getItemId() == R.id.sort_my_rating) {
                    // The personal-rating label gets a trailing star character appended after the
                    // plain title set above.
                    ruleTypeHolder.mRuleLabel.setText(item.getTitle() + " \u2605");
                }

                ruleTypeHolder.mRuleIcon.setImageDrawable(item.getIcon());
                // A missing icon is hidden but keeps its space, so labels still line up with rows
                // that have icons.
                ruleTypeHolder.mRuleIcon.setVisibility(item.getIcon() == null ? View.INVISIBLE : View.VISIBLE);
                ruleTypeHolder.mListItem.setOnClickListener(v -> {
                    // Dismisses first and then reports the tapped item, looked up again by the
                    // bound position, to the host activity.
                    mFragment.dismiss();
                    mListener.onSetSort(getItem(position));
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Maps the view type to its row layout; any type other than the two constants throws.
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_game_sort, parent, false);
                return new RuleTypeViewHolder(view);
            }
            else if (viewType == TYPE_DIVIDER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_advanced_rule_divider, parent, false);
                return new DividerViewHolder(view);
            }
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }

        /**
         * Set the current sort value, this must be called when the sort value changes.
         *
         * @param sortOption The new sort value
         */
        public void setSort(AppUtils.SortOption sortOption) {
            currentSort = sortOption;
            // Rebinds every row so the check mark moves to the row matching the new sort.
            notifyDataSetChanged();
        }

        /**
         * Caches the row's child views once per inflated row, so binding does not search the
         * layout again.
         */
        public static class RuleTypeViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final TextView mRuleLabel;
            public final ImageView mRuleIcon;
            public final ImageView mCheckIcon;
            /**
             * Row area that receives the click listener set in onBindViewHolder.
             */
            public final View mListItem;

            public RuleTypeViewHolder(View view) {
                super(view);
                mView = view;
                mListItem = view.findViewById(R.id.listItem);
                mRuleLabel = view.findViewById(R.id.ruleLabel);
                mRuleIcon = view.findViewById(R.id.ruleIcon);
                mCheckIcon = view.findViewById(R.id.checkIcon);
            }
        }

        /**
         * Holds a divider row inflated from the divider layout; it has no bound data.
         */
        public static class DividerViewHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public DividerViewHolder(View view) {
                super(view);
                mView = view;
            }
        }
    }
}
