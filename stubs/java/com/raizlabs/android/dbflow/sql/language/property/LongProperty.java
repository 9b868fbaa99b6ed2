// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): a long column.
package com.raizlabs.android.dbflow.sql.language.property;

public class LongProperty extends Property<Long> {

    public LongProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }
}
