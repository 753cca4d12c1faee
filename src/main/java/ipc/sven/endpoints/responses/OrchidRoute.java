/*
 * A method-and-path pair with value equality, so routes can be compared, and used as keys in
 * hash-based sets and maps, by their content.
 */
package ipc.sven.endpoints.responses;

import java.util.Objects;

/**
 * One HTTP method and path on an Orchid. Two routes are equal when both are.
 */
public class OrchidRoute {

    public String method;
    public String getMethod() { return method; }
    public void setMethod(String value) { this.method = value; }

    public String path;
    public String getPath() { return path; }
    public void setPath(String value) { this.path = value; }

    public OrchidRoute() {
    }

    public OrchidRoute(String method, String path) {
        this.method = method;
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OrchidRoute))
            return false;
        OrchidRoute route = (OrchidRoute) other;
        // Objects.equals lets either field be null; two routes whose fields are both null are
        // equal.
        return Objects.equals(method, route.method) && Objects.equals(path, route.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal routes share a hash code.
        return Objects.hash(method, path);
    }
}
