package com.atlassian.upm.test;

import com.atlassian.upm.osgi.rest.representations.BundleSummaryRepresentation;
import com.atlassian.upm.osgi.rest.representations.CollectionRepresentation;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Talks to the host's REST API as one user, with basic authentication.
 */
public class RestTester
{
    private static final String UPM_REST = "/rest/plugins/1.0/";

    private final Client client;

    public RestTester(TestUser user)
    {
        ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(JsonMethod.FIELD, Visibility.ANY);
        ClientConfig config = new DefaultClientConfig();
        config.getSingletons().add(new JacksonJsonProvider(mapper));
        client = Client.create(config);
        TestUser.Credentials credentials = user.getCredentials().get();
        client.addFilter(new HTTPBasicAuthFilter(credentials.username, credentials.password));
    }

    public CollectionRepresentation<BundleSummaryRepresentation> getBundles()
    {
        return upm("bundles").get(new GenericType<CollectionRepresentation<BundleSummaryRepresentation>>() {});
    }

    public BundleSummaryRepresentation getBundle(long id)
    {
        return upm("bundles/" + id).get(BundleSummaryRepresentation.class);
    }

    private WebResource.Builder upm(String path)
    {
        return client.resource(ApplicationPropertiesImpl.getStandardApplicationProperties().getBaseUrl() + UPM_REST + path)
            .accept(MediaType.APPLICATION_JSON_TYPE);
    }
}
