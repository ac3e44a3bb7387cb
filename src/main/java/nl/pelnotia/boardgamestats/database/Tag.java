/*
 * Holds a tag record: the name from the base data class plus a type, a group and three flags. Its
 * link methods hand both linking and link lookup to the tag helper of the app's data loader. Tags
 * also serve as entries in the collection dropdown, where they report no sublist and no count.
 * createTag builds and saves a tag in one step, and getInstance loads one by id or by uuid through
 * the shared DataClass lookup.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class Tag extends DataClass implements CollectionDropdownFragment.CollectionDropDownItem, Serializable {

    /**
     * The default type and the default group use the same string value.
     */
    public static final String TAG_TYPE_DEFAULT = "Default";
    public static final String TAG_GROUP_DEFAULT = "Default";

    public static final String TAG_TYPE_PLAY = "Play";

    public static final String TAG_TYPE_PLAYER = "Player";

    public static final String TAG_TYPE_LOCATION = "Location";

    public static final String TAG_TYPE_PERSONAL = "Personal";

    public static final String TAG_NAME_MY_GAMES = "My games";
    /**
     * Names with the default_play_tag_ prefix are shown through a string resource of the same
     * name; see getDisplayName.
     */
    public static final String TAG_DEFAULT_PLAY_TAG_DIGITAL = "default_play_tag_digital";

    private String type;
    private String group;
    /**
     * The flags start false, so a tag built without the setters is not default, hidden or
     * internal.
     */
    private Boolean isDefault = false;
    private Boolean isHidden = false;
    private Boolean isInternal = false;

    public void setType(String type) {
        this.type = type;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public void setIsInternal(Boolean isInternal) {
        this.isInternal = isInternal;
    }

    public String getType() {
        return type;
    }

    public String getGroup() {
        return group;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public Boolean getIsHidden() {
        return isHidden;
    }

    public Boolean getIsInternal() {
        return isInternal;
    }

    /**
     * Fetches the links through the helper on each call; nothing is kept on the tag.
     */
    public List<TagLink> getTagLinks(Context context) {
        return AppUtils.getDataLoader(context).getTagHelper().getLinkedTagLinks(context, this);
    }

    /**
     * Each link method makes the same helper call and differs only in the target object.
     */
    public void linkToPlayer(Context context, Player player) {
        AppUtils.getDataLoader(context).getTagHelper().linkTagToObject(this, player);
    }

    public void linkToGame(Context context, Game game) {
        AppUtils.getDataLoader(context).getTagHelper().linkTagToObject(this, game);
    }

    public void linkToLocation(Context context, Location location) {
        AppUtils.getDataLoader(context).getTagHelper().linkTagToObject(this, location);
    }

    /**
     * Treats the name as a resource name only when it has the prefix and the main activity is
     * available. getIdentifier returns 0 when no string has that name, and the raw name is kept.
     * For example, default_play_tag_digital shows the text of that string resource.
     */
    public String getDisplayName() {
        String result = super.getName();
        if (result.startsWith("default_play_tag_")) {
            Context context = AppUtils.getMainActivity();
            if (context != null) {
                int resource = context.getResources().getIdentifier(result, "string",
                        context.getPackageName());
                if (resource > 0) {
                    result = context.getString(resource);
                }
            }
        }
        return result;
    }

    @Override
    public List<CollectionDropdownFragment.CollectionDropDownItem> getSublist() {
        return null;
    }

    @Override
    public Integer getCount() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Tags are equal when their ids match, or else when name, group and type all match; two
        // unsaved tags with the same three fields compare equal.
        if (this == o) {
            return true;
        }
        if (o instanceof Tag) {
            Tag that = (Tag) o;
            if (getId() != null && getId().equals(that.getId())) {
                return true;
            } else {
                return getName().equals(that.getName())
                        && getGroup().equals(that.getGroup())
                        && getType().equals(that.getType());
            }
        } else {
            return false;
        }
    }

    /**
     * The tag is saved before it is returned, so it is already stored when the caller gets it.
     */
    public static Tag createTag(Context context, String name, String type, String group,
                                boolean isDefault, boolean isInternal, boolean isHidden) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setType(type);
        tag.setGroup(group);
        tag.setIsDefault(isDefault);
        tag.setIsInternal(isInternal);
        tag.setIsHidden(isHidden);

        tag.saveToDatabase(context);
        return tag;
    }

    /**
     * Casts the result of the shared lookup, which fills a new Tag.
     */
    public static Tag getInstance(Context context, Long id) {
        return (Tag) DataClass.getInstance(context, new Tag(), id);
    }

    public static Tag getInstance(Context context, String uuid) {
        return (Tag) DataClass.getInstance(context, new Tag(), uuid);
    }
}
