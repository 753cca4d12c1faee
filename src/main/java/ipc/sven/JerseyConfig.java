/*
 * Configures the Jersey application that the Jersey servlet loads by class name. It sets request
 * tracing from the properties and registers the REST resources, an exception mapper, a JSON
 * provider, and the response and authorization filters.
 */
package ipc.sven;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import ipc.sven.endpoints.AboutResource;
import ipc.sven.endpoints.CameraResource;
import ipc.sven.endpoints.OrchidProxyWhiteListResource;
import ipc.sven.endpoints.OrchidResource;
import ipc.sven.endpoints.PingResource;
import ipc.sven.endpoints.TokenResource;
import ipc.sven.endpoints.UserResource;
import ipc.sven.utility.AppExceptionMapper;
import ipc.sven.utility.AuthorizationFilter;
import ipc.sven.utility.CORSResponseFilter;
import ipc.sven.utility.NoCacheResponseFilter;
import ipc.sven.utility.PropertiesProvider;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * JerseyConfig extends ResourceConfig and is used to register JAX-RS resources as well as adding features like
 * filters and exception mappers.
 *
 * @see ResourceConfig
 */
class JerseyConfig extends ResourceConfig {

    /**
     * Constructor. Registers all JAX-RS resources, filters and exception mappers.
     */
    public JerseyConfig() {
        // Tracing type and threshold come from the PropertiesProvider singleton, so they are fixed
        // when Jersey builds this configuration.
        this.property("jersey.config.server.tracing.type",
                PropertiesProvider.getInstance().getJerseyTracingType());
        this.property("jersey.config.server.tracing.threshold",
                PropertiesProvider.getInstance().getJerseyTracingThreshold());

        // Endpoints
        this.register(PingResource.class);
        this.register(UserResource.class);
        this.register(OrchidResource.class);
        this.register(CameraResource.class);
        this.register(TokenResource.class);
        this.register(OrchidProxyWhiteListResource.class);
        this.register(AboutResource.class);

        // Exceptions Handlers
        this.register(AppExceptionMapper.class);

        // Jackson Serialization/Deserialization
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are ignored instead of failing deserialization, so clients may send
        // properties that the target classes lack.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
        provider.setMapper(mapper);
        // Registered as an instance, so Jersey uses this provider together with the mapper
        // configured above.
        this.register(provider);

        // Security Features
        this.register(CORSResponseFilter.class);
        // Filters are registered by class, so Jersey creates and manages their instances.
        this.register(NoCacheResponseFilter.class);
        this.register(AuthorizationFilter.class);
    }
}
