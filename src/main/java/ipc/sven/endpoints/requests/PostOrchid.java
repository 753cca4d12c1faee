package ipc.sven.endpoints.requests;

/**
 * Request body that registers an Orchid, or changes its name or URI. The user name and password
 * are the Orchid's own; they are not stored.
 */
public class PostOrchid {
    public String name;

    public String uri;

    public String userName;

    public String password;

    public String description;
}
