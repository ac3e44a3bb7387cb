package nl.pelnotia.boardgamestats.main;

/**
 * QR read callback that keeps the page name. completed() passes name to the bridge as fromPage and
 * forwards the other values unchanged.
 */
public final class MainActivity$$ExternalSyntheticLambda0 implements QRHelper.ReadQRCallback {
    public MainActivity$$ExternalSyntheticLambda0(MainActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public final void completed(boolean readCompleted, String failureMessage, byte[] zipContent, int errorCode) {
        MainActivity.onQrCodeRead(activity, name, readCompleted, failureMessage, zipContent, errorCode);
    }

    public final MainActivity activity;
    public final String name;
}
