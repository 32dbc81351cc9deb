/*
 * Creates a component on the first get and caches it, using double-checked locking on volatile
 * fields so the factory runs at most once, even under concurrent calls.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class LazyProvider<T> implements Provider<T> {
    /**
     * A private sentinel rather than null, so a factory result of null is still cached.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance;
    private volatile Provider<T> delegate;

    LazyProvider(ComponentFactory<T> factory, ComponentContainer container) {
        this.instance = UNINITIALIZED;
        this.delegate = () -> factory.create(container);
    }

    public final T get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.delegate.get();
                    this.instance = result;
                    // Dropping the delegate releases the factory and container once the instance
                    // exists.
                    this.delegate = null;
                }
            }
        }
        return (T) result;
    }
}
