/*
 * Abstract content provider base that holds a per-thread Boolean named inTransaction.
 */
package com.galrivio.abdulahaljuhani;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
