/*
 * Checks that disabling a bundled plugin through the pip operations writes one entry to the pip
 * audit feed and also to the main UPM audit feed. Both feeds are purged before and after each
 * test, so entry counts start from zero and nothing carries over between tests.
 */
package it.com.tormevex.upm.integrationtests.pip;

import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.syndication.feed.atom.Feed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class PipAuditLogSyndicationResourceIntegrationTest extends UpmResourceTestBase {
    @Before
    public void setUp() throws Exception {
        purgeAuditLog();
    }

    @After
    public void tearDown() throws Exception {
        purgeAuditLog();
    }

    @Test
    public void disablePluginAddsEntryToPipFeed() throws Exception {
        asSysadmin.ops.disablePluginAndVerifyPip(TestPlugins.BUNDLED);

        Feed feed = asSysadmin.tester.getAuditLogFeedPip();
        // Exactly one entry is expected, because setUp emptied the feed and only one disable ran.
        assertThat(feed.getEntries().size(), is(equalTo(1)));
    }

    @Test
    public void entryInPipFeedGetsAddedToUpmFeed() throws Exception {
        purgeAuditLog();

        asSysadmin.ops.disablePluginAndVerifyPip(TestPlugins.BUNDLED);

        Feed feed = asSysadmin.tester.getAuditLogFeed();
        assertThat(feed.getEntries().size(), is(equalTo(1)));
    }

    /**
     * Clears the pip feed and then the UPM feed in a single task run as the sysadmin.
     */
    private static void purgeAuditLog() throws Exception {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                ops.purgeAuditLogFeedPip();
                ops.purgeAuditLogFeed();
            }
        });
    }
}
