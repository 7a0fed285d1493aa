/*
 * Builds game.db with seven tables, each starting with an autoincrement _id and a required, unique
 * oid before its own columns. getWritableDatabase opens the file through SchemaOpenHelper and
 * wraps it in an SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SchemaOpenHelper;

/**
 * The game database: one table for each table of GameContentProvider.
 */
public class GameDatabaseHelper {

    /**
     * The trailing comma and space let each statement append its own columns and closing
     * parenthesis.
     */
    private static final String KEYS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT NOT NULL UNIQUE, ";

    private final SchemaOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SchemaOpenHelper(context, "game.db",
                "CREATE TABLE achievements" + KEYS + "name TEXT, description TEXT, points INTEGER)",
                "CREATE TABLE categories" + KEYS + "name TEXT)",
                "CREATE TABLE game_info" + KEYS + "name TEXT, description TEXT)",
                "CREATE TABLE rule_actions" + KEYS + "name TEXT, points INTEGER)",
                "CREATE TABLE player_progress" + KEYS + "achievement_oid TEXT, progress INTEGER)",
                "CREATE TABLE player" + KEYS + "name TEXT, points INTEGER)",
                "CREATE TABLE player_actions" + KEYS + "rule_action_oid TEXT)");
    }

    /**
     * Each call returns a new holder around the helper's writable database.
     */
    public SQLiteDatabaseHolder getWritableDatabase() {
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
