/*
 * Drives the audit log page through a page object to check row counts, paging, refresh, date
 * ordering, purge-policy input and author profile links. A class-wide PageState is tied to each
 * test by pageRule, and purgeBeforeEachTest empties the log feed before every test, so each test
 * starts from zero entries and its expected counts are absolute. Entries come either from real
 * plugin operations run by asSysadmin or from addLogMessages, which fills the feed and checks the
 * total reported by the Atom feed before the page is read.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.pageobjects.AuditLog;
import com.atlassian.upm.test.ApplicationPropertiesImpl;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.UpmUiTestBase;
import com.google.common.base.Preconditions;
import com.sun.syndication.feed.atom.Feed;

import java.util.Date;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.jdom.Element;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.RestTester.InstallParams.forTestPlugin;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static java.util.Collections.nCopies;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.equalToIgnoringCase;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;

/**
 * UI tests for the audit log
 */
public class AuditLogTest extends UpmUiTestBase
{
    /**
     * Message key written into every synthetic entry; addLogMessages repeats it messageCount times
     * through nCopies.
     */
    private static final String SAMPLE_I18N_KEY = "upm.auditLog.install.plugin.success";

    /**
     * Static, so the same page holder is shared by all tests; pageRule binds it to each test run.
     */
    private static PageState<AuditLog> testPage = PageState.pageState(AuditLog.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    /**
     * Runs the purge as sysadmin before each test; without it, entries left by earlier tests would
     * break the exact counts below, such as the zero rows expected on start.
     */
    @Rule
    public TestRule purgeBeforeEachTest = setupRule(asSysadmin,
                                                    (NonUndoableTestTask) NonUndoableStateChangingOperations::purgeAuditLogFeed);
    
    /**
     * Supplies the base URL that the expected profile links are built from.
     */
    private ApplicationProperties applicationProperties = ApplicationPropertiesImpl.getStandardApplicationProperties();

    @Test
    public void testAuditLogIsEmptyOnStart()
    {
        assertThat(testPage.getPage().getTableRowCount(), is(equalTo(0)));
    }

    @Test
    public void testAuditLogIsNotEmptyAfterDisablingPlugin()
    {
        asSysadmin.ops.disablePlugin(BUNDLED);

        // Disabling a bundled plugin as sysadmin is expected to write exactly one entry into the
        // freshly purged log.
        assertThat(testPage.getPage().getTableRowCount(), is(equalTo(1)));
    }

    @Test
    public void assertThatNextButtonGoesToNextPage() throws Exception
    {
        // 30 entries at 25 per page, as the expected texts imply, give two pages: 1 - 25 and 26 -
        // 30.
        addLogMessages(30);

        testPage.getPage().goToNextPage();

        assertThat(testPage.getPage().getAuditLogCountText(), is(equalTo("Showing entries 26 - 30 of 30")));
    }

    @Test
    public void assertThatPreviousButtonGoesToPreviousPage() throws Exception
    {
        addLogMessages(30);

        testPage.getPage().goToNextPage();
        testPage.getPage().goToPreviousPage();

        assertThat(testPage.getPage().getAuditLogCountText(), is(equalTo("Showing entries 1 - 25 of 30")));
    }

    @Test
    public void assertThatLastButtonGoesToLastPage() throws Exception
    {
        // 52 entries give three pages of 25, and the last page holds only entries 51 and 52.
        addLogMessages(52);

        testPage.getPage().goToLastPage();

        assertThat(testPage.getPage().getAuditLogCountText(), is(equalTo("Showing entries 51 - 52 of 52")));
    }

    @Test
    public void assertThatFirstButtonGoesToFirstPage() throws Exception
    {
        addLogMessages(52);

        testPage.getPage().goToLastPage();
        // Going to the last page first checks that the first button returns from a later page, not
        // just that the initial page shows 1 - 25.
        testPage.getPage().goToFirstPage();

        assertThat(testPage.getPage().getAuditLogCountText(), is(equalTo("Showing entries 1 - 25 of 52")));
    }

    @Test
    public void testAuditLogRefreshesWhenRefreshButtonIsClicked() throws Exception
    {
        addLogMessages(1);

        // Don't let the initial auditLog load affect the test results
        testPage.getPage();

        // Added after the page has loaded, so these entries appear only if refreshLog reloads the
        // table. The count check inside addLogMessages expects a feed total of 2 here, not 3, and
        // the assertion below expects the same 2 rows.
        addLogMessages(2);

        testPage.getPage().refreshLog();

        assertThat(testPage.getPage().getTableRowCount(), is(equalTo(2)));
    }

    @Test
    public void testAuditLogEntriesAreSortedDescendingByDate() throws Exception
    {
        asSysadmin.ops.installPluginAndWaitForCompletion(forTestPlugin(INSTALLABLE));
        Thread.sleep(1000); // force timing variations in the auto-generated audit log entries
        // Restoring state after the pause means any entries it adds carry later timestamps than
        // the install entry, so the ordering check sees differing dates.
        asSysadmin.ops.restoreState();
        
        // Applies the descendingOrder matcher defined below to the dates read from the table rows,
        // in page order.
        assertThat(testPage.getPage().getAuditLogDates(), is(descendingOrder));
    }

    @Test
    public void testAuditLogPurgeInputDoesNotAllowNonNumericsAndDisplaysProperError()
    {
        testPage.getPage().enterPurgePolicy("notANumber");

        // A non-numeric value and a negative value must both produce this same message.
        assertThat(testPage.getPage().getMessageText(), is("The audit log purge duration must be a number greater than zero."));
    }

    @Test
    public void testAuditLogPurgeInputDoesNotAllowNegativeNumericsAndDisplaysProperError()
    {
        testPage.getPage().enterPurgePolicy("-1");

        assertThat(testPage.getPage().getMessageText(), is("The audit log purge duration must be a number greater than zero."));
    }

    @Test
    public void testAuditLogPurgeInputDoesNotAllowNonNumericsAndRetainsOldPolicy()
    {
        testPage.getPage().enterPurgePolicy("blah");

        assertThat(testPage.getPage().getMessageText(), is(startsWith("The audit log purge duration must be a number greater than zero.")));
    }

    @Test
    public void testPurgePolicyTextIsUpdatedWhenPurgePolicyChanges()
    {
        String numberOfDays = "99";
        testPage.getPage().enterPurgePolicy(numberOfDays);

        // The expected sentence uses the plural form with the entered count.
        assertThat(testPage.getPage().getPurgePolicyText(), is(equalTo("Changes to your apps in the last 99 days.")));
    }

    @Test
    public void testPurgePolicyTextIsSingularWhenPurgePolicyIsOneDay()
    {
        String numberOfDays = "1";
        testPage.getPage().enterPurgePolicy(numberOfDays);

        // A value of 1 drops the number and reads "the last day".
        assertThat(testPage.getPage().getPurgePolicyText(), is(equalTo("Changes to your apps in the last day.")));
    }

    @Test
    @TestGroups("confluence*")
    public void assertThatProfileLinkGoesToConfluenceProfilePage() {
        // Each profile-link test builds the expected URL from the base URL plus a host-specific
        // user path for the admin account. Only the test group in its annotation and that path
        // differ between these tests.
        assertThatProfileLinkGoesToApplicationProfilePage(applicationProperties.getBaseUrl() + "/display/~admin");
    }

    @Test
    @TestGroups("jira*")
    public void assertThatProfileLinkGoesToJiraProfilePage() {
        assertThatProfileLinkGoesToApplicationProfilePage(applicationProperties.getBaseUrl() + "/secure/ViewProfile.jspa?name=admin");
    }

    @Test
    @TestGroups("fecru*")
    @Ignore("UPM-731 The audit log doesn't work right in Fecru yet.")
    public void assertThatProfileLinkGoesToFeCruProfilePage() {
        assertThatProfileLinkGoesToApplicationProfilePage(applicationProperties.getBaseUrl() + "/user/admin");
    }

    @Test
    @TestGroups("bamboo*")
    public void assertThatProfileLinkGoesToBambooProfilePage() {
        assertThatProfileLinkGoesToApplicationProfilePage(applicationProperties.getBaseUrl() + "/browse/user/admin");
    }

    @Test
    @TestGroups("bitbucket*")
    @Ignore("STASHDEV-10580 bitbucket's SAL implementation includes the context path, resulting in an incorrect URL")
    public void assertThatProfileLinkGoesToBitbucketProfilePage() {
        assertThatProfileLinkGoesToApplicationProfilePage(applicationProperties.getBaseUrl() + "/users/admin");
    }

    @Test
    @TestGroups("refapp*")
    public void assertThatProfileLinkGoesToNoWhereInRefapp() {
        assertThatProfileLinkGoesToApplicationProfilePage(applicationProperties.getBaseUrl() + "/plugins/servlet/users/admin");
    }

    @Test
    @TestGroups("refapp*")
    public void testAuditLogEntriesShowCorrectAuthors()
    {
        asSysadmin.ops.disablePlugin(BUNDLED);
        asOtherRegularAdmin.ops.enablePlugin(BUNDLED);

        // Undo state is cleared for both users so that only the disable and the enable remain as
        // rows. contains then requires exactly those two authors, in that order.
        asSysadmin.ops.clearUndoState(); // undo states are not logged for audit log
        asOtherRegularAdmin.ops.clearUndoState();
        
        assertThat(testPage.getPage().getAuthors(), contains("Fred Sysadmin", "A. D. Ministrator (Sysadmin)"));
    }

    /**
     * Matches when each date is no later than the one before it, so equal neighbours are allowed.
     * For example, [t3, t2, t2] matches, while [t2, t3] fails at the second element. An empty or
     * single-element iterable always matches.
     */
    private static final TypeSafeDiagnosingMatcher<Iterable<Date>> descendingOrder = new TypeSafeDiagnosingMatcher<Iterable<Date>>()
    {
        @Override
        protected boolean matchesSafely(Iterable<Date> dates, Description mismatchDescription) {
            Date prev = null;
            for (Date d: dates) {
                // The first element only seeds prev; comparisons start from the second element.
                if (prev == null) {
                    prev = d;
                } else if (prev.compareTo(d) < 0) {
                    // The mismatch text lists the whole sequence rather than just the offending
                    // pair.
                    mismatchDescription.appendText("was ").appendValueList("[", ", ", "]", dates);
                    return false;
                } else {
                    prev = d;
                }
            }
            return true;
        }
        public void describeTo(Description description) {
            description.appendText("dates sorted in descending order");
        }
    };

    /**
     * Disabling the bundled plugin creates one sysadmin-authored entry, and its author link is the
     * one in the first row. The comparison ignores case, so URLs that differ only in letter case
     * still match.
     */
    private void assertThatProfileLinkGoesToApplicationProfilePage(String profileLink) {
        asSysadmin.ops.disablePlugin(BUNDLED);
        assertThat(testPage.getPage().getFirstAuditLogProfileLink(), is(equalToIgnoringCase(profileLink)));
    }

    /**
     * Fills the log as sysadmin, then reads the feed's total. checkState throws
     * IllegalStateException when the total differs from messageCount, which stops the test before
     * any page assertion runs on the wrong data.
     */
    public void addLogMessages(int messageCount) throws Exception {
        asSysadmin.tester.runUnsafely(ops ->
                        ops.fillAuditLogEntries(nCopies(messageCount, SAMPLE_I18N_KEY)));
        // Counts from the Atom feed rather than from the page, so the check does not depend on the
        // page loading.
        int afterCount = getLogCountFromFeed(asSysadmin.tester.getAuditLogFeed());

        Preconditions.checkState(messageCount == afterCount, "Expected to see " + messageCount + " messages in the audit log but instead found " + afterCount);
    }

    private int getLogCountFromFeed(Feed feed) {
        // The feed's foreign markup is cast unchecked to JDOM elements; the total is carried in a
        // non-Atom element named totalEntries.
        Iterable<Element> elements = (Iterable<Element>) feed.getForeignMarkup();
        for(Element element : elements) {
            if(element.getName().equals("totalEntries")) {
                // Parses the text of the first content node; a non-numeric value throws
                // NumberFormatException.
                return Integer.parseInt(element.getContent(0).getValue());
            }
        }
        // Returns -1 when no totalEntries element exists, which never equals a non-negative
        // messageCount, so the caller's check fails.
        return -1;
    }
}
