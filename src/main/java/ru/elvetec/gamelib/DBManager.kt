/*
 * Provides an SQLite helper at schema version 1 whose create and upgrade callbacks both leave the
 * database unchanged.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBManager(context: Context?, dbName: String?) : SQLiteOpenHelper(context, dbName, null,
    DATABASE_VERSION
) {


    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on existing
         * databases.
         */
        private const val DATABASE_VERSION = 1
    }
}
