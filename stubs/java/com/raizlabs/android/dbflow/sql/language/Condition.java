// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): column = value, with the value bound as a parameter.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class Condition implements SQLCondition {

    private final String column;
    private final Object value;

    public Condition(String column, Object value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public void appendTo(StringBuilder sql, List<String> args) {
        sql.append(column).append("=?");
        args.add(String.valueOf(value));
    }
}
