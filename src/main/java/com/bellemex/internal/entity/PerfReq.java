/*
 * Times one request in wall-clock milliseconds and records its outcome. start and stop stamp the
 * current time, getRTT returns their difference, and the status begins as UNKNOWN.
 */
package com.bellemex.internal.entity;

import java.util.Date;

public class PerfReq
{
	private String requestId;
	private long   startTime = 0;
	private long   endTime   = 0;
	private PerformanceStatus Status = PerformanceStatus.UNKNOWN;

	/**
	 * Returns 0 before either call. If only start ran, the result is negative: start at 1000 with
	 * no stop gives 0 - 1000 = -1000.
	 */
	public long getRTT()
	{
		return endTime - startTime;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public PerformanceStatus getStatus()
	{
		return Status;
	}

	public void setRequestId(String requestId)
	{
		this.requestId = requestId;
	}

	public void setStatus(PerformanceStatus status)
	{
		Status = status;
	}

	public void start()
	{
		startTime = new Date().getTime();
	}

	public void stop()
	{
		endTime = new Date().getTime();
	}

	public enum PerformanceStatus
	{
		OK("OK"),
		OFFLINE("OFFLINE"),
		TIMEOUT("TIMEOUT"),
		JSON_PARSE_ERROR("JSON_PARSE_ERROR"),
		/**
		 * toString returns the label given here, so the three HTTP constants print as status
		 * codes, for example HTTP_BAD_GATEWAY prints as HTTP_502, while the others print their own
		 * names.
		 */
		HTTP_BAD_GATEWAY("HTTP_502"),
		HTTP_NOT_IMPLEMENTED("HTTP_501"),
		HTTP_FORBIDDEN("HTTP_403"),
		ERROR("ERROR"),
		UNKNOWN("UNKNOWN");

		private String status;

		private PerformanceStatus(String status)
		{
			this.status = status;
		}

		@Override
		public String toString()
		{
			return status;
		}
	}
}
