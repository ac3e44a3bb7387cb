/*
 * Lists text options in a RecyclerView, showing a check mark beside each option that also appears
 * in the selected list, compared without regard to case. A tap hands the row's text to the owning
 * EditableDropDownFragment through selectOption. The adapter never edits its own lists, so the
 * fragment refreshes the check marks by calling setSelectedOptions or setOptions.
 * positionOfBestMatchingRole lets the caller find the row that matches typed text.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.EditableDropDownFragment;

/**
 * {@link RecyclerView.Adapter} that displays the selectable options of an
 * {@link EditableDropDownFragment}.
 */
public class MyEditableDropDownRecyclerViewAdapter
extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /* The hosting activity. */
    private Activity mActivity;

    protected EditableDropDownFragment.OnEditableDropDownInteractionListener mListener;

    /**
     * Only view type; every position returns it and onCreateViewHolder rejects any other.
     */
    private static final int TYPE_ROLE = 1;

    private ArrayList<String> options;

    /**
     * Selected values, matched against options ignoring case, so a selection need not share an
     * option's capitalization.
     */
    private ArrayList<String> selectedOptions;

    /**
     * Receives the text of a tapped row through selectOption.
     */
    private EditableDropDownFragment fragment;

    /**
     * Defines an item in the dropdown, representing a single option that
     * can be selected in the list.
     */
    public class RoleItemViewHolder
    extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView roleName;
        public final ImageView checkMark;

        public RoleItemViewHolder(View view) {
            super(view);
            mView = view;
            roleName = view.findViewById(R.id.roleName);
            checkMark = view.findViewById(R.id.checkmark);
        }
    }

    public MyEditableDropDownRecyclerViewAdapter(Activity activity,
                                                 EditableDropDownFragment.OnEditableDropDownInteractionListener listener,
                                                 ArrayList<String> roles,
                                                 ArrayList<String> selectedRoles,
                                                 EditableDropDownFragment fragment) {
        mActivity = activity;
        mListener = listener;
        this.fragment = fragment;
        options = roles;
        selectedOptions = selectedRoles;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ROLE;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RoleItemViewHolder) {
            final RoleItemViewHolder itemHolder = (RoleItemViewHolder) holder;

            // display a role
            String role = options.get(position);
            itemHolder.roleName.setText(role);

            // check mark whenever this role is in the selected roles list
            int checkEnabled = View.INVISIBLE;
            // The check mark shows when any selected value equals the option ignoring case: option
            // Dealer with selected dealer is checked. The visibility is set on every bind, since
            // holders are reused.
            Iterator<String> iterator = selectedOptions.iterator();
            while (iterator.hasNext()) {
                String selectedRole = iterator.next();
                if (role.toLowerCase().equals(selectedRole.toLowerCase())) {
                    checkEnabled = View.VISIBLE;
                    break;
                }
            }
            itemHolder.checkMark.setVisibility(checkEnabled);

            // clicking on the view will select it
            itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the displayed text, which is the option bound at this position,
                    // rather than the position; the adapter's own lists are not changed here.
                    fragment.selectOption(itemHolder.roleName.getText().toString());
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case TYPE_ROLE:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_role_item, parent, false);

                viewHolder = new RoleItemViewHolder(view);

                break;
            default:
                throw new RuntimeException("there is not type that matches the type " + viewType);
        }

        return viewHolder;
    }

    /**
     * Finds the first option that equals or starts with the given text.
     */
    public int positionOfBestMatchingRole(String name) {
        if (name == null || name.length() == 0) {
            // if there's no text to search, scroll to the top.
            return 0;
        } else {
            // Scans in list order and returns the first option that equals the text or starts with
            // it, ignoring case; an exact match later in the list does not win. For options Banker
            // and Ban, the text ban gives 0.
            for (int i = 0; i < options.size(); i++) {
                String role = options.get(i);
                if (role.equalsIgnoreCase(name) || role.toLowerCase().startsWith(name.toLowerCase())) {
                    return i;
                }
            }
            return -1; // no match
        }
    }

    /**
     * Replaces both lists and redraws all rows; callers pass the selection that goes with the new
     * options.
     */
    public void setOptions(ArrayList<String> newOptions, ArrayList<String> newSelected) {
        options = newOptions;
        selectedOptions = newSelected;
        notifyDataSetChanged();
    }

    /**
     * Swaps only the selection, redrawing every row so the check marks follow it.
     */
    public void setSelectedOptions(ArrayList<String> newSelected) {
        selectedOptions = newSelected;
        notifyDataSetChanged();
    }
}
