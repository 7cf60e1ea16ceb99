package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class IncompatibleInstalledMarketplacePluginCollectionResourceIntegrationTest
    extends InstalledMarketplacePluginCollectionResourceIntegrationTestBase
{
    private static final String incompatiblePluginWithUpdate = "incompatible-with-update";
    private static final String incompatiblePluginWithPaidUpdate = "incompatible-with-paid-update";
    private static final String incompatiblePluginWithoutUpdate = "incompatible-without-update";

    @ClassRule
    public static TestRule setupAndInstallPlugins = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.setIsDevMode(false);
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .plugins(
                    MpacOverrides.fakePlugin(incompatiblePluginWithUpdate)
                        .versions(
                            MpacOverrides.fakeVersion("1.0")
                                .pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePluginWithUpdate))
                                .minAppBuildNumber(1L)
                                .maxAppBuildNumber(2L),
                            MpacOverrides.fakeVersion("1.1")
                                .pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePluginWithUpdate))
                                .releaseNotes("<p>v1.1 Release Notes with <a href='http://test.url.com/'>Test Url</a></p>")
                        ),
                    MpacOverrides.fakePlugin(incompatiblePluginWithPaidUpdate)
                        .versions(
                            MpacOverrides.fakeVersion("1.0")
                                .pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePluginWithPaidUpdate))
                                .minAppBuildNumber(1L)
                                .maxAppBuildNumber(2L),
                            MpacOverrides.fakeVersion("1.1")
                                .pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePluginWithPaidUpdate))
                                .paymentModel(PaymentModel.PAID_VIA_ATLASSIAN)
                                .releaseNotes("<p>v1.1 Release Notes with <a href='http://test.url.com/'>Test Url</a></p>")
                        ),
                    MpacOverrides.fakePlugin(incompatiblePluginWithoutUpdate)
                        .versions(
                            MpacOverrides.fakeVersion("1.0")
                                .pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePluginWithoutUpdate))
                                .minAppBuildNumber(1L)
                                .maxAppBuildNumber(2L)
                        )
                )
            );
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(incompatiblePluginWithUpdate).withVersion("1.0"));
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(incompatiblePluginWithPaidUpdate).withVersion("1.0"));
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(incompatiblePluginWithoutUpdate).withVersion("1.0"));
            UpmResourceTestBase.asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
            {
                public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
                {
                    ops.clearMarketplaceCache();
                }
            });
        }
    });

    @Test
    public void incompatiblePluginWithUpdateHasPrimaryAction() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithUpdate, true).getPrimaryAction().getName(),
            Matchers.equalTo("incompatible_with_update"));
    }

    @Test
    public void incompatiblePluginWithUpdateHasOnlyUpdateActionWhenDevModeIsEnabled() throws Exception
    {
        asSysadmin.ops.setIsDevMode(true);
        try
        {
            MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithUpdate, true).getPrimaryAction().getName(),
                Matchers.equalTo("updatable"));
        }
        finally
        {
            asSysadmin.ops.setIsDevMode(false);
            asSysadmin.ops.clearUndoState();
        }
    }

    @Test
    public void incompatiblePluginWithUpdateAndWithRequestHasAvailableUpdatePrimaryAction() throws Exception
    {
        asSysadmin.ops.requestPluginUpdate(incompatiblePluginWithUpdate, "some message");
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithUpdate, true).getPrimaryAction(),
            primaryActionName.is("incompatible_with_update"));
    }

    @Test
    public void incompatiblePluginWithPaidUpdateHasPrimaryAction() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithPaidUpdate, true).getPrimaryAction(),
            primaryActionName.is("incompatible_with_paid_update"));
    }

    @Test
    public void incompatiblePluginWithoutUpdateHasPrimaryAction() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithoutUpdate, true).getPrimaryAction(),
            primaryActionName.is("incompatible_without_update"));
    }

    @Test
    public void incompatiblePluginWithoutUpdateAndWithRequestHasRequestedUpdatePrimaryAction() throws Exception
    {
        asSysadmin.ops.requestPluginUpdate(incompatiblePluginWithoutUpdate, "some message");
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithoutUpdate, true).getPrimaryAction(),
            primaryActionName.is("incompatible_requested_update"));
    }

    @Test
    public void incompatiblePluginHasRequestUpdateLinkForSysadmin() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithoutUpdate, true).getLinks(),
            Matchers.hasKey("request-update"));
    }

    @Test
    @TestGroups(excludes = {"bamboo*", "fecru*"},
        reason = "we don't have a regular admin user in Bamboo or FeCru")
    public void incompatiblePluginHasNoRequestUpdateLinkForRegularAdmin() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePluginWithoutUpdate, true, asRegularAdmin).getLinks(),
            Matchers.not(Matchers.hasKey("request-update")));
    }
}
