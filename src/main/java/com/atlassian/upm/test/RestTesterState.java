package com.atlassian.upm.test;

/**
 * What a test uses to act on the host as one user: the tester, and the operations whose changes
 * are undone after each test.
 */
public class RestTesterState
{
    public final RestTester tester;
    public final RestTester.StateChangingOperations ops;

    public RestTesterState(TestUser user)
    {
        this.tester = new RestTester(user);
        this.ops = tester.new StateChangingOperations();
    }
}
