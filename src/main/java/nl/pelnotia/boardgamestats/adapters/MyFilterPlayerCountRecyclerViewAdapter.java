/*
 * Shows an "any player count" row followed by one row per possible player count, and edits the
 * player-count list of the filter the fragment is editing as rows are tapped. The adapter keeps no
 * selection state of its own. Each bind reads the fragment's editing filter to place checkmarks.
 * Each click changes that filter's list, marks it updated, redraws every row and asks the fragment
 * to refresh its result. An empty list means any count, so the first row is checked exactly when
 * no count is chosen.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.FilterPlayerCountFragment;
import nl.pelnotia.boardgamestats.main.FilterSettings;

public class MyFilterPlayerCountRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity mActivity;
    private final FilterPlayerCountFragment filterPlayerCountFragment;
    /**
     * Counts shown from position 1 on; position p shows element p - 1.
     */
    private ArrayList<Integer> possiblePlayerCounts = null;

    private static final int TYPE_ITEM = 1;

    public MyFilterPlayerCountRecyclerViewAdapter(Activity activity, ArrayList<Integer> playerCounts, FilterPlayerCountFragment fragment) {
        mActivity = activity;
        filterPlayerCountFragment = fragment;
        possiblePlayerCounts = playerCounts;
    }

    @Override
    public int getItemCount() {
        // One extra row for the "any" entry at position 0; for counts [2, 3, 4] this gives 4 rows.
        int additional = 1;
        return possiblePlayerCounts.size() + additional;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof FilterItemViewHolder) {
            FilterItemViewHolder holder = (FilterItemViewHolder) viewHolder;

            // Read on every bind so the checkmarks follow the filter's current list.
            FilterSettings existingFilter = filterPlayerCountFragment.getEditingFilter();

            if (position == 0) {
                holder.playerCountLabel.setText(this.mActivity.getString(R.string.any_player_count));

                if (existingFilter.getFilteredPlayerCounts().size() == 0) {
                    holder.mCheckmark.setVisibility(View.VISIBLE);
                } else {
                    holder.mCheckmark.setVisibility(View.INVISIBLE);
                }

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Fetched again at click time rather than captured at bind time, so the
                        // click acts on whatever filter the fragment returns then.
                        FilterSettings existingFilter = filterPlayerCountFragment.getEditingFilter();
                        ArrayList<Integer> filteredCounts = existingFilter.getFilteredPlayerCounts();

                        // Clearing the list selects "any"; every row is redrawn because all count
                        // checkmarks turn off at once.
                        filteredCounts.clear();
                        existingFilter.setUpdated(true);

                        MyFilterPlayerCountRecyclerViewAdapter.this.notifyDataSetChanged();

                        filterPlayerCountFragment.updateResult();
                    }
                });

            } else {

                // Position 1 maps to index 0; with counts [2, 3, 4], position 2 shows 3.
                Integer playerCount = possiblePlayerCounts.get(position - 1);

                holder.playerCountLabel.setText(String.format(
                        playerCount == 1 ? mActivity.getString(R.string.label_count_player_singular) : mActivity.getString(R.string.label_count_player_plural),
                        playerCount
                ));

                if (existingFilter.getFilteredPlayerCounts().contains(playerCount)) {
                    holder.mCheckmark.setVisibility(View.VISIBLE);
                } else {
                    holder.mCheckmark.setVisibility(View.INVISIBLE);
                }

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        FilterSettings existingFilter = filterPlayerCountFragment.getEditingFilter();
                        ArrayList<Integer> filteredCounts = existingFilter.getFilteredPlayerCounts();

                        if (filteredCounts.contains(playerCount)) {
                            // playerCount is an Integer, so this calls remove(Object) and drops
                            // that value, not the element at that index.
                            filteredCounts.remove(playerCount);
                        } else {
                            filteredCounts.add(playerCount);
                        }

                        existingFilter.setUpdated(true);

                        // Keeps the chosen counts ascending whatever order they were tapped in;
                        // tapping 4 then 2 stores [2, 4].
                        Collections.sort(filteredCounts);

                        // A full redraw is needed because toggling a count can also change the
                        // checkmark on the "any" row.
                        MyFilterPlayerCountRecyclerViewAdapter.this.notifyDataSetChanged();

                        filterPlayerCountFragment.updateResult();
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // getItemViewType only returns TYPE_ITEM, so any other view type ends in the exception.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.fragment_filter_item, parent, false);
            return new FilterItemViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    public class FilterItemViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView playerCountLabel;
        public final ImageView mCheckmark;

        public FilterItemViewHolder(View view) {
            super(view);
            mView = view;
            playerCountLabel = (TextView) view.findViewById(R.id.filterLabel);
            mCheckmark = (ImageView) view.findViewById(R.id.checkmark);
        }
    }
}
