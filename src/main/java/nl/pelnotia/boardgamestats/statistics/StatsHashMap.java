/*
 * Maps keys to values by position. Several maps can share one SharedKeyList while each keeps its
 * own backingArray, so slot i of every map belongs to the key at index i of the shared list.
 * Adding a key through any map appends it to the shared list, which leaves the other maps' arrays
 * shorter until get or put pads them with nulls. A null slot counts as absent. SharedKeyList
 * caches the last looked-up key by identity, which speeds up repeated lookups of the same key.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class StatsHashMap<K, V extends Comparable<? super V>> implements Serializable {

	private SharedKeyList<K> sharedKeyList;
	private ArrayList<V> backingArray;

	public StatsHashMap(SharedKeyList<K> sharedKeyList) {
		this.sharedKeyList = sharedKeyList;
		backingArray = new ArrayList<>(sharedKeyList.size());
		ensureSize(sharedKeyList.size());
	}

	private void ensureSize(int size) {
		for (int i = backingArray.size(); i < size; i++) {
			backingArray.add(null);
		}
	}

	public V get(K key) {
		int index = sharedKeyList.indexOf(key);
		if (index == -1)
			return null;
		// Pads with nulls when another map sharing the key list added this key after this array
		// was sized.
		ensureSize(index + 1);
		return backingArray.get(index);
	}

	public List<K> getKeyList() {
		return (List<K>) sharedKeyList.clone();
	}

	public ArrayList<K> getKeysOrderedByValues() {
		LinkedHashMap<K, V> sortedMap = AppUtils.sortByValue(toHashMap());
		return new ArrayList<>(sortedMap.keySet());
	}

	public ArrayList<K> getKeysOrderedByValues(Comparator<V> comparator) {
		LinkedHashMap<K, V> sortedMap = AppUtils.sortByValue(toHashMap(), comparator);
		return new ArrayList<>(sortedMap.keySet());
	}

	public ArrayList<K> getKeysOrderedByValuesDesc() {
		LinkedHashMap<K, V> sortedMap = AppUtils.sortByValueDesc(toHashMap());
		return new ArrayList<>(sortedMap.keySet());
	}

	public ArrayList<V> getValues() {
		ArrayList<V> retList = new ArrayList<>();
		retList.addAll(backingArray);
		return retList;
	}

	public boolean hasKey(K key) {
		int index = sharedKeyList.indexOf(key);
		// The bounds check is needed because the array is only padded lazily, and a null value
		// reads as not present.
		return (index != -1 && backingArray.size() > index && backingArray.get(index) != null);
	}

	public void put(K key, V value) {
		int index = sharedKeyList.indexOf(key);
		if (index == -1) {
			sharedKeyList.add(key);
			index = sharedKeyList.size() - 1;
		}
		ensureSize(index + 1);
		backingArray.set(index, value);
	}

	public int size() {
		return sharedKeyList.size();
	}

	public HashMap<K, V> toHashMap() {
		HashMap<K, V> retMap = new HashMap<>();
		for (int i = 0; i < backingArray.size(); i++) {
			V value = backingArray.get(i);
			if (value != null) {
				retMap.put(sharedKeyList.get(i), value);
			}
		}
		return retMap;
	}

}
