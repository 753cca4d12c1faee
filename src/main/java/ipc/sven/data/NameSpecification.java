package ipc.sven.data;

import org.jooq.Condition;
import org.jooq.Field;

/**
 * Keeps the rows whose name field contains the given text, ignoring case.
 */
public class NameSpecification implements IJooqSpecification {

    private Field<String> _field;
    private String _name;

    public NameSpecification(Field<String> field, String name) {
        _field = field;
        _name = name;
    }

    @Override
    public Condition toCondition() {
        return _field.containsIgnoreCase(_name);
    }
}
