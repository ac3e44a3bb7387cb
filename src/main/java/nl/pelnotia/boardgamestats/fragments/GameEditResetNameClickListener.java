package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Click listener capturing a fragment, an EditText and an ImageView. A click passes all three,
 * then the clicked view, in that order.
 */
public final class GameEditResetNameClickListener implements View.OnClickListener {
    public final GameEditFragment fragment;
    public final EditText gameNameView;
    public final ImageView resetNameIcon;

    public GameEditResetNameClickListener(GameEditFragment fragment, EditText gameNameView, ImageView resetNameIcon) {
        this.fragment = fragment;
        this.gameNameView = gameNameView;
        this.resetNameIcon = resetNameIcon;
    }

    @Override
    public final void onClick(View view) {
        GameEditFragment.resetNameToOriginal(fragment, gameNameView, resetNameIcon, view);
    }
}
