/*
 * Keeps each object's tags in one list field that is either a cached copy of the data loader's
 * tags or a pending edited list. Direct add and remove calls go straight to the loader and then
 * clear that field so the next getTags reloads. saveTempTags compares the pending list with the
 * loader's stored tags and applies removals, then additions. Every loader call is skipped when
 * AppUtils has no loader.
 */
package nl.pelnotia.boardgamestats.database;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.main.AppUtils;

// Parent of all objects that can have tags referencing them.
public class TaggableDataClass extends DataClass {

    /**
     * Serves both as the read cache filled by getTags and as pending edits from addTempTag or
     * setTempTags; null means the next getTags asks the loader.
     */
    private List<Tag> tempTags = null;

    public void addTag(Tag tag) {
        // The duplicate check goes through getTags, so it compares against the pending list
        // whenever one is set.
        if(!getTags().contains(tag) && AppUtils.getDataLoader() != null) {
            AppUtils.getDataLoader().addTagToObject(tag, this);
            // Clearing the list makes the next getTags read the loader's updated tags.
            this.tempTags = null;
        }
    }

    public void addTag(Tag tag, String metaData, Long value) {
        if(!getTags().contains(tag) && AppUtils.getDataLoader() != null) {
            AppUtils.getDataLoader().addTagToObject(tag, this, metaData, value);
            this.tempTags = null;
        }
    }

    /**
     * Appends without a duplicate check and without touching the loader; with no list present it
     * starts empty rather than from the stored tags.
     */
    public void addTempTag(Tag tag) {
        if(tempTags == null) {
            tempTags = new ArrayList<>();
        }
        tempTags.add(tag);
    }

    /**
     * Reads the "date" entry of the matching link's metadata as yyyy-MM-dd HH:mm:ss in the US
     * locale; a missing link, a missing entry or unparsable text each give null.
     */
    public Date dateForTag(Tag tag) {
        TagLink tagLink = tagLinkForTag(tag);
        if(tagLink != null) {
            String dateString = (String) AppUtils.valueForKeyInMetaData("date", tagLink.getMetaData());
            if(dateString != null) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                try {
                    return df.parse(dateString);
                } catch(Exception e) {return null;}
            }
        }
        return null;
    }

    public List<TagLink> getTagLinks() {
        if(AppUtils.getDataLoader() == null) {
            return new ArrayList<>();
        } else {
            return AppUtils.getDataLoader().getTagLinksForObject(this);
        }
    }

    /**
     * The first load caches a copy of the loader's list, and every call returns that cached list
     * itself. Without a loader, a new empty list is returned and nothing is cached.
     */
    public List<Tag> getTags() {

        if(tempTags != null) {
            return tempTags;
        }

        if(AppUtils.getDataLoader() == null) {
            return new ArrayList<>();

        }

        List<Tag> tags = AppUtils.getDataLoader().getTagsForObject(this);

        tempTags = new ArrayList<>(tags);

        return tempTags;
    }

    public void removeTag(Tag tag) {
        if(AppUtils.getDataLoader() == null) {
            return;
        } else {
            AppUtils.getDataLoader().removeTagFromObject(tag, this);
            this.tempTags = null;
        }
    }

    public void saveTempTags() {
        if(tempTags != null && AppUtils.getDataLoader() != null) {

            // Read straight from the loader, not through getTags, so the comparison is against
            // stored tags. For example, stored [A, B] and pending [B, C] removes A, then adds C.
            List<Tag> oldTags = AppUtils.getDataLoader().getTagsForObject(this);
            List<Tag> tags = tempTags;
            // Cleared before the loops so that addTag's contains check reloads stored tags through
            // getTags instead of seeing this pending list.
            tempTags = null;

            //tags to remove
            for(Tag oldTag : oldTags) {
                if(!tags.contains(oldTag)) {
                    this.removeTag(oldTag);
                }
            }

            // tags to add
            for(Tag tag : tags) {
                if(!oldTags.contains(tag)) {
                    this.addTag(tag);
                }
            }
        }
    }

    public void setTempTags(List<Tag> tempTags) {
        this.tempTags= tempTags;
    }

    /**
     * Loads the links afresh on each call and returns the first one whose tag equals the argument,
     * or null.
     */
    public TagLink tagLinkForTag(Tag tag) {
        List<TagLink> links = getTagLinks();
        for(TagLink link : links) {
            if(link.getTag().equals(tag)) {
                return link;
            }
        }
        return null;
    }
}
