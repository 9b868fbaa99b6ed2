// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): a WHERE term that writes SQL with ? placeholders.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLCondition {

    /** Appends this term to sql and its values, in order, to args. */
    void appendTo(StringBuilder sql, List<String> args);
}
