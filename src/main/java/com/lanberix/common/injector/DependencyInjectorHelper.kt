/*
 * Wraps DependencyInjector.getInstance in three styles: delegates that look up on each read, lazy
 * values that look up once on first access, and direct calls; the S, P variants look up subtype P
 * but expose supertype S.
 */
package com.lanberix.common.injector

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

inline fun <reified T> implementation() = object : ReadOnlyProperty<Any?, T> {
    // Nothing is cached here, so every read of the delegated property calls getInstance again.
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return DependencyInjector.getInstance(T::class.java)
    }
}

inline fun <reified T> lazyImplementation() = lazy {
    DependencyInjector.getInstance(T::class.java)
}

inline fun <reified T> resolveImplementation() = DependencyInjector.getInstance(T::class.java)

/**
 * Only P is reified, so callers must name both types, e.g. dependency<Repo, RepoImpl>().
 */
inline fun <S, reified P : S> dependency(): ReadOnlyProperty<Any?, S> = object : ReadOnlyProperty<Any?, S> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): S {
        return DependencyInjector.getInstance(P::class.java)
    }
}

inline fun <S, reified P : S> lazyDependency(): Lazy<S> = lazy {
    DependencyInjector.getInstance(P::class.java)
}

inline fun <S, reified P : S> resolveDependency(): S = DependencyInjector.getInstance(P::class.java)
