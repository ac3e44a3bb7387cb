package nl.pelnotia.boardgamestats.main;

/**
 * QR read callback that keeps the QR code read from the link. completed() passes it to the bridge
 * and forwards the other values unchanged.
 */
public final class MainActivityQrCodeReadCallback implements QRHelper.ReadQRCallback {
    public MainActivityQrCodeReadCallback(MainActivity activity, String qrCode) {
        this.activity = activity;
        this.qrCode = qrCode;
    }

    @Override
    public final void completed(boolean readCompleted, String failureMessage, byte[] zipContent, int errorCode) {
        MainActivity.onQrCodeRead(activity, qrCode, readCompleted, failureMessage, zipContent, errorCode);
    }

    public final MainActivity activity;
    public final String qrCode;
}
