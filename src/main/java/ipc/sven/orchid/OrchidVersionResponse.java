/*
 * Deserialised version answer; any other field in the JSON is ignored.
 */
package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The Orchid's version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidVersionResponse {
    public String version;
}
