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
    public final void completed(boolean readCompleted, String result, byte[] zipContent, int qrCodeCount) {
        MainActivity.$r8$lambda$5wFwax76b4leBbMzW5zTl2yPwLc(activity, name, readCompleted, result, zipContent, qrCodeCount);
    }

    public final MainActivity activity;
    public final String name;
}
