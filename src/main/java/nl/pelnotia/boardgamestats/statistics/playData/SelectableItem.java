/*
 * Holds one selectable entry of a filter, with play statistics and optional sub-items, and reads
 * or writes only its name, refId and setRefId as JSON. When sub-items are present, the displayed
 * name is built from theirs rather than from the name field, so a combined entry shows its parts
 * joined by commas. clone copies sub-items deeply but shares the score objects. Equality uses
 * refId when one is set, and the case-insensitive name otherwise.
 */
package nl.pelnotia.boardgamestats.statistics.playData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.BGSScore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectableItem implements Serializable {
	
	/**
	 * JSON keys shared by createInstances and jsonObject; both must use the same strings so that a
	 * written item can be read back.
	 */
	private static final String NAME = "name", REF_ID = "refId", SET_REF_ID = "setRefId";
	
	private String name, setRefId, subtitle;
	private int playCount, playMinutes, averageMinutes, section;
	private Long refId;
	private List<SelectableItem> subItems;
	private boolean isPartlySelected;
	
	private BGSScore bestScore, averageScore;
	private Integer externalId;
	
	/**
	 * Builds an item with no refId and no sub-items, so equals on it falls back to comparing
	 * names.
	 */
	public SelectableItem(String name, int pc, int pm, int am) {
		this.name = name;
		this.playCount = pc;
		this.playMinutes = pm;
		this.averageMinutes = am;
	}
	public SelectableItem(String name, Long refId, int pc, int pm, int am, List<SelectableItem> s) {
		this.name = name;
		this.refId = refId;
		this.playCount = pc;
		this.playMinutes = pm;
		this.averageMinutes = am;
		this.subItems = s;
	}
	/**
	 * Reads each JSON object into an item with zeroed statistics and no sub-items. A missing name
	 * makes getString throw, which aborts the whole list. A missing setRefId comes back from
	 * optString as an empty string rather than null.
	 */
	static List<SelectableItem> createInstances(JSONArray jsonArray) throws JSONException {
		List<SelectableItem> res = new ArrayList<SelectableItem>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			String name = jsonObj.getString(NAME);
			// refId stays null when the key is absent, as for items written without one.
			Long refId = jsonObj.has(REF_ID) ? jsonObj.getLong(REF_ID) : null;
			String setRefId = jsonObj.optString(SET_REF_ID);
			SelectableItem selectableItem = new SelectableItem(name, refId, 0, 0, 0, null);
			selectableItem.setSetRefId(setRefId);
			res.add(selectableItem);
		}
		return res;
	}
	/**
	 * Sub-items are cloned one by one, so editing a clone's sub-items leaves the original
	 * untouched. The two BGSScore fields are assigned directly, so both items refer to the same
	 * score objects.
	 */
	@Override
	public SelectableItem clone() {
		List<SelectableItem> cloneSubItems = null;
		if(subItems != null) {
			cloneSubItems = new ArrayList<>();
			for (SelectableItem si : subItems)
				cloneSubItems.add(si.clone());
		}
		SelectableItem clone = new SelectableItem(name, refId, playCount, playMinutes, averageMinutes, cloneSubItems);
		clone.setRefId = setRefId;
		clone.section = section;
		clone.externalId = externalId;
		clone.isPartlySelected = isPartlySelected;
		clone.subtitle = subtitle;
		clone.averageScore = averageScore;
		clone.bestScore = bestScore;
		return clone;
	}
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!(obj instanceof SelectableItem))
			return false;
		// When this item has a refId, only refIds are compared, so two items with the same refId
		// are equal even if their names differ. Without a refId the lower-cased getName is
		// compared, and for a combined item that is its joined sub-item names.
		if(refId != null)
			return refId.equals(((SelectableItem) obj).refId);
		return this.getName().toLowerCase().equals(((SelectableItem) obj).getName().toLowerCase());
	}
	public int getAverageMinutes() {
		return averageMinutes;
	}
	public BGSScore getAverageScore() {
		return averageScore;
	}
	public BGSScore getBestScore() {
		return bestScore;
	}
	/**
	 * Returns the plain name for a single item. For a combined item, the sub-item names go to
	 * AppUtils.coloredItemsHtml together with the given colour map.
	 */
	public String getColoredHtmlName(HashMap<String, Integer> colorMap) {
		if(subItems != null && subItems.size() > 0) {
			List<String> itemNames = new ArrayList<>();
			for (SelectableItem i : subItems) {
				itemNames.add(i.getName());
			}
			return AppUtils.coloredItemsHtml(itemNames, colorMap);
		}
		return name;
	}
	public Integer getExternalId() {
		return externalId;
	}
	/**
	 * For sub-items named Red and Blue, the result is "Red, Blue" and the name field is ignored.
	 * The call recurses, so nested sub-items are flattened into the same comma-separated text.
	 */
	public String getName() {
		if(subItems != null && subItems.size() > 0) {
			StringBuilder res = new StringBuilder();
			for (SelectableItem subItem : subItems) {
				if(res.length() > 0)
					res.append(", ");
				res.append(subItem.getName());
			}
			return res.toString();
		}
		return name;
	}
	public int getPlayCount() {
		return playCount;
	}
	public int getPlayMinutes() {
		return playMinutes;
	}
	public Long getRefId() {
		return refId;
	}
	public int getSection() {
		return section;
	}
	public String getSetRefId() {
		return setRefId;
	}
	public List<SelectableItem> getSubItems() {
		return subItems;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public boolean isPartlySelected() {
		return isPartlySelected;
	}
	/**
	 * Writes only name, refId and setRefId; counts, scores, section and sub-items are not stored.
	 * An item read back by createInstances therefore has zeroed statistics.
	 */
	JSONObject jsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(NAME, name);
		if(refId != null)
			json.put(REF_ID, refId);
		if(setRefId != null)
			json.put(SET_REF_ID, setRefId);
		return json;
	}
	public void setAverageMinutes(int averageMinutes) {
		this.averageMinutes = averageMinutes;
	}
	public void setAverageScore(BGSScore averageScore) {
		this.averageScore = averageScore;
	}
	public void setBestScore(BGSScore bestScore) {
		this.bestScore = bestScore;
	}
	public void setExternalId(Integer externalId) {
		this.externalId = externalId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPartlySelected(boolean isPartlySelected) {
		this.isPartlySelected = isPartlySelected;
	}
	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}
	public void setPlayMinutes(int playMinutes) {
		this.playMinutes = playMinutes;
	}
	public void setRefId(Long refId) {
		this.refId = refId;
	}
	public void setSection(int section) {
		this.section = section;
	}
	public void setSetRefId(String setRefId) {
		this.setRefId = setRefId;
	}
	public void setSubItems(List<SelectableItem> subItems) {
		this.subItems = subItems;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
