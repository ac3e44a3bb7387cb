package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;

/**
 * QR read callback that keeps a string and the MainActivity and hands the read result to
 * OverviewFragment.
 */
public final class OverviewFragment$$ExternalSyntheticLambda1 implements QRHelper.ReadQRCallback {
    public final OverviewFragment f$0;
    public final String f$1;
    public final MainActivity f$2;

    public OverviewFragment$$ExternalSyntheticLambda1(OverviewFragment overviewFragment, String str, MainActivity mainActivity) {
        this.f$0 = overviewFragment;
        this.f$1 = str;
        this.f$2 = mainActivity;
    }

    @Override // nl.pelnotia.boardgamestats.main.QRHelper.ReadQRCallback
    public final void completed(boolean z, String str, byte[] bArr, int i) {
        // The stored values come first, followed by the callback's own four arguments in their
        // original order.
        OverviewFragment.$r8$lambda$_N3cEhN2oHm131_2qsvgB6Zx4QE(this.f$0, this.f$1, this.f$2, z, str, bArr, i);
    }
}
