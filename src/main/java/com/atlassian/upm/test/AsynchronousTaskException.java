package com.atlassian.upm.test;

/**
 * An asynchronous task on the host, such as an install, that did not succeed.
 */
public class AsynchronousTaskException extends RuntimeException
{
    private final int statusCode;

    public AsynchronousTaskException(int statusCode, String message)
    {
        super("Task failed with status " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
