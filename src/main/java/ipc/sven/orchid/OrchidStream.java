/*
 * Deserialised stream entry: the configuration fields hold whatever Jackson builds for untyped
 * JSON, and unknown fields are dropped.
 */
package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One stream of an Orchid camera.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidStream {
    public int id;
    public String name;
    public String href;
    public Object configuration;
    public Object recordingConfiguration;
}
