/*
 * Downloads an iCalendar feed, asks the user to confirm its events and writes them to the device
 * calendar. fetchCalendarWithDialog starts FetchCalendarTask only when a visible calendar exists.
 * That task first requests the request URL, then downloads and parses the calendar URL off the UI
 * thread, and shows a confirmation dialog listing the events. Choosing Ok starts
 * StoreCalendarEventsTask, which stores the events through the shared BaseCalendar and shows a
 * success dialog, while Cancel notifies the event listener. Dialogs are shown and closed through
 * uiHandler, and failures go to the error listener.
 */
package com.bellemex.internal.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParseException;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.interfaces.WSCalendarEventListener;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.List;

public final class CalendarManager {

	private AdErrorEventListener errorListener;
	private WSCalendarEventListener eventListener;
	private HttpManager httpManager;
	private Handler uiHandler;
	private Context calendarContext ;
	/**
	 * Built once per manager in the constructor, and its calendarId decides whether fetching runs
	 * at all.
	 */
	private final BaseCalendar adCalendar;
	private final String userAgent;

	private static final int ICS_VERSION = 14;

	/**
	 * Runs storeCalendarEvents in the background, then on the UI thread either reports the stored
	 * exception or shows the success dialog.
	 */
	private class StoreCalendarEventsTask extends AsyncTask<Void, Void, Void>{
		ProgressDialog progressDialog;
		ICal calendar;
		private WSCalendarException storeException;
		
		public StoreCalendarEventsTask(ICal calendar){
			this.calendar = calendar;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				adCalendar.storeCalendarEvents(calendar);
			} catch (WSCalendarException e) {
				// Kept for onPostExecute, because the error listener and the dialogs are used on
				// the UI thread rather than here.
				storeException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			uiHandler.post(new Runnable() {

				public void run() {
					// Both this runnable and the one posted in onPreExecute, which creates
					// progressDialog, go through uiHandler, and the earlier post runs first.
					progressDialog.dismiss();
					if(storeException != null){
						if(errorListener != null){
							errorListener.onFailedWithError(StoreCalendarEventsTask.this, ExceptionTypes.SDK_ERROR, storeException.getErrorMessage(), storeException);
						}
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(calendarContext);
					builder.setTitle("Add calendar events");
					builder.setMessage("Event(s) added successfully.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int id) {
							if(eventListener!=null){
								eventListener.onCalendarItemSaved();
							}
							uiHandler.post(new CloseDialogTask(dialog));
						}
					}).show();
				}
			});
		}

