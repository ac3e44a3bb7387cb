package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.database.Game;

/* D8 desugaring */
public final /* synthetic */ class MyGameRecyclerViewAdapter$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ MyGameRecyclerViewAdapter f$0;
    public final /* synthetic */ View f$1;
    public final /* synthetic */ Game f$2;

    public /* synthetic */ MyGameRecyclerViewAdapter$$ExternalSyntheticLambda2(MyGameRecyclerViewAdapter myGameRecyclerViewAdapter, View view, Game game) {
        this.f$0 = myGameRecyclerViewAdapter;
        this.f$1 = view;
        this.f$2 = game;
    }

    /**
     * Each instance is tied to one view and one Game, and a row showing another game needs a new
     * listener.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0.m290x6387b0be(this.f$1, this.f$2, view);
    }
}
