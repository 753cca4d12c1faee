package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One camera of an Orchid. configuration and capabilities are JSON objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidCamera {
    public int id;
    public String name;
    public String driver;
    public Object configuration;
    public Object capabilities;
    public OrchidStream primaryStream;
    public List<OrchidStream> streams;
}
