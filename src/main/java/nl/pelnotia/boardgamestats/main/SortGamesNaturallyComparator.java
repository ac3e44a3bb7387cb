package nl.pelnotia.boardgamestats.main;

import java.text.Collator;
import java.util.Comparator;

import nl.pelnotia.boardgamestats.database.Game;

public final class SortGamesNaturallyComparator implements Comparator {
    public final boolean f$0;
    public final Collator f$1;
    public final String[] f$2;

    public SortGamesNaturallyComparator(boolean z, Collator collator, String[] strArr) {
        this.f$0 = z;
        this.f$1 = collator;
        this.f$2 = strArr;
    }

    /**
     * Both arguments are cast to Game, so sorting anything else throws ClassCastException. The
     * result comes from AppUtils._lambda$sortGamesNaturally$9.
     */
    @Override
    public final int compare(Object obj, Object obj2) {
        return AppUtils._lambda$sortGamesNaturally$9(this.f$0, this.f$1, this.f$2, (Game) obj, (Game) obj2);
    }
}
