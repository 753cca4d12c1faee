/*
 * Runs OrchidPuller.pull against localhost port 1. Its collaborators are properties parsed from an
 * in-memory string, an OrchidApi subclass that counts time requests, and a repository proxy that
 * records every call. The shared pull helper asserts the outcome common to both failures. Each
 * test then checks the failure reason and how far pull got before failing.
 */
package ipc.sven.orchid;

import static org.junit.Assert.*;

import ipc.sven.camera.ICameraRepository;
import ipc.sven.db.tables.pojos.Orchid;
import ipc.sven.utility.ConfigProvider;
import ipc.sven.utility.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** A failed pull marks the server unavailable and drops all its cached cameras. */
public class OrchidPullerTest {

    /**
     * Each entry is the method name followed by the call's first two arguments. The proxy reads
     * args[0] and args[1] unconditionally.
     */
    private final List<List<Object>> calls = new ArrayList<>();
    private int timeRequests;

    private Orchid pull(String config) {
        Orchid orchid = new Orchid();
        orchid.setId(UUID.randomUUID());
        orchid.setUri("http://localhost:1");
        orchid.setIsavailable(1);
        PropertiesProvider properties = new PropertiesProvider(new ConfigProvider() {
            @Override
            public InputStream getConfigStream() {
                return new ByteArrayInputStream(config.getBytes());
            }
        });
        OrchidApi api = new OrchidApi() {
            @Override
            public Date getTime(Orchid target) {
                // Only counts; the real request still goes out, so the counter shows whether pull
                // reached the time query.
                timeRequests++;
                return super.getTime(target);
            }
        };
        ICameraRepository cameras = (ICameraRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICameraRepository.class}, (proxy, method, args) -> {
                    calls.add(List.of(method.getName(), args[0], args[1]));
                    return null;
                });
        new OrchidPuller(api, null, cameras, properties).pull(orchid);
        assertEquals(Integer.valueOf(0), orchid.getIsavailable());
        // Exactly one repository call is expected: removeUnused with this server's id and an empty
        // list, so no cached camera is kept.
        assertEquals(List.of(List.of("removeUnused", orchid.getId(), List.of())), calls);
        return orchid;
    }

    @Test
    public void unreachableServerIsMarkedUnavailable() {
        Orchid orchid = pull("listening.protocol=http");
        assertFalse(orchid.getFailurereason().isEmpty());
        assertEquals(1, timeRequests);
    }

    @Test
    public void plainHttpServerIsRefusedUnderHttps() {
        Orchid orchid = pull("listening.protocol=https");
        assertTrue(orchid.getFailurereason(), orchid.getFailurereason().contains("HTTPS"));
        // Zero time requests means the plain http URI was refused under https before any request
        // was made.
        assertEquals(0, timeRequests);
    }
}
