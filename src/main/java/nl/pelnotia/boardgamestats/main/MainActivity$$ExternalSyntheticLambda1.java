/*
 * Observer for new purchases: casts each value to a List and passes it, with the activity, to
 * MainActivity.$r8$lambda$_JLAk7vSmxTx3ZYz62Fpcqufa_A.
 */
package nl.pelnotia.boardgamestats.main;

import androidx.lifecycle.Observer;

import java.util.List;

public final class MainActivity$$ExternalSyntheticLambda1 implements Observer {
    public MainActivity$$ExternalSyntheticLambda1(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        MainActivity.$r8$lambda$_JLAk7vSmxTx3ZYz62Fpcqufa_A(activity, (List) obj);
    }

    public final MainActivity activity;
}
