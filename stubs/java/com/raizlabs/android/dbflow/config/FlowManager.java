// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): the registry of the app's databases and tables.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class FlowManager {

    private static final String HOLDER_CLASS = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static Context sContext;
    private static DatabaseHolder sHolder;

    private FlowManager() {
    }

    /** Loads the app's generated database definitions; the databases open on first use. */
    public static void init(Context context) {
        sContext = context;
        try {
            sHolder = (DatabaseHolder) Class.forName(HOLDER_CLASS).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + HOLDER_CLASS, e);
        }
    }

    static Context getContext() {
        // This returns null before init, whereas DBFlow's getContext throws IllegalStateException
        // when it has not been initialised.
        return sContext;
    }

    public static DatabaseDefinition getDatabase(Class<?> databaseClass) {
        DatabaseDefinition database = holder().databases.get(databaseClass);
        if (database == null) {
            throw new IllegalArgumentException("No database " + databaseClass.getName());
        }
        return database;
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        for (DatabaseDefinition database : holder().databases.values()) {
            ModelAdapter<T> adapter = database.getModelAdapter(table);
            if (adapter != null) {
                return adapter;
            }
        }
        throw new IllegalArgumentException("No table " + table.getName());
    }

    private static DatabaseHolder holder() {
        if (sHolder == null) {
            throw new IllegalStateException("FlowManager.init(Context) was not called");
        }
        return sHolder;
    }
}
