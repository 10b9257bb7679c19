/*
 * Holds the shared state of a runnable job: an id used to find it again, an integer status, run
 * and done times, and a message. Subclasses implement run and report progress through setMessage
 * and setStatus.
 */
package com.velvera.spm.web.tasks;

import java.util.Calendar;

public abstract class Task {

	private int status;
	/**
	 * Power tasks count weekday repeats from this time when they have no start time.
	 */
	private Calendar runTime;
	private Calendar doneTime;
	private String message;
	private long id;
	
	
	public Calendar getDoneTime() {
		return doneTime;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public Calendar getRunTime() {
		return runTime;
	}

	public int getStatus() {
		return status;
	}

	public abstract void run() throws Exception;

	
	public void setDoneTime(Calendar doneTime) {
		this.doneTime = doneTime;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRunTime(Calendar runTime) {
		this.runTime = runTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
