package nl.pelnotia.boardgamestats.bgg;

import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Puts a game found by BGGBoardGameScraper into a local game, for when no thing data could be
 * read. The missing details come later through BGGXmlQueuer.
 */
public class BGGQueuedBoardGameReader {

    /**
     * The name is only set when the game has none; values the search result lacks are left as
     * they are.
     */
    public static void putScrapedGameIntoGame(BGGGame scrapedGame, Game game) {
        if (scrapedGame.getBggId() != null) {
            try {
                game.setBggId(Integer.valueOf(scrapedGame.getBggId()));
            } catch (NumberFormatException e) {
                // not a numeric id; the game keeps its id
            }
        }
        game.setBggName(scrapedGame.getName());
        if (AppUtils.isEmpty(game.getName())) {
            game.setName(scrapedGame.getName());
        }
        if (scrapedGame.getYear() != null) {
            try {
                game.setBggYear(Integer.valueOf(scrapedGame.getYear()));
            } catch (NumberFormatException e) {
                // no year in the search result
            }
        }
        if (!AppUtils.isEmpty(scrapedGame.getThumbUrl())) {
            game.setThumbnailUrl(scrapedGame.getThumbUrl());
        }
        if (scrapedGame.getBaseGame() != null) {
            game.setBaseGame(scrapedGame.getBaseGame());
        }
        if (scrapedGame.getExpansion() != null) {
            game.setExpansion(scrapedGame.getExpansion());
        }
        if (!AppUtils.isEmpty(scrapedGame.getDesigner())) {
            game.setDesigners(scrapedGame.getDesigner());
        }
        if (scrapedGame.getMinPlayers() != null) game.setMinPlayerCount(scrapedGame.getMinPlayers());
        if (scrapedGame.getMaxPlayers() != null) game.setMaxPlayerCount(scrapedGame.getMaxPlayers());
        if (scrapedGame.getMinPlayTime() != null) game.setMinPlayTime(scrapedGame.getMinPlayTime());
        if (scrapedGame.getMaxPlayTime() != null) game.setMaxPlayTime(scrapedGame.getMaxPlayTime());
        if (scrapedGame.getMinAge() != null) game.setMinAge(scrapedGame.getMinAge());
    }
}
