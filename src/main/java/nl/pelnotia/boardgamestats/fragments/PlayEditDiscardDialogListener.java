package nl.pelnotia.boardgamestats.fragments;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog button handler that carries a list captured when the dialog was built, and passes the
 * pressed button index through unchanged.
 */
public final class PlayEditDiscardDialogListener implements DialogInterface.OnClickListener {
    public final PlayEditFragment fragment;
    public final ArrayList newImages;

    public PlayEditDiscardDialogListener(PlayEditFragment fragment, ArrayList newImages) {
        this.fragment = fragment;
        this.newImages = newImages;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        PlayEditFragment.discardConfirmed(this.fragment, this.newImages, dialog, which);
    }
}
