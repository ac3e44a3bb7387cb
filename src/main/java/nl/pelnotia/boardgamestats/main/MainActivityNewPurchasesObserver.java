package nl.pelnotia.boardgamestats.main;

import androidx.lifecycle.Observer;

import java.util.List;

/**
 * Forwards each emitted value to the static bridge. A value that is not a List fails the cast with
 * ClassCastException; null passes the cast.
 */
public final class MainActivityNewPurchasesObserver implements Observer {
    public MainActivityNewPurchasesObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object purchases) {
        MainActivity.onNewPurchases(activity, (List) purchases);
    }

    public final MainActivity activity;
}
