package com.lorrafen.ads.util;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * A HashMap that reports its size after every change. A new subscriber gets the current size
 * first, so watching the map starts with its present state.
 */
public class ObservableHashMap<K, V> {

    private final HashMap<K, V> map = new HashMap<>();
    private final Subject<Integer> changes = BehaviorSubject.createDefault(0).toSerialized();

    public Observable<Integer> observeChanges() {
        return changes;
    }

    public V put(K key, V value) {
        V previous;
        int size;
        synchronized (map) {
            previous = map.put(key, value);
            size = map.size();
        }
        changes.onNext(size);
        return previous;
    }

    public V remove(K key) {
        V removed;
        int size;
        synchronized (map) {
            if (!map.containsKey(key)) {
                return null;
            }
            removed = map.remove(key);
            size = map.size();
        }
        changes.onNext(size);
        return removed;
    }

    public void clear() {
        synchronized (map) {
            map.clear();
        }
        changes.onNext(0);
    }

    public boolean containsKey(K key) {
        synchronized (map) {
            return map.containsKey(key);
        }
    }
}
