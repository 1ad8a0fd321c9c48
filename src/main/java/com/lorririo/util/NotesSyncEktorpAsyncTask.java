/*
 * Base class for Ektorp background database tasks. When a database access error occurs, it
 * dismisses the app's progress dialog and logs the exception; subclasses supply the actual work.
 */
package com.lorririo.util;

import android.util.Log;

import com.lorririo.fliqnotes.FliqNotesApp;

import org.ektorp.DbAccessException;
import org.ektorp.android.util.EktorpAsyncTask;

/**
 * Extends EktorpAsyncTask to provide further facilities
 * 
 */
public abstract class NotesSyncEktorpAsyncTask extends	EktorpAsyncTask {
	
	@Override
	protected void onDbAccessException(DbAccessException dbAccessException) {
		// The dialog is removed first so a failed task does not leave it on screen.
		FliqNotesApp.removeProgressDialog();
		Log.e("NotesSyncEktorpAsyncTask", "DbAccessException in background", dbAccessException);
	}

}
