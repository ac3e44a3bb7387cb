/*
 * Relays a click on the clear-start-date control to ChallengeEditFragment.clearStartDate with the
 * fragment and both date text views captured at construction, start date first, then the clicked
 * view. The constructor also takes the start view before the end view, matching this call.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.TextView;

public final class ChallengeEditClearStartDateClickListener implements View.OnClickListener {
    public final ChallengeEditFragment fragment;
    public final TextView startDateValue;
    public final TextView endDateValue;

    public ChallengeEditClearStartDateClickListener(ChallengeEditFragment fragment, TextView startDateValue, TextView endDateValue) {
        this.fragment = fragment;
        this.startDateValue = startDateValue;
        this.endDateValue = endDateValue;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChallengeEditFragment.clearStartDate(this.fragment, this.startDateValue, this.endDateValue, view);
    }
}
