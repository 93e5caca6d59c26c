/*
 * Tests the move of a user's message data from the database opened under the upper-cased name into
 * the one under the lower-cased name. The chat, cmdMessages and conversation_list rows are copied,
 * and the old tables are left empty. Each moved chat row takes its participant from the JSON body:
 * the party that is not the user. A copy that fails at any table leaves the old rows in place. A
 * null name, or a name whose cases are equal, changes nothing.
 */
package vip.winbull.kefu_plugin;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hyphenate.chat.KefuDBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBFixUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens, creating it if needed, the database the SDK's helper keeps for this user name. The
     * tests rely on "MOVER" and "mover" being separate databases.
     */
    private SQLiteDatabase database(String userName) {
        return new KefuDBManager.EMChatDBOpenHelper(context, userName).getWritableDatabase();
    }

    /**
     * Fills only the columns the move reads. msgtime is fixed at 1 because no assertion looks at
     * it.
     */
    private static void insertChat(SQLiteDatabase db, String msgid, String msgbody, String participant) {
        ContentValues values = new ContentValues();
        values.put("msgid", msgid);
        values.put("msgbody", msgbody);
        values.put("participant", participant);
        values.put("msgtime", 1L);
        db.insert("chat", null, values);
    }

    /**
     * Answers the column's values sorted by that column, so each assertion compares a fixed order
     * whatever the insert order. Try-with-resources closes the cursor and then the database.
     */
    private List<String> column(String userName, String table, String column) {
        List<String> values = new ArrayList<>();
        try (SQLiteDatabase db = database(userName);
             Cursor cursor = db.query(table, new String[]{column}, null, null, null, null, column)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    @Test
    public void job24_moveMessageDataCopiesTheUpperCasedDatabaseIntoTheLowerCased() {
        SQLiteDatabase old = database("MOVER");
        // The user sent m1 and received m2. After the move their participants are kefu1 and kefu2,
        // the peer in each body, and no longer "MOVER".
        insertChat(old, "m1", "{\"from\":\"mover\",\"to\":\"kefu1\"}", "MOVER");
        insertChat(old, "m2", "{\"from\":\"kefu2\",\"to\":\"mover\"}", "MOVER");
        for (String id : new String[]{"c1", "c2"}) {
            ContentValues command = new ContentValues();
            command.put("msgid", id);
            command.put("actionname", "act");
            old.insert("cmdMessages", null, command);
            ContentValues conversation = new ContentValues();
            conversation.put("username", "kefu" + id);
            old.insert("conversation_list", null, conversation);
        }
        old.close();

        // The mixed-case name "Mover" matches neither database as given. The source is its upper
        // case, "MOVER", and the target its lower case, "mover".
        DBFixUtil.moveMessageData(context, "Mover");

        assertEquals(List.of("kefu1", "kefu2"), column("mover", "chat", "participant"));
        assertEquals(List.of("c1", "c2"), column("mover", "cmdMessages", "msgid"));
        assertEquals(List.of("kefuc1", "kefuc2"), column("mover", "conversation_list", "username"));
        // The old tables still exist, since the query does not throw, but they hold no rows.
        assertEquals(List.of(), column("MOVER", "chat", "msgid"));
        assertEquals(List.of(), column("MOVER", "cmdMessages", "msgid"));
        assertEquals(List.of(), column("MOVER", "conversation_list", "username"));
    }

    @Test
    public void copyThatFailsKeepsTheOldRows() {
        // A later table that can't be read undoes the clear of an earlier one.
        SQLiteDatabase old = database("LATER");
        insertChat(old, "l1", "{\"from\":\"later\",\"to\":\"kefu1\"}", "LATER");
        // The replacement cmdMessages lacks the actionname column. Copying it therefore fails
        // after chat has already been handled, and l1 still being in LATER's chat shows that step
        // was undone.
        old.execSQL("DROP TABLE cmdMessages");
        old.execSQL("CREATE TABLE cmdMessages (msgid TEXT PRIMARY KEY)");
        old.execSQL("INSERT INTO cmdMessages VALUES ('c1')");
        old.close();
        DBFixUtil.moveMessageData(context, "Later");
        assertEquals(List.of("l1"), column("LATER", "chat", "msgid"));

        // A row the new table can't take keeps the old table.
        SQLiteDatabase newer = database("schema");
        // The target chat table is rebuilt with no msgtime column, so the copied row, which has
        // msgtime 1, cannot be inserted there.
        newer.execSQL("DROP TABLE chat");
        newer.execSQL("CREATE TABLE chat (msgid TEXT PRIMARY KEY, msgbody TEXT, participant TEXT)");
        newer.close();
        old = database("SCHEMA");
        insertChat(old, "s1", "{\"from\":\"schema\",\"to\":\"kefu1\"}", "SCHEMA");
        old.close();
        DBFixUtil.moveMessageData(context, "Schema");
        assertEquals(List.of("s1"), column("SCHEMA", "chat", "msgid"));
    }

    @Test
    public void chatRowWhoseBodyIsNotJsonKeepsItsParticipant() {
        SQLiteDatabase old = database("PLAIN");
        // With a body that is not JSON, the participant kefu9 is copied unchanged rather than
        // derived.
        insertChat(old, "p1", "not json", "kefu9");
        old.close();
        DBFixUtil.moveMessageData(context, "plain");
        assertEquals(List.of("kefu9"), column("plain", "chat", "participant"));
    }

    @Test
    public void nameWhoseCasesAreEqualIsLeftAlone() {
        // "12345" is the same in upper and lower case, so source and target would be one database.
        SQLiteDatabase db = database("12345");
        insertChat(db, "n1", "{\"from\":\"12345\",\"to\":\"kefu1\"}", "12345");
        db.close();
        // A null name must return without throwing, since any exception would fail the test.
        DBFixUtil.moveMessageData(context, null);
        DBFixUtil.moveMessageData(context, "12345");
        // n1 survives, so the shared database was neither cleared nor emptied into itself.
        assertEquals(List.of("n1"), column("12345", "chat", "msgid"));
    }
}
