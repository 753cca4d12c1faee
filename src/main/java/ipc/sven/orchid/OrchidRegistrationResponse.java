package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * The Orchid's answer to a registration: its id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidRegistrationResponse {
    public UUID orchid;
}
