package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTesterState;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

public final class TestRules
{
    private TestRules()
    {
    }

    /**
     * Runs the task before, and undoes its changes after, each test (as a rule) or the whole class
     * (as a class rule).
     */
    public static TestRule setupRule(RestTesterState state, RestTester.UnsafeTestTask task)
    {
        return (base, description) -> new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                RestTester.StateChangingOperations ops = state.tester.new StateChangingOperations();
                try
                {
                    task.run(ops);
                    base.evaluate();
                }
                finally
                {
                    ops.restoreState();
                }
            }
        };
    }
}
