/*
 * Stub: a small working replacement of the maker's test utility library. A function with a name,
 * that makes matchers on its result.
 */
package com.atlassian.utt.matchers;

import java.util.function.Function;

import org.hamcrest.FeatureMatcher;
import org.hamcrest.Matcher;

import static org.hamcrest.Matchers.equalTo;

public class NamedFunction<A, B> implements Function<A, B>
{
    private final String name;
    private final Function<? super A, ? extends B> function;

    public NamedFunction(String name, Function<? super A, ? extends B> function)
    {
        this.name = name;
        this.function = function;
    }

    @Override
    public B apply(A input)
    {
        return function.apply(input);
    }

    public Matcher<A> is(B value)
    {
        return is(equalTo(value));
    }

    /**
     * Matches what the function's result matches.
     */
    public Matcher<A> is(Matcher<? super B> matcher)
    {
        return new FeatureMatcher<A, B>(matcher, name, name)
        {
            @Override
            protected B featureValueOf(A actual)
            {
                return apply(actual);
            }
        };
    }
}
