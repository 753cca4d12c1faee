package ipc.sven.data;

import org.jooq.Condition;

/**
 * A filter that a repository's query turns into its WHERE condition.
 */
public interface IJooqSpecification {

    Condition toCondition();
}
