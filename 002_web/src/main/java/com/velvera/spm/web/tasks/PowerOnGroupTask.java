/*
 * Powers on a list of servers in order through dcmService's Dcm handle. It schedules the same way
 * as the power-off task: an optional delayed first run, then repeats on the chosen weekdays until
 * an optional end time. Each repeat is a TimerTask on a class-wide Timer that asks the task
 * manager to restart this task by id, which calls run again. The message field collects the ids
 * powered on, any error and the next run time.
 */
package com.velvera.spm.web.tasks;

import com.intel.dcm.intf.wsdl.Day;
import com.velvera.spm.web.Utility;
import com.velvera.spm.web.managers.TaskManager;
import com.velvera.spm.web.service.DcmService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PowerOnGroupTask extends Task{

	// one timer thread for the next runs of all these tasks
	private static final Timer NEXT_RUN_TIMER = new Timer();

	private DcmService dcmService;
	private TaskManager taskManager;
	private List<Integer> serverIds;
	private List<String> servers;
	/**
	 * Milliseconds slept between consecutive servers.
	 */
	private long delay;
	private Calendar startTime;
	private boolean repeat;
	private Calendar endTime;
	private List<Day> days;
	/**
	 * True until the first run that has a start time; that run only schedules and returns.
	 */
	private boolean firstTime = true;
	/**
	 * Created on the first repeat and then advanced in place by later runs.
	 */
	private Calendar nextRunTime;
	
	public PowerOnGroupTask(DcmService dcmService, TaskManager taskManager, List<Integer> serverIds, List<String> servers, long delay, Calendar startTime, boolean repeat, Calendar endTime, List<Day> days)
	{
		this.dcmService=dcmService;
		this.taskManager = taskManager;
		this.serverIds = serverIds;
		this.servers = servers;
		this.delay = delay;
		this.startTime = startTime;
		this.repeat=repeat;
		this.endTime = endTime;
		this.days = days;
	}

	public List<Day> getDays() {
		return days;
	}
	
	public long getDelay() {
		return delay;
	}
	public Calendar getEndTime() {
		return endTime;
	}
	
	public List<Integer> getServerIds() {
		return serverIds;
	}
	public List<String> getServers() {
		return servers;
	}
	public Calendar getStartTime() {
		return startTime;
	}

	public boolean isRepeat() {
		return repeat;
	}	
	
		
	@Override
	public void run() {
		// Built anew each call because one TimerTask instance can only be scheduled once.
		TimerTask nextRunTask = new TimerTask(){
			@Override
			public void run() {
				taskManager.restartTask(getId());
			}	
		}; 
		
		// without a start time the first run powers the servers at once
		if (firstTime && startTime != null)
		{
			firstTime = false;
			//set to next run time, don't wait for the task scrolling
			NEXT_RUN_TIMER.schedule(nextRunTask, startTime.getTime());
			//send the status to scrolling
			setStatus(TaskManager.SCHEDULE_STATUS);	
			setMessage("Next Run Time: " + Utility.CLEAR_DATE_FORMAT.format(startTime.getTime()));
			return;
		}
		
		setMessage("");
		try{
			for (int id: serverIds)
			{
		        // The message is nonempty only after a server has been handled, so there is no
		        // pause before the first id.
		        if (!getMessage().isEmpty())
		        {
		        	Thread.sleep(delay);
		        }
		        List<Integer> ids = new ArrayList<Integer>();
				ids.add(id);
				// Each server gets its own powerOn call; an exception skips the rest of the list.
				dcmService.getDcm().powerOn(ids);
				if (getMessage().isEmpty())
				{
					setMessage("" + id);
				}
				else
				{
					setMessage(getMessage() + "->" + id);
				}
			}
		}
		catch (Exception e) {
			// a failed power-on still schedules the next run; the message ends with the error
			setMessage(getMessage() + (getMessage().isEmpty() ? "" : ", ") + "Error: " + e.getMessage());
			// Keeps the thread's interrupt status after an interrupted sleep.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
		finally{
			// Runs after success or failure; a task without repeat, or with no days, runs only
			// once.
			if (repeat && days.size() > 0)
			{
				if (nextRunTime == null)
				{
					nextRunTime = Calendar.getInstance();
					// without a start time the days count from the first run
					nextRunTime.setTimeInMillis((startTime != null ? startTime : getRunTime()).getTimeInMillis());
				}				
					
				boolean checkNotDone = true;
				while (checkNotDone){
					// From a Friday 18:00 run with days MONDAY only, this steps through Saturday
					// and Sunday and stops at Monday 18:00.
					nextRunTime.add(Calendar.DAY_OF_MONTH, 1);
					
					int dayIndex = nextRunTime.get(Calendar.DAY_OF_WEEK);
					Day dayOfWeek = null;
					if (dayIndex == Calendar.SUNDAY)
					{
						dayOfWeek = Day.SUNDAY;
					}
					else if (dayIndex == Calendar.MONDAY)
					{
						dayOfWeek = Day.MONDAY;
					}
					else if (dayIndex == Calendar.TUESDAY)
					{
						dayOfWeek = Day.TUESDAY;
					}
					else if (dayIndex == Calendar.WEDNESDAY)
					{
						dayOfWeek = Day.WEDNESDAY;
					}
					else if (dayIndex == Calendar.THURSDAY)
					{
						dayOfWeek = Day.THURSDAY;
					}
					else if (dayIndex == Calendar.FRIDAY)
					{
						dayOfWeek = Day.FRIDAY;
					}
					else if (dayIndex == Calendar.SATURDAY)
					{
						dayOfWeek = Day.SATURDAY;
					}
					
					if (days.contains(dayOfWeek))
					{
						checkNotDone = false;
					}
				}
				if (endTime != null)
				{
					// A next run at or after endTime schedules nothing, which ends the repeats and
					// leaves the message without a next run time.
					if (nextRunTime.getTimeInMillis() < endTime.getTimeInMillis())
					{
						//set to next run time, don't wait for the task scrolling
						NEXT_RUN_TIMER.schedule(nextRunTask, nextRunTime.getTime());
						//send the status to scrolling
						setStatus(TaskManager.SCHEDULE_STATUS);
						setMessage(getMessage()+ ", Next Run Time: " + Utility.CLEAR_DATE_FORMAT.format(nextRunTime.getTime()));
					}
				}
				else
				{
					//no end time
					//set to next run time, don't wait for the task scrolling
					NEXT_RUN_TIMER.schedule(nextRunTask, nextRunTime.getTime());
					//send the status to scrolling
					setStatus(TaskManager.SCHEDULE_STATUS);		
					setMessage(getMessage()+ ", Next Run Time: " + Utility.CLEAR_DATE_FORMAT.format(nextRunTime.getTime()) );
				}
			}
		}					
	}

}
