/*
 * Stub: a small working replacement of the maker's page objects library; only the members the
 * suite calls. Waits on timed conditions.
 */
package com.atlassian.pageobjects.elements.query;

public final class Poller
{
    private Poller()
    {
    }

    /**
     * @throws AssertionError if the condition does not hold within its time-out
     */
    public static void waitUntilTrue(AbstractTimedCondition condition)
    {
        try
        {
            if (!condition.holdsWithinTimeout())
            {
                throw new AssertionError("The condition did not hold within " + condition.getTimeout() + " ms");
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new AssertionError("Interrupted while waiting for the condition", e);
        }
    }
}
