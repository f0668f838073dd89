/*
 * Abstract ContentProvider base that keeps a Boolean separately for each thread.
 */
package com.zenririo.aluthsongslk;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
