package com.atlassian.upm.application.rest.representations;

import java.util.List;

/**
 * An application in the host, as its REST API represents it.
 */
public class ApplicationRepresentation
{
    private ApplicationLicenseRepresentation license;
    private AccessDetails accessDetails;
    private List<ApplicationPluginRepresentation> plugins;

    public ApplicationLicenseRepresentation getLicense()
    {
        return license;
    }

    public AccessDetails getAccessDetails()
    {
        return accessDetails;
    }

    public List<ApplicationPluginRepresentation> getPlugins()
    {
        return plugins;
    }

    /**
     * How many users have access to the application, and how many its licence allows.
     */
    public static class AccessDetails
    {
        private int activeUserCount;
        private Integer maximumUserCount;

        public int getActiveUserCount()
        {
            return activeUserCount;
        }

        /**
         * -1 when the licence allows any number of users; null with no licence.
         */
        public Integer getMaximumUserCount()
        {
            return maximumUserCount;
        }
    }
}
