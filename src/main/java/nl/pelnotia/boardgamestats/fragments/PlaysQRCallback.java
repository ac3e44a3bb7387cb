package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;

/**
 * Passes the QR read outcome to PlaysFragment.processQrCodeOnUiThread, together with the text and activity
 * captured at construction.
 */
public final class PlaysQRCallback implements QRHelper.ReadQRCallback {
    public final PlaysFragment fragment;
    public final String text;
    public final MainActivity activity;

    public PlaysQRCallback(PlaysFragment fragment, String str, MainActivity mainActivity) {
        this.fragment = fragment;
        this.text = str;
        this.activity = mainActivity;
    }

    @Override
    public final void completed(boolean success, String result, byte[] data, int code) {
        PlaysFragment.processQrCodeOnUiThread(this.fragment, this.text, this.activity, success, result, data, code);
    }
}
