/*
 * Stand-in for Play Games' result wrapper (com.google.android.gms.games.AnnotatedData): holds the
 * loaded data.
 */
package com.google.android.gms.games;

public final class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
