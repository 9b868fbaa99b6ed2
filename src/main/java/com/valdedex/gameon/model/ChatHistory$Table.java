/*
 * Declares the typed column properties and the two indexes of the ChatHistory table, and resolves
 * a column name to its property. The adapter and the content-provider converter both look up
 * columns through getProperty.
 */
package com.valdedex.gameon.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class ChatHistory$Table {

  /**
   * Lets a content provider turn a column name into a property by delegating to getProperty, so
   * unknown names throw there too.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
                    @Override
                    public IProperty fromName(String name) {
                        return ChatHistory$Table.getProperty(name);
                    }
                };

  public static final LongProperty id = new LongProperty(ChatHistory.class, "id");

  public static final Property<String> channel = new Property<String>(ChatHistory.class, "channel");

  public static final Property<String> uuid = new Property<String>(ChatHistory.class, "uuid");

  public static final LongProperty time = new LongProperty(ChatHistory.class, "time");

  public static final Property<String> json = new Property<String>(ChatHistory.class, "json");

  /**
   * Index on channel, serving the per-channel queries in ChatHistory. The false flag marks it
   * non-unique, as it also does for the time index below.
   */
  public static final IndexProperty<ChatHistory> index_channelIndex = new IndexProperty<ChatHistory>("channelIndex", false, ChatHistory.class
  ,channel);

  public static final IndexProperty<ChatHistory> index_timeIndex = new IndexProperty<ChatHistory>("timeIndex", false, ChatHistory.class
  ,time);

  public static final IProperty[] getAllColumnProperties() {
    // The order matches the column order of the table's creation query.
    return new IProperty[]{id,channel,uuid,time,json};
  }

  public static BaseProperty getProperty(String columnName) {
    // Quoting first lets both id and `id` reach the same case. Any other name, including another
    // table's column, throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`" : {
      return id;
      }
      case "`channel`" : {
      return channel;
      }
      case "`uuid`" : {
      return uuid;
      }
      case "`time`" : {
      return time;
      }
      case "`json`" : {
      return json;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
