/*
 * Observer for consumed purchases: hands each list to MainActivity._lambda$onCreate$1, which only
 * logs it.
 */
package nl.pelnotia.boardgamestats.main;

import androidx.lifecycle.Observer;

import java.util.List;

public final class MainActivity$$ExternalSyntheticLambda2 implements Observer {
    public MainActivity$$ExternalSyntheticLambda2() {
    }

    @Override
    public final void onChanged(Object obj) {
        MainActivity._lambda$onCreate$1((List) obj);
    }
}
