/*
 * Holds a filter that selects either individual items or combinations of items (sets), with
 * singlesSelected choosing which of the two lists applies. It round-trips through JSON using
 * SelectableItem's own item serialisation. It also answers whether a play's items pass the filter,
 * matching either by names or by reference ids. In single mode a play passes if any of its items
 * is among the single items; in set mode its items must form exactly one stored set. An empty
 * active list applies no filter, so every play passes.
 */
package nl.pelnotia.boardgamestats.statistics.playData;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectableSet implements Serializable {

	/**
	 * JSON keys shared by the string constructor and jsonValue.
	 */
	private static final String SINGLES_SELECTED = "singlesSelected", SINGLE_ITEMS = "singleItems", SETS = "sets";

	private List<SelectableItem> singleItems = new ArrayList<SelectableItem>(), sets = new ArrayList<SelectableItem>();
	private boolean singlesSelected = true;

	public SelectableSet() { }
	/**
	 * Parses the form written by jsonValue. On any failure the error is logged and whatever was
	 * parsed before the failure remains, so singlesSelected may already be read while the lists
	 * are still empty.
	 */
	public SelectableSet(String jsonString) {
		try {
			JSONObject o = new JSONObject(jsonString);
			this.singlesSelected = o.getBoolean(SINGLES_SELECTED);
			this.singleItems = SelectableItem.createInstances(o.getJSONArray(SINGLE_ITEMS));
			this.sets = SelectableItem.createInstances(o.getJSONArray(SETS));
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception reading SelectableSet from JSON: " + e, e);
		}
	}
	private JSONArray jsonValuesForSelectableItems(List<SelectableItem> selectableItems) throws JSONException {
		JSONArray json = new JSONArray();
		for (SelectableItem si : selectableItems)
			json.put(si.jsonObject());
		return json;
	}
	/**
	 * Sorts the given names in place, which reorders the caller's list, then joins them with ", "
	 * and compares the result case-insensitively against each set's getName. Names B and A become
	 * "A, B", which matches only a set whose name reads "A, B".
	 */
	private boolean setSelectionContainsExactly(List<String> selectedSetItems) {
		Collections.sort(selectedSetItems);
		StringBuilder sb = new StringBuilder();
		for (String s : selectedSetItems) {
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(s);
		}
		String itemSet = sb.toString();
		List<SelectableItem> sets = getSets();
		for (SelectableItem si : sets) {
			if(si.getName().equalsIgnoreCase(itemSet))
				return true;
		}
		return false;
	}
	/**
	 * The same idea keyed by ids: sorted ids joined as "3, 7" are compared with each set's
	 * setRefId. An empty id list matches a set whose setRefId is null, and also one whose setRefId
	 * is empty.
	 */
	private boolean setSelectionContainsExactlyLong(List<Long> selectedSetItems) {
		Collections.sort(selectedSetItems);
		StringBuilder sb = new StringBuilder();
		for (Long s : selectedSetItems) {
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(s);
		}
		String itemSet = sb.toString();
		List<SelectableItem> sets = getSets();
		for (SelectableItem si : sets) {
			if(si.getSetRefId() == null && sb.length() == 0)
				return true;
			if(itemSet.equalsIgnoreCase(si.getSetRefId()))
				return true;
		}
		return false;
	}
	/**
	 * Passes when any selected name equals, ignoring case, the name of any single item.
	 */
	private boolean singleSelectionContainsOneOrMoreOf(List<String> selectedSingleItems) {
		List<String> singleItemNames = new ArrayList<String>();
		List<SelectableItem> singleItems = getSingleItems();
		for (SelectableItem hTS : singleItems) {
			singleItemNames.add(hTS.getName().toLowerCase());
		}
		for (String sTC : selectedSingleItems) {
			if(singleItemNames.contains(sTC.toLowerCase()))
				return true;
		}
		return false;
	}
	/**
	 * An empty id list matches as soon as a single item without a refId is found. Otherwise any
	 * shared id is enough, since Long equality compares values.
	 */
	private boolean singleSelectionContainsOneOrMoreOfLong(List<Long> selectedSingleItems) {
		List<Long> singleItemNames = new ArrayList<Long>();
		for (SelectableItem hTS : getSingleItems()) {
			if(hTS.getRefId() == null && selectedSingleItems.size() == 0)
				return true;
			singleItemNames.add(hTS.getRefId());
		}
		for (Long sTC : selectedSingleItems) {
			if(singleItemNames.contains(sTC))
				return true;
		}
		return false;
	}
	/**
	 * Deep copy: each item is cloned into the clone's own fresh lists.
	 */
	@Override
	public SelectableSet clone() {
		SelectableSet clone = new SelectableSet();
		clone.singlesSelected = this.singlesSelected;
		for (SelectableItem si : this.singleItems)
			clone.singleItems.add(si.clone());
		for (SelectableItem si : this.sets)
			clone.sets.add(si.clone());
		return clone;
	}
	/**
	 * Picks the text for the active list. An empty list gives SELECT_ANY, the lone "*NONE
	 * SELECTED*" marker gives strNoneSelected, and one single item gives that item's name.
	 * Otherwise a format string is filled with the count. In set mode setSelected or setsSelected
	 * replaces itemsSelected, so two sets use setsSelected with 2.
	 */
	public String getSelectionDescription(String SELECT_ANY, String itemsSelected, String setSelected, String setsSelected, String strNoneSelected) {
		List<SelectableItem> items = singlesSelected ? singleItems : sets;
		if(items.size() == 0)
			return SELECT_ANY;
		if(items.size() == 1) {
			if(items.get(0).getName().equals("*NONE SELECTED*"))
				return strNoneSelected;
			if(singlesSelected)
				return items.get(0).getName();
		}
		if(!singlesSelected)
			itemsSelected = items.size() == 1 ? setSelected : setsSelected;
		return String.format(itemsSelected, items.size());
	}
	public List<SelectableItem> getSets() {
		return sets;
	}
	public List<SelectableItem> getSingleItems() {
		return singleItems;
	}
	/**
	 * Returns a new list, but its items are the same objects held in singleItems.
	 */
	public List<SelectableItem> getSingleItemsForSection(int section) {
		List<SelectableItem> sectionItems = new ArrayList<>();
		for (SelectableItem si : singleItems)
			if(si.getSection() == section)
				sectionItems.add(si);
		return sectionItems;
	}
	public boolean isFilterActive() {
		if(isSinglesSelected())
			return getSingleItems().size() > 0;
		return getSets().size() > 0;
	}
	public boolean isSinglesSelected() {
		return singlesSelected;
	}
	/**
	 * An empty list is turned into the "*NONE SELECTED*" marker by adding to the caller's own
	 * list, so plays without items match a filter that holds that marker item. The list must
	 * therefore be modifiable, and the set-mode helper also sorts it.
	 */
	public boolean isVisibleForSelection(List<String> list) {
		if(list.size() == 0)
			list.add("*NONE SELECTED*");
		if(isSinglesSelected()) {
			if(getSingleItems().size() == 0)
				return true;
			return singleSelectionContainsOneOrMoreOf(list);
		} else {
			if(getSets().size() == 0)
				return true;
			return setSelectionContainsExactly(list);
		}
	}
	/**
	 * Id-based counterpart without the marker; the helpers treat an empty list as a match for
	 * entries that have no id.
	 */
	public boolean isVisibleForSelectionLong(List<Long> list) {
		if(isSinglesSelected()) {
			if(getSingleItems().size() == 0)
				return true;
			return singleSelectionContainsOneOrMoreOfLong(list);
		} else {
			if(getSets().size() == 0)
				return true;
			return setSelectionContainsExactlyLong(list);
		}
	}
	/**
	 * Returns null instead of throwing when writing fails, so callers must handle a null string.
	 */
	public String jsonValue() {
		JSONObject json = new JSONObject();
		try {
			json.put(SINGLES_SELECTED, singlesSelected);
			json.put(SINGLE_ITEMS, jsonValuesForSelectableItems(singleItems));
			json.put(SETS, jsonValuesForSelectableItems(sets));
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception writing SelectableSet to JSON: " + e, e);
			return null;
		}
		return json.toString();
	}
	public void setSets(List<SelectableItem> sets) {
		this.sets = sets;
	}
	public void setSingleItems(List<SelectableItem> singleItems) {
		this.singleItems = singleItems;
	}
	public void setSinglesSelected(boolean singlesSelected) {
		this.singlesSelected = singlesSelected;
	}
	/**
	 * Both lists are sorted by getName in case-sensitive String order, so sets built from
	 * sub-items sort by their joined text.
	 */
	public void sortOptions() {
		Collections.sort(singleItems, new Comparator<SelectableItem>() {
			public int compare(SelectableItem lhs, SelectableItem rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		Collections.sort(sets, new Comparator<SelectableItem>() {
			public int compare(SelectableItem lhs, SelectableItem rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
	}
}
