/*
 * Receives the end of a QR read from QRHelper and hands it to
 * PlaysFragment.processQrCodeOnUiThread. The fragment, text and activity fixed at construction go
 * first, followed by the success flag, failure message, result bytes and error code.
 */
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

    public PlaysQRCallback(PlaysFragment fragment, String text, MainActivity activity) {
        this.fragment = fragment;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void completed(boolean success, String failureMessage, byte[] result, int errorCode) {
        // The callback's own arguments pass through unchanged, in the order QRHelper supplies
        // them.
        PlaysFragment.processQrCodeOnUiThread(this.fragment, this.text, this.activity, success, failureMessage, result, errorCode);
    }
}
