/*
 * Checks how TestGroupsRunner picks tests from the testGroup system property. It runs the nested
 * classes through JUnitCore and collects the names of the tests that start. Method-level patterns
 * include or exclude single tests, and class-level patterns decide whether anything in the class
 * runs, class rules included. Each test sets the property, and clearGroup clears it together with
 * the recorded events, so no group leaks into the next test.
 */
package com.atlassian.integrationtesting.runner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunListener;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;

public class TestGroupsRunnerTest
{
    /**
     * Static because the nested class's static class rule writes to it; it records whether that
     * rule ran.
     */
    private static final List<String> events = new ArrayList<>();

    @After
    public void clearGroup()
    {
        System.clearProperty("testGroup");
        events.clear();
    }

    @Test
    public void methodPatternsSelectAndExclude()
    {
        assertThat(run(Methods.class, "jira"), containsInAnyOrder("everywhere", "jiraFamily", "exactlyJira"));
        // With jira-software, jira* matches, the exact jira does not, notJira is excluded, and
        // jira-* matches while *-dc does not.
        assertThat(run(Methods.class, "jira-software"), containsInAnyOrder("everywhere", "jiraFamily", "confOrJiraButNotDc"));
        // With jira-dc, the *-dc exclude drops confOrJiraButNotDc even though jira-* selects it.
        assertThat(run(Methods.class, "jira-dc"), containsInAnyOrder("everywhere", "jiraFamily"));
        assertThat(run(Methods.class, "confluence"), containsInAnyOrder("everywhere", "notJira", "confOrJiraButNotDc"));
    }

    @Test
    public void withoutAGroupTheRefappGroupRuns()
    {
        // With no property set, only the test with no patterns and the one whose exclude doesn't
        // match run.
        assertThat(run(Methods.class, null), containsInAnyOrder("everywhere", "notJira"));
    }

    @Test
    public void classPatternsGateTheMethodsAndTheClassRules()
    {
        // bamboo misses the class pattern, so no method starts and the class rule's before never
        // runs.
        assertThat(run(JiraClass.class, "bamboo"), empty());
        assertThat(events, empty());

        assertThat(run(JiraClass.class, "jira-dc"), contains("test"));
        assertThat(events, contains("classRule"));
    }

    private static List<String> run(Class<?> testClass, String group)
    {
        // A null group leaves the property unset, which relies on clearGroup having cleared the
        // last test's value.
        if (group != null)
        {
            System.setProperty("testGroup", group);
        }
        List<String> ran = new ArrayList<>();
        JUnitCore junit = new JUnitCore();
        junit.addListener(new RunListener()
        {
            @Override
            public void testStarted(Description description)
            {
                ran.add(description.getMethodName());
            }
        });
        junit.run(testClass);
        return ran;
    }

    @RunWith(TestGroupsRunner.class)
    public static class Methods
    {
        @Test
        public void everywhere()
        {
        }

        @Test
        @TestGroups("jira*")
        public void jiraFamily()
        {
        }

        @Test
        @TestGroups("jira")
        public void exactlyJira()
        {
        }

        @Test
        @TestGroups(excludes = "jira*")
        public void notJira()
        {
        }

        @Test
        @TestGroups(value = {"conf*ence", "jira-*"}, excludes = "*-dc")
        public void confOrJiraButNotDc()
        {
        }
    }

    @RunWith(TestGroupsRunner.class)
    @TestGroups(value = "jira*", reason = "a class-level selection")
    public static class JiraClass
    {
        @ClassRule
        public static ExternalResource classRule = new ExternalResource()
        {
            @Override
            protected void before()
            {
                events.add("classRule");
            }
        };

        @Test
        public void test()
        {
        }
    }
}
