/*
 * Stand-in for the device's MediaStore provider (authority "media"), which the device holds and
 * Robolectric does not: rows in SQLite, each image a real file under external storage. Only what
 * the app asks: insert into the images table, reading and writing a row's file through its Uri,
 * queries of the table and of one row, and delete by DATA. Tests and the launcher register it with
 * Robolectric.setupContentProvider; the app never does.
 */
package media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var database: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        database = object : SQLiteOpenHelper(context, "media.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                        "title TEXT, mime_type TEXT, relative_path TEXT, _data TEXT, datetaken INTEGER)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val name = row.getAsString(MediaColumns.DISPLAY_NAME)
        val folder = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaColumns.RELATIVE_PATH))
        folder.mkdirs()
        // A name already in use gives the same path, so two rows share one file, where MediaStore
        // gives the new item a name of its own.
        row.put(MediaColumns.DATA, File(folder, name).absolutePath)
        row.put(MediaColumns.TITLE, name.substringBeforeLast('.'))
        row.put(MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        return ContentUris.withAppendedId(uri, database.writableDatabase.insert("files", null, row))
    }

    /** A Uri ending in a row id asks for that row, any other for the table. */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
            ?: return database.readableDatabase.query("files", projection, selection, selectionArgs, null, null, sortOrder)
        return database.readableDatabase.query("files", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(MediaColumns.DATA), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** Removes the matching rows and their files. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        query(uri, arrayOf(MediaColumns.DATA), selection, selectionArgs, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return database.writableDatabase.delete("files", selection, selectionArgs)
    }

    /**
     * Changes nothing and reports no rows, where MediaStore updates the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Null for every Uri, where MediaStore gives the MIME type of an item's row.
     */
    override fun getType(uri: Uri): String? = null
}
