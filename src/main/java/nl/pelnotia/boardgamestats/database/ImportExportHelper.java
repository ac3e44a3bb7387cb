package nl.pelnotia.boardgamestats.database;

import android.util.JsonWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportExportHelper {

    /**
     * Locale.US keeps the digits and separators ASCII whatever the device language is. No time
     * zone is set, so the default zone is used and the text carries no offset. A value comes out
     * as 19 characters, four-digit year first, on a 24-hour clock. SimpleDateFormat keeps state
     * while it formats, so one helper instance must not format from two threads at once.
     */
    private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * These strings are the keys of the exported file, so changing a value changes the file
     * format. Some values repeat, such as "bggUsername", "rating", "urlImage" and "type". Each is
     * used inside a different object, so they do not collide.
     */
    private final String JSON_ABOUT = "about";
    /**
     * A plain-language note for a person who opens the file in a text editor instead of the app.
     */
    private final String JSON_ABOUT_STRING = "This is a Play file that can be read by Board Game Stats. If you see this text, try to use a share, export or open-in function to open it with Board Game Stats.";

    private final String JSON_UUID = "uuid";
    private final String JSON_ID = "id";
    private final String JSON_MODIFICATION_DATE = "modificationDate";
    private final String JSON_NAME = "name";
    private final String JSON_META_DATA = "metaData";

    private final String JSON_USER_INFO = "userInfo";
    private final String JSON_USER_ME_REF = "meRefId";
    private final String JSON_USER_CLOUD_EMAIL = "cloudEmail";
    private final String JSON_USER_BGG_USERNAME = "bggUsername";

    private final String JSON_EXPORT_DATE = "exportDate";
    private final String JSON_APP_VERSION = "appVersion";
    private final String JSON_SYSTEM = "systemVersion";
    private final String JSON_DEVICE = "device";

    private final String JSON_PLAYERS = "players";
    private final String JSON_PLAYER_IS_ANONYMOUS = "isAnonymous";
    private final String JSON_PLAYER_BGG_USERNAME = "bggUsername";
    private final String JSON_PLAYER_THIS_IS_ME = "thisIsMe";

    private final String JSON_LOCATIONS = "locations";
    private final String JSON_LOCATION_NAME = "location";

    private final String JSON_GAMES = "games";
    private final String JSON_GAME_COOPERATIVE = "cooperative";
    private final String JSON_GAME_HIGHEST_WINS = "highestWins";
    private final String JSON_GAME_NO_POINTS = "noPoints";
    private final String JSON_GAME_USES_TEAMS = "usesTeams";
    private final String JSON_GAME_URL_THUMB = "urlThumb";
    private final String JSON_GAME_URL_IMAGE = "urlImage";
    private final String JSON_GAME_BGG_NAME = "bggName";
    private final String JSON_GAME_BGG_YEAR = "bggYear";
    private final String JSON_GAME_BGG_ID = "bggId";
    private final String JSON_GAME_DESIGNERS = "designers";
    private final String JSON_GAME_IS_BASE_GAME = "isBaseGame";
    private final String JSON_GAME_IS_EXPANSION = "isExpansion";
    private final String JSON_GAME_RATING = "rating";
    private final String JSON_GAME_MIN_PLAYER_COUNT = "minPlayerCount";
    private final String JSON_GAME_MAX_PLAYER_COUNT = "maxPlayerCount";
    private final String JSON_GAME_MIN_PLAY_TIME = "minPlayTime";
    private final String JSON_GAME_MAX_PLAY_TIME = "maxPlayTime";
    private final String JSON_GAME_MIN_AGE = "minAge";
    private final String JSON_GAME_PREFERRED_IMAGE = "preferredImage";
    private final String JSON_GAME_PREVIOUSLY_PLAYED_AMOUNT = "previouslyPlayedAmount";

    private final String JSON_GAME_COPIES = "copies";
    private final String JSON_GAME_COPY_BGG_COLL_ID = "bggCollId";
    private final String JSON_GAME_COPY_STATUS_OWNED = "statusOwned";
    private final String JSON_GAME_COPY_STATUS_WISHLIST = "statusWishlist";
    private final String JSON_GAME_COPY_STATUS_WANT_TO_PLAY = "statusWantToPlay";
    private final String JSON_GAME_COPY_STATUS_WANT_IN_TRADE = "statusWantInTrade";
    private final String JSON_GAME_COPY_STATUS_FOR_TRADE = "statusForTrade";
    private final String JSON_GAME_COPY_STATUS_PREV_OWNED = "statusPrevOwned";
    private final String JSON_GAME_COPY_STATUS_PREORDERED = "statusPreordered";
    private final String JSON_GAME_COPY_STATUS_WANT_TO_BUY = "statusWantToBuy";
    private final String JSON_GAME_COPY_WISHSLIST_STATUS = "wishlistStatus";
    private final String JSON_GAME_COPY_VERSION_NAME = "versionName";
    private final String JSON_GAME_COPY_BGG_VERSION_ID = "bggVersionId";
    private final String JSON_GAME_COPY_BGG_USER_NAME = "bggUserName";
    private final String JSON_GAME_COPY_GAME_NAME = "gameName";
    private final String JSON_GAME_COPY_YEAR = "year";
    private final String JSON_GAME_COPY_URL_IMAGE = "urlImage";
    private final String JSON_GAME_COPY_URL_THUMB = "urlThumb";

    private final String JSON_PLAYS = "plays";
    private final String JSON_PLAY_ENTRY_DATE = "entryDate";
    private final String JSON_PLAY_PLAY_DATE = "playDate";
    private final String JSON_PLAY_USES_TEAM = "usesTeams";
    private final String JSON_PLAY_DURATION = "durationMin";
    private final String JSON_PLAY_IGNORED = "ignored";
    private final String JSON_PLAY_MANUAL_WINNER = "manualWinner";
    private final String JSON_PLAY_ROUNDS = "rounds";
    private final String JSON_PLAY_BOARD = "board";
    private final String JSON_PLAY_COMMENTS = "comments";
    private final String JSON_PLAY_RATING = "rating";
    private final String JSON_PLAY_NEMESTATS_ID = "nemestatsId";
    private final String JSON_PLAY_SCORING_SETTING = "scoringSetting";
    private final String JSON_PLAY_BGG_ID = "bggId";
    private final String JSON_PLAY_IMAGES = "playImages";
    private final String JSON_BGG_LAST_SYNC = "bggLastSync";

    private final String JSON_LOCATION_REF_ID = "locationRefId";
    private final String JSON_PLAYER_REF = "playerRefId";
    private final String JSON_GAME_REF_ID = "gameRefId";

    private final String JSON_PLAY_SCORES = "playerScores";
    private final String JSON_PLAY_EXPANSION_PLAYS = "expansionPlays";

    private final String JSON_SCORE_SCORE = "score";
    private final String JSON_SCORE_WIN = "winner";
    private final String JSON_SCORE_NEW_PLAYER = "newPlayer";
    private final String JSON_SCORE_START_PLAYER = "startPlayer";
    private final String JSON_SCORE_ROLE = "role";
    private final String JSON_SCORE_RANK = "rank";
    private final String JSON_SCORE_TEAM = "team";
    private final String JSON_SCORE_TEAM_ROLE = "teamRole";
    private final String JSON_SCORE_ANONYMOUS_NAME = "anonymousName";
    private final String JSON_SCORE_SEAT_ORDER = "seatOrder";
    private final String JSON_SCORE_START_POSITION = "startPosition";
    private final String JSON_SCORE_UUID = "scoreUuid";

    private final String JSON_PLAY_IMPORT_PLAY_ID = "importPlayId";
    private final String JSON_PLAY_SCORESHEET = "scoresheet";

    private final String JSON_LAST_BGG_CHANGE = "lastBggChange";

    private final String JSON_CHALLENGES = "challenges";
    private final String JSON_CHALLENGE_AUTO_FILL = "autoFill";
    private final String JSON_CHALLENGE_END_DATE = "endDate";
    private final String JSON_CHALLENGE_START_DATE = "startDate";
    private final String JSON_CHALLENGE_HARDCORE = "hardCore";
    private final String JSON_CHALLENGE_TYPE = "type";
    private final String JSON_CHALLENGE_VALUE_1 = "value1";
    private final String JSON_CHALLENGE_VALUE_2 = "value2";
    private final String JSON_CHALLENGE_COMPLETED = "completed";
    private final String JSON_CHALLENGE_EXCLUDED_PLAY_UUIDS = "excludedPlayUuids";
    private final String JSON_CHALLENGE_PLAYER_UUIDS = "playerUuids";
    private final String JSON_CHALLENGE_GAMES = "games";
    private final String JSON_CHALLENGE_GAME_DONT_INCLUDE = "dontInclude";


    private final String JSON_DELETED_OBJECTS = "deletedObjects";
    private final String JSON_OBJECT_TYPE = "objectType";

    private final String JSON_EXTERNAL_ID = "externalId";

    private final String JSON_LAST_CLOUD_SYNC = "lastCloudSync";

    private final String JSON_DELETION_SOURCE = "deletionSource";

    private final String JSON_PLAY_SOURCE_NAME = "sourceName";
    private final String JSON_PLAYER_SOURCE_PLAYER_ID = "sourcePlayerId";
    private final String JSON_PLAY_GAME = "game";
    private final String JSON_GAME_SOURCE_GAME_ID = "sourceGameId";
    private final String JSON_PLAY_SOURCE_PLAY_ID = "sourcePlayId";
    private final String JSON_PLAY_AUTO_IMPORTABLE_FROM = "autoImportableFrom";
    private final String JSON_PLAY_SOURCE_PLATFORM = "sourcePlatform";
    private final String JSON_PLAY_SOURCE_ICON_URL = "sourceIconUrl";
    private final String JSON_PLAY_SOURCE_APP_ID = "sourceAppId";

    private final String JSON_TAGS = "tags";
    private final String JSON_GROUPS = "groups";
    private final String JSON_TYPE = "type";
    private final String JSON_TAG_GROUP = "group";
    private final String JSON_IS_INTERNAL = "isInternal";
    private final String JSON_IS_DEFAULT = "isDefault";
    private final String JSON_IS_HIDDEN = "isHidden";
    private final String JSON_TAG_REF = "tagRefId";
    private final String JSON_TAG_BGG_PIN_ID = "bggPinId";

    /**
     * OPT means a null value leaves the key out of the object. REQ means a null value is still
     * written, as an explicit JSON null.
     */
    private final boolean OPT = true;
    private final boolean REQ = !OPT;

    /**
     * An empty list writes nothing, not even the "tags" key, so readers must treat a missing key
     * as no tags. The list itself must not be null, and each link must have a tag, because
     * getTag() is dereferenced without a check.
     */
    private void addTagLinks(JsonWriter writer, List<TagLink> tagLinks) throws IOException {
        if (tagLinks.size() > 0) {
            writer.name(JSON_TAGS);
            writer.beginArray();
            for (TagLink tl : tagLinks) {
                writer.beginObject();
                putNameValue(writer, REQ, JSON_TAG_REF, tl.getTag().getId());
                // Only positive pin ids are written. Null, zero and negative values leave the key
                // out, so the REQ flag below never has to write a null.
                if (tl.getBggPinId() != null && tl.getBggPinId() > 0) {
                    putNameValue(writer, REQ, JSON_TAG_BGG_PIN_ID, tl.getBggPinId());
                }
                // Metadata is optional, so a link without it writes only the ref id and maybe the
                // pin id.
                putNameValue(writer, OPT, JSON_META_DATA, tl.getMetaData());
                writer.endObject();
            }
            writer.endArray();
        }
    }


    /**
     * The overloads below share one rule. A present value is always written. A null value is
     * written as JSON null only when the field is required. These calls must come between
     * beginObject and endObject, because JsonWriter accepts name() only inside an object.
     */
    private void putNameValue(JsonWriter writer, boolean optional, String name, Boolean value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean optional, String name, Integer value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean optional, String name, Long value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean optional, String name, String value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    /**
     * Dates are written as strings in jsonDateTimeFormat rather than as epoch numbers. Any reader
     * has to parse that same pattern in the same zone to get the instant back.
     */
    private void putNameValue(JsonWriter writer, boolean optional, String name, Date date) throws IOException {
        if (date == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(jsonDateTimeFormat.format(date));
        }
    }


}
