/*
 * Reads and writes rows of the USER table through jOOQ in the SQLite dialect, building a new DSL
 * context over the one connection it was given for each call. Lookups come back as User pojos and
 * the listing is ordered by user name. Inserts get an id made here, and jOOQ data-access failures
 * on insert and update reach callers as FusionDataException.
 */
package ipc.sven.user;

import ipc.sven.FusionDataException;
import ipc.sven.data.NoRecordsAffectedException;
import ipc.sven.db.tables.pojos.User;

import java.sql.Connection;
import java.util.List;
import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;

import static ipc.sven.db.tables.User.USER;

/**
 * SQLite-backed store for user rows, on the single connection it is given.
 */
public class UserRepository implements IUserRepository {

    private Connection _connection;

    public UserRepository(Connection connection) {
        _connection = connection;
    }

    /**
     * Wraps the stored connection on each call; nothing here opens or closes it, so its lifetime
     * belongs to whoever passed it in.
     */
    private DSLContext dsl() {
        return DSL.using(_connection, SQLDialect.SQLITE);
    }

    @Override
    public User getUser(String userName) {
        // fetchOneInto gives null when no row has this name and throws if more than one does.
        return dsl().selectFrom(USER).where(USER.USERNAME.equal(userName)).fetchOneInto(User.class);
    }

    @Override
    public User getUser(UUID id) {
        return dsl().selectFrom(USER).where(USER.ID.equal(id)).fetchOneInto(User.class);
    }

    @Override
    public List<User> query() {
        return dsl().selectFrom(USER).orderBy(USER.USERNAME).fetchInto(User.class);
    }

    @Override
    public UUID addUser(User user) {
        // The id is made here, so any id already on the passed user is ignored; it is returned
        // only once the insert has run without error.
        UUID id = UUID.randomUUID();
        try {
            dsl().insertInto(USER)
                    .set(USER.ID, id)
                    .set(USER.USERNAME, user.getUsername())
                    .set(USER.PASSWORD, user.getPassword())
                    .set(USER.SALT, user.getSalt())
                    .set(USER.ROLE, user.getRole())
                    .execute();
        } catch (DataAccessException ex) {
            throw new FusionDataException(ex);
        }
        return id;
    }

    /**
     * Writes the password, salt and role; the user name stays.
     */
    @Override
    public void updateUser(User user) {
        try {
            // If no row has the user's id, nothing is updated and no error is raised.
            dsl().update(USER)
                    .set(USER.PASSWORD, user.getPassword())
                    .set(USER.SALT, user.getSalt())
                    .set(USER.ROLE, user.getRole())
                    .where(USER.ID.equal(user.getId()))
                    .execute();
        } catch (DataAccessException ex) {
            throw new FusionDataException(ex);
        }
    }

    @Override
    public void removeUser(UUID id) throws NoRecordsAffectedException {
        // The delete count shows whether the id existed: zero rows becomes
        // NoRecordsAffectedException. Database errors from this call are not wrapped, unlike in
        // addUser and updateUser.
        if (dsl().deleteFrom(USER).where(USER.ID.equal(id)).execute() == 0) {
            throw new NoRecordsAffectedException();
        }
    }
}
