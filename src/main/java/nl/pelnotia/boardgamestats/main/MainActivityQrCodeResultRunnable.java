package nl.pelnotia.boardgamestats.main;

/**
 * Captured arguments go to the bridge as qrCode, readCompleted, zipContent and failureMessage,
 * in that order. zipContent is stored without copying.
 */
public final class MainActivityQrCodeResultRunnable implements Runnable {
    public MainActivityQrCodeResultRunnable(MainActivity activity, String qrCode, boolean readCompleted, byte[] zipContent, String failureMessage) {
        this.activity = activity;
        this.qrCode = qrCode;
        this.readCompleted = readCompleted;
        this.zipContent = zipContent;
        this.failureMessage = failureMessage;
    }

    @Override
    public final void run() {
        MainActivity.showQrCodeResult(activity, qrCode, readCompleted, zipContent, failureMessage);
    }

    public final MainActivity activity;
    public final String qrCode;
    public final boolean readCompleted;
    public final byte[] zipContent;
    public final String failureMessage;
}
