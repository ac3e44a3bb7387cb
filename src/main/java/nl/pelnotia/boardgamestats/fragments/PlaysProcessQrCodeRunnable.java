package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * Holds its arguments unchanged until run, then passes them all to
 * PlaysFragment.processReadResult, so the call can be deferred.
 */
public final class PlaysFragmentRunnable implements Runnable {
    public final PlaysFragment fragment;
    public final String text;
    public final boolean flag;
    public final byte[] bytes;
    public final MainActivity activity;

    public PlaysFragmentRunnable(PlaysFragment playsFragment, String text, boolean flag, byte[] bytes, MainActivity mainActivity) {
        this.fragment = playsFragment;
        this.text = text;
        this.flag = flag;
        this.bytes = bytes;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        PlaysFragment.processReadResult(this.fragment, this.text, this.flag, this.bytes, this.activity);
    }
}
