/*
 * Stand-in for LitePal (org.litepal), which no public registry serves: a small replacement on
 * Android's SQLite. A model class maps to the table named by its simple name in lower case, its
 * fields to the columns of the same names, in the database LitePal.DB_NAME.
 */
package org.litepal.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {

    /** Reads every row of the model's table on a background thread. */
    public static FindMultiExecutor findAllAsync(Class<?> modelClass) {
        return new FindMultiExecutor(modelClass);
    }

    static <T> List<T> findAll(Class<T> modelClass) throws Exception {
        List<T> rows = new ArrayList<T>();
        SQLiteDatabase db = LitePal.getDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery("select * from " + modelClass.getSimpleName().toLowerCase(), null);
        } catch (SQLiteException noTable) {
            db.close();
            return rows;
        }
        while (cursor.moveToNext()) {
            T row = modelClass.newInstance();
            for (Field field : modelClass.getDeclaredFields()) {
                int column = cursor.getColumnIndex(field.getName().toLowerCase());
                if (column < 0 || Modifier.isStatic(field.getModifiers()) || cursor.isNull(column)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    field.set(row, cursor.getInt(column));
                } else if (type == long.class || type == Long.class) {
                    field.set(row, cursor.getLong(column));
                } else {
                    field.set(row, cursor.getString(column));
                }
            }
            rows.add(row);
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** Runs a query off the main thread and hands its rows to the callback on the main thread. */
    public static class FindMultiExecutor {
        private final Class<?> modelClass;

        FindMultiExecutor(Class<?> modelClass) {
            this.modelClass = modelClass;
        }

        public void listen(final FindMultiCallback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<?> rows;
                    try {
                        rows = findAll(modelClass);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    final List<?> result = rows;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(result);
                        }
                    });
                }
            }).start();
        }
    }
}
