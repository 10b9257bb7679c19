/*
 * Runs CountingTask instances through a real TaskManager, whose runs may finish after addTask
 * returns. Each test therefore polls with waitForDone before checking the status the manager
 * leaves. The tests cover the finished status, restarting, stopping and deleting by id, a status
 * the task sets itself, and a run that throws.
 */
package com.velvera.spm.web.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velvera.spm.web.tasks.Task;

import org.junit.Test;

public class TaskManagerTest {

	static class CountingTask extends Task {
		/**
		 * Counts how many times run was entered; waitForDone reads it to tell a restart's run from
		 * the first.
		 */
		int runs;
		/**
		 * When set, run stores this status, so a test can check that the manager does not
		 * overwrite it.
		 */
		Integer ownStatus;

		@Override
		public void run() {
			runs++;
			if (ownStatus != null) {
				setStatus(ownStatus);
			}
		}
	}

	private static void waitForDone(CountingTask task, int runs) throws InterruptedException {
		// Polls every 50 ms for at most 100 rounds, about 5 seconds, until the run count is
		// reached and a done time is set. If time runs out, the assert below fails.
		for (int i = 0; i < 100 && (task.runs < runs || task.getDoneTime() == null); i++) {
			Thread.sleep(50);
		}
		assertNotNull(task.getDoneTime());
	}

	@Test
	public void taskRunsToFinishedAndCanBeRestartedStoppedAndDeleted() throws InterruptedException {
		TaskManager taskManager = new TaskManager();
		CountingTask task = new CountingTask();
		taskManager.addTask(task);
		waitForDone(task, 1);
		assertEquals(TaskManager.FINISH_STATUS, task.getStatus());
		assertEquals("Finished", taskManager.getStatusStr(task.getStatus()));
		assertNotNull(task.getRunTime());

		// Restarting by id runs the same object again, so runs goes to 2.
		taskManager.restartTask(task.getId());
		waitForDone(task, 2);
		assertEquals(2, task.runs);

		assertTrue(taskManager.stopTask(task.getId()));
		assertTrue(taskManager.deleteTask(task.getId()));
		assertEquals(0, taskManager.getTasks().size());
	}

	@Test
	public void statusSetByTheTaskIsKept() throws InterruptedException {
		TaskManager taskManager = new TaskManager();
		CountingTask task = new CountingTask();
		task.ownStatus = TaskManager.SCHEDULE_STATUS;
		taskManager.addTask(task);
		waitForDone(task, 1);
		// The status the task set survives the end of the run instead of being replaced by
		// FINISH_STATUS.
		assertEquals(TaskManager.SCHEDULE_STATUS, task.getStatus());
	}

	@Test
	public void aRunThatThrowsEndsAndAnUnknownIdIsNotRestarted() throws InterruptedException {
		TaskManager taskManager = new TaskManager();
		CountingTask task = new CountingTask() {
			@Override
			public void run() {
				super.run();
				throw new IllegalStateException("power call failed");
			}
		};
		taskManager.addTask(task);
		waitForDone(task, 1);
		// The exception still leaves the task with a done time and the finished status.
		assertEquals(TaskManager.FINISH_STATUS, task.getStatus());
		// Only one task exists, so id + 1 is unknown; the test passes as long as this restart does
		// not throw.
		taskManager.restartTask(task.getId() + 1);
	}
}
