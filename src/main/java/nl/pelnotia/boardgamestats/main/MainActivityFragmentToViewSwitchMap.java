/*
 * Builds a lookup table once, at class load, that turns each MainActivity.FragmentToView
 * constant's ordinal into a fixed number from 1 to 48. Code reads
 * CASE_BY_ORDINAL[constant.ordinal()] to get a number that stays the same when the enum's
 * constants are reordered, since ordinals are read only here, during static initialization. After
 * the static block the table is only read here; it is package-private, so code in the same package
 * could still write to it.
 */
package nl.pelnotia.boardgamestats.main;

// maps FragmentToView constants to switch case numbers
class MainActivityFragmentToViewSwitchMap {
    /**
     * Sized from values().length, so every ordinal has a slot. A constant not assigned below keeps
     * Java's default 0, which none of these assignments uses, so 0 means the constant has no
     * number.
     */
    static final int[] CASE_BY_ORDINAL = new int[MainActivity.FragmentToView.values().length];

    static {
        // Each assignment sits in its own try so that a constant the enum lacks at run time throws
        // NoSuchFieldError and skips only that entry. The class still initializes, and the later
        // constants still get their numbers.
        try {
            // Example: if OVERVIEW has ordinal 0, slot 0 becomes 1. The number comes from the
            // order of these blocks, not from the ordinal.
            CASE_BY_ORDINAL[MainActivity.FragmentToView.OVERVIEW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The catch bodies are empty, so a skipped constant shows only as a 0 in its slot.
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.PLAYS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.GAMES.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.PLAYERS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.LOCATIONS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.CHALLENGES.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.VIEW_CHALLENGE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SETTINGS.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SETTINGS_BGG.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SETTINGS_BGG_COLLECTION.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SETTINGS_IMAGE_HANDLING_SETTINGS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SETTINGS_EXPORT_IMPORT_BACKUP.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        // The static block finishes before any outside read of CASE_BY_ORDINAL, so a lookup made
        // any time after the class loads sees every entry set.
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.HELP_HTML_VIEWER.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SETTINGS_INTRO.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        // Numbers rise by one per block in writing order. Inserting a new block in the middle of
        // this list and renumbering would shift every later number, and anything that compares
        // against those numbers would have to shift with it.
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.PERSONAL_RATINGS_UPDATE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_PLAY.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_GAME.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_COLLECTION.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_PLAYER.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_AVATAR.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_LOCATION.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_CHALLENGE.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        // Each number appears once, so no two constants share a value. A copied block whose number
        // is left unchanged would give two constants the same one.
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.PERIOD_FILTER.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.PLAYER_COUNT_FILTER.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.ANYTHING_FILTER.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.BGG_FILTER.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.ADVANCED_FILTER.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SET_SELECTOR.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.TAG_SELECTOR.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.ACHIEVEMENT_LEVELS.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.HEATMAP.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SHARE_NINE.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SCORE_SHEET.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.EDIT_FILTER_MENU.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.REQUEST_TEMPLATE.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.SYNC_CHANGES_LOG.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.CHALLENGE_TEMPLATES.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.GAME_COPIES.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.VERSIONS.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.DEEP_STATS_EXPANSION.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.CHALLENGES_EXPANSION.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.TAGGING_EXPANSION.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.POWER_EXPANSION.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.RECEIVE_PLAYS.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.GAME_NOTES.ordinal()] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.GAME_PROPERTIES.ordinal()] = 47;
        } catch (NoSuchFieldError e) {}
        // The last block sets 48, the highest number and equal to the count of blocks. If the enum
        // holds more than 48 constants, the extra ones stay at 0.
        try {
            CASE_BY_ORDINAL[MainActivity.FragmentToView.PLAY_OVERVIEW.ordinal()] = 48;
        } catch (NoSuchFieldError e) {}
    }
}
