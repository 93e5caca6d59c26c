/*
 * Copies a user's stored chat data from the database opened under the upper-cased user name into
 * the one opened under the lower-cased name, then empties the copied tables in the old one.
 * moveMessageData gets one SQLiteOpenHelper per name through getDBHelper, opens both writably and
 * hands them to the database-level insertData. That method walks the three tables in order, turns
 * each old row into ContentValues with the get* readers, inserts them through the list-level
 * insertData and clears the old table only when that insert returned true. The static curUserName
 * is shared state that stops the same name from being moved twice in one process.
 */
package vip.winbull.kefu_plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DBFixUtil {
  static final String TABLE_CHAT = "chat";
  static final String TABLE_CMD_MESSAGES = "cmdMessages";
  static final String TABLE_CONVERSATION_LIST = "conversation_list";

  /**
   * Fixed processing order for the database-level insertData; each entry is matched against a case
   * in its switch.
   */
  private static final String[] TABLE_NAME = new String[]{TABLE_CHAT, TABLE_CMD_MESSAGES, TABLE_CONVERSATION_LIST};
  /**
   * Holds the lower-cased name of the last call that got past the early return in
   * moveMessageData.
   */
  private static String curUserName;

  /**
   * 使用反射获取内部SQLiteOpenHelper对象
   *
   * @param userName  用户名，决定打开的数据库
   */
  private static SQLiteOpenHelper getDBHelper(Context context, String userName) {
    SQLiteOpenHelper dbHelper = null;
    try {
      // Loads the helper class by name and calls its (Context, String) constructor with access
      // checks turned off; any lookup or construction failure is logged and leaves the result
      // null.
      Class cls = Class.forName("com.hyphenate.chat.KefuDBManager$EMChatDBOpenHelper");

      Constructor c = cls.getDeclaredConstructor(Context.class, String.class);
      c.setAccessible(true);
      dbHelper = (SQLiteOpenHelper) c.newInstance(context, userName);
      Log.e("EaseKefuHandler", userName);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("EaseKefuHandler", "getDBHelper exception:"+e.getMessage());
    }
    // A null result makes moveMessageData skip the copy entirely.
    return dbHelper;
  }

  public static void moveMessageData(Context context, String username) {
    Log.e("EaseKefuHandler", "moveMessageData >>> " + username);
    // A null name does nothing and leaves curUserName unchanged.
    if (username == null) return;
    //用户名大小写统一
    String curName = username.toLowerCase();
    String oldName = username.toUpperCase();
    // Skips when either case form equals the last moved name, or when both forms are equal, since
    // old and new would then open the same database. Example: after "Abc" is moved, curUserName is
    // "abc", so later calls with "abc", "ABC" or "aBc" return here; "123" returns because its
    // upper and lower forms match.
    if(curName.equals(DBFixUtil.curUserName)||oldName.equals(DBFixUtil.curUserName)||curName.equals(oldName)){
      return;
    }

    // Recorded before the copy is tried, so a copy that fails or is skipped is not retried for
    // this name in the same process.
    DBFixUtil.curUserName = curName;
    SQLiteOpenHelper oldHelper = null, newHelper = null;
    SQLiteDatabase odb = null, ndb = null;
    try {
      oldHelper = getDBHelper(context,oldName);
      newHelper = getDBHelper(context, curName);
      // Both helpers are needed; if either reflection call failed, no database is opened and
      // nothing moves.
      if (oldHelper != null && newHelper != null) {
        odb = oldHelper.getWritableDatabase();
        Log.e("EaseKefuHandler", "odb path:" + odb.getPath());
        ndb = newHelper.getWritableDatabase();
        Log.e("EaseKefuHandler", "ndb path:" + ndb.getPath());
        insertData(odb, ndb, username);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.e("EaseKefuHandler", "moveMessageData exception:" + ex.getMessage());
    } finally {
      closeDB(oldHelper, odb);
      closeDB(newHelper, ndb);
    }
  }

  /**
   * All inserts into newDB share one transaction, and all clears of oldDB another. Both are
   * committed only after every table is processed, so an exception in any table undoes newDB's
   * inserts and oldDB's clears.
   */
  private static void insertData(SQLiteDatabase oldDB, SQLiteDatabase newDB, String userName) {
    Cursor cursor = null;
    try {
      newDB.beginTransaction();
      oldDB.beginTransaction();
      for (String tableName : DBFixUtil.TABLE_NAME) {
        // Closes the previous table's cursor before the variable is reused; the finally block
        // closes the last one.
        closeCursor(cursor);
        cursor = oldDB.query(tableName, null, null, null, null, null, null, null);
        Log.e("EaseKefuHandler", "count:"+tableName+">>>"+cursor.getCount());
        // Empty old tables are skipped and so never cleared.
        if (cursor.getCount() == 0) continue;
        // Stays false for a table name without a matching case, which leaves that old table
        // uncleared.
        boolean isSuccess = false;
        switch (tableName) {
          case TABLE_CHAT:
            isSuccess = insertData(newDB, getChatValues(cursor, userName), tableName);
            break;
          case TABLE_CMD_MESSAGES:
            isSuccess = insertData(newDB, getCmdMessages(cursor), tableName);
            break;
          case TABLE_CONVERSATION_LIST:
            isSuccess = insertData(newDB, getConversationList(cursor), tableName);
            break;
        }
        //数据插入成功后，清除旧库中的数据
        if (isSuccess) {
          clearData(oldDB, tableName);
        }
      }
      newDB.setTransactionSuccessful();
      oldDB.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e("EaseKefuHandler", "insertData exception:"+e.getMessage());
    }finally {
      closeCursor(cursor);
      newDB.endTransaction();
      oldDB.endTransaction();
    }
  }

  /**
   * 插入数据，必须在开启一个Transaction后使用
   */
  private static boolean insertData(SQLiteDatabase newDB, List<ContentValues> values, String tableName) {
    try {
      for (ContentValues value : values) {
        // insertOrThrow throws on a rejected row, which ends the loop and becomes a false return;
        // rows of this list inserted before it stay in the caller's open transaction.
        long res = newDB.insertOrThrow(tableName, null, value);
        Log.e("EaseKefuHandler", "insert end:"+ tableName+"(count:"+value.size() + ";res:" + res+")");
      }
      // An empty list also returns true.
      return true;
    } catch (Exception e) {
      Log.e("EaseKefuHandler", "insertData2 exception:"+e.getMessage());
      return false;
    }

  }

  private static void clearData(SQLiteDatabase odb, String tableName) {
    if (odb != null) {
      try{
        // A null where clause deletes every row of the table.
        odb.delete(tableName, null, null);
      }catch (Exception e) {
        Log.e("EaseKefuHandler", "clearData exception:"+e.getMessage());
      }
    }
  }

  private static void closeCursor(Cursor cursor) {
    if (cursor != null) {
      try {
        cursor.close();
      }catch (Exception e){
        Log.e("EaseKefuHandler", "closeCursor exception:" + e.getMessage());
      }
    }
  }

  private static void closeDB(SQLiteOpenHelper helper, SQLiteDatabase db) {
    try {
      // Closes the database before its helper.
      if (db != null) db.close();
      if (helper != null) helper.close();
    } catch (Exception e) {
      Log.e("EaseKefuHandler", "closeDB exception:"+e.getMessage());
    }
  }

  /**
   * 解析旧的存储数据，转变成能用于插入新库的数据
   *
   * @param userName 用于解析participant：部分数据participant是以当前用户名存储的
   */
  private static List<ContentValues> getChatValues(Cursor cursor, String userName) {
    Log.e("EaseKefuHandler", "userName:"+userName.toLowerCase());
    List<ContentValues> valuesList = new ArrayList<>();
    while (cursor.moveToNext()) {
      ContentValues values = new ContentValues();

      //从msgbody字符串中解析from和to字段
      String messageBody = cursor.getString(cursor.getColumnIndex("msgbody"));
      //participant字段的值不对，需要从json body 中获取from和to值，如果其中包括当前用户，则移除，剩下的就是participant
      String participant=null;
      try {
        // If msgbody is not JSON or lacks from or to, the JSONException lands in the catch and
        // participant stays null, so the finally block falls back to the stored participant
        // column.
        JSONObject jsonObject = new JSONObject(messageBody);
        String from=jsonObject.getString("from");
        String to=jsonObject.getString("to");
        participant=from;
        // Only userName is lower-cased, so from must already be lower case to match. Example:
        // userName "Abc", from "abc", to "agent1" gives "agent1"; from "agent1" gives "agent1" as
        // well.
        if(userName.toLowerCase().equals(from)){
          participant=to;
        }
      }catch (Exception e){
        Log.e("EaseKefuHandler", "getChatValues json exception:" + e.getMessage());
      }finally {
        if(participant==null){
          participant=cursor.getString(cursor.getColumnIndex("participant"));
        }
      }
      // The message body is copied unchanged; participant is the only value that may differ from
      // the old row.
      values.put("msgbody", messageBody);
      values.put("participant", participant);
      values.put("extMsgId", cursor.getString(cursor.getColumnIndex("extMsgId")));
      values.put("groupname", cursor.getString(cursor.getColumnIndex("groupname")));
      values.put("immsgid", cursor.getString(cursor.getColumnIndex("immsgid")));
      // Only the listed columns are copied, each with the type read here: flags and codes as int,
      // msgtime as long, the rest as strings.
      values.put("isacked", cursor.getInt(cursor.getColumnIndex("isacked")));
      values.put("isdelivered", cursor.getInt(cursor.getColumnIndex("isdelivered")));
      values.put("islistened", cursor.getInt(cursor.getColumnIndex("islistened")));
      values.put("msgdir", cursor.getInt(cursor.getColumnIndex("msgdir")));
      values.put("msgid", cursor.getString(cursor.getColumnIndex("msgid")));
      values.put("msgtime", cursor.getLong(cursor.getColumnIndex("msgtime")));
      values.put("msgtype", cursor.getInt(cursor.getColumnIndex("msgtype")));
      values.put("recalled", cursor.getInt(cursor.getColumnIndex("recalled")));
      values.put("status", cursor.getInt(cursor.getColumnIndex("status")));
      valuesList.add(values);
    }
    return valuesList;
  }

  private static List<ContentValues> getCmdMessages(Cursor cursor) {
    List<ContentValues> valuesList = new ArrayList<>();
    while (cursor.moveToNext()) {
      ContentValues values = new ContentValues();
      // Copies six columns as they are; timestamp is read as a long, the others as strings.
      values.put("msgid", cursor.getString(cursor.getColumnIndex("msgid")));
      values.put("actionname", cursor.getString(cursor.getColumnIndex("actionname")));
      values.put("msgfrom", cursor.getString(cursor.getColumnIndex("msgfrom")));
      values.put("msgto", cursor.getString(cursor.getColumnIndex("msgto")));
      values.put("ext", cursor.getString(cursor.getColumnIndex("ext")));
      values.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
      valuesList.add(values);
    }
    return valuesList;
  }

  private static List<ContentValues> getConversationList(Cursor cursor) {
    List<ContentValues> valuesList = new ArrayList<>();
    while (cursor.moveToNext()) {
      ContentValues values = new ContentValues();
      // All four columns are read and stored as strings.
      values.put("username", cursor.getString(cursor.getColumnIndex("username")));
      values.put("official_account", cursor.getString(cursor.getColumnIndex("official_account")));
      values.put("marketing", cursor.getString(cursor.getColumnIndex("marketing")));
      values.put("ext", cursor.getString(cursor.getColumnIndex("ext")));
      valuesList.add(values);
    }
    return valuesList;
  }
}
