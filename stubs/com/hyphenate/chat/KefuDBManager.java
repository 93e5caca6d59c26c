// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's local message store: one SQLite database per user name, exactly as spelled. */
public class KefuDBManager {

    public static class EMChatDBOpenHelper extends SQLiteOpenHelper {

        public EMChatDBOpenHelper(Context context, String userName) {
            super(context, userName + ".db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE chat (msgid TEXT PRIMARY KEY, msgtime INTEGER, msgdir INTEGER,"
                    + " isacked INTEGER, isdelivered INTEGER, islistened INTEGER, status INTEGER,"
                    + " participant TEXT, msgbody TEXT, msgtype INTEGER, groupname TEXT, recalled INTEGER,"
                    + " extMsgId TEXT, immsgid TEXT)");
            db.execSQL("CREATE TABLE cmdMessages (msgid TEXT PRIMARY KEY, actionname TEXT, msgfrom TEXT,"
                    + " msgto TEXT, ext TEXT, timestamp INTEGER)");
            db.execSQL("CREATE TABLE conversation_list (username TEXT PRIMARY KEY, official_account TEXT,"
                    + " marketing TEXT, ext TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
