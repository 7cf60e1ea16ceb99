/*
 * Holds a value or nothing, using a null field for nothing; callers build one with some or none
 * and read it back with get or getOrElse.
 */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

import static java.util.Objects.requireNonNull;

/**
 * A value that may be absent.
 */
public final class Option<A>
{
    private final A value;

    private Option(A value)
    {
        this.value = value;
    }

    public static <A> Option<A> some(A value)
    {
        // requireNonNull throws NullPointerException, so some(null) cannot pass for none.
        return new Option<>(requireNonNull(value));
    }

    public static <A> Option<A> none()
    {
        return new Option<>(null);
    }

    public A get()
    {
        if (value == null)
        {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public A getOrElse(A other)
    {
        return value == null ? other : value;
    }
}
