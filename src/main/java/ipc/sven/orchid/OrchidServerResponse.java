package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * An Orchid's own server record; uuid is the Orchid's id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidServerResponse {
    public UUID uuid;
}
