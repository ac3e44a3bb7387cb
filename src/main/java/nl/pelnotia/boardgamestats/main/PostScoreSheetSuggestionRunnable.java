/*
 * Packs the arguments of a score-sheet suggestion into a Runnable so the send happens only when
 * the receiver runs it. The constructor only assigns references and checks nothing, so each value
 * is exactly what the caller passed. Running it again repeats the send with the same values.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds twelve values captured at construction. On run they go, in field order, to
 * AppUtils.sendScoreSheetSuggestion. The Context and Bitmap stay referenced as long as
 * this object lives.
 */
public final class PostScoreSheetSuggestionRunnable implements Runnable {
    public final String email;
    public final int bggId;
    public final String gameName;
    public final int scoreSheetInBox;
    public final Bitmap image;
    public final String rulesLink;
    public final String otherInfo;
    public final String expansions;
    public final int players;
    public final int maxPlayers;
    public final Context context;
    public final AppUtils.PostScoreSheetSuggestionCallback callback;

    /**
     * The parameter order matches the field order and the order sendScoreSheetSuggestion takes.
     * Two swapped ints, such as players and maxPlayers, or two swapped Strings, such as rulesLink
     * and otherInfo, still compile but arrive in the wrong slot.
     */
    public PostScoreSheetSuggestionRunnable(String email, int bggId, String gameName, int scoreSheetInBox, Bitmap image, String rulesLink, String otherInfo, String expansions, int players, int maxPlayers, Context context, AppUtils.PostScoreSheetSuggestionCallback callback) {
        this.email = email;
        this.bggId = bggId;
        this.gameName = gameName;
        this.scoreSheetInBox = scoreSheetInBox;
        this.image = image;
        this.rulesLink = rulesLink;
        this.otherInfo = otherInfo;
        this.expansions = expansions;
        this.players = players;
        this.maxPlayers = maxPlayers;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AppUtils.sendScoreSheetSuggestion(this.email, this.bggId, this.gameName, this.scoreSheetInBox, this.image, this.rulesLink, this.otherInfo, this.expansions, this.players, this.maxPlayers, this.context, this.callback);
    }
}
