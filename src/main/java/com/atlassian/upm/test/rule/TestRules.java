package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTesterState;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public final class TestRules
{
    private TestRules()
    {
    }

    /**
     * Runs the task, whose changes can't be undone, before each test.
     */
    public static TestRule setupRule(RestTesterState state, RestTester.NonUndoableTestTask task)
    {
        return (base, description) -> new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                state.tester.runUnsafely(task);
                base.evaluate();
            }
        };
    }

    /**
     * Opens the page again for each test, unless told not to, or the test before changed its
     * params; it opens when the test first asks for it.
     */
    public static PageStateRule pageStateRule(PageState<?> pageState)
    {
        return new PageStateRule(pageState);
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

    public static final class PageStateRule implements TestRule
    {
        private final PageState<?> pageState;
        private boolean reloadForEachTest = true;

        private PageStateRule(PageState<?> pageState)
        {
            this.pageState = pageState;
        }

        public PageStateRule reloadForEachTest(boolean reloadForEachTest)
        {
            this.reloadForEachTest = reloadForEachTest;
            return this;
        }

        @Override
        public Statement apply(Statement base, Description description)
        {
            return new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    if (reloadForEachTest || pageState.hasChangedPageParams())
                    {
                        pageState.reset();
                    }
                    base.evaluate();
                }
            };
        }
    }
}
