package nl.pelnotia.boardgamestats.fragments;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog button handler that passes the captured list and the pressed button index, unchanged, to
 * its own PlayEditFragment method.
 */
public final /* synthetic */ class PlayEditDialogListener3 implements DialogInterface.OnClickListener {
    public final /* synthetic */ PlayEditFragment f$0;
    public final /* synthetic */ ArrayList f$1;

    public /* synthetic */ PlayEditDialogListener3(PlayEditFragment playEditFragment, ArrayList arrayList) {
        this.f$0 = playEditFragment;
        this.f$1 = arrayList;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        PlayEditFragment.$r8$lambda$XSsxEKxe4YFoagKx4CKZG2AKxjM(this.f$0, this.f$1, dialogInterface, i);
    }
}
