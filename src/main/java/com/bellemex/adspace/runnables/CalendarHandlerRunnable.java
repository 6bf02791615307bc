/*
 * Fetches a calendar item from a URL and offers it to the user through the calendar manager's
 * dialog, with the controller's ad updates paused while this happens. Updates resume on each exit:
 * an error the manager reports, the item being saved, the add attempt being cancelled, or an
 * exception thrown here.
 */
package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.internal.calendar.CalendarManager;
import com.bellemex.internal.interfaces.WSCalendarEventListener;

public class CalendarHandlerRunnable implements Runnable {
	
	private AdSpaceController controller;
	private final String calendarUrl;
	private final String calendarClickUrl;

	public CalendarHandlerRunnable(AdSpaceController controller,
			String calendarUrl, String calendarClickUrl) {
		this.controller = controller;
		this.calendarUrl = calendarUrl;
		this.calendarClickUrl = calendarClickUrl;
	}
	
	@Override
	public void run() {
		// handling of the downloading the calendar and presenting it at the
		// native Calendar
		try {
			// If the manager comes back null, nothing further happens and updates are never
			// paused.
			final CalendarManager mng = CalendarManager.get(this.controller.getAdContext(),
					this.controller.model().getDeviceInfo().getDeviceUserAgent());
			if (mng != null) {
				
				
				mng.setErrorEventListener(new AdErrorEventListener() {
					
					@Override
					public void onFailedWithError(Object rootContainer, ExceptionTypes exceptionType, String msg,
							Exception reason) {
						controller.publishErrorRaised(exceptionType, msg,
								reason);
						controller.resumeAdUpdate();
						
					}
				});
				
				
				mng.setCalendarEventListener(new WSCalendarEventListener() {
					
					@Override
					public void onCalendarItemSaved() {
						controller.resumeAdUpdate();
					}
					
					@Override
					public void onAddCalendarEventAttemptCancelled() {
						controller.resumeAdUpdate();
					}
				});
				
				// The pause happens only after both listeners are attached, so any outcome they
				// report resumes updates.
				controller.pauseAdUpdate();
				mng.fetchCalendarWithDialog(calendarUrl, calendarClickUrl);
				
			}
		} catch (Exception e) {
			// The exception is reported as an SDK error and updates are resumed, even when it was
			// thrown before the pause ran.
			controller.publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
			controller.resumeAdUpdate();
		}
	}

}
