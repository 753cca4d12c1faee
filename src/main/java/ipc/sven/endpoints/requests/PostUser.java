package ipc.sven.endpoints.requests;

/**
 * Request body that adds a user, or changes one's password or role (a null field is left as it
 * is).
 */
public class PostUser {
    public String userName;

    public String password;

    public String role;
}
