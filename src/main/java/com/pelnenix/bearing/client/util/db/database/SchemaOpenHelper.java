/*
 * Opens a named SQLite database at version 1 and, when the file is first created, runs each given
 * CREATE statement in the order given.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one SQLite database and creates its schema from the given statements.
 */
public class SchemaOpenHelper extends SQLiteOpenHelper {

    private final String[] createStatements;

    public SchemaOpenHelper(Context context, String name, String... createStatements) {
        super(context, name, null, 1);
        this.createStatements = createStatements;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is new, so statements added later are not
        // applied to a file that already exists.
        for (String statement : createStatements) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
