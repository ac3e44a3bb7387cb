package nl.pelnotia.boardgamestats.fragments;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog button handler that passes the captured list and the pressed button index, unchanged, to
 * its own PlayEditFragment method.
 */
public final class PlayEditDeleteImagesDialogListener implements DialogInterface.OnClickListener {
    public final PlayEditFragment fragment;
    public final ArrayList newImages;

    public PlayEditDeleteImagesDialogListener(PlayEditFragment fragment, ArrayList newImages) {
        this.fragment = fragment;
        this.newImages = newImages;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        PlayEditFragment.deleteImagesAndDiscard(this.fragment, this.newImages, dialog, which);
    }
}
