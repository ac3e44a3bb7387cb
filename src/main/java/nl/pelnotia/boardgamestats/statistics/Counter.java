package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;

/**
 * Mutable int counter, the value type of CounterHashMap. Counters order by their value.
 */
public class Counter implements Comparable<Counter>, Serializable {

    private int value;

    public Counter() {
        this(0);
    }

    public Counter(int value) {
        this.value = value;
    }

    public void addValue(int valueToAdd) {
        value += valueToAdd;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int compareTo(Counter other) {
        return Integer.compare(value, other.value);
    }
}
