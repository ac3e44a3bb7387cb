package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Click listener capturing a fragment, an EditText and an ImageView. A click passes all three,
 * then the clicked view, in that order.
 */
public final class GameEditFragment$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final GameEditFragment f$0;
    public final EditText f$1;
    public final ImageView f$2;

    public GameEditFragment$$ExternalSyntheticLambda2(GameEditFragment fragment, EditText text, ImageView view) {
        f$0 = fragment;
        f$1 = text;
        f$2 = view;
    }

    @Override
    public final void onClick(View view) {
        GameEditFragment.$r8$lambda$wGnOKSpU_m1S6IrcwNjopbBZ_80(f$0, f$1, f$2, view);
    }
}
