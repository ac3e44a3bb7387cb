/*
 * Shows a dialog, pinned to the top start of the window and without dimming, that lists the rule
 * types from three menu resources in one RecyclerView, with divider rows between the groups. The
 * active filter arrives as a JSON string in the arguments and is rebuilt in onCreate. The adapter
 * is built in onResume, once a view exists, because its PopupMenus are anchored to the fragment's
 * view. Rule types the filter already holds are greyed out and not clickable. Tapping an enabled
 * entry dismisses the dialog and hands the MenuItem to the host activity, which onAttach requires
 * to implement the listener.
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
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;

/**
 * A dialog fragment listing the rule types that can be added to a filter.
 */
public class AdvancedAddRuleFragment extends DialogFragment {

    // the fragment initialization parameters
    private static final String ARG_ACTIVE_FILTER_JSON_STRING = "activeFilterJsonString";
    private static final String ARG_GAME_TYPE_FILTER_ENABLED = "gameTypeFilterEnabled";

    private OnAdvancedAddRuleFragmentInteractionListener mListener;
    /**
     * Never null after onCreate, which falls back to an empty FilterDefinition when no JSON was
     * passed.
     */
    private FilterDefinition activeFilter;
    private MyAdvancedAddRuleRecyclerViewAdapter mAdapter;
    /**
     * When true, the game-type entry is disabled whatever the filter holds.
     */
    private boolean mGameTypeFilterEnabled;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AdvancedAddRuleFragment() {
    }

