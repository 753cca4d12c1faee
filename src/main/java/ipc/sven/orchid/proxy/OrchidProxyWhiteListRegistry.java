/*
 * Keeps one white list per orchid id for the process and builds missing ones on demand. A list is
 * built from the orchid's own endpoint description, falling back to the bundled default and then
 * to an empty list, so a lookup that may create always returns a list. The repository calls update
 * after changing an orchid and remove after deleting one, and the proxy reads through get.
 */
package ipc.sven.orchid.proxy;

import ipc.sven.data.ConnectionManager;
import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.endpoints.responses.OrchidEndpoints;
import ipc.sven.orchid.OrchidApi;
import ipc.sven.orchid.OrchidRepository;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide cache of white lists keyed by orchid id string. Reads, writes and snapshots lock
 * on the map.
 */
public class OrchidProxyWhiteListRegistry {
    final static Logger logger = LoggerFactory.getLogger(OrchidProxyWhiteListRegistry.class);

    private static volatile OrchidProxyWhiteListRegistry instance = null;

    private OrchidProxyWhiteListRegistry() {
    }

    public static OrchidProxyWhiteListRegistry getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (OrchidProxyWhiteListRegistry.class) {
                if (instance == null) {
                    instance = new OrchidProxyWhiteListRegistry();
                }
            }
        }
        return instance;
    }

    private final Map<String, OrchidProxyWhiteList> whiteListMap = new HashMap<>();

    public OrchidProxyWhiteList get(String orchidId) {
        return get(orchidId, true);
    }

    /**
     * Passing false returns null for an unknown id instead of building one.
     */
    public OrchidProxyWhiteList get(String orchidId, boolean createIfNecessary) {
        OrchidProxyWhiteList orchidProxyWhiteList;
        synchronized (whiteListMap) {
            orchidProxyWhiteList = whiteListMap.get(orchidId);
        }
        if (orchidProxyWhiteList == null && createIfNecessary) {
            // build the white list outside the synchronized block ...
            OrchidProxyWhiteList newOrchidProxyWhiteList = createWhiteList(orchidId);
            synchronized (whiteListMap) {
                // ... just in case another thread beat us to it.
                orchidProxyWhiteList = whiteListMap.get(orchidId);
                if (orchidProxyWhiteList == null) {
                    orchidProxyWhiteList = newOrchidProxyWhiteList;
                    whiteListMap.put(orchidId, orchidProxyWhiteList);
                }
            }
        }
        return orchidProxyWhiteList;
    }

    public Collection<OrchidProxyWhiteList> getAll() {
        Collection<OrchidProxyWhiteList> orchidProxyWhiteLists;
        // Returns copies, so callers can iterate while the map changes.
        synchronized (whiteListMap) {
            orchidProxyWhiteLists = new ArrayList<>();
            orchidProxyWhiteLists.addAll(whiteListMap.values());
        }
        return orchidProxyWhiteLists;
    }

    public Collection<String> getIds() {
        List<String> whiteListIds;
        synchronized (whiteListMap) {
            whiteListIds = new ArrayList<>(whiteListMap.size());
            whiteListIds.addAll(whiteListMap.keySet());
        }
        return whiteListIds;
    }

    public OrchidProxyWhiteList add(OrchidProxyWhiteList orchidProxyWhiteList) {
        OrchidProxyWhiteList list;
        synchronized (whiteListMap) {
            // Replaces any list already stored under the same id and returns that previous list,
            // or null.
            list = whiteListMap.put(orchidProxyWhiteList.getOrchidId(), orchidProxyWhiteList);
        }
        return list;
    }

    public OrchidProxyWhiteList update(String orchidId) {
        // create the new white list
        OrchidProxyWhiteList orchidProxyWhiteList = createWhiteList(orchidId);
        // add it to the registry - note, any old white list will be removed here.
        return add(orchidProxyWhiteList);
    }

    public OrchidProxyWhiteList remove(String orchidId) {
        OrchidProxyWhiteList list;
        synchronized (whiteListMap) {
            list = whiteListMap.remove(orchidId);
        }
        return list;
    }

    public Collection<String> clear() {
        Collection<String> whiteListIds;
        synchronized (whiteListMap) {
            // getIds takes the same lock again, which Java allows for the thread already holding
            // it, so the ids returned are exactly those cleared.
            whiteListIds = getIds();
            whiteListMap.clear();
        }
        return whiteListIds;
    }

    private OrchidProxyWhiteList createWhiteList(String orchidId) {
        OrchidProxyWhiteList orchidProxyWhiteList;
        try {
            // A string that is not a UUID throws here and goes straight to the default list.
            UUID orchidUuid = UUID.fromString(orchidId);
            Orchid orchid;
            try (Connection connection = new ConnectionManager().getConnection()) {
                OrchidRepository orchidRepository = new OrchidRepository(connection);
                orchid = orchidRepository.getOrchid(orchidUuid);
            }
            OrchidApi orchidApi = new OrchidApi();
            OrchidEndpoints orchidEndpoints = orchidApi.getEndpoints(orchid);
            orchidProxyWhiteList = new OrchidProxyWhiteList(orchidId,
                    OrchidProxyWhiteList.Type.NON_DEFAULT, orchidEndpoints.getRoutes());
        } catch (Exception e) {
            // Any exception while reading the orchid or its endpoints falls back to the default
            // list; if even that cannot load, an empty list is used, which rejects every route.
            logger.debug("failed to create white list from orchid endpoint, trying default, orchidId: " + orchidId, e);
            try {
                orchidProxyWhiteList = OrchidProxyWhiteList.createDefault(orchidId);
                logger.debug("default white list created for orchidId: " + orchidId);
            } catch (OrchidProxyWhiteListException e1) {
                logger.error("failed to create default white list for orchidId: " + orchidId, e1);
                orchidProxyWhiteList = new OrchidProxyWhiteList(orchidId);
                logger.debug("empty white list created for orchidId: " + orchidId);
            }
        }
        return orchidProxyWhiteList;
    }
}
