package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The state of one stream, by stream id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidStreamStatus {
    public int id;
    public String streamState;
}
