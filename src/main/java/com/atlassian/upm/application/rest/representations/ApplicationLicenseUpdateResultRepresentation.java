package com.atlassian.upm.application.rest.representations;

import java.util.List;

/**
 * What setting an application's licence led to: the licence it now has, and what was wrong with
 * the one given.
 */
public class ApplicationLicenseUpdateResultRepresentation
{
    private ApplicationLicenseRepresentation license;
    private ValidationRepresentation validation;

    public ApplicationLicenseRepresentation getLicense()
    {
        return license;
    }

    public ValidationRepresentation getValidation()
    {
        return validation;
    }

    public static class ValidationRepresentation
    {
        private List<ErrorRepresentation> errors;

        public List<ErrorRepresentation> getErrors()
        {
            return errors;
        }
    }

    public static class ErrorRepresentation
    {
        private String message;

        public String getMessage()
        {
            return message;
        }
    }
}
