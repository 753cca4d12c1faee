/*
 * Persists orchid rows in an SQLite database through jOOQ, running every statement on a connection
 * handed in by the caller. Each method builds its own DSL context on that one connection, so
 * transactions and closing stay with whoever owns it. Removing or updating exactly one row also
 * refreshes the process-wide white list registry: a removal drops the cached white list for that
 * id and an update rebuilds it, so later proxy checks see the change.
 */
package ipc.sven.orchid;

import ipc.sven.FusionDataException;
import ipc.sven.data.IJooqSpecification;
import ipc.sven.data.MultipleRecordsAffectedException;
import ipc.sven.data.NoRecordsAffectedException;
import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.db.tables.records.OrchidRecord;
import ipc.sven.orchid.proxy.OrchidProxyWhiteListRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.jooq.SQLDialect;
import org.jooq.UpdateSetMoreStep;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ipc.sven.db.tables.Orchid.ORCHID;
import static java.util.UUID.randomUUID;
import static org.jooq.impl.DSL.currentTimestamp;

public class OrchidRepository implements IOrchidRepository {
    final static Logger logger = LoggerFactory.getLogger(OrchidRepository.class);
    /**
     * Not owned here: no method closes it, and all statements share it.
     */
    private Connection _connection;

    public OrchidRepository(Connection connection) {
        _connection = connection;
    }

    @Override
    public UUID addOrchid(Orchid orchid) throws NoRecordsAffectedException {
        try {
            // An absent id is replaced by a random UUID, and both timestamps come from the
            // database's current timestamp rather than the object, so created and updated times
            // match on insert; the stored id is read back through RETURNING.
            OrchidRecord record = DSL.using(_connection, SQLDialect.SQLITE)
                    .insertInto(ORCHID)
                    .set(ORCHID.ID, orchid.getId() == null ? randomUUID() : orchid.getId())
                    .set(ORCHID.CREATEDBY, orchid.getCreatedby())
                    .set(ORCHID.CREATEDON, currentTimestamp())
                    .set(ORCHID.LASTUPDATEDBY, orchid.getLastupdatedby())
                    .set(ORCHID.LASTUPDATEDON, currentTimestamp())
                    .set(ORCHID.NAME, orchid.getName())
                    .set(ORCHID.URI, orchid.getUri())
                    .set(ORCHID.ISAVAILABLE, orchid.getIsavailable())
                    .set(ORCHID.VERSION, orchid.getVersion())
                    .set(ORCHID.LASTAVAILABLE, orchid.getLastavailable())
                    .set(ORCHID.LASTCHECKED, orchid.getLastchecked())
                    .set(ORCHID.SHAREDSECRET, orchid.getSharedsecret())
                    .set(ORCHID.FAILUREREASON, orchid.getFailurereason())
                    .set(ORCHID.RTSPPORT, orchid.getRtspport())
                    .set(ORCHID.RTSPPROTOCOL, orchid.getRtspprotocol())
                    .set(ORCHID.ENVIRONMENT, orchid.getEnvironment())
                    .set(ORCHID.TIMEOFFSET, orchid.getTimeoffset())
                    .returning(ORCHID.ID).fetchOne();
            UUID id = record.getId();
            // A null id in the returned record is reported as no row inserted.
            if (id == null)
                throw new NoRecordsAffectedException();
            return id;
        } catch (DataAccessException ex) {
            // jOOQ data errors are rethrown wrapped in the project's data exception, while the
            // no-records case above passes through as a checked exception.
            throw new FusionDataException(ex);
        }
    }

