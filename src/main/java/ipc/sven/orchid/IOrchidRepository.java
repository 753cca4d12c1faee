/*
 * Persistence contract for Orchid device records. Adding a record returns its new UUID, and
 * lookups go by id or by name. Remove and update report zero or several affected rows through
 * checked exceptions, and query pages through records with an optional jOOQ specification.
 */
package ipc.sven.orchid;

import ipc.sven.data.IJooqSpecification;
import ipc.sven.data.MultipleRecordsAffectedException;
import ipc.sven.data.NoRecordsAffectedException;
import ipc.sven.db.tables.pojos.Orchid;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public interface IOrchidRepository {

    UUID addOrchid(Orchid value) throws NoRecordsAffectedException;

    Orchid getOrchid(UUID orchidId);
    Orchid getOrchid(String name);

    void removeOrchid(Orchid orchid) throws SQLException, NoRecordsAffectedException, MultipleRecordsAffectedException;
    void updateOrchid(Orchid orchid) throws SQLException, NoRecordsAffectedException, MultipleRecordsAffectedException;

    List<Orchid> query(int pageSize, int pageNumber);
    List<Orchid> query(int pageSize, int pageNumber, IJooqSpecification specification);
}
