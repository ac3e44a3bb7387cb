/*
 * Relays a click on the clear-end-date control to ChallengeEditFragment.clearEndDate with the
 * fragment and both date text views captured at construction, end date first, then the clicked
 * view. The constructor also takes the end view before the start view, matching this call.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.TextView;

public final class ChallengeEditClearEndDateClickListener implements View.OnClickListener {
    public final ChallengeEditFragment fragment;
    public final TextView endDateValue;
    public final TextView startDateValue;

    public ChallengeEditClearEndDateClickListener(ChallengeEditFragment fragment, TextView endDateValue, TextView startDateValue) {
        this.fragment = fragment;
        this.endDateValue = endDateValue;
        this.startDateValue = startDateValue;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChallengeEditFragment.clearEndDate(this.fragment, this.endDateValue, this.startDateValue, view);
    }
}