    @Override
    public Orchid getOrchid(UUID id) {
        try {
            // Looks up by primary key and maps the single row into the pojo; no matching row and
            // any exception both give null, so null covers either case.
            return DSL.using(_connection, SQLDialect.SQLITE).select()
                    .from(ORCHID)
                    .where(ORCHID.ID.equal(id))
                    .limit(0, 1)
                    .fetchOneInto(Orchid.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Orchid getOrchid(String name) {
        try {
            // Same as the lookup by id but matches on name; if several rows share a name the limit
            // keeps one, with no ordering to decide which.
            return DSL.using(_connection, SQLDialect.SQLITE).select()
                    .from(ORCHID)
                    .where(ORCHID.NAME.equal(name))
                    .limit(0, 1)
                    .fetchOneInto(Orchid.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void removeOrchid(Orchid orchid) throws SQLException, NoRecordsAffectedException, MultipleRecordsAffectedException {
        // Deletes by the orchid's id, so only getId of the argument is used.
        int affected = DSL.using(_connection, SQLDialect.SQLITE).deleteFrom(ORCHID)
                .where(ORCHID.ID.equal(orchid.getId())).execute();
        if (affected == 1) {
            // The cached white list is dropped only after exactly one row went away; zero rows
            // raises no-records and more than one raises multiple-records, in both cases after the
            // delete has already run.
            OrchidProxyWhiteListRegistry.getInstance().remove(orchid.getId().toString());
        } else if (affected <= 0) throw new NoRecordsAffectedException();
        else if (affected > 1) throw new MultipleRecordsAffectedException();
    }

    @Override
    public void updateOrchid(Orchid orchid) throws SQLException, NoRecordsAffectedException, MultipleRecordsAffectedException {
        // The last-updated fields are always set, with the time taken from the database.
        UpdateSetMoreStep step = DSL.using(_connection, SQLDialect.SQLITE).update(ORCHID)
                .set(ORCHID.LASTUPDATEDBY, orchid.getLastupdatedby())
                .set(ORCHID.LASTUPDATEDON, currentTimestamp());

        // Each of these columns is written only when the pojo holds a non-null value, so a partial
        // object leaves the other columns as they are and none of them can be set to null this
        // way.
        if (orchid.getSharedsecret() != null)
            step = step.set(ORCHID.SHAREDSECRET, orchid.getSharedsecret());
        if (orchid.getName() != null)
            step = step.set(ORCHID.NAME, orchid.getName());
        if (orchid.getUri() != null)
            step = step.set(ORCHID.URI, orchid.getUri());
        if (orchid.getIsavailable() != null)
            step = step.set(ORCHID.ISAVAILABLE, orchid.getIsavailable());
        if (orchid.getVersion() != null)
            step = step.set(ORCHID.VERSION, orchid.getVersion());
        if (orchid.getLastavailable() != null)
            step = step.set(ORCHID.LASTAVAILABLE, orchid.getLastavailable());
        if (orchid.getLastchecked() != null)
            step = step.set(ORCHID.LASTCHECKED, orchid.getLastchecked());
        if (orchid.getRtspport() != null)
            step = step.set(ORCHID.RTSPPORT, orchid.getRtspport());
        if (orchid.getRtspprotocol() != null)
            step = step.set(ORCHID.RTSPPROTOCOL, orchid.getRtspprotocol());
        if (orchid.getEnvironment() != null)
            step = step.set(ORCHID.ENVIRONMENT, orchid.getEnvironment());
        if (orchid.getTimeoffset() != null)
            step = step.set(ORCHID.TIMEOFFSET, orchid.getTimeoffset());
        // Failure reason is the exception to that rule: it is always written, so a null in the
        // pojo clears the stored reason.
        step = step.set(ORCHID.FAILUREREASON, orchid.getFailurereason());

        int affected;
        try {
            affected = step.where(ORCHID.ID.eq(orchid.getId())).execute();
        } catch (DataAccessException ex) {
            throw new FusionDataException(ex);
        }
        if (affected == 1) {
            // A single updated row triggers a rebuild of this orchid's white list, which reads the
            // orchid and asks it for its endpoints again; zero or several rows raise instead.
            OrchidProxyWhiteListRegistry.getInstance().update(orchid.getId().toString());
        } else if (affected == 0) throw new NoRecordsAffectedException();
        else if (affected > 1) throw new MultipleRecordsAffectedException();
    }

    @Override
    public List<Orchid> query(int amount, int offset) {
        // limit(offset, amount) skips offset rows and returns up to amount, so amount 10 with
        // offset 20 yields rows 21 to 30 in whatever order SQLite returns them.
        return DSL.using(_connection, SQLDialect.SQLITE).select()
                .from(ORCHID).limit(offset, amount).fetchInto(Orchid.class);
    }

    @Override
    public List<Orchid> query(int amount, int offset, IJooqSpecification specification) {
        // Same paging as above, applied after the specification's condition filters the rows.
        return DSL.using(_connection, SQLDialect.SQLITE).select()
                .from(ORCHID)
                .where(specification.toCondition())
                .limit(offset, amount)
                .fetchInto(Orchid.class);
    }
}
