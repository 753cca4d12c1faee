/*
 * Request body pairing an Orchid id with the routes to whitelist for its proxy.
 */
package ipc.sven.endpoints.requests;

import ipc.sven.endpoints.responses.OrchidRoute;

import java.util.List;
import java.util.UUID;

public class PostOrchidProxyWhiteList {
    public UUID orchidId;

    public List<OrchidRoute> routes;
}
