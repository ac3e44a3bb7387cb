package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * Holds its arguments unchanged until run, then passes them all to
 * PlaysFragment.processQrCode, so the call can be deferred.
 */
public final class PlaysProcessQrCodeRunnable implements Runnable {
    public final PlaysFragment fragment;
    public final String text;
    public final boolean success;
    public final byte[] bytes;
    public final MainActivity activity;

    public PlaysProcessQrCodeRunnable(PlaysFragment fragment, String text, boolean success, byte[] bytes, MainActivity mainActivity) {
        this.fragment = fragment;
        this.text = text;
        this.success = success;
        this.bytes = bytes;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        PlaysFragment.processQrCode(this.fragment, this.text, this.success, this.bytes, this.activity);
    }
}
