/*
 * Maps ChatHistory objects to and from the `ChatHistory` SQLite table for DBFlow. It supplies the
 * create and insert SQL, binds model fields to ContentValues or statement placeholders, fills a
 * model from a cursor and builds the id condition used for existence checks. The full-row binders
 * write id first and then hand off to the insert binders for channel, uuid, time and json. Column
 * order must therefore stay the same across getCreationQuery, both insert queries, the binders and
 * ChatHistory$Table.getAllColumnProperties.
 */
package com.valdedex.gameon.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class ChatHistory$Adapter extends ModelAdapter<ChatHistory> {

  

  /**
   * The holder argument is not used; only the database definition is passed to the superclass.
   */
  public ChatHistory$Adapter(DatabaseHolder holder,
      DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  

  @Override
  public final Class<ChatHistory> getModelClass() {
    return ChatHistory.class;
  }

  @Override
  public final String getTableName() {
    return "`ChatHistory`";
  }

  /**
   * Writes the generated row id back into the model after an insert, narrowing the number to long.
   */
  @Override
  public final void updateAutoIncrement(ChatHistory model, Number id) {
    
      model.setId(id.longValue());
    
  }

  @Override
  public final Number getAutoIncrementingId(ChatHistory model) {
    
      return model.getId();
    
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    
      return "id";
    
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ChatHistory$Table.getAllColumnProperties();
  }

  /**
   * Leaves out id so SQLite assigns it through AUTOINCREMENT. Null strings become explicit SQL
   * NULLs, while time, a primitive, is always written.
   */
  @Override
  public final void bindToInsertValues(ContentValues contentValues, ChatHistory model) {

    
      if (model.getChannel() != null) {
        contentValues.put(ChatHistory$Table.channel.getCursorKey(), model.getChannel());
      } else {
        contentValues.putNull(ChatHistory$Table.channel.getCursorKey());
      }
    
      if (model.getUuid() != null) {
        contentValues.put(ChatHistory$Table.uuid.getCursorKey(), model.getUuid());
      } else {
        contentValues.putNull(ChatHistory$Table.uuid.getCursorKey());
      }
    
      contentValues.put(ChatHistory$Table.time.getCursorKey(), model.getTime());
    
      if (model.getJson() != null) {
        contentValues.put(ChatHistory$Table.json.getCursorKey(), model.getJson());
      } else {
        contentValues.putNull(ChatHistory$Table.json.getCursorKey());
      }
    
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, ChatHistory model) {
    // Puts id ahead of the other four columns for full-row writes.
    contentValues.put(ChatHistory$Table.id.getCursorKey(), model.getId());
    bindToInsertValues(contentValues, model);
  }

  /**
   * Placeholders are numbered from start + 1. With start 0 they match the four placeholders of
   * getInsertStatementQuery, from channel at 1 to json at 4.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ChatHistory model, int start) {
    
      if (model.getChannel() != null) {
        statement.bindString(start + 1, model.getChannel());
      } else {
        statement.bindNull(start + 1);
      }
    
      if (model.getUuid() != null) {
        statement.bindString(start + 2, model.getUuid());
      } else {
        statement.bindNull(start + 2);
      }
    
      statement.bindLong(start + 3, model.getTime());
    
      if (model.getJson() != null) {
        statement.bindString(start + 4, model.getJson());
      } else {
        statement.bindNull(start + 4);
      }
    
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, ChatHistory model) {
    // Id takes placeholder 1, and start 1 shifts the rest to 2 through 5, matching the five
    // columns of getCompiledStatementQuery.
    statement.bindLong(1, model.getId());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `ChatHistory`(`channel`,`uuid`,`time`,`json`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ChatHistory`(`id`,`channel`,`uuid`,`time`,`json`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // SQLite drops a second row with an existing uuid without raising an error. Rows with a NULL
    // uuid do not clash with each other under a UNIQUE constraint.
    return "CREATE TABLE IF NOT EXISTS `ChatHistory`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`channel` TEXT,`uuid` TEXT UNIQUE ON CONFLICT IGNORE,`time` INTEGER,`json` TEXT);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, ChatHistory model) {
    
        // A column absent from the cursor (index -1) or holding NULL resets the field to 0 or
        // null. A partial projection therefore still yields a model with default values.
        int indexid = cursor.getColumnIndex("id");
        if(indexid != -1 && !cursor.isNull(indexid)) {
          model.setId(cursor.getLong(indexid));
        } else {
          model.setId(0);
        }
      
        int indexchannel = cursor.getColumnIndex("channel");
        if(indexchannel != -1 && !cursor.isNull(indexchannel)) {
          model.setChannel(cursor.getString(indexchannel));
        } else {
          model.setChannel(null);
        }
      
        int indexuuid = cursor.getColumnIndex("uuid");
        if(indexuuid != -1 && !cursor.isNull(indexuuid)) {
          model.setUuid(cursor.getString(indexuuid));
        } else {
          model.setUuid(null);
        }
      
        int indextime = cursor.getColumnIndex("time");
        if(indextime != -1 && !cursor.isNull(indextime)) {
          model.setTime(cursor.getLong(indextime));
        } else {
          model.setTime(0);
        }
      
        int indexjson = cursor.getColumnIndex("json");
        if(indexjson != -1 && !cursor.isNull(indexjson)) {
          model.setJson(cursor.getString(indexjson));
        } else {
          model.setJson(null);
        }
      
  }

  @Override
  public final boolean exists(ChatHistory model, DatabaseWrapper wrapper) {
    // An id of 0 or less means the row was never stored, so the count query is skipped and the
    // result is false. Otherwise the result is true only if a row with that id is counted.
    return model.getId() > 0 && new Select(Method.count()).from(ChatHistory.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(ChatHistory model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(ChatHistory$Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final ChatHistory newInstance() {
    return new ChatHistory();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return ChatHistory$Table.getProperty(name);
  }
}
