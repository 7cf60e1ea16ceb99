/*
 * Integration tests that drive the plugin manager's REST resource for installed plugins and check
 * what its plugin representation reports. Most tests first change server state as the system
 * administrator through the inherited ops helper, by installing a plugin, serving fake marketplace
 * data or storing a raw license string. They then read the plugin back through the tester helper
 * and assert one field. The read reflects server state at call time, so setup must always come
 * before it. Where the expected value differs by host product, the variants are split across tests
 * with TestGroups patterns.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

/**
 * Adds no fields or helpers of its own. asSysadmin and asRegularAdmin are not declared here, so
 * they come from UpmResourceTestBase, and each pairs an ops helper for changing state with a
 * tester helper for reading representations.
 */
public class InstalledPluginResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void marketplacePluginCanHavePostInstallUrl() throws Exception
    {
        // Installs a prepackaged test plugin and waits for the install to be verified. The URL
        // read below only exists once the plugin is installed.
        asSysadmin.ops.installPluginsAndVerify(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL);
        
        // Fetches the installed-plugin representation by the same TestPlugins constant that was
        // installed, so the key used for install and lookup cannot drift apart.
        final InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL);
        
        // Only the suffix is checked, so the assertion holds whatever host, port or context path
        // the product runs under, as long as the servlet path and its post-install query parameter
        // match.
        assertThat(plugin.getPostInstallUrl().toString(), endsWith("/plugins/servlet/test-plugin-v2-marketplace-with-post-install/action?param=post-install"));
    }

    @Test
    public void marketplacePluginCanHavePostUpdateUrl() throws Exception
    {
        // Reuses the same prepackaged plugin as the post-install test, so one descriptor is
        // expected to carry both the post-install and the post-update URL.
        asSysadmin.ops.installPluginsAndVerify(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL);

        final InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL);

        // Matches the same servlet path as the post-install case but with the post-update query
        // parameter, which shows the two URLs are read from separate settings of one plugin.
        assertThat(plugin.getPostUpdateUrl().toString(), endsWith("/plugins/servlet/test-plugin-v2-marketplace-with-post-install/action?param=post-update"));
    }

    @Test
    public void nonMarketplacePluginCanHavePostInstallUrl() throws Exception
    {
        // The post-update test below uses this same key, so both tests serve and install a plugin
        // under one identifier.
        String pluginKey = "test-plugin-with-config";
        
        // Builds a plugin descriptor for the key with a single info parameter. That parameter is
        // the only source of the post-install URL in this test.
        PluginXmlBuilder pluginXml = PluginXmlBuilder.buildPluginXml(pluginKey)
                .infoParam("post.install.url", "/test/url");

        // The fake marketplace is told to serve one version of the key whose descriptor is the one
        // built above. This must happen before the install, because the key is not one of the
        // prepackaged TestPlugins and the install can only find it through these overrides.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .plugins(fakePlugin(pluginKey)
                        .versions(fakeVersion("1.0")
                                .pluginXml(pluginXml))));
        
        // Installs by bare key, which resolves against the fake marketplace data registered on the
        // previous step.
        asSysadmin.ops.installPluginsAndVerify(pluginKey);
        
        final InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(pluginKey);
        assertThat(plugin.getPostInstallUrl().toString(), endsWith("/test/url"));
    }

    @Test
    public void nonMarketplacePluginCanHavePostUpdateUrl() throws Exception
    {
        String pluginKey = "test-plugin-with-config";

        // Same setup as the post-install case but with the post.update.url parameter instead. The
        // post-install URL is not set here, so only the post-update side is exercised.
        PluginXmlBuilder pluginXml = PluginXmlBuilder.buildPluginXml(pluginKey)
                .infoParam("post.update.url", "/test/url");

        // Replaces the fake marketplace overrides with a descriptor carrying the update parameter,
        // again before the install so the bare key can be resolved.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .plugins(fakePlugin(pluginKey)
                        .versions(fakeVersion("1.0")
                                .pluginXml(pluginXml))));

        asSysadmin.ops.installPluginsAndVerify(pluginKey);

        final InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(pluginKey);
        // Mirrors the post-install assertion. Only the suffix is compared, so a relative path with
        // any base prepended still matches.
        assertThat(plugin.getPostUpdateUrl().toString(), endsWith("/test/url"));
    }

    @Test
    public void pluginRepHasNullLicenseIfUnlicensed() throws Exception
    {
        // No license is stored in this test, so it depends on LICENSE_CHECKER having none when it
        // runs. The typed nullValue matcher keeps the Hamcrest generic type aligned with the
        // getLicenseDetails return type.
        assertThat(asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails(), is(nullValue(PluginLicenseRepresentation.class)));
    }
    
    @Test
    public void pluginRepHasLicenseIfLicensed() throws Exception
    {
        // Stores a raw license string for LICENSE_CHECKER through the REST ops helper. The same
        // string is reused by the evaluation test and both editability tests.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj0FPg0RHvs/6WrmgLpIUJft6wC5VVKqbC0jLJD4DpTZSrOZ6H0r/ry17MM3N0\n/F+rXabepWhOBX/gaseSrTf1Sj6UrESTgCscs6ENQs5p6Cf4cOgbdqcaiPjuNRJxH6urYbtswRml\nIwt6dILsV53fuFczL/d9BXM42FJNggnCKeQLrn0LNPlDJNhRpMGNlZb7TdEWoDQG2f8tcQf6tSuR\nMnbWiEcQ9CsnSQgVE31MY0uHG7rwIsPDVbNrtlrtSyZpL3FPTfcAzy/5gjoX6fGiejfblHSgvwpx\n4A9OK8dc/WNOmtI+92Khq3W4VQC0a18uLI8f/TdXR0b2bdcMawqesMeYHKDAJA3MRkwbA+aAwtOA\n3b/5yWQmuW+GiTmKNvpB6yOTyhzUdKrhfnqQ+UBVo==P71xj");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        // The raw license must come back exactly as stored, embedded newlines included. The
        // representation is expected to echo the input rather than reformat it.
        assertThat(license.getRawLicense(),
                   is(equalTo("AAABCQ0ODAoPeNpdj0FPg0RHvs/6WrmgLpIUJft6wC5VVKqbC0jLJD4DpTZSrOZ6H0r/ry17MM3N0\n/F+rXabepWhOBX/gaseSrTf1Sj6UrESTgCscs6ENQs5p6Cf4cOgbdqcaiPjuNRJxH6urYbtswRml\nIwt6dILsV53fuFczL/d9BXM42FJNggnCKeQLrn0LNPlDJNhRpMGNlZb7TdEWoDQG2f8tcQf6tSuR\nMnbWiEcQ9CsnSQgVE31MY0uHG7rwIsPDVbNrtlrtSyZpL3FPTfcAzy/5gjoX6fGiejfblHSgvwpx\n4A9OK8dc/WNOmtI+92Khq3W4VQC0a18uLI8f/TdXR0b2bdcMawqesMeYHKDAJA3MRkwbA+aAwtOA\n3b/5yWQmuW+GiTmKNvpB6yOTyhzUdKrhfnqQ+UBVo==P71xj")));
    }
    
    @Test
    public void pluginLicenseStatusIsValid() throws Exception
    {
        // This license string is the same one used by the unlimited-user test, so one license is
        // expected to be both valid and free of a user limit.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj09Lw5PIdN/7BXz9TKktcZQl7SWzqHrwG9nNcreS+PtVj36wv1G32qwVINf0x\n7ionufy3P2dIdadsMxpWBRUfUvX4aPPmOgs8inV3oyhPKEjW5j9OMFt8CgTnTa8nLY8VhxeJrfPp\nNWXlRAK5iIyuyqm1cD8bLKQB+hg6c0pNp3qim4gKk6xRK6zHElQhHSBQTRCIfRpcWUtTtud5K3jR\nD0dyTUSSSLEOnuS1OcIpr0wakkjCQ7NTcwRtAI0SGaAqIr0YJhfMWML9dw6R7MW1gIzV4hJ1XsqE\njtBiwJ+dL3QK+AP/zrcqGkauPXKsA4AlGueFGs33KbGvK5pZ2dFmt7pZMCFuJ7TYd4FIa3jjHl60\n6V56WMJkskDJEnJF3OD3BnKAVRZ5OdMgX0slUV4D98ea");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        // Checks only the validity flag. Error, expiry and user count are covered by the other
        // tests.
        assertThat(license.isValid(), is(true));
    }
    
    @Test
    public void pluginLicenseIsEvaluation() throws Exception
    {
        // Same string as the raw-license test, now checked for its evaluation flag rather than its
        // text.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj0FPg0RHvs/6WrmgLpIUJft6wC5VVKqbC0jLJD4DpTZSrOZ6H0r/ry17MM3N0\n/F+rXabepWhOBX/gaseSrTf1Sj6UrESTgCscs6ENQs5p6Cf4cOgbdqcaiPjuNRJxH6urYbtswRml\nIwt6dILsV53fuFczL/d9BXM42FJNggnCKeQLrn0LNPlDJNhRpMGNlZb7TdEWoDQG2f8tcQf6tSuR\nMnbWiEcQ9CsnSQgVE31MY0uHG7rwIsPDVbNrtlrtSyZpL3FPTfcAzy/5gjoX6fGiejfblHSgvwpx\n4A9OK8dc/WNOmtI+92Khq3W4VQC0a18uLI8f/TdXR0b2bdcMawqesMeYHKDAJA3MRkwbA+aAwtOA\n3b/5yWQmuW+GiTmKNvpB6yOTyhzUdKrhfnqQ+UBVo==P71xj");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        assertThat(license.isEvaluation(), is(true));
    }
    
    @Test
    public void pluginLicenseStatusIsExpired() throws Exception
    {
        // A distinct license string whose expected outcome is the EXPIRED error rather than an
        // invalid flag. Expiry is reported through getError.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABDg0ODAoPeNp1j09Lw7OKoq/4KNl9RQvFvFMd9ON1PpM3ZROuCfyC9vIxBfaz/1Ol6C6CEWSNz\nvf04j8Kw3i51j73NPvlHQhEmfvY0vgcnBSB3h5Utr0gL2tvNNIxtkP3Y0380UqWrghZt9LKPQGpA\nuw6nQNL0ImtpkAYCPoBmu2o2HH8dCRWgtHeIMXWJAPtozH6a2RpNVtiVQwhIRmM6hAvQkBk5bukF\nIha7RPQNcEAZuFkqBQdkrYmO7DnMllAZxYmdGEPIqJwNC5OMeCyBG6I0m1Dv0mbHPzs9hJk5XS2T\n1VfznSngxHGA/Vh9Ys4N//l+FQ71+ZQlmSx+1WrVjxERC8Tz7Vky3yknY4UVpBpDcSf0hoVfLmV3\nAVg2nNHvSeFyW1q+tOTEv9PAPRYGjOo1MSCeIYV9PM9sVQ=X63cs");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        assertThat(license.getError(), is(equalTo(LicenseError.EXPIRED)));        
    }
    
    /**
     * Runs everywhere except product runs whose group matches bamboo*, the complement of the next
     * test's group. Each product run therefore sees exactly one of the two mismatch expectations
     * for this license.
     */
    @Test
    @TestGroups(excludes = "bamboo*", reason = "Bamboo will report edition mismatch instead of user mismatch")
    public void pluginLicenseStatusIsUserMismatchError() throws Exception
    {
        // Same string as the edition-mismatch test below. Only the host product decides which
        // LicenseError is reported.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABEQ0ODAoPeNpdj11rwiLCUc/3Rff8iDSTTuMU2EktHu1LA6pub94iMV1SbNnTv9R++7dtVQ4gc\n1gZW4gYD27QTg+phSHavBWR+NsejYMsPHVrOr0wfE2kSuee38CqvniDB75EBYbF6rRCnyFxEueDr\nNCGJjUP09dBFCEFgoBPqp6+zorLinXI7vmYt72G7MiBaRiq4LNIIGAC7QLXTmzgAmnaEMlJRl/qL\nGZmo6GQr0tKaavNRBFezwLG8woTS+SsK5vkcPgX9AgbFiXsexJikusUaH3RDaVCbinM44M9P9Ho0\nSYJ3hCeHdxo1T/8iV1rd7G1cZavLHKhfKH1zjLtoQkdG4wv41c3Tod/o/lXcoU1yJTwOaQdeoWMy\nFOdb2/fMmIJmpJDbLOQ9HETIr41ppqOWRl9kjvdvvL5mwncPIP=G64up");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        assertThat(license.getError(), is(equalTo(LicenseError.USER_MISMATCH)));        
    }
    
    @Test
    @TestGroups(value = "bamboo*", reason = "Bamboo will report edition mismatch instead of user mismatch")
    public void pluginLicenseStatusIsEditionMismatchError() throws Exception
    {
        // Identical license to the user-mismatch test. Only runs matching bamboo* execute this
        // variant.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABEQ0ODAoPeNpdj11rwiLCUc/3Rff8iDSTTuMU2EktHu1LA6pub94iMV1SbNnTv9R++7dtVQ4gc\n1gZW4gYD27QTg+phSHavBWR+NsejYMsPHVrOr0wfE2kSuee38CqvniDB75EBYbF6rRCnyFxEueDr\nNCGJjUP09dBFCEFgoBPqp6+zorLinXI7vmYt72G7MiBaRiq4LNIIGAC7QLXTmzgAmnaEMlJRl/qL\nGZmo6GQr0tKaavNRBFezwLG8woTS+SsK5vkcPgX9AgbFiXsexJikusUaH3RDaVCbinM44M9P9Ho0\nSYJ3hCeHdxo1T/8iV1rd7G1cZavLHKhfKH1zjLtoQkdG4wv41c3Tod/o/lXcoU1yJTwOaQdeoWMy\nFOdb2/fMmIJmpJDbLOQ9HETIr41ppqOWRl9kjvdvvL5mwncPIP=G64up");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        assertThat(license.getError(), is(equalTo(LicenseError.EDITION_MISMATCH)));        
    }
    
    @Test
    public void pluginLicenseHasSingleUserCount() throws Exception
    {
        // A license expected to allow exactly one user.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj11vgtUZMr/3Z5mTkeHWrwe/NLXZLbyKBDtT1/y60fIyYiNqk7J589kuHu0Vf\n69hlQ7sfYU+dYH176fJHHJ4dcejcLPuoQyBi1z8PWWM54HYP+/CCPqC3y4Kg1m5d0sK6RaDTWLyJ\nTM5sEdqoA0vKCKvey+84GIJc0AXkU9YWKJ95oc/+znuSaclRnWRXtGTra/5lQRRXDOzQWSKxQhvY\nKEHvGuGAQimJAJTpc+GGugKKq8Mo2LBODyEmxyhzPmWeC0PdEviQby+VAKvu45Oiq/e0qwFgfMQE\nyYtMj2bl/Y4vwkI+24blgXVVYAM3b27NUN0lyCALK9i1iBdM8pvmxTtLOTJVu91TDt/BNcv++DZ6\ncba/3uWkPINMUiu8DtuedMXN3MUe5BPEpepYRGRS44dp");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        // getMaximumNumberOfUsers returns a boxed value, so equalTo(1) compares against an
        // Integer. The unlimited case relies on null rather than a sentinel number.
        assertThat(license.getMaximumNumberOfUsers(), is(equalTo(1)));        
    }
    
    @Test
    public void pluginLicenseHasMultipleUserCount() throws Exception
    {
        // A license expected to allow exactly two users, which separates a real count from a
        // default of one.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCA0ODAoPeNpdj01Lw9YKIatmRshhQFtbeBbghXPqtcNfFrLxZrtz1GEQBtCwBrJ068wGecB3a\nhQf8ykDQkVU3RUpZU3aRWeLN7mUVD0SU3wz+7roC8jxcH4mEZBwAwiNOe+q4Q9GZGlbKGrsgLYNz\nRNgfDkvw3VcTMqzE98c8BAw2AUnDePKWZiTPt5y/lMPtglyDHIn45WFEfIlm5IB7f3L3PwXf4pss\nVCYyB4OZzeZIRoOsgsRk1Tj4wQTNSYA5eUxgTDCQ7EZAnIsuoxTUU/4ewKG8LaH5+MdVhPFN6v5X\nH9ddjkE+yjqeCF4h+C8n4glRZCGSsxqHtHgrGuuA9l2/vZSusy6eXPqYpKVmB/so7UhMmVtax0T/\nYIEK12sbaRJO0iK/rUdmtp+r1UuEvMCCy3JU6A=Z13ou");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        assertThat(license.getMaximumNumberOfUsers(), is(equalTo(2)));        
    }
    
    @Test
    public void pluginLicenseHasUnlimitedUserCount() throws Exception
    {
        // Same string as the validity test. It is expected to carry no user limit at all.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj09Lw5PIdN/7BXz9TKktcZQl7SWzqHrwG9nNcreS+PtVj36wv1G32qwVINf0x\n7ionufy3P2dIdadsMxpWBRUfUvX4aPPmOgs8inV3oyhPKEjW5j9OMFt8CgTnTa8nLY8VhxeJrfPp\nNWXlRAK5iIyuyqm1cD8bLKQB+hg6c0pNp3qim4gKk6xRK6zHElQhHSBQTRCIfRpcWUtTtud5K3jR\nD0dyTUSSSLEOnuS1OcIpr0wakkjCQ7NTcwRtAI0SGaAqIr0YJhfMWML9dw6R7MW1gIzV4hJ1XsqE\njtBiwJ+dL3QK+AP/zrcqGkauPXKsA4AlGueFGs33KbGvK5pZ2dFmt7pZMCFuJ7TYd4FIa3jjHl60\n6V56WMJkskDJEnJF3OD3BnKAVRZ5OdMgX0slUV4D98ea");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        assertThat(license.getMaximumNumberOfUsers(), is(nullValue())); // null means no restriction        
    }
        
    @Test
    @TestGroups("jira*")
    public void pluginLicenseHasJiraSpecificExpiryDateFormat() throws Exception
    {
        // The three expiry-format tests store the same license string. The expected text differs
        // only because each runs under a different host product group.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABDg0ODAoPeNptj1FLwjEIus/wUiQ+ODyGbWSJwOxxOROks5DF3rrmkloVIxtZOc1/x3nCJeP5r\nvdem6mQFwYdCeBV+TBC0KbC4/DB5irEVl4O7wR1zkXmGu2NpWzLsr5dsD/CtRG7Djj4rr8aUGRYP\nPQM40PPcyBgmbDr3G4v5Gy8FmkHUxyDVy6jX6pcPdiLkM2R+DrDmEVNbLlON2qGGEoU61791orah\n4YTjttUN9MMWhuTzMqRMnihzzcJJFeftUFudtwp4GBg+LzbZ4KNZn3U4kIJ6t3NbQ9TVqce6/h3Y\npFzGJCKoMOy5efy0jXO+p/Qh3lPUt0rWJswq9GQ1wjO3N9hDbNh599aJB238DZvUiONagWBy6bAq\nMxmVocYv/CknAMbcEINF6WJ4l9+/9YHZp9cXdeDy+KcMBx=B21hi");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        // getExpiryDateString is already formatted by the server, so the test compares plain
        // strings. In jira* runs it uses a two-digit year with an abbreviated month between
        // slashes.
        assertThat(license.getExpiryDateString(), is("31/Dec/99"));
    }
    
    @Test
    @TestGroups("confluence*")
    public void pluginLicenseHasConfluenceSpecificExpiryDateFormat() throws Exception
    {
        // Same license as the Jira variant, restricted to confluence* runs.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABDg0ODAoPeNptj1FLwjEIus/wUiQ+ODyGbWSJwOxxOROks5DF3rrmkloVIxtZOc1/x3nCJeP5r\nvdem6mQFwYdCeBV+TBC0KbC4/DB5irEVl4O7wR1zkXmGu2NpWzLsr5dsD/CtRG7Djj4rr8aUGRYP\nPQM40PPcyBgmbDr3G4v5Gy8FmkHUxyDVy6jX6pcPdiLkM2R+DrDmEVNbLlON2qGGEoU61791orah\n4YTjttUN9MMWhuTzMqRMnihzzcJJFeftUFudtwp4GBg+LzbZ4KNZn3U4kIJ6t3NbQ9TVqce6/h3Y\npFzGJCKoMOy5efy0jXO+p/Qh3lPUt0rWJswq9GQ1wjO3N9hDbNh599aJB238DZvUiONagWBy6bAq\nMxmVocYv/CknAMbcEINF6WJ4l9+/9YHZp9cXdeDy+KcMBx=B21hi");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        // Confluence formats the same expiry as month name, day, comma and four-digit year.
        assertThat(license.getExpiryDateString(), is("Dec 31, 1999"));
    }
    
    @Test
    @TestGroups(excludes = {"jira*", "confluence*"})
    public void pluginLicenseDetailsHasDefaultSpecificExpiryDateFormat() throws Exception
    {
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABDg0ODAoPeNptj1FLwjEIus/wUiQ+ODyGbWSJwOxxOROks5DF3rrmkloVIxtZOc1/x3nCJeP5r\nvdem6mQFwYdCeBV+TBC0KbC4/DB5irEVl4O7wR1zkXmGu2NpWzLsr5dsD/CtRG7Djj4rr8aUGRYP\nPQM40PPcyBgmbDr3G4v5Gy8FmkHUxyDVy6jX6pcPdiLkM2R+DrDmEVNbLlON2qGGEoU61791orah\n4YTjttUN9MMWhuTzMqRMnihzzcJJFeftUFudtwp4GBg+LzbZ4KNZn3U4kIJ6t3NbQ9TVqce6/h3Y\npFzGJCKoMOy5efy0jXO+p/Qh3lPUt0rWJswq9GQ1wjO3N9hDbNh599aJB238DZvUiONagWBy6bAq\nMxmVocYv/CknAMbcEINF6WJ4l9+/9YHZp9cXdeDy+KcMBx=B21hi");
        
        final PluginLicenseRepresentation license = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails();
        // Default format is day, abbreviated month and four-digit year separated by spaces.
        assertThat(license.getExpiryDateString(), is("31 Dec 1999"));
    }
    
    @Test
    public void pluginLicenseIsEditableForSysadmin() throws Exception
    {
        // The license is stored as the system administrator. The read below uses the same account,
        // so only the editability flag is under test.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj0FPg0RHvs/6WrmgLpIUJft6wC5VVKqbC0jLJD4DpTZSrOZ6H0r/ry17MM3N0\n/F+rXabepWhOBX/gaseSrTf1Sj6UrESTgCscs6ENQs5p6Cf4cOgbdqcaiPjuNRJxH6urYbtswRml\nIwt6dILsV53fuFczL/d9BXM42FJNggnCKeQLrn0LNPlDJNhRpMGNlZb7TdEWoDQG2f8tcQf6tSuR\nMnbWiEcQ9CsnSQgVE31MY0uHG7rwIsPDVbNrtlrtSyZpL3FPTfcAzy/5gjoX6fGiejfblHSgvwpx\n4A9OK8dc/WNOmtI+92Khq3W4VQC0a18uLI8f/TdXR0b2bdcMawqesMeYHKDAJA3MRkwbA+aAwtOA\n3b/5yWQmuW+GiTmKNvpB6yOTyhzUdKrhfnqQ+UBVo==P71xj");
        
        final InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER);
        // isLicenseReadOnly being false means the sysadmin view offers the license for editing.
        assertThat(plugin.isLicenseReadOnly(), is(false));        
    }
    
    @Test
    @TestGroups(excludes = {"bamboo*", "fecru*"}, reason = "we don't have a regular admin user in Bamboo or FeCru")
    public void pluginLicenseIsEditableForRegularAdmin() throws Exception
    {
        // Setup still goes through the sysadmin ops helper. Only the read that follows switches to
        // the regular administrator.
        asSysadmin.ops.setLicense(LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj0FPg0RHvs/6WrmgLpIUJft6wC5VVKqbC0jLJD4DpTZSrOZ6H0r/ry17MM3N0\n/F+rXabepWhOBX/gaseSrTf1Sj6UrESTgCscs6ENQs5p6Cf4cOgbdqcaiPjuNRJxH6urYbtswRml\nIwt6dILsV53fuFczL/d9BXM42FJNggnCKeQLrn0LNPlDJNhRpMGNlZb7TdEWoDQG2f8tcQf6tSuR\nMnbWiEcQ9CsnSQgVE31MY0uHG7rwIsPDVbNrtlrtSyZpL3FPTfcAzy/5gjoX6fGiejfblHSgvwpx\n4A9OK8dc/WNOmtI+92Khq3W4VQC0a18uLI8f/TdXR0b2bdcMawqesMeYHKDAJA3MRkwbA+aAwtOA\n3b/5yWQmuW+GiTmKNvpB6yOTyhzUdKrhfnqQ+UBVo==P71xj");
        
        // Reading through asRegularAdmin checks that editability also holds for a non-sysadmin
        // administrator. The TestGroups reason notes that Bamboo and FeCru runs have no such
        // account.
        final InstalledMarketplacePluginRepresentation plugin = asRegularAdmin.tester.getInstalledPlugin(LICENSE_CHECKER);
        assertThat(plugin.isLicenseReadOnly(), is(false));        
    }    
}
