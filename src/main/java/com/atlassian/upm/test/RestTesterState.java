package com.atlassian.upm.test;

/**
 * What a test uses to act on the host as one user.
 */
public class RestTesterState
{
    public final RestTester tester;

    public RestTesterState(TestUser user)
    {
        this.tester = new RestTester(user);
    }
}
