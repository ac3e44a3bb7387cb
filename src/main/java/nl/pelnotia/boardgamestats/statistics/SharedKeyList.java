package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Key list shared by several StatsHashMaps, so every map uses the same index for a key.
 */
public class SharedKeyList<T> extends ArrayList<T> implements Serializable {

	private int lastIndex = -1;
	private Object lastKey;

	public void add(int location, T object) {
		// If objects are added, remove saved keys
		lastIndex = -1;
		lastKey = null;
		super.add(location, object);
	}

	public boolean add(T object) {
		// If objects are added, remove saved keys
		lastIndex = -1;
		lastKey = null;
		return super.add(object);
	}

	public boolean addAll(int location, Collection<? extends T> collection) {
		// If objects are added, remove saved keys
		lastIndex = -1;
		lastKey = null;
		return super.addAll(location, collection);
	}

	public boolean addAll(Collection<? extends T> collection) {
		// If objects are added, remove saved keys
		lastIndex = -1;
		lastKey = null;
		return super.addAll(collection);
	}

	/**
	 * Caches the last lookup by reference identity (==), not equals. Only the add methods clear
	 * the cache.
	 */
	public int indexOf(Object object) {
		// If key is same as last used, return last index, else super.indexOf()
		if (object == lastKey)
			return lastIndex;
		lastKey = object;
		lastIndex = super.indexOf(object);
		return lastIndex;
	}
	
}
