/*
 * Relays a click in the all-filters popup to ChallengeEditFragment.onAllFiltersPopupClicked, with
 * the fragment held since construction and the clicked view.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

public final class ChallengeEditAllFiltersPopupClickListener implements View.OnClickListener {
    public final ChallengeEditFragment fragment;

    public ChallengeEditAllFiltersPopupClickListener(ChallengeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChallengeEditFragment.onAllFiltersPopupClicked(this.fragment, view);
    }
}
