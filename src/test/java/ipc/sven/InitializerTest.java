/*
 * Builds tasks that record their name in a shared list and then return a fixed result or throw. It
 * runs them through Initializer and compares the recorded names with the prefix expected to have
 * run.
 */
package ipc.sven;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Start-up tasks run in order and stop at the first one that fails or throws. */
public class InitializerTest {

    private final List<String> ran = new ArrayList<>();

    private ITask task(String name, boolean result) {
        return () -> {
            ran.add(name);
            // The task named "throws" is recorded before it raises, so the second case proves that
            // an exception counts as failure and stops the remaining tasks.
            if (name.equals("throws")) {
                throw new IllegalStateException(name);
            }
            return result;
        };
    }

    private List<String> run(boolean expected, ITask... tasks) {
        ran.clear();
        assertEquals(expected, new Initializer().initialize(tasks));
        return ran;
    }

    @Test
    public void stopsAtFirstFailingTask() {
        assertEquals(List.of("a", "b"), run(false, task("a", true), task("b", false), task("c", true)));
        assertEquals(List.of("throws"), run(false, task("throws", true), task("c", true)));
        assertEquals(List.of("a", "b"), run(true, task("a", true), task("b", true)));
    }
}