		@Override
		protected void onPreExecute() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(calendarContext, "" , "Saving calendar events...", true);

				}
			});
		}
	}

	/**
	 * Downloads and parses the calendar in the background. params[0] is the calendar URL and
	 * params[1] the request URL, in the order fetchCalendarWithDialog passes them.
	 */
	private class FetchCalendarTask extends AsyncTask<String, Void, ICal>{
		AlertDialog.Builder builder;
		ProgressDialog progressDialog;

		/**
		 * failure and exceptionToBeThrown carry a background error to onPostExecute, which then
		 * reports it instead of showing the confirmation dialog.
		 */
		private boolean failure = false;
		private Exception exceptionToBeThrown;
		private AdErrorEventListener errorListener;
		
		boolean adFlag = false;
				
		public FetchCalendarTask(){
			
		}
		
		private ICal getCalendar(InputStream stream) throws com.bellemex.internal.calendar.ICalParser.ICalParseException, IOException{
		
			// The whole response is read into a string before parsing, so the parser works on the
			// complete calendar text.
			final String calendarAsText = IOUtils.convertInputStreamToString(stream);
			ICal calendarItem = new ICalParser().parseICal(calendarAsText);
			return calendarItem;

			
		}

		private InputStream getDownloadCalendarStream(String calendarUrl, String requestUrl)
		throws NetworkException, IOException {
			InputStream stream = getDownloadStream(calendarUrl,requestUrl);
			return stream;
		}

		// Sends the request URL first, then downloads the calendar itself
		private InputStream getDownloadStream(String calendarUrl, String httpRequestUrl)
		throws NetworkException, IOException {


			httpManager.getResponseFromHttpRequest(httpRequestUrl, userAgent);

			InputStream stream = httpManager.getResponseStream(calendarUrl, userAgent);

			return stream;
		}

		/**
		 * Builds the confirmation text with one entry per event: the summary on its own line, then
		 * start and end in the device's date and time formats joined by " - ". Either side is left
		 * blank when that date is null. For example, an event "Launch" with both dates gives
		 * "Launch\n<date> <time> - <date> <time>\n". With no events the builder stays empty and an
		 * empty string is returned.
		 */
		private String getEventsInfo(ICal cal) throws WSCalendarException {
			List<ICalEvent> events = cal.getEvents();

			DateFormat dateformat = android.text.format.DateFormat.getDateFormat(calendarContext);
			DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(calendarContext);
			StringBuilder builder2 = new StringBuilder();
			for (ICalEvent event : events){
				builder2.append(event.getSummary()).append("\n");
				if(event.getStartDate()!=null){
					builder2.append(dateformat.format(event.getStartDate())).append(" ");
					builder2.append(timeformat.format(event.getStartDate()));
				}
				builder2.append(" - ");
				if(event.getEndDate()!=null){
					builder2.append(dateformat.format(event.getEndDate())).append(" ");
					builder2.append(timeformat.format(event.getEndDate()));
				}
				builder2.append("\n");
			}
			if(builder2.toString().length()>0){
				return "Are you sure you want to add following event(s)? \n" + builder2.toString();
			}else {
				return "";
			}
		}

		/**
		 * Copies the enclosing manager's current errorListener into the task, so a listener set on
		 * the manager after this call does not reach the task.
		 */
		protected void setAsyncTaskErrorListener(AdErrorEventListener errorListener){
			this.errorListener = CalendarManager.this.errorListener;
		}
		
		@Override
		protected ICal doInBackground(String... params) {
			// An IOException, NetworkException or ICalParseException is stored and the task
			// returns null, and onPostExecute checks failure rather than the null result.
			try {
				InputStream is;
				{
					is = getDownloadCalendarStream(params[0],params[1]);
				}
				return getCalendar(is);	
			} catch (final IOException e) {
				this.exceptionToBeThrown = e;
				this.failure = true;
			} catch (NetworkException e) {
				this.exceptionToBeThrown = e;
				this.failure = true;
			} catch (ICalParseException e) {
				this.exceptionToBeThrown = e;
				this.failure = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ICal cal) {
			
			// Dismisses only if the progress dialog from onPreExecute already exists and is
			// showing.
			if(progressDialog!=null && progressDialog.isShowing()){
				uiHandler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
					}
				});
			}

			if (this.failure) {
				if(this.errorListener != null){
					// An exception that is a WSException reports its own type, and any other
					// exception is reported as SDK_ERROR.
					ExceptionTypes type = (this.exceptionToBeThrown instanceof WSException) ? ((WSException)this.exceptionToBeThrown).getExceptionType() : ExceptionTypes.SDK_ERROR;
					this.errorListener.onFailedWithError(this, type, this.exceptionToBeThrown.getMessage(), this.exceptionToBeThrown);
				}
			}else if (!isCancelled()) {
				builder = new AlertDialog.Builder(calendarContext);
				builder.setTitle("Add calendar events");
				String message="";
				try {
					message = getEventsInfo(cal);	
				} catch (WSCalendarException e) {
					this.errorListener.onFailedWithError(this, ExceptionTypes.SDK_ERROR, e.getErrorMessage(), e);
				}
				
				// Dismissing the confirmation dialog tells ModalWindowManager the modal has
				// closed, which pairs with onModalPresenting just before it is shown.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						ModalWindowManager.getInstance().onModalDismissed();
					}
				});

				builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						uiHandler.post(new CloseDialogTask(dialog));
						// The parsed calendar is handed to a new store task, so events are written
						// only after the user confirms.
						new StoreCalendarEventsTask(cal).execute();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						if(eventListener!=null){
							eventListener.onAddCalendarEventAttemptCancelled();
						}
						uiHandler.post(new CloseDialogTask(dialog));					
					}
				});
				uiHandler.post(new Runnable() {
					public void run() {
						ModalWindowManager.getInstance().onModalPresenting();
						builder.show();
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The last argument makes this progress dialog cancelable, unlike the one
					// shown while saving.
					progressDialog = ProgressDialog.show(calendarContext, "", "Downloading calendar events...", true, true);
				}
			});
		}

	}

	/**
	 * Cancels the given dialog when run, and is posted to uiHandler so closing happens on the
	 * handler's thread.
	 */
	private class CloseDialogTask implements Runnable{
		DialogInterface dialog;

		CloseDialogTask(DialogInterface dialog){
			this.dialog = dialog;
		}
		public void run() {
			dialog.cancel();
		}
	}

	private CalendarManager(final Context calendarContext, final String userAgent) {
		this.calendarContext = calendarContext;
		this.userAgent = userAgent;
		this.httpManager = new HttpManager();
		// The Handler binds to the looper of the thread that constructs the manager, and all
		// dialog work is posted there.
		this.uiHandler = new Handler();
		adCalendar = getCalendar();
	}

	/**
	 * Each call builds a fresh manager with its own HttpManager, Handler and calendar lookup, and
	 * nothing is cached between calls.
	 */
	public static CalendarManager get(final Context calendarContext, final String userAgent) {
		return new CalendarManager(calendarContext, userAgent);
	}
	
	private BaseCalendar getCalendar(){
		return new ModernCalendar(calendarContext);
	}

	public void disconnectHttpConnection() {
		this.httpManager.disconnect();
	}

	public void fetchCalendarWithDialog(final String calendarUrl, final String requestUrl) {

		// Without a visible device calendar the call returns silently, with no dialog and no
		// listener call.
		if(adCalendar.hasCalendar()){
			FetchCalendarTask asyncTask = new FetchCalendarTask();
			
			asyncTask.setAsyncTaskErrorListener(this.errorListener);
			
			asyncTask.execute(calendarUrl,requestUrl);
		}
	}
	
	 public void setCalendarEventListener(WSCalendarEventListener calendareventlistener){
		 this.eventListener = calendareventlistener;
	 }

	public void setErrorEventListener(AdErrorEventListener errorEventListener) {
		this.errorListener = errorEventListener;
	}
}
