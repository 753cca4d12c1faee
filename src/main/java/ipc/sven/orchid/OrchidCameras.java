package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The cameras of an Orchid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidCameras {
    public List<OrchidCamera> cameras;
}
