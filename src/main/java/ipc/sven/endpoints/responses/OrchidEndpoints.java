/*
 * Holds an Orchid's endpoint listing, an href plus its routes, which OrchidApi.getEndpoints
 * deserializes from the endpoints service.
 */
package ipc.sven.endpoints.responses;

import java.util.List;

public class OrchidEndpoints {

    public String href;
    public String getHref() { return href; }
    public void setHref(String value) { this.href = value; }

    public List<OrchidRoute> routes;
    public List<OrchidRoute> getRoutes() { return routes; }
    public void setRoutes(List<OrchidRoute> value) { this.routes = value; }
}
