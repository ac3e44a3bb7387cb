package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that captures a fragment and four views when built; the handler receives those
 * four views in constructor order, then the clicked one.
 */
public final class SetSelectorSortOnThirdClickListener implements View.OnClickListener {
    public final SetSelectorFragment fragment;
    public final View sortedOnName;
    public final View sortedOnTime;
    public final View sortedOnPlays;
    public final View sortedOnThird;

    public SetSelectorSortOnThirdClickListener(SetSelectorFragment fragment, View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird) {
        this.fragment = fragment;
        this.sortedOnName = sortedOnName;
        this.sortedOnTime = sortedOnTime;
        this.sortedOnPlays = sortedOnPlays;
        this.sortedOnThird = sortedOnThird;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetSelectorFragment.sortOnThird(this.fragment, this.sortedOnName, this.sortedOnTime, this.sortedOnPlays, this.sortedOnThird, view);
    }
}