    /* this is being used to launch the dialog */
    public static AdvancedAddRuleFragment newInstance(FilterDefinition activeFilter, boolean gameTypeFilterEnabled) {
        AdvancedAddRuleFragment fragment = new AdvancedAddRuleFragment();
        Bundle args = new Bundle();
        // A null filter is stored as a null string, which onCreate then replaces with an empty
        // FilterDefinition.
        args.putString(ARG_ACTIVE_FILTER_JSON_STRING, activeFilter == null ? null : activeFilter.jsonValue());
        args.putBoolean(ARG_GAME_TYPE_FILTER_ENABLED, gameTypeFilterEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnAdvancedAddRuleFragmentInteractionListener) {
            mListener = (OnAdvancedAddRuleFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAdvancedAddRuleFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String jsonString = getArguments().getString(ARG_ACTIVE_FILTER_JSON_STRING, null);
            if (jsonString != null) {
                // The filter is rebuilt from its JSON using the activity as context.
                activeFilter = new FilterDefinition(getActivity(), jsonString);
            }
            mGameTypeFilterEnabled = getArguments().getBoolean(ARG_GAME_TYPE_FILTER_ENABLED, false);

        }
        if (activeFilter == null) {
            activeFilter = new FilterDefinition();
        }
        // Called in onCreate so the style is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FilterDropdownDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_add_rule, container, false);

        Window window = getDialog().getWindow();
        // Places the dialog at the top start and removes the dim behind it, so it reads as a
        // dropdown.
        window.setGravity(Gravity.TOP | GravityCompat.START);
        window.getAttributes();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // close on 'everywhere' click
        window.getDecorView().setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch that reaches the decor view's listener closes the dialog;
                        // returning true consumes that touch.
                        Dialog dialog = getDialog();
                        if(dialog != null) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is made here rather than in onCreateView because its constructor anchors
        // PopupMenus to getView().
        if (getView() != null) {
            // Set the adapter
            RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
            // The adapter is created once; on later resumes it is reattached if the RecyclerView
            // has none, and is given the current filter again.
            if (mAdapter == null) {
                mAdapter = new MyAdvancedAddRuleRecyclerViewAdapter(getActivity(), this, activeFilter, mGameTypeFilterEnabled);
                recyclerView.setAdapter(mAdapter);
            } else {
                if(recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(mAdapter);
                }
                // setFilter triggers a full rebind, so the enabled states are worked out again.
                mAdapter.setFilter(activeFilter);
            }


        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAdvancedAddRuleFragmentInteractionListener {
        void onAddRule(MenuItem rule);
    }

    /**
     * {@link RecyclerView.Adapter} that shows the items of the three rule menus, separated by dividers.
     */
    class MyAdvancedAddRuleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Two view types: rule rows built from MenuItems, and divider rows with nothing to bind.
         */
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_DIVIDER = 2;

        /**
         * The three groups in display order; their sizes define every position calculation below.
         */
        private List<MenuItem> collectionPlayActions = new ArrayList<>();
        private List<MenuItem> propertyActions = new ArrayList<>();
        private List<MenuItem> listActions = new ArrayList<>();

        private Activity mActivity;
        private DialogFragment mFragment;
        private FilterDefinition mFilter;
        private boolean mGameTypeFilterEnabled;

        public MyAdvancedAddRuleRecyclerViewAdapter(Activity activity, DialogFragment fragment, FilterDefinition filter, boolean gameTypeFilterEnabled) {
            mActivity = activity;
            mFragment = fragment;
            mFilter = filter;
            mGameTypeFilterEnabled = gameTypeFilterEnabled;
            {// the first menu, collection / play menu
                // The PopupMenu only serves to inflate the menu resource into MenuItems and is
                // never shown.
                PopupMenu popup = new PopupMenu(mActivity, mFragment.getView());
                popup.getMenuInflater().inflate(R.menu.advanced_filter_rule_collection_menu, popup.getMenu());
                for (int i = 0; i < popup.getMenu().size(); i++) {

                    MenuItem item = popup.getMenu().getItem(i);

                    collectionPlayActions.add(item);
                }
            }
            {// the second menu, property menu
                PopupMenu popup = new PopupMenu(mActivity, mFragment.getView());
                popup.getMenuInflater().inflate(R.menu.advanced_filter_rule_property_menu, popup.getMenu());
                for (int i = 0; i < popup.getMenu().size(); i++) {

                    MenuItem item = popup.getMenu().getItem(i);

                    propertyActions.add(item);
                }
            }
            {// the third menu, the list menu
                PopupMenu popup = new PopupMenu(mActivity, mFragment.getView());
                popup.getMenuInflater().inflate(R.menu.advanced_filter_rule_list_menu, popup.getMenu());
                for (int i = 0; i < popup.getMenu().size(); i++) {

                    MenuItem item = popup.getMenu().getItem(i);

                    listActions.add(item);
                }
            }

        }

        /**
         * Maps a list position to a MenuItem by skipping the earlier groups and one divider after
         * each. With group sizes 3, 4 and 2, positions 0 to 2 are collection items, 4 to 7 are
         * property items (position minus 4), and 9 to 10 are list items (position minus 9).
         * Divider positions 3 and 8 are never passed here, because only rule rows are bound.
         */
        private MenuItem getItem(int position) {
            if (position < collectionPlayActions.size()) {
                return collectionPlayActions.get(position);
            } else if (position < collectionPlayActions.size() + 1 + propertyActions.size()) {
                return propertyActions.get(position - collectionPlayActions.size() - 1);
            } else {
                return listActions.get(position - collectionPlayActions.size() - 1 - propertyActions.size() - 1);
            }
        }

        @Override
        public int getItemCount() {
            // Three groups plus two dividers; with sizes 3, 4 and 2 this gives 11 rows.
            return collectionPlayActions.size() + 1 + propertyActions.size() + 1 + listActions.size();
        }

        @Override
        public int getItemViewType(int position) {
            // With sizes 3, 4 and 2, this marks positions 3 and 8 as dividers; every other
            // position is a rule row.
            if (position == collectionPlayActions.size() ||
                    position == collectionPlayActions.size() + 1 + propertyActions.size() ||
                    position == collectionPlayActions.size() + 1 + propertyActions.size() + 1 + listActions.size()) {
                return TYPE_DIVIDER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Divider holders are skipped, since they show nothing that depends on position.
            if (holder instanceof RuleTypeViewHolder) {
                RuleTypeViewHolder ruleHolder = (RuleTypeViewHolder) holder;

                // The existing comment below holds for the listed IDs only; other items stay
                // enabled, and the game-type entry also checks the flag and whether the game type
                // is above zero.
                MenuItem item = getItem(position);

                // an option is disabled when the filter already has a rule of that type
                boolean isEnabled = !(
                        (item.getItemId() == R.id.menu_game_type && (mGameTypeFilterEnabled || mFilter.getGameType() > 0)) ||
                        (item.getItemId() == R.id.menu_player_count_published && mFilter.getPublishedPlayerCountRule() != null) ||
                        (item.getItemId() == R.id.menu_player_count_recommended && mFilter.getRecommendedPlayerCountRule() != null) ||
                        (item.getItemId() == R.id.menu_player_count_best && mFilter.getBestPlayerCountRule() != null) ||
                        (item.getItemId() == R.id.menu_playing_time && mFilter.getPlayTimeRule() != null) ||
                        (item.getItemId() == R.id.menu_minimum_age_bgg && mFilter.getBggMinAgeRule() != null) ||
                        (item.getItemId() == R.id.menu_acquisition_date && mFilter.getDatePurchasedRule() != null) ||
                        (item.getItemId() == R.id.menu_year_published && mFilter.getBggYearPublishedRule() != null) ||
                        (item.getItemId() == R.id.menu_rating_rank && mFilter.getBggRatingRule() != null) ||
                        (item.getItemId() == R.id.menu_weight && mFilter.getBggWeightRule() != null) ||
                        (item.getItemId() == R.id.menu_language && mFilter.getBggLanguageRule() != null) ||
                        (item.getItemId() == R.id.menu_classification && mFilter.getBggTypeRule() != null) ||
                        (item.getItemId() == R.id.menu_primary_publisher && !mFilter.getPrimaryPublishersRule().isEmpty())
                );

                ruleHolder.mRuleLabel.setText(item.getTitle());
                ruleHolder.mRuleIcon.setImageDrawable(item.getIcon());

                if(isEnabled) {
                    ruleHolder.mRuleLabel.setAlpha(1.0f);
                    ruleHolder.mRuleIcon.setAlpha(1.0f);
                    ruleHolder.mListItem.setClickable(true);
                    // The position is captured at bind time and looked up again on click; the
                    // dialog is dismissed before the listener is told which rule was chosen.
                    ruleHolder.mListItem.setOnClickListener(v -> {
                        mFragment.dismiss();
                        mListener.onAddRule(getItem(position));
                    });
                } else {
                    // Disabled rows are shown at half opacity, and both the click handler and
                    // clickability are removed so a recycled row keeps nothing from an earlier
                    // enabled binding.
                    ruleHolder.mRuleLabel.setAlpha(0.5f);
                    ruleHolder.mRuleIcon.setAlpha(0.5f);
                    ruleHolder.mListItem.setOnClickListener(null);
                    ruleHolder.mListItem.setClickable(false);
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_advanced_rule_type, parent, false);
                return new RuleTypeViewHolder(view);
            } else if (viewType == TYPE_DIVIDER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_advanced_rule_divider, parent, false);
                return new DividerViewHolder(view);
            } else {
                // Any view type other than the two constants is rejected.
                throw new RuntimeException("there is not type that matches the type " + viewType);
            }
        }

        /**
         * Replaces the filter the enabled states are worked out from and rebinds every row.
         */
        public void setFilter(FilterDefinition filter) {
            this.mFilter = filter;
            this.notifyDataSetChanged();
        }

        public class RuleTypeViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            /**
             * The row that receives clicks, which may be distinct from the holder's root view.
             */
            public final View mListItem;
            public final TextView mRuleLabel;
            public final ImageView mRuleIcon;

            public RuleTypeViewHolder(View holderView) {
                super(holderView);
                mView = holderView;
                mListItem = holderView.findViewById(R.id.listItem);
                mRuleLabel = (TextView) holderView.findViewById(R.id.ruleLabel);
                mRuleIcon = (ImageView) holderView.findViewById(R.id.ruleIcon);
            }
        }

        public class DividerViewHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public DividerViewHolder(View mView) {
                super(mView);
                this.mView = mView;
            }
        }
    }
}
