package nl.pelnotia.boardgamestats.main;

import java.text.Collator;
import java.util.Comparator;

import nl.pelnotia.boardgamestats.database.Game;

public final class SortGamesNaturallyComparator implements Comparator {
    public final boolean desc;
    public final Collator collator;
    public final String[] ignoredPrefixes;

    public SortGamesNaturallyComparator(boolean desc, Collator collator, String[] ignoredPrefixes) {
        this.desc = desc;
        this.collator = collator;
        this.ignoredPrefixes = ignoredPrefixes;
    }

    /**
     * Both arguments are cast to Game, so sorting anything else throws ClassCastException. The
     * result comes from AppUtils.compareGamesForNaturalSort.
     */
    @Override
    public final int compare(Object game1, Object game2) {
        return AppUtils.compareGamesForNaturalSort(this.desc, this.collator, this.ignoredPrefixes, (Game) game1, (Game) game2);
    }
}
