package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;

/**
 * QR read callback that keeps the code and the MainActivity and hands the read result to
 * OverviewFragment.
 */
public final class OverviewQrReadCallback implements QRHelper.ReadQRCallback {
    public final OverviewFragment fragment;
    public final String code;
    public final MainActivity activity;

    public OverviewQrReadCallback(OverviewFragment fragment, String code, MainActivity activity) {
        this.fragment = fragment;
        this.code = code;
        this.activity = activity;
    }

    @Override // nl.pelnotia.boardgamestats.main.QRHelper.ReadQRCallback
    public final void completed(boolean success, String failureMessage, byte[] qrPlayData, int errorCode) {
        // The stored values come first, followed by the callback's own four arguments in their
        // original order.
        OverviewFragment.onQrRead(this.fragment, this.code, this.activity, success, failureMessage, qrPlayData, errorCode);
    }
}
