/*
 * Stand-in for LitePal (org.litepal), which no public registry serves: a small replacement on
 * Android's SQLite. A model class maps to the table named by its simple name in lower case, its
 * fields to the columns of the same names, in the database LitePal.DB_NAME.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LitePal {
    public static final String DB_NAME = "litepal.db";
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static SQLiteDatabase getDatabase() {
        return context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }
}
