/*
 * Plain holder for one achievement level: a level number plus light and dark colors and their
 * default pair, each tagged with a random id. Either constructor replaces a null color with opaque
 * white and a null dark color with opaque black.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.util.concurrent.ThreadLocalRandom;

public class AchievementLevel {

    /**
     * Drawn from ThreadLocalRandom, so it has no link to the level, and two levels are not
     * guaranteed distinct ids.
     */
    public long id;
    public int  level;
    public boolean isDefault;
    public boolean isDisabled;
    public int color;
    public int darkColor;
    public int defaultColor;
    public int defaultDarkColor;

    /**
     * The level is unboxed, so a null level throws a NullPointerException. isDefault starts false,
     * and the default pair is fixed at white and black.
     */
    public AchievementLevel(Integer level, Integer color, Integer darkColor) {
        this.id = ThreadLocalRandom.current().nextLong();
        this.level = level;
        this.isDefault = false;
        this.isDisabled = false;
        this.color = color == null ? 0xFFFFFFFF : color;
        this.darkColor = darkColor == null ? 0xFF000000 : darkColor;
        this.defaultColor = 0xFFFFFFFF;
        this.defaultDarkColor = 0xFF000000;
    }

    public AchievementLevel(Integer level, boolean isDefault, Integer color, Integer darkColor, Integer defaultColor, Integer defaultDarkColor) {
        this.id = ThreadLocalRandom.current().nextLong();
        this.level = level;
        this.isDefault = isDefault;
        this.isDisabled = false;
        this.color = color == null ? 0xFFFFFFFF : color;
        this.darkColor = darkColor == null ? 0xFF000000 : darkColor;
        this.defaultColor = defaultColor == null ? 0xFFFFFFFF : defaultColor;
        this.defaultDarkColor = defaultDarkColor == null ? 0xFF000000 : defaultDarkColor;
    }

    /**
     * Returns the level as stored; no range is derived.
     */
    public int getLevelFrom() {
        return level;
    }
}
