/*
 * Maps Tag objects to the tags table and manages the tag_links table, which joins a tag to a game,
 * player, location or play. Tag rows go through the DataHelper base by way of createContentValues
 * and fillData, while link rows are read and written here with direct SQL. Each link query picks
 * its foreign-key column from the runtime class of the target object, checking Game, Player,
 * Location and Play in turn. Deleting a tag first removes the links that refer to it. Timestamps
 * are stored as whole seconds since the epoch.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Database Helper class for Tag-related interaction.
 */
public class TagHelper extends DataHelper {
    final static String TABLE_NAME = "tags";

    final static String COLUMN_ID = "tag_id";
    private final static String COLUMN_NAME = "name";
    private final static String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
    private final static String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";
    private final static String COLUMN_TYPE = "type";
    private final static String COLUMN_META_DATA = "meta_data";
    private final static String COLUMN_GROUP = "group_name";
    private final static String COLUMN_UUID = "uuid";
    private final static String COLUMN_IS_DEFAULT = "is_default";
    final static String COLUMN_IS_INTERNAL = "is_internal";
    private final static String COLUMN_IS_HIDDEN = "is_hidden";

    final static String TAG_LINK_TABLE_NAME = "tag_links";
    private final static String TAG_LINK_COLUMN_ID = "tag_link_id";
    final static String TAG_LINK_COLUMN_FK_TAG_ID = "fk_tag_id";
    final static String TAG_LINK_COLUMN_FK_GAME_ID = "fk_game_id";
    final static String TAG_LINK_COLUMN_FK_PLAYER_ID = "fk_player_id";
    final static String TAG_LINK_COLUMN_FK_LOCATION_ID = "fk_location_id";
    final static String TAG_LINK_COLUMN_FK_PLAY_ID = "fk_play_id";
    /**
     * This has the same column name as COLUMN_META_DATA in tags, so queries that join both tables
     * alias the link column to tell them apart.
     */
    private final static String TAG_LINK_COLUMN_META_DATA = "meta_data";
    private final static String TAG_LINK_COLUMN_BGG_PIN_ID = "bgg_pin_id";

