// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): an index declared by a generated table; nothing in
// the app creates or queries one, so it only takes the declaration.
package com.raizlabs.android.dbflow.sql.language.property;

public class IndexProperty<T> {

    public IndexProperty(String indexName, boolean unique, Class<T> table, IProperty... properties) {
    }
}
