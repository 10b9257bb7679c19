/*
 * Keeps an in-memory list of tasks, gives each a sequential id and runs them through a
 * ThreadManager created with the argument 2, notifying observers each time a run ends. addTask and
 * restartTask mark a task running and submit a RunTaskCallable, whose call stamps the run time,
 * runs the task, stamps the done time and moves the task to finished unless it set another status
 * itself. stopTask and deleteTask cancel through the thread manager and, only on success, mark the
 * task cancelled or drop it from the list.
 */
package com.velvera.spm.web.managers;

import com.velvera.jmvc.Result;
import com.velvera.jmvc.threadManagers.ThreadManager;
import com.velvera.spm.web.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;

public class TaskManager extends Observable {
    class RunTaskCallable implements Callable<Result> {
        private Task task;

        public RunTaskCallable(Task task) {
            this.task = task;
        }

        @Override
        public Result call() throws Exception {
            task.setRunTime(Calendar.getInstance());
            // Clearing the done time shows a restarted task as unfinished until this run ends.
            task.setDoneTime(null);
            try {
                task.run();
            } finally {
                // A run that throws ends too.
                task.setDoneTime(Calendar.getInstance());
                // Only a status still at running is replaced, so a task that set a different
                // status during run keeps it.
                if (task.getStatus() == RUN_STATUS) {
                    task.setStatus(FINISH_STATUS);
                }
                // Observable sends nothing unless setChanged is called before notifyObservers.
                TaskManager.this.setChanged();
                TaskManager.this.notifyObservers();
            }

            // The Result is always null; the outcome is read from the task's status and times.
            return null;
        }

    }

    public static final int RUN_STATUS = 1;
    public static final int FINISH_STATUS = 2;
    public static final int SCHEDULE_STATUS = 3;
    public static final int CANCEL_STATUS = 4;

    public static final String RUN_STATUS_STR = "Running";
    public static final String FINISH_STATUS_STR = "Finished";
    public static final String SCHEDULE_STATUS_STR = "Scheduling";
    public static final String CANCEL_STATUS_STR = "Cancelled";

    /**
     * Next id to hand out; starts at 1 and goes up by one for each added task.
     */
    private long id = 1;
    private List<Task> tasks = new ArrayList<Task>();

    private ThreadManager threadManager = new ThreadManager(2);

    public void addTask(Task task) {
        // Once the counter passes 999999999, tasks with ids below 999999000 leave the list and
        // numbering restarts at 1. Example: at counter 1000000000, a task with id 5 is removed
        // while one with id 999999500 stays.
        if (id > 999999999) {
            List<Task> tempTasks = new ArrayList<Task>();
            for (Task aTask : tasks) {
                if (aTask.getId() < 999999000) {
                    tempTasks.add(aTask);
                }
            }
            tasks.removeAll(tempTasks);
            id = 1;
        }

        task.setId(id++);
        tasks.add(task);
        // Marked running before it is submitted, so a quick run's own status is not overwritten.
        task.setStatus(RUN_STATUS);
        threadManager.submit(task, new RunTaskCallable(task));
    }

    public boolean deleteTask(long taskId) {
        Task task = getTask(taskId);
        // The task leaves the list only when the thread manager reports the cancel succeeded;
        // otherwise it stays listed and false is returned.
        boolean result = threadManager.cancelTask(task, true);

        if (result) {
            if (taskId == task.getId()) {
                tasks.remove(task);
            }
        }

        return result;
    }

    /**
     * Maps the four status codes to display text; any other value gives an empty string.
     */
    public String getStatusStr(int status) {
        if (status == RUN_STATUS) {
            return RUN_STATUS_STR;
        } else if (status == FINISH_STATUS) {
            return FINISH_STATUS_STR;
        } else if (status == SCHEDULE_STATUS) {
            return SCHEDULE_STATUS_STR;
        } else if (status == CANCEL_STATUS) {
            return CANCEL_STATUS_STR;
        } else {
            return "";
        }
    }

    public Task getTask(long taskId) {
        // Linear scan in insertion order, returning the first task with that id, or null when none
        // matches.
        for (Task task : tasks) {
            if (taskId == task.getId()) {
                return task;
            }
        }
        return null;
    }

    public List<Task> getTasks() {
        // Returns the manager's own list, so changes made by the caller change what the manager
        // holds.
        return tasks;
    }

    public void restartTask(long taskId) {
        Task task = getTask(taskId);
        // A running task is not submitted again, and an unknown id is ignored.
        if (task != null && taskId == task.getId() && task.getStatus() != RUN_STATUS) {
            task.setStatus(RUN_STATUS);
            threadManager.submit(task, new RunTaskCallable(task));
        }
    }

    public boolean stopTask(long taskId) {
        Task task = getTask(taskId);
        // The task is marked cancelled only when the cancel succeeds, and it stays listed, so
        // restartTask can submit it again later.
        boolean result = threadManager.cancelTask(task, true);
        if (result) {
            if (taskId == task.getId()) {
                task.setStatus(CANCEL_STATUS);
            }
        }
        return result;
    }
}
