/*
 * Relays a click on this label to ChallengeEditFragment.onIgnorePlaysAfterStartLabel3Clicked with
 * the checkbox given at construction. No fragment is held, so the static handler works only from
 * the checkbox and the clicked view.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.CheckBox;

public final class ChallengeEditIgnorePlaysAfterStartLabel3ClickListener implements View.OnClickListener {
    public final CheckBox ignorePlaysAfterStartCheckbox;

    public ChallengeEditIgnorePlaysAfterStartLabel3ClickListener(CheckBox ignorePlaysAfterStartCheckbox) {
        this.ignorePlaysAfterStartCheckbox = ignorePlaysAfterStartCheckbox;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChallengeEditFragment.onIgnorePlaysAfterStartLabel3Clicked(this.ignorePlaysAfterStartCheckbox, view);
    }
}
