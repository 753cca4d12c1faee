/*
 * Declares the user store: look up one user by name or by id, list all users, and add, update or
 * remove a user.
 */
package ipc.sven.user;

import ipc.sven.data.NoRecordsAffectedException;
import ipc.sven.db.tables.pojos.User;

import java.util.List;
import java.util.UUID;

public interface IUserRepository {

    User getUser(String userName);
    User getUser(UUID id);
    List<User> query();

    UUID addUser(User user);
    void updateUser(User user);
    void removeUser(UUID id) throws NoRecordsAffectedException;
}
