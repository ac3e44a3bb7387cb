package nl.pelnotia.boardgamestats.main;

import androidx.lifecycle.Observer;

import java.util.List;

/**
 * Captures no activity, so it calls the static logConsumedPurchases directly.
 */
public final class MainActivityConsumedPurchasesObserver implements Observer {
    public MainActivityConsumedPurchasesObserver() {
    }

    @Override
    public final void onChanged(Object purchases) {
        MainActivity.logConsumedPurchases((List) purchases);
    }
}
