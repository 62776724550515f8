/*
 * A single-method test on one value, used by the helpers in this package.
 */
package com.lanberix.common.utils.apache;

public interface Predicate<T> {
    boolean evaluate(T t);
}
