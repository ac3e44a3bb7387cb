/*
 * Binds each Group in the caller's list to a row of three radio buttons and writes the chosen menu
 * position into that Group's metadata through AppUtils. On bind, the stored "menuPosition" is read
 * back, the matching button is checked, and only then are fresh listeners attached. The list and
 * its Group objects are held by reference and nothing is stored elsewhere by this adapter, so the
 * changes stay in those Groups for the owner to read.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;

/*
  Adapter which shows the filters and lets the user choose for each
  filter whether it is shown inline, in a submenu or hidden. The choice
  is stored in the meta data of the filter under "menuPosition".
 */
public class MyFilterMenuEditRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity mActivity;
    /**
     * Must be non-null, since getItemCount and binding read it directly.
     */
    private List<Group> filters;

    /**
     * Holder for one filter row: the name label, the three position buttons, and the separator
     * line under the row.
     */
    public static class FilterMenuEditItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView label;
        public final RadioButton inlineradioButton;
        public final RadioButton submenuRadioButton;
        public final RadioButton hideRadioButton;
        public final View line;

        public FilterMenuEditItemViewHolder(View view) {
            super(view);
            mView = view;
            label = (TextView) view.findViewById(R.id.filtersLabel);
            inlineradioButton = view.findViewById(R.id.radioInline);
            submenuRadioButton = view.findViewById(R.id.radioSubmenu);
            hideRadioButton = view.findViewById(R.id.radioHide);
            line = view.findViewById(R.id.line2);
        }
    }

    public MyFilterMenuEditRecyclerViewAdapter(Activity activity, List<Group> items) {
        mActivity = activity;
        filters = items;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof FilterMenuEditItemViewHolder) {
            final FilterMenuEditItemViewHolder filterHolder = (FilterMenuEditItemViewHolder)holder;
            final Group filter = filters.get(position);
            filterHolder.label.setText(filter.getName());
            // A missing or non-Integer value leaves menuPosition at 0, which checks the inline
            // button.
            Object value = AppUtils.valueForKeyInMetaData("menuPosition", filter.getMetaData());
            int menuPosition = 0;
            if(value instanceof Integer) {
                menuPosition = (Integer)value;
            }
            Log.d(getClass().getName(), "Showing position " + position + " setting=" + menuPosition + ", filter: " + filter);
            // Listeners are cleared before setChecked because a recycled holder still carries
            // listeners bound to the Group it showed before. Checking a button with those
            // listeners attached would write this row's state into that other Group.
            filterHolder.inlineradioButton.setOnCheckedChangeListener(null);
            filterHolder.submenuRadioButton.setOnCheckedChangeListener(null);
            filterHolder.hideRadioButton.setOnCheckedChangeListener(null);
            // A stored value outside 0 to 2 checks none of the buttons here.
            if(menuPosition == 0) {
                filterHolder.inlineradioButton.setChecked(true);
            } else if(menuPosition == 1) {
                filterHolder.submenuRadioButton.setChecked(true);
            } else if(menuPosition == 2) {
                filterHolder.hideRadioButton.setChecked(true);
            }

            filterHolder.inlineradioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The callback also fires with false when a button is cleared, so only the
                    // newly checked button writes its value.
                    if(checked) {
                        filter.setMetaData(AppUtils.setValueForKeyInMetaData("menuPosition", 0, filter.getMetaData()));
                    }
                }
            });
            filterHolder.submenuRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if(checked) {
                        filter.setMetaData(AppUtils.setValueForKeyInMetaData("menuPosition", 1, filter.getMetaData()));
                    }
                }
            });
            filterHolder.hideRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if(checked) {
                        filter.setMetaData(AppUtils.setValueForKeyInMetaData("menuPosition", 2, filter.getMetaData()));
                    }
                }
            });
            // hide the bottom line of the last menu item
            filterHolder.line.setVisibility(position == filters.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * There is a single row type, so viewType is not consulted.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_filter_menu_edit_item, parent, false);

        return new FilterMenuEditItemViewHolder(view);
    }
}
