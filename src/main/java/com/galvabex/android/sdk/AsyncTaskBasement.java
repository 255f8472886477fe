/*
 * Serves as the base for the service's network tasks. It captures the activity and preferences,
 * and through the service constructor also the service's callback and UI handler. It builds a
 * non-cancelable loading dialog that subclasses show in onPreExecute and dismiss in their
 * completion and cancellation callbacks. A back key press while the dialog is up cancels the task.
 * Its own lifecycle methods add nothing to the AsyncTask defaults, so subclasses supply the
 * request and the result handling.
 */
package com.galvabex.android.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

public class AsyncTaskBasement extends AsyncTask<Object, Integer, String> {
	protected FireflyService service;
	protected MonetizationManager monetizationManager;
	/**
	 * Set to true only by cancelTask, when the user backs out of the loading dialog.
	 */
	protected boolean hasCanceled = false;
	protected AlertDialog confirmDialog;
	protected Dialog progressDialog;
	protected Activity mActivity;
	protected FireflyPreferences mConfig;
	protected FireflyService.Callback callback;
	protected Handler uiHandler;
	
	/**
	 * This constructor leaves service, callback and uiHandler null, so any subclass code that
	 * posts to uiHandler needs the service constructor instead.
	 */
	protected AsyncTaskBasement(Activity activity,MonetizationManager mManager) {
		this.mActivity = activity;
		this.monetizationManager = mManager;
		// A preferences failure is logged and leaves mConfig null rather than aborting
		// construction.
		try {
			this.mConfig = FireflyPreferences.single(mActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.hasCanceled = false;
		initProgressDialog();
	}
	
	protected AsyncTaskBasement(FireflyService service) {
		this.service = service;
		// The dialog is built from this activity at construction, so the service's current
		// activity must be set before the task is created.
		this.mActivity = service.mCurrActivity;
		this.callback = service.callback;
		this.uiHandler = service.uiHandler;
		try {
			this.mConfig = FireflyPreferences.single(mActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.hasCanceled = false;
		initProgressDialog();
	}
	
	@SuppressLint("InflateParams") 
	private void initProgressDialog() {
		// setCancelable(false) keeps the back key from merely closing the dialog. The key listener
		// turns back into a task cancellation instead.
		progressDialog = new Dialog(mActivity,
				R.style.com_galvabex_dialog5);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only ACTION_DOWN is acted on, so one press cancels once rather than on both down
				// and up. Returning false leaves the event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					cancelTask();
				}
				return false;
			}
		});
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View contentView = inflater.inflate(
				R.layout.com_galvabex_dialog_loading, null);
		progressDialog.setContentView(contentView);
	}

	protected void cancelTask() {
		this.hasCanceled = true;
		// cancel(true) interrupts a running doInBackground and makes AsyncTask call onCancelled
		// instead of onPostExecute. The dialog is dismissed here as well because onCancelled runs
		// only later on the main thread.
		this.cancel(true);
		if (this.progressDialog != null) {
			dismissProgressDialog();
		}
	}

	/**
	 * The isShowing check lets several callbacks call this in turn without error, and
	 * showProgressDialog guards the same way against a double show.
	 */
	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	protected void onCancelled(String result) {
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * Builds and shows a yes/no confirmation. Both button handlers are empty, so either choice
	 * only closes the dialog.
	 */
	protected void showAlertDialog(final Activity mActivity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity).setMessage("Do you want to stop the operation?");
		dialog.setPositiveButton("Non", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setNegativeButton("Yes", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		confirmDialog = dialog.create();
		confirmDialog.show();
	}

	protected void showProgressDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
}
