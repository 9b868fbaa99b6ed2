// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): base of the generated holder that lists the databases.
package com.raizlabs.android.dbflow.config;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHolder {

    final Map<Class<?>, DatabaseDefinition> databases = new HashMap<>();

    protected void putDatabase(Class<?> databaseClass, DatabaseDefinition database) {
        databases.put(databaseClass, database);
    }
}
