package nl.pelnotia.boardgamestats.fragments;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog button handler that carries a list captured when the dialog was built, and passes the
 * pressed button index through unchanged.
 */
public final /* synthetic */ class PlayEditDialogListener2 implements DialogInterface.OnClickListener {
    public final /* synthetic */ PlayEditFragment f$0;
    public final /* synthetic */ ArrayList f$1;

    public /* synthetic */ PlayEditDialogListener2(PlayEditFragment playEditFragment, ArrayList arrayList) {
        this.f$0 = playEditFragment;
        this.f$1 = arrayList;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        PlayEditFragment.$r8$lambda$SptZ57Ol0i41zHWIC_yfanHuX74(this.f$0, this.f$1, dialogInterface, i);
    }
}
