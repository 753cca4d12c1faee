package ipc.sven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Start-up tasks run in order and stop at the first one that fails or throws. */
public class InitializerTest {

    private final List<String> ran = new ArrayList<>();

    private ITask task(String name, boolean result) {
        return () -> {
            ran.add(name);
            if (name.equals("throws")) {
                throw new IllegalStateException(name);
            }
            return result;
        };
    }

    @Test
    public void stopsAtFirstFailingTask() {
        Initializer initializer = new Initializer();
        assertFalse(initializer.initialize(new ITask[] {task("a", true), task("b", false), task("c", true)}));
        assertEquals(List.of("a", "b"), ran);
        ran.clear();
        assertFalse(initializer.initialize(new ITask[] {task("throws", true), task("c", true)}));
        assertEquals(List.of("throws"), ran);
        ran.clear();
        assertTrue(initializer.initialize(new ITask[] {task("a", true), task("b", true)}));
        assertEquals(List.of("a", "b"), ran);
    }
}
