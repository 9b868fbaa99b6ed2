// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): the table and WHERE conditions of a query, and running it.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class From<T> {

    private final String columns;
    private final ModelAdapter<T> adapter;
    private final ConditionGroup conditions = ConditionGroup.clause();

    From(String columns, Class<T> table) {
        this.columns = columns;
        this.adapter = FlowManager.getModelAdapter(table);
    }

    /**
     * DBFlow returns a separate Where object here, but this stub adds the conditions to this From,
     * so repeated calls AND them all together.
     */
    public From<T> where(SQLCondition... conditions) {
        for (SQLCondition condition : conditions) {
            this.conditions.and(condition);
        }
        return this;
    }

    /** Every matching row, loaded into a new model. */
    public List<T> queryList() {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = query(adapter.getWritableDatabase(), columns)) {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        }
        return models;
    }

    /** The number of matching rows, whatever columns were selected. */
    public long count() {
        return count(adapter.getWritableDatabase());
    }

    public long count(DatabaseWrapper database) {
        try (Cursor cursor = query(database, "COUNT(*)")) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private Cursor query(DatabaseWrapper database, String select) {
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(adapter.getTableName());
        List<String> args = new ArrayList<>();
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ");
            conditions.appendTo(sql, args);
        }
        return database.rawQuery(sql.toString(), args.toArray(new String[0]));
    }
}
