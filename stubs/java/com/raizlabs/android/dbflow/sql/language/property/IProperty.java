// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): something that can be selected.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {

    /** The SQL text of this column or expression. */
    String getQuery();
}
