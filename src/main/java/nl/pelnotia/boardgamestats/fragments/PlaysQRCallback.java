package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;

/**
 * Passes the QR read outcome to PlaysFragment.onQRRead, together with the text and activity
 * captured at construction.
 */
public final class PlaysQRCallback implements QRHelper.ReadQRCallback {
    public final PlaysFragment fragment;
    public final String text;
    public final MainActivity activity;

    public PlaysQRCallback(PlaysFragment playsFragment, String str, MainActivity mainActivity) {
        this.fragment = playsFragment;
        this.text = str;
        this.activity = mainActivity;
    }

    @Override
    public final void completed(boolean success, String result, byte[] data, int code) {
        PlaysFragment.onQRRead(this.fragment, this.text, this.activity, success, result, data, code);
    }
}
