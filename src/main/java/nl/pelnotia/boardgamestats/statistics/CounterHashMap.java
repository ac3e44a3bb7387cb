/*
 * Keeps one Counter per key on a StatsHashMap with shared keys. get creates and stores a new
 * Counter for any missing key, so add works on a key that was never put.
 */
package nl.pelnotia.boardgamestats.statistics;

public class CounterHashMap<K, V extends Counter> extends StatsHashMap<K, Counter> {

    public CounterHashMap(SharedKeyList<K> sharedKeys) {
        super(sharedKeys);
    }

    public void add(K key, int valueToAdd) {
        get(key).addValue(valueToAdd);
    }

    public Counter get(K key) {
        Counter value = super.get(key);
        if (value == null) {
            value = new Counter();
            put(key, value);
        }
        return value;
    }

    public void put(K key, int value) {
        put(key, new Counter(value));
    }
}
