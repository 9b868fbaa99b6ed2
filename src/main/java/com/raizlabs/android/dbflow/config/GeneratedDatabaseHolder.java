package com.raizlabs.android.dbflow.config;

import com.valdedex.gameon.model.ChatHistory$Adapter;
import com.valdedex.gameon.model.GameOnDatabase;

/**
 * The app's generated database list, which FlowManager.init loads by this name: GameOnDatabase
 * with its one table, ChatHistory.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {

    public GeneratedDatabaseHolder() {
        DatabaseDefinition gameOn = new DatabaseDefinition(GameOnDatabase.NAME, GameOnDatabase.VERSION);
        gameOn.addModelAdapter(new ChatHistory$Adapter(this, gameOn));
        putDatabase(GameOnDatabase.class, gameOn);
    }
}
