/*
 * Stub: a small working replacement of the maker's integration-testing runner library. A JUnit 4
 * runner that honours @TestGroups on the test class and its methods for the group named by the
 * "testGroup" system property.
 */
package com.atlassian.integrationtesting.runner;

import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

public class TestGroupsRunner extends BlockJUnit4ClassRunner
{
    public TestGroupsRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    /**
     * A class its group does not select has no tests, so none of its class rules run either.
     */
    @Override
    protected List<FrameworkMethod> getChildren()
    {
        List<FrameworkMethod> selected = new ArrayList<>();
        if (selects(getTestClass().getAnnotation(TestGroups.class)))
        {
            for (FrameworkMethod method : super.getChildren())
            {
                if (selects(method.getAnnotation(TestGroups.class)))
                {
                    selected.add(method);
                }
            }
        }
        return selected;
    }

    private static boolean selects(TestGroups groups)
    {
        if (groups == null)
        {
            return true;
        }
        String group = System.getProperty("testGroup", "refapp");
        return (groups.value().length == 0 || matchesAny(group, groups.value())) && !matchesAny(group, groups.excludes());
    }

    private static boolean matchesAny(String group, String[] patterns)
    {
        for (String pattern : patterns)
        {
            if (group.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q")))
            {
                return true;
            }
        }
        return false;
    }
}
