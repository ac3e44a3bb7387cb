/*
 * A ShareNineItem holding a name, UUID, metadata, color and optional image, kept Serializable so
 * the whole item can be stored or passed along.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.net.Uri;

import java.io.Serializable;

import nl.pelnotia.boardgamestats.main.ShareNineItem;

class ShareNineCustomItem implements ShareNineItem, Serializable {
    private String metaData;
    private String name;
    private String uuid;
    private int color;
    /**
     * Kept as a string because android.net.Uri is not Serializable; null means no image.
     */
    private String imageUriString;


    public int getColor() {
        return color;
    }

    /**
     * Returns null when no image is set or the stored string fails to parse.
     */
    public Uri getImageUri() {
        if (imageUriString == null) {
            return null;
        }
        try {
            return Uri.parse(imageUriString);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getMetaData() {
        return metaData;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * A null URI clears the image.
     */
    public void setImageUri(Uri imageUri) {
        this.imageUriString = imageUri == null ? null : imageUri.toString();
    }

    @Override
    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
