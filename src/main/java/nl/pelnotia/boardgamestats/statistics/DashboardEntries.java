/*
 * Serializable wrapper that lets a list of dashboard entries be stored or passed as a single
 * object.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;
import java.util.List;

public class DashboardEntries implements Serializable {

    public List<DashboardEntry> entries;

    public DashboardEntries() {

    }

    public DashboardEntries(List<DashboardEntry> entriesList) {
        this.entries = entriesList;
    }
}
