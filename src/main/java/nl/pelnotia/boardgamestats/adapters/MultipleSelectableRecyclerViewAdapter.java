/*
 * A RecyclerView adapter base that adds multi-select "editing" on top of
 * SelectableRecyclerViewAdapter. The selection list belongs to the owning SelectableListFragment
 * and is reached through getEditingItems, so every toggle, selectAll or selectNone changes that
 * shared list and then tells the fragment through editSelectionChanged. When values are replaced,
 * the selected ids are captured first and matched against the new items afterwards. The static
 * indent helper shifts a row's image between two left margins, and it animates only within the
 * short window that setEditing opens.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.fragments.NavFragment;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;

/**
 * SelectableRecyclerViewAdapter implementation with support for multiple selection
 *
 * This class allows subclasses to be placed in a SelectableListFragment to enable multiple
 * selection for edit purposes
 */
public abstract class MultipleSelectableRecyclerViewAdapter
        extends SelectableRecyclerViewAdapter implements NavFragment.MultipleSelectableAdapter {

    /**
     * Margins are in dp and get multiplied by the display density, so at density 2.0 an indented
     * image sits at 32px, a non-indented one at -48px, and the top margin is 36px.
     */
    private static final int indentedLeftMargin = 16;
    private static final int nonIndentedLeftMargin = -24;
    private static final int indentTopMargin = 18;
    protected static final int indentAnimationTime = 300;
    protected boolean indentAnimationsDone = true;

    /**
     * Places the image at the indented or non-indented left margin, either instantly (dontAnimate)
     * or with a 300 ms decelerating slide, and always keeps the same top margin.
     */
    public static void setIndentWithAnimation(final ImageView v, final boolean indented,
                                              final float density, final boolean dontAnimate) {

        // Works on a new RelativeLayout.LayoutParams built from the view's current params, and
        // every update writes that object back to the view.
        final RelativeLayout.LayoutParams setlp = new RelativeLayout.LayoutParams(v.getLayoutParams());
        final int topMargin = (int) (indentTopMargin * density);
        if(dontAnimate) {
            setlp.setMargins((int) ((indented ? indentedLeftMargin : nonIndentedLeftMargin) * density), topMargin, 0, 0);
            v.setLayoutParams(setlp);
            return;
        }
        // The animation runs from the copied params' current left margin to the target margin.
        ValueAnimator animator = ValueAnimator.ofInt(setlp.leftMargin, (int) ((indented ? indentedLeftMargin : nonIndentedLeftMargin) * density));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(updated -> {
            setlp.setMargins((Integer) updated.getAnimatedValue(), topMargin, 0, 0);
            v.setLayoutParams(setlp);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start the margin is first set to the opposite state, so the slide visibly
                // begins from the other position before the update listener takes over.
                setlp.setMargins((int) ((indented ? nonIndentedLeftMargin : indentedLeftMargin) * density), topMargin,0, 0);
                v.setLayoutParams(setlp);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the margin is set to the exact target value, so the final position
                // does not depend on the last animated frame.
                setlp.setMargins((int) ((indented ? indentedLeftMargin : nonIndentedLeftMargin) * density), topMargin,0, 0);
                v.setLayoutParams(setlp);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animator.setDuration(indentAnimationTime);
        animator.start();
    }

    public MultipleSelectableRecyclerViewAdapter(Activity activity, ArrayList<? extends DataClass> values,
                                                 Class dataClass, SelectableListFragment.OnSelectableListFragmentInteractionListener listener,
                                                 SelectableListFragment selectableListFragment, boolean sort,
                                                 ArrayList<Long> hiddenItems, boolean fullSize, boolean selectable) {
        super(activity, values, dataClass, listener, selectableListFragment, sort, hiddenItems, fullSize, selectable);
    }

    @Override
    public ArrayList<DataClass> getEditingItems() {
        // With no fragment, a new empty list is returned on each call, so adding to or clearing it
        // has no lasting effect.
        if(mSelectableListFragment == null) {
            return new ArrayList<>();
        }
        return mSelectableListFragment.getEditingItems();
    }

    /**
     * Collects the ids of the current selection, and returns an empty list whenever editing is
     * off.
     */
    protected List<Long> getSelectedIds() {
        List<Long> selectedIds = new ArrayList<>();
        if(this.isEditing() && getEditingItems() != null) {
            for(DataClass dc : getEditingItems()) {
                selectedIds.add(dc.getId());
            }
        }
        return selectedIds;
    }

    /**
     * handleSelection handles a click on an item in the recyclerview
     *
     * @param item the item that was clicked
     */
    @Override
    public void handleSelection(DataClass item, boolean fromDetailButton) {
        if(isEditing()) {
            // Toggles the clicked item in or out of the selection. Membership depends on the
            // item's equals.
            if (getEditingItems().contains(item)) {
                getEditingItems().remove(item);
            } else {
                getEditingItems().add(item);
            }
            if (mSelectableListFragment != null) {
                mSelectableListFragment.editSelectionChanged(getEditingItems());
            }
            this.notifyDataSetChanged(); // todo: change the checkmark of this item only in stead of the full update
            return;
        }
        super.handleSelection(item, fromDetailButton);
    }

    @Override
    public boolean isEditing() {
        if(mSelectableListFragment == null) {
            return false;
        }
        return mSelectableListFragment.isEditing();
    }

    /**
     * Rebuilds the selection from mValues by id, so new item instances that carry the same ids
     * become selected again.
     */
    protected void reselectIds(List<Long> selectedIds) {
        this.getEditingItems().clear();
        for(DataClass item : mValues) {
            if(selectedIds.contains(item.getId())) {
                getEditingItems().add(item);
            }
        }
    }

    @Override
    public void selectAll() {
        if(!isEditing()) {
            return;
        }
        getEditingItems().clear();
        // Selects only what getVisibleItems returns, not every value.
        getEditingItems().addAll(getVisibleItems());
        if(mSelectableListFragment != null) {
            mSelectableListFragment.editSelectionChanged(getEditingItems());
        }
        notifyDataSetChanged();
    }

    @Override
    public void selectNone() {
        if(!isEditing()) {
            return;
        }
        getEditingItems().clear();
        if(mSelectableListFragment != null) {
            mSelectableListFragment.editSelectionChanged(getEditingItems());
        }
        notifyDataSetChanged();
    }

    /**
     * Sets this adapter to "editing" mode, i.e. with checkbox buttons for selecting items
     *
     * @param editing whether to start "editing" or stop
     */
    @Override
    public void setEditing(boolean editing) {
        if (!editing) {
            // It's off, so deselect all
            getEditingItems().clear();
        }
        // Opens a window of indentAnimationTime ms during which rebinding rows animate their
        // indent. After the posted runnable resets the flag, rows snap into place without
        // animating.
        indentAnimationsDone = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                indentAnimationsDone = true;
            }
        }, indentAnimationTime);
        // update the RecyclerView and show changes
        notifyDataSetChanged();
    }

    @Override
    public void update() {
        notifyDataSetChanged();
    }

    /**
     * Uses indentAnimationsDone as dontAnimate, so indents only animate right after setEditing.
     */
    protected void setIndentWithAnimation(final ImageView v, final boolean indented, final float density) {
        setIndentWithAnimation(v, indented, density, indentAnimationsDone);
    }

    @Override
    protected void setValues(ArrayList<? extends DataClass> playerValues) {
        // The ids are read before super.setValues replaces the items. If the order were swapped,
        // the selection could not be restored onto the new values.
        List<Long> selectedIds = getSelectedIds();
        super.setValues(playerValues);
        if(!selectedIds.isEmpty()) {
            reselectIds(selectedIds);
        }
    }
}