    /**
     * This formats the creation time that linkTagToObject stores under the "date" key of link
     * metadata. Locale.US keeps the digits ASCII whatever the device locale is. SimpleDateFormat
     * holds internal state, so this one instance should not be used by several threads at once.
     */
    private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    protected TagHelper(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void createTable() {
        // Boolean flags are stored as INTEGER 0 or 1 and default to 0. The two timestamp columns
        // hold epoch seconds, not milliseconds.
        String sql = "create table "
                + TABLE_NAME
                + "("
                + COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME
                + " TEXT NOT NULL, "
                + COLUMN_UUID
                + " TEXT NOT NULL, "
                + COLUMN_MODIFICATION_DATE_TIME
                + " INTEGER, "
                + COLUMN_LAST_CLOUD_SYNC
                + " INTEGER, "
                + COLUMN_TYPE
                + " TEXT, "
                + COLUMN_GROUP
                + " TEXT, "
                + COLUMN_META_DATA
                + " TEXT, "
                + COLUMN_IS_DEFAULT
                + " INTEGER DEFAULT 0, "
                + COLUMN_IS_INTERNAL
                + " INTEGER DEFAULT 0, "
                + COLUMN_IS_HIDDEN
                + " INTEGER DEFAULT 0 "
                + ");";

        db.execSQL(sql);
    }

    /**
     * The link table starts with only the tag, game, player and location keys. The pin id and play
     * key columns are added by updateTagLinkTable and updateTagLinkTable2. Only fk_tag_id carries
     * a foreign-key constraint.
     */
    protected void createTagLinkTable() {
        String sql = "create table "
                + TAG_LINK_TABLE_NAME
                + "("
                + TAG_LINK_COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TAG_LINK_COLUMN_META_DATA
                + " TEXT, "
                + TAG_LINK_COLUMN_FK_TAG_ID
                + " INTEGER, "
                + TAG_LINK_COLUMN_FK_GAME_ID
                + " INTEGER, "
                + TAG_LINK_COLUMN_FK_PLAYER_ID
                + " INTEGER, "
                + TAG_LINK_COLUMN_FK_LOCATION_ID
                + " INTEGER, "
                + "FOREIGN KEY("
                + TAG_LINK_COLUMN_FK_TAG_ID
                + ") REFERENCES "
                + TABLE_NAME
                + "("
                + COLUMN_ID
                + ") );";
        db.execSQL(sql);
    }

    /**
     * This creates one index per target foreign-key column, matching the WHERE clauses of the link
     * queries. The index names are fixed and there is no IF NOT EXISTS, so running this a second
     * time on the same database fails.
     */
    protected void createIndexes() {
        String tagIdSql = "CREATE INDEX tag_link_tag_id_idx ON " + TAG_LINK_TABLE_NAME + "(" + TAG_LINK_COLUMN_FK_TAG_ID + ");";
        db.execSQL(tagIdSql);

        String gameIdSql = "CREATE INDEX tag_link_game_id_idx ON " + TAG_LINK_TABLE_NAME + "(" + TAG_LINK_COLUMN_FK_GAME_ID + ");";
        db.execSQL(gameIdSql);

        String playerIdSql = "CREATE INDEX tag_link_player_id_idx ON " + TAG_LINK_TABLE_NAME + "(" + TAG_LINK_COLUMN_FK_PLAYER_ID + ");";
        db.execSQL(playerIdSql);

        String locationIdSql = "CREATE INDEX tag_link_location_id_idx ON " + TAG_LINK_TABLE_NAME + "(" + TAG_LINK_COLUMN_FK_LOCATION_ID + ");";
        db.execSQL(locationIdSql);
    }

    /**
     * ALTER TABLE ADD fails if the column already exists, so each of these upgrade steps can run
     * only once per database.
     */
    protected void updateTagLinkTable() {
        db.execSQL("alter table " + TAG_LINK_TABLE_NAME + " ADD " + TAG_LINK_COLUMN_BGG_PIN_ID + " INTEGER;");
    }

    /**
     * This adds the play foreign key and its index in one step. Every query in this class that
     * filters or reads fk_play_id needs this column to exist.
     */
    protected void updateTagLinkTable2() {
        db.execSQL("alter table " + TAG_LINK_TABLE_NAME + " ADD " + TAG_LINK_COLUMN_FK_PLAY_ID + " INTEGER;");
        String tagIdSql = "CREATE INDEX tag_link_play_id_idx ON " + TAG_LINK_TABLE_NAME + "(" + TAG_LINK_COLUMN_FK_PLAY_ID + ");";
        db.execSQL(tagIdSql);
    }

    @Override
    protected DataClass createDataClassInstance() {
        return new Tag();
    }

    @Override
    protected String getColumnId() {
        return COLUMN_ID;
    }

    @Override
    protected ContentValues createContentValues(DataClass dataClass) {
        // The cast throws ClassCastException if anything other than a Tag is passed.
        Tag tag = (Tag) dataClass;
        ContentValues values = new ContentValues();

        values.put(COLUMN_NAME, tag.getName());
        values.put(COLUMN_TYPE, tag.getType());
        values.put(COLUMN_GROUP, tag.getGroup());
        values.put(COLUMN_META_DATA, tag.getMetaData());
        values.put(COLUMN_IS_DEFAULT, tag.getIsDefault());
        values.put(COLUMN_IS_INTERNAL, tag.getIsInternal());
        values.put(COLUMN_IS_HIDDEN, tag.getIsHidden());

        values.put(COLUMN_UUID, tag.getUuid());
        // Integer division drops the milliseconds: 90500 ms is stored as 90. A null date is stored
        // as NULL.
        values.put(COLUMN_MODIFICATION_DATE_TIME, tag.getModificationDateTime() == null ? null : tag
                .getModificationDateTime().getTime() / 1000);
        values.put(COLUMN_LAST_CLOUD_SYNC,
                tag.getLastCloudSync() == null ? null : tag.getLastCloudSync().getTime() / 1000);

        return values;
    }

    @Override
    protected void fillData(DataClass dataClass, Cursor cursor, ColumnIndexCache cache) {
        Tag tag = (Tag) dataClass;
        // Every column is found by name through the cache. This lets the same method read plain
        // tag rows and the wider joined rows built in getLinkedTagLinks(DataClass).
        tag.setId(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_ID)));
        tag.setName(cursor.getString(cache.getColumnIndex(cursor, COLUMN_NAME)));
        tag.setType(cursor.getString(cache.getColumnIndex(cursor, COLUMN_TYPE)));
        tag.setGroup(cursor.getString(cache.getColumnIndex(cursor, COLUMN_GROUP)));
        tag.setMetaData(cursor.getString(cache.getColumnIndex(cursor, COLUMN_META_DATA)));

