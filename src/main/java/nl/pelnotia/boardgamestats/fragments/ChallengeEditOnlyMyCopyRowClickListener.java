/*
 * Relays a click on this row to ChallengeEditFragment.onOnlyMyCopyRowClicked with the switch given
 * at construction and the clicked view; no fragment is kept.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.Switch;

public final class ChallengeEditOnlyMyCopyRowClickListener implements View.OnClickListener {
    public final Switch onlyMyCopySwitch;

    public ChallengeEditOnlyMyCopyRowClickListener(Switch onlyMyCopySwitch) {
        this.onlyMyCopySwitch = onlyMyCopySwitch;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChallengeEditFragment.onOnlyMyCopyRowClicked(this.onlyMyCopySwitch, view);
    }
}
