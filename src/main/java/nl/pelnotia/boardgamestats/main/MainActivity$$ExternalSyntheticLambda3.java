package nl.pelnotia.boardgamestats.main;

/**
 * Captured arguments go to the bridge as qrCodeResult, isPlay, zipContent and subtractPlaysString,
 * in that order. bytes is stored without copying.
 */
public final class MainActivity$$ExternalSyntheticLambda3 implements Runnable {
    public MainActivity$$ExternalSyntheticLambda3(MainActivity activity, String name, boolean enabled, byte[] bytes, String type) {
        this.activity = activity;
        this.name = name;
        this.enabled = enabled;
        this.bytes = bytes;
        this.type = type;
    }

    @Override
    public final void run() {
        MainActivity.showQrCodeResult(activity, name, enabled, bytes, type);
    }

    public final MainActivity activity;
    public final String name;
    public final boolean enabled;
    public final byte[] bytes;
    public final String type;
}
