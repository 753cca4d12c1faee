package ipc.sven.orchid;

/**
 * The shared key, as a JSON web key: its type and its base64url value.
 */
public class OrchidRegistrationKey {
    public String kty;
    public String k;

    public OrchidRegistrationKey() {
    }

    public OrchidRegistrationKey(String kty, String k) {
        this.kty = kty;
        this.k = k;
    }
}