        tag.setUuid(cursor.getString(cache.getColumnIndex(cursor, COLUMN_UUID)));
        // Seconds are multiplied back to milliseconds, so a stored 90 becomes 90000 ms. The
        // fraction dropped on save is not recovered.
        tag.setModificationDateTime(new Date(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_MODIFICATION_DATE_TIME)) * 1000));
        tag.setLastCloudSync(new Date(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_LAST_CLOUD_SYNC)) * 1000));

        // Only the value 1 counts as true; any other integer reads as false.
        tag.setIsDefault(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_IS_DEFAULT)) == 1);
        tag.setIsInternal(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_IS_INTERNAL)) == 1);
        tag.setIsHidden(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_IS_HIDDEN)) == 1);
    }

    @Override
    protected String getColumnModificationDateTime() {
        return COLUMN_MODIFICATION_DATE_TIME;
    }

    @Override
    protected String getColumnLastCloudSync() {
        return COLUMN_LAST_CLOUD_SYNC;
    }

    @Override
    protected DeletedObject deleteObject(DataClass dataClass, Date modDate, String cloudIds) {
        // Links go first so that no tag_links row is left pointing at the removed tag id. The base
        // class then handles the tag row itself.
        deleteTagLinks(dataClass);
        return super.deleteObject(dataClass, modDate, cloudIds);
    }

    @Override
    protected String getColumnUuid() {
        return COLUMN_UUID;
    }

    /**
     * Returns the tags attached to one object, sorted by name. An unsupported class returns an
     * empty list without querying. A tag linked twice to the same object appears twice, because
     * the join yields one row per link.
     */
    protected List<Tag> getLinkedTags(DataClass linkedTo) {
        String whereClause;
        if (linkedTo instanceof Game)
            whereClause = TAG_LINK_COLUMN_FK_GAME_ID + "=?";
        else if (linkedTo instanceof Player)
            whereClause = TAG_LINK_COLUMN_FK_PLAYER_ID + "=?";
        else if (linkedTo instanceof Location)
            whereClause = TAG_LINK_COLUMN_FK_LOCATION_ID + "=?";
        else if (linkedTo instanceof Play)
            whereClause = TAG_LINK_COLUMN_FK_PLAY_ID + "=?";
        else
            return new ArrayList<>();

        // The id is bound as a string parameter rather than being concatenated into the SQL.
        String[] whereParams = new String[]{linkedTo.getId() + ""};

        String query = "SELECT tags.* FROM "
                + TABLE_NAME + " tags INNER JOIN "
                + TAG_LINK_TABLE_NAME + " links "
                + "ON tags." + COLUMN_ID + "=links." + TAG_LINK_COLUMN_FK_TAG_ID
                + " WHERE " + whereClause
                + " ORDER BY " + COLUMN_NAME + " COLLATE UNICODE asc";

        Cursor cursor = db.rawQuery(query, whereParams);

        List<Tag> tags = (ArrayList<Tag>) dataClassesFromCursor(cursor);
        cursor.close();

        return tags;
    }

    /**
     * Loads every link of one tag and resolves each stored key through the getInstance lookup of
     * Game, Player, Location or Play. A key value of 0 is treated as "not linked to that type", so
     * only the non-zero keys produce target objects.
     */
    protected List<TagLink> getLinkedTagLinks(Context context, Tag tag) {
        String whereClause = TAG_LINK_COLUMN_FK_TAG_ID + "=?";
        String[] whereParams = new String[]{tag.getId() + ""};

        Cursor cursor = db.query(TAG_LINK_TABLE_NAME, null, whereClause, whereParams, null, null, null);
        List<TagLink> tagLinks = new ArrayList<>();

        ColumnIndexCache cache = new ColumnIndexCache();
        while (cursor.moveToNext()) {
            TagLink tagLink = new TagLink();

            tagLink.setTagLinkId(cursor.getLong(cache.getColumnIndex(cursor, TAG_LINK_COLUMN_ID)));
            tagLink.setMetaData(cursor.getString(cache.getColumnIndex(cursor, TAG_LINK_COLUMN_META_DATA)));
            tagLink.setBggPinId(cursor.getLong(cache.getColumnIndex(cursor, TAG_LINK_COLUMN_BGG_PIN_ID)));

            tagLink.setTag(tag);

            long gameId = cursor.getLong(cache.getColumnIndex(cursor, TAG_LINK_COLUMN_FK_GAME_ID));
            long playerId = cursor.getLong(cache.getColumnIndex(cursor, TAG_LINK_COLUMN_FK_PLAYER_ID));
            long locationId = cursor.getLong(cache.getColumnIndex(cursor, TAG_LINK_COLUMN_FK_LOCATION_ID));
            long playId = cursor.getLong(cache.getColumnIndex(cursor, TAG_LINK_COLUMN_FK_PLAY_ID));

            if (gameId != 0)
                tagLink.setGame(Game.getInstance(context, gameId));

            if (playerId != 0)
                tagLink.setPlayer(Player.getInstance(context, playerId));

            if (locationId != 0)
                tagLink.setLocation(Location.getInstance(context, locationId));

            if (playId != 0)
                tagLink.setPlay(Play.getInstance(context, playId));

            tagLinks.add(tagLink);
        }
        cache.clear();
        cursor.close();

        return tagLinks;
    }

    /**
     * Returns the objects of one class that the tag is linked to, one per link row, in table
     * order. The id is read only from the column of the requested class. A class other than the
     * four handled leaves object null, so the result is empty.
     */
    protected List<? extends DataClass> getLinkedObjects(Context context, Tag tag, Class linkedObjectClass) {
        String whereClause = TAG_LINK_COLUMN_FK_TAG_ID + "=?";
        String[] whereParams = new String[]{tag.getId() + ""};

        Cursor cursor = db.query(TAG_LINK_TABLE_NAME, null, whereClause, whereParams, null, null, null);
        List<DataClass> linkedObjects = new ArrayList<>();

        while (cursor.moveToNext()) {
            TaggableDataClass object = null;

            if (linkedObjectClass == Game.class) {
                long objectId = cursor.getLong(cursor.getColumnIndex(TagHelper.TAG_LINK_COLUMN_FK_GAME_ID));
                object = Game.getInstance(context, objectId);
            }
            if (linkedObjectClass == Player.class) {
                long objectId = cursor.getLong(cursor.getColumnIndex(TagHelper.TAG_LINK_COLUMN_FK_PLAYER_ID));
                object = Player.getInstance(context, objectId);
            }
            if (linkedObjectClass == Location.class) {
                long objectId = cursor.getLong(cursor.getColumnIndex(TagHelper.TAG_LINK_COLUMN_FK_LOCATION_ID));
                object = Location.getInstance(context, objectId);
            }
            if (linkedObjectClass == Play.class) {
                long objectId = cursor.getLong(cursor.getColumnIndex(TagHelper.TAG_LINK_COLUMN_FK_PLAY_ID));
                object = Play.getInstance(context, objectId);
            }

            if (object != null)
                linkedObjects.add(object);
        }
        cursor.close();

        return linkedObjects;
    }

    /**
     * Counts only links that point at some object; a link whose four target keys are all NULL is
     * excluded. Example: three links for the tag, one of them with only fk_tag_id set, gives 2.
     */
    protected int getLinkCount(Tag tag) {
        String sql = "SELECT COUNT(*) FROM "
                + TAG_LINK_TABLE_NAME
                + " WHERE " + TAG_LINK_COLUMN_FK_TAG_ID + "=?"
                //only count links to certain types of object
                + " AND (NOT " + TAG_LINK_COLUMN_FK_GAME_ID + " IS NULL OR NOT " + TAG_LINK_COLUMN_FK_LOCATION_ID + " IS NULL OR NOT " + TAG_LINK_COLUMN_FK_PLAY_ID + " IS NULL OR NOT " + TAG_LINK_COLUMN_FK_PLAYER_ID + " IS NULL)";
        String[] params = new String[]{tag.getId() + ""};
        Cursor cursor = db.rawQuery(sql, params);

        int count = 0;
        // COUNT(*) yields a single row, read from column 0.
        if (cursor.moveToNext())
            count = cursor.getInt(0);

        cursor.close();

        return count;
    }

    /**
     * Uses the same join as getLinkedTags, but each row becomes a TagLink carrying both the tag
     * and the link's own id, metadata and pin id. The target is set to the passed object itself
     * instead of being loaded again.
     */
    protected List<TagLink> getLinkedTagLinks(DataClass linkedTo) {
        String whereClause;

        if (linkedTo instanceof Game) {
            whereClause = TAG_LINK_COLUMN_FK_GAME_ID + "=?";
        } else if (linkedTo instanceof Player) {
            whereClause = TAG_LINK_COLUMN_FK_PLAYER_ID + "=?";
        } else if (linkedTo instanceof Location) {
            whereClause = TAG_LINK_COLUMN_FK_LOCATION_ID + "=?";
        } else if (linkedTo instanceof Play) {
            whereClause = TAG_LINK_COLUMN_FK_PLAY_ID + "=?";
        } else
            return new ArrayList<>();

        String[] whereParams = new String[]{linkedTo.getId() + ""};

        // The link columns are aliased because tags.* already includes a meta_data column. The
        // aliases keep the link's metadata distinct from the tag's, which fillData reads by name.
        String query = "SELECT tags.*, links." + TAG_LINK_COLUMN_ID + " as link_id, links." + TAG_LINK_COLUMN_META_DATA + " as link_meta_data, links." + TAG_LINK_COLUMN_BGG_PIN_ID + " as link_pin_id FROM "
                + TABLE_NAME + " tags INNER JOIN "
                + TAG_LINK_TABLE_NAME + " links "
                + "ON tags." + COLUMN_ID + "=links." + TAG_LINK_COLUMN_FK_TAG_ID
                + " WHERE " + whereClause
                + " ORDER BY " + COLUMN_NAME + " COLLATE UNICODE asc";

        Cursor cursor = db.rawQuery(query, whereParams);
        List<TagLink> tagLinks = new ArrayList<>();

        ColumnIndexCache cache = new ColumnIndexCache();
        while (cursor.moveToNext()) {
            Tag tag = new Tag();
            // fillData reads only the tag column names, so the aliased link columns do not disturb
            // it.
            fillData(tag, cursor, cache);

            TagLink tagLink = new TagLink();
            tagLink.setTagLinkId(cursor.getLong(cache.getColumnIndex(cursor, "link_id")));
            tagLink.setMetaData(cursor.getString(cache.getColumnIndex(cursor, "link_meta_data")));
            tagLink.setBggPinId(cursor.getLong(cache.getColumnIndex(cursor, "link_pin_id")));

            tagLink.setTag(tag);

            if (linkedTo instanceof Game)
                tagLink.setGame((Game) linkedTo);
            if (linkedTo instanceof Player)
                tagLink.setPlayer((Player) linkedTo);
            if (linkedTo instanceof Location)
                tagLink.setLocation((Location) linkedTo);
            if (linkedTo instanceof Play)
                tagLink.setPlay((Play) linkedTo);

            tagLinks.add(tagLink);
        }
        cache.clear();
        cursor.close();

        return tagLinks;
    }

    /**
     * Inserts one link row and returns a TagLink describing it. Before saving, the metadata is
     * passed through setValueForKeyInMetaData with a "date" key holding the current local time.
     * The returned object carries that updated metadata. The target key is chosen by the object's
     * class; for an unsupported class, only the tag key and metadata are written.
     */
    protected TagLink linkTagToObject(Tag tag, DataClass linkedTo, String metaData, Long bggPinId) {
        ContentValues values = new ContentValues();

        //add date as meta data
        metaData = AppUtils.setValueForKeyInMetaData("date", jsonDateTimeFormat.format(new Date()), metaData);

        if (metaData != null)
            values.put(TAG_LINK_COLUMN_META_DATA, metaData);

        // A null pin id leaves the column out, so it stays NULL.
        if (bggPinId != null)
            values.put(TAG_LINK_COLUMN_BGG_PIN_ID, bggPinId);

        values.put(TAG_LINK_COLUMN_FK_TAG_ID, tag.getId());

        boolean isGame = linkedTo instanceof Game;
        if (isGame)
            values.put(TAG_LINK_COLUMN_FK_GAME_ID, linkedTo.getId());

        boolean isPlayer = linkedTo instanceof Player;
        if (isPlayer)
            values.put(TAG_LINK_COLUMN_FK_PLAYER_ID, linkedTo.getId());

        boolean isLocation = linkedTo instanceof Location;
        if (isLocation)
            values.put(TAG_LINK_COLUMN_FK_LOCATION_ID, linkedTo.getId());

        boolean isPlay = linkedTo instanceof Play;
        if (isPlay)
            values.put(TAG_LINK_COLUMN_FK_PLAY_ID, linkedTo.getId());

        // The nullColumnHack argument only matters when values is empty, and it never is here
        // because fk_tag_id is always put. insert returns -1 on failure, and that value then
        // becomes the link id.
        long linkId = db.insert(TAG_LINK_TABLE_NAME, "N/A", values);

        //build resulting tag link object
        TagLink tagLink = new TagLink();
        tagLink.setTagLinkId(linkId);
        tagLink.setTag(tag);
        tagLink.setMetaData(metaData);
        tagLink.setBggPinId(bggPinId);
        if (isGame)
            tagLink.setGame((Game) linkedTo);
        if (isPlayer)
            tagLink.setPlayer((Player) linkedTo);
        if (isLocation)
            tagLink.setLocation((Location) linkedTo);
        if (isPlay)
            tagLink.setPlay((Play) linkedTo);

        return tagLink;
    }

    /**
     * Overload with no extra metadata and no pin id. The created TagLink is not returned.
     */
    protected void linkTagToObject(Tag tag, DataClass linkedTo) {
        linkTagToObject(tag, linkedTo, null, null);
    }

    /**
     * Rewrites only the metadata and pin id of an existing row, matched by link id; the tag and
     * target keys stay unchanged. A null pin id clears the column.
     */
    protected void updateTagLinkDetails(TagLink tagLink) {
        ContentValues values = new ContentValues();
        values.put(TAG_LINK_COLUMN_META_DATA, tagLink.getMetaData());
        values.put(TAG_LINK_COLUMN_BGG_PIN_ID, tagLink.getBggPinId());

        db.update(TAG_LINK_TABLE_NAME, values, TAG_LINK_COLUMN_ID + "=?", new String[]{tagLink.getTagLinkId() + ""});
    }

    /**
     * Deletes every link between this tag and this object, so duplicate links for the same pair
     * are all removed together.
     */
    protected void removeTagLinkFromObject(Tag tag, DataClass linkedTo) {
        String whereClause = TAG_LINK_COLUMN_FK_TAG_ID + "=? ";
        if (linkedTo instanceof Game)
            whereClause += " AND " + TAG_LINK_COLUMN_FK_GAME_ID + "=? ";
        else if (linkedTo instanceof Player)
            whereClause += " AND " + TAG_LINK_COLUMN_FK_PLAYER_ID + "=? ";
        else if (linkedTo instanceof Location)
            whereClause += " AND " + TAG_LINK_COLUMN_FK_LOCATION_ID + "=? ";
        else if (linkedTo instanceof Play)
            whereClause += " AND " + TAG_LINK_COLUMN_FK_PLAY_ID + "=? ";
        String[] whereParams = new String[]{tag.getId() + "", linkedTo.getId() + ""};

        db.delete(TAG_LINK_TABLE_NAME, whereClause, whereParams);
    }

    /**
     * Removes all links of a tag, whatever their target. deleteObject calls this before the tag
     * row is removed.
     */
    private void deleteTagLinks(DataClass dataClass) {
        db.delete(TAG_LINK_TABLE_NAME, TAG_LINK_COLUMN_FK_TAG_ID + "=?", new String[]{dataClass.getId() + ""});
    }

    /**
     * Returns the tags of one type whose is_internal flag is 0, sorted by name with the UNICODE
     * collation.
     */
    protected ArrayList<Tag> getAllTags(AppUtils.SortOption sortOption, String type) {
        String orderBy = COLUMN_NAME + " COLLATE UNICODE asc";

        return getTags("is_internal=0 AND " + TagHelper.COLUMN_TYPE + "=?", new String[]{type}, orderBy);
    }

    /**
     * Finds a tag by exact name. Type and group narrow the match only when they are non-null, so
     * getTag(name, null, null) matches that name in any type or group. Returns the first
     * name-sorted match, or null when nothing matches or tagName is null.
     */
    protected Tag getTag(String tagName, String type, String group) {
        if (tagName == null)
            return null;

        List<String> whereParams = new ArrayList<>();
        whereParams.add(tagName);

        String where = TagHelper.COLUMN_NAME + "=?";

        if (type != null) {
            where += " AND " + TagHelper.COLUMN_TYPE + "=?";
            whereParams.add(type);
        }
        if (group != null) {
            where += " AND " + TagHelper.COLUMN_GROUP + "=?";
            whereParams.add(group);
        }

        String orderBy = TagHelper.COLUMN_NAME + " COLLATE UNICODE asc";

        List<Tag> tags = getTags(where, whereParams.toArray(new String[0]), orderBy);

        if (tags.size() >= 1)
            return tags.get(0);

        return null;
    }

    /**
     * Case-insensitive variant of getTag: both the stored name and the argument are lowercased
     * before comparing, so "Co-op" matches "co-op". Unlike getTag, tagName must be non-null,
     * because toLowerCase is called on it.
     */
    protected Tag getTagLike(String tagName, String type, String group) {
        List<String> whereParams = new ArrayList<>();
        whereParams.add(tagName.toLowerCase());

        String where = "LOWER(" + TagHelper.COLUMN_NAME + ")=? COLLATE UNICODE ";

        if (type != null) {
            where += " AND " + TagHelper.COLUMN_TYPE + "=?";
            whereParams.add(type);
        }
        if (group != null) {
            where += " AND " + TagHelper.COLUMN_GROUP + "=?";
            whereParams.add(group);
        }

        String orderBy = TagHelper.COLUMN_NAME + " COLLATE UNICODE asc";

        List<Tag> tags = getTags(where, whereParams.toArray(new String[0]), orderBy);

        if (tags.size() >= 1)
            return tags.get(0);

        return null;
    }

    /**
     * Shared query for tag rows. The number of placeholders in where must match whereParams, and a
     * null where returns every tag.
     */
    protected ArrayList<Tag> getTags(String where, String[] whereParams, String orderBy) {
        Cursor cursor = db.query(getTableName(), null, where, whereParams, null, null, orderBy);

        ArrayList<Tag> pingedLocations = (ArrayList<Tag>) dataClassesFromCursor(cursor);
        cursor.close();

        return pingedLocations;
    }

    /**
     * Clears the pin id on every link that has one, while keeping the links themselves. The WHERE
     * clause limits the update to rows that actually change.
     */
    protected void resetAllTagLinks() {
        db.execSQL("UPDATE " + TAG_LINK_TABLE_NAME + " SET " + TAG_LINK_COLUMN_BGG_PIN_ID + " = null WHERE NOT "+ TAG_LINK_COLUMN_BGG_PIN_ID+" IS NULL");
    }
}
