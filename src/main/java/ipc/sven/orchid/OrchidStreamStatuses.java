package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The states of an Orchid's streams.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidStreamStatuses {
    public List<OrchidStreamStatus> streams;
}
