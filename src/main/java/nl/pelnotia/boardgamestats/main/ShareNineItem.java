/*
 * Contract for a named, UUID-identified item with replaceable metadata text.
 */
package nl.pelnotia.boardgamestats.main;

public interface ShareNineItem {
    String getName();
    String getUuid();
    String getMetaData();
    void setMetaData(String metaData);
}
