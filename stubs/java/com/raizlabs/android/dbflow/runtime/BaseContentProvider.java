// Stand-in for DBFlow 3 (com.raizlabs.android.dbflow): holds the column-name lookup type that generated tables expose.
package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public abstract class BaseContentProvider {

    public interface PropertyConverter {
        IProperty fromName(String name);
    }
}
