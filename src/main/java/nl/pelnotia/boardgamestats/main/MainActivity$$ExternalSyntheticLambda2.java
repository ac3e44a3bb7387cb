package nl.pelnotia.boardgamestats.main;

import androidx.lifecycle.Observer;

import java.util.List;

/**
 * Captures no activity, so it calls the static logConsumedPurchases directly.
 */
public final class MainActivity$$ExternalSyntheticLambda2 implements Observer {
    public MainActivity$$ExternalSyntheticLambda2() {
    }

    @Override
    public final void onChanged(Object obj) {
        MainActivity.logConsumedPurchases((List) obj);
    }
}
