/*
 * Contract for a stored row, turning it into ContentValues and setting one column at a time.
 */
package com.iflytek.pushclient.database.entity;

import android.content.ContentValues;

/**
 * A row of an SDK table: written from toContentValues, read back column by column.
 */
public interface DbEntity {

	ContentValues toContentValues();

	<T> void putColumn(String column, T value);
}
