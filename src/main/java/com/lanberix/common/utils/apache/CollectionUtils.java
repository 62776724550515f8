/*
 * Static helpers that search, filter, transform and split collections using caller-supplied
 * Predicate and Function callbacks. The search and removal helpers treat a null collection or
 * callback as empty, while makeChunks, indexOfFirst and the map, associate and forEach helpers
 * assume non-null arguments. Removal helpers mutate the given collection through its iterator, so
 * it must support remove.
 */
package com.lanberix.common.utils.apache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused", "ManualArrayToCollectionCopy"})
public class CollectionUtils {

    public static <T> T removeLastIf(List<T> list, Predicate<T> predicate) {
        if (list == null || predicate == null) {
            return null;
        }

        // Starting the iterator at size walks backwards, so only the last match is removed; for
        // [1,2,3,2] with "equals 2" the element at index 3 goes and the list becomes [1,2,3].
        ListIterator<T> itr = list.listIterator(list.size());

        while (itr.hasPrevious()) {
            final T element = itr.previous();
            if (predicate.evaluate(element)) {
                itr.remove();
                return element;
            }
        }

        return null;
    }

    public static <T> boolean removeIf(List<T> list, Predicate<T> predicate) {
        if (list == null || predicate == null) {
            return false;
        }

        // Unlike removeLastIf, every match is removed; result reports whether anything changed.
        boolean result = false;
        Iterator<T> itr = list.iterator();
        while (itr.hasNext()) {
            if (predicate.evaluate(itr.next())) {
                itr.remove();
                result = true;
            }
        }
        return result;
    }

    public static <T> T firstOrNull(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }

        return collection.iterator().next();
    }

    public static <T> List<T> sort(Collection<T> collection, Comparator<T> comparator) {
        if (collection == null || comparator == null) {
            return Collections.emptyList();
        }

        // Sorts a copy, so the input collection keeps its order.
        List<T> result = new ArrayList<>(collection);
        Collections.sort(result, comparator);
        return result;
    }

    public static void filter(Collection collection, Predicate predicate) {
        if (collection == null || predicate == null) {
            return;
        }

        Iterator itr = collection.iterator();
        while (itr.hasNext()) {
            // Keeps matches and removes the rest, the opposite of removeIf.
            if (!predicate.evaluate(itr.next())) {
                itr.remove();
            }
        }
    }

    public static <T> List<List<T>> makeChunks(List<T> origin, int size) {
        List<List<T>> chunks = new LinkedList<>();
        // Chunks are subList views backed by origin, not copies; for 5 elements and size 2 the
        // ranges are [0,2), [2,4) and [4,5).
        for (int i = 0; i < origin.size(); i += size) {
            chunks.add(
                origin.subList(i, Math.min(i + size, origin.size()))
            );
        }
        return chunks;
    }

    public static <T> boolean all(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null || predicate == null) {
            // A null input counts as vacuously true, as does an empty collection.
            return true;
        }

        for (T element : collection) {
            if (!predicate.evaluate(element)) {
                return false;
            }
        }
        return true;
    }

    public static <T> boolean contains(Collection<T> collection, Predicate<T> predicate) {
        // Because find signals "not found" with null, a collection whose only match is a null
        // element gives false.
        return find(collection, predicate) != null;
    }

    public static boolean containsAny(Collection<?> coll1, Collection<?> coll2) {
        // Throws NullPointerException if either collection is null, as Collections.disjoint does.
        return !Collections.disjoint(coll1, coll2);
    }

    public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null || predicate == null) {
            return null;
        }

        for (T element : collection) {
            if (predicate.evaluate(element)) {
                return element;
            }
        }
        return null;
    }

    public static <T> List<T> findAll(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null || predicate == null) {
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<>();
        for (T element : collection) {
            if (predicate.evaluate(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static <T> boolean isNullOrEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    // The index counts positions in iteration order; -1 means no element matched.
    public static <T> int indexOfFirst(Iterable<T> collection, Predicate<T> condition) {
        int index = 0;
        for (T element : collection) {
            if (condition.evaluate(element)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static <R, T> List<R> map(Iterable<T> source, Function<T, R> function) {
        List<R> newCollection = new ArrayList<>();
        for (T elem : source) {
            newCollection.add(function.apply(elem));
        }
        return newCollection;
    }

    public static <R, T, C extends Collection<R>> C mapTo(Iterable<T> source, C dest, Function<T, R> function) {
        for (T elem : source) {
            dest.add(function.apply(elem));
        }
        return dest;
    }

    public static <R, T, C extends Collection<R>> C mapTo(T[] source, C dest, Function<T, R> function) {
        for (T elem : source) {
            dest.add(function.apply(elem));
        }
        return dest;
    }

    public static <T, K> Map<K, T> associateBy(Iterable<T> source, Function<T, K> function) {
        Map<K, T> newMap = new HashMap<>();
        for (T elem : source) {
            // Later elements mapping to the same key replace earlier ones.
            newMap.put(function.apply(elem), elem);
        }
        return newMap;
    }

    public static <T> Iterable<T> forEach(Iterable<T> source, Action<T> action) {
        for (T elem : source) {
            action.run(elem);
        }
        // Returns the same source, so calls can be chained.
        return source;
    }
}
