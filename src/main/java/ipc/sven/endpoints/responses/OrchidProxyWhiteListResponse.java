/*
 * Response body pairing an Orchid id, held as a string, with its whitelisted routes.
 */
package ipc.sven.endpoints.responses;

import java.util.List;

public class OrchidProxyWhiteListResponse {

    public String orchidId;

    public List<OrchidRoute> routes;
}
