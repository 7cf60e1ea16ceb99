/*
 * Stub: a small working replacement of the maker's test utility library. Functions that call a
 * method by reflection.
 */
package com.atlassian.utt.reflect;

import com.atlassian.utt.matchers.NamedFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionFunctions
{
    private ReflectionFunctions()
    {
    }

    /**
     * A function calling the type's method of that name, which takes no arguments.
     */
    public static <A, B> NamedFunction<A, B> accessor(Class<A> type, Class<B> resultType, String methodName)
    {
        Method method;
        try
        {
            method = type.getMethod(methodName);
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalArgumentException(e);
        }
        return new NamedFunction<>(methodName, input -> {
            try
            {
                return resultType.cast(method.invoke(input));
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
                throw new IllegalStateException("Could not call " + methodName, e);
            }
        });
    }
}
