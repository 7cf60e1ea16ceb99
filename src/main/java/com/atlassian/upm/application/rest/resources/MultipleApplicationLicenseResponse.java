package com.atlassian.upm.application.rest.resources;

import com.atlassian.upm.application.rest.representations.ApplicationLicenseUpdateResultRepresentation.ValidationRepresentation;

import java.util.Map;

/**
 * What setting several application licences at once led to: a validation of each licence.
 */
public class MultipleApplicationLicenseResponse
{
    private Map<String, ValidationRepresentation> results;

    public Map<String, ValidationRepresentation> getResults()
    {
        return results;
    }

    public boolean hasErrors()
    {
        return results.values().stream().anyMatch(validation -> !validation.getErrors().isEmpty());
    }
}
