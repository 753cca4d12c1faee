package ipc.sven.orchid;

import java.util.UUID;

/**
 * What this server sends an Orchid to register as a trusted issuer.
 */
public class OrchidRegistrationRequest {
    public UUID id;
    public OrchidRegistrationKey key;
    public String description;
    public String uri;
    public String access_token;
}
