package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.osgi.rest.representations.BundleSummaryRepresentation;
import com.atlassian.upm.osgi.rest.representations.CollectionRepresentation;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class OsgiBundlesResourceIntegrationTest extends UpmResourceTestBase
{
    private static Function<BundleSummaryRepresentation, String> toPluginNames()
    {
        return new Function<BundleSummaryRepresentation, String>() 
        {
            public String apply(BundleSummaryRepresentation bundle)
            {
                return bundle.getName();
            }
        };
    }

    @Test
    public void assertOsgiPageListsBundles() throws Exception
    {
        CollectionRepresentation<BundleSummaryRepresentation> bundles = asSysadmin.tester.getBundles();
        Iterable<String> bundleNames = Iterables.transform(bundles.getEntries(), toPluginNames());
        MatcherAssert.assertThat(bundleNames, Matchers.hasItem("test-plugin-v2-bundled"));
    }

    @Test
    public void assertCanFindBundlesById() throws Exception
    {
        BundleSummaryRepresentation bundle = asSysadmin.tester.getBundle(0L);
        Assert.assertEquals("System Bundle", bundle.getName());
    }
}
