package ipc.sven.orchid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An Orchid's RTSP settings and environment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchidSettings {
    public Integer rtspPort;
    public String rtspProtocol;
    public String environment;
}
