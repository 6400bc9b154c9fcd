/*
 * Stand-in for LitePal (org.litepal), which no public registry serves: a small replacement on
 * Android's SQLite. A model class maps to the table named by its simple name in lower case, its
 * fields to the columns of the same names, in the database LitePal.DB_NAME.
 */
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback {
    <T> void onFinish(List<T> t);
}
