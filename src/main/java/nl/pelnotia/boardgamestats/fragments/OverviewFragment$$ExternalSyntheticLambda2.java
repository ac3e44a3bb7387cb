package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * Runnable that keeps a fragment, string, flag, byte array and activity, and passes all of them to
 * OverviewFragment when run.
 */
public final class OverviewFragment$$ExternalSyntheticLambda2 implements Runnable {
    public final OverviewFragment f$0;
    public final String f$1;
    public final boolean f$2;
    public final byte[] f$3;
    public final MainActivity f$4;

    public OverviewFragment$$ExternalSyntheticLambda2(OverviewFragment overviewFragment, String str, boolean z, byte[] bArr, MainActivity mainActivity) {
        this.f$0 = overviewFragment;
        this.f$1 = str;
        this.f$2 = z;
        this.f$3 = bArr;
        this.f$4 = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every stored value is passed on in the order the constructor received it.
        OverviewFragment.$r8$lambda$6XHMWXaklOo643Nvz6Zh1I_RoeA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
