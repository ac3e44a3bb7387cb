package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * Runnable that keeps a fragment, code, flag, QR play data and activity, and passes all of them to
 * OverviewFragment when run.
 */
public final class OverviewProcessQrCodeRunnable implements Runnable {
    public final OverviewFragment fragment;
    public final String code;
    public final boolean success;
    public final byte[] qrPlayData;
    public final MainActivity activity;

    public OverviewProcessQrCodeRunnable(OverviewFragment fragment, String code, boolean success, byte[] qrPlayData, MainActivity activity) {
        this.fragment = fragment;
        this.code = code;
        this.success = success;
        this.qrPlayData = qrPlayData;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every stored value is passed on in the order the constructor received it.
        OverviewFragment.processQrCode(this.fragment, this.code, this.success, this.qrPlayData, this.activity);
    }
}
