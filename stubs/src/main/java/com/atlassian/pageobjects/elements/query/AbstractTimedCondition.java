/*
 * Stub: a small working replacement of the maker's page objects library; only the members the
 * suite calls. A condition that holds or not at each moment, checked until it holds or its time
 * is up.
 */
package com.atlassian.pageobjects.elements.query;

public abstract class AbstractTimedCondition
{
    private final long timeout;
    private final long interval;

    /**
     * @param timeout how long, in milliseconds, the condition is waited for
     * @param interval how long, in milliseconds, to wait between two checks
     */
    protected AbstractTimedCondition(long timeout, long interval)
    {
        this.timeout = timeout;
        this.interval = interval;
    }

    protected abstract Boolean currentValue();

    long getTimeout()
    {
        return timeout;
    }

    /**
     * Checks every interval until the condition holds or the time-out has passed.
     */
    boolean holdsWithinTimeout() throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + timeout;
        while (!Boolean.TRUE.equals(currentValue()))
        {
            if (System.currentTimeMillis() + interval > deadline)
            {
                return false;
            }
            Thread.sleep(interval);
        }
        return true;
    }
}
