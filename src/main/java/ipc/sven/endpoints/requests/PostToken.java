package ipc.sven.endpoints.requests;

/**
 * Request body of a sign-in.
 */
public class PostToken {
    public String userName;

    public String password;
}
