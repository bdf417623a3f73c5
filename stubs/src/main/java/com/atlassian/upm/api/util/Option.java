// Stand-in for the plugin manager API: a value that may be missing.
package com.atlassian.upm.api.util;

public final class Option<T> {
    private final T value;

    private Option(T value) { this.value = value; }
    public static <T> Option<T> none() { return new Option<>(null); }
    public static <T> Option<T> some(T value) { return new Option<>(value); }
    public T getOrElse(T other) { return value == null ? other : value; }
}
