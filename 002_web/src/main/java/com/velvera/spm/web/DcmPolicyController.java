package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intel.dcm.intf.wsdl.Day;
import com.intel.dcm.intf.wsdl.EntityPriority;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.PolicyData;
import com.intel.dcm.intf.wsdl.PolicyDataEx;
import com.intel.dcm.intf.wsdl.PolicyType;
import com.intel.dcm.intf.wsdl.PowerOffOption;
import com.velvera.jdcm.web.domain.GroupPowerOnOffTask;
import com.velvera.spm.web.managers.TaskManager;
import com.velvera.spm.web.service.DcmService;
import com.velvera.spm.web.tasks.PowerOffGroupTask;
import com.velvera.spm.web.tasks.PowerOnGroupTask;
import com.velvera.spm.web.tasks.Task;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The Class DcmPolicyController.
 */
@Controller
@RequestMapping("dcm/policy")
public class DcmPolicyController extends SpmController {

	/** The gson. */
	private Gson gson;

	/** The dcm service. */
	private DcmService dcmService;

	/** The task manager. */
	private TaskManager taskManager;

	/**
	 * Instantiates a new dcm policy controller.
	 *
	 * @param dcmService the dcm service
	 */
	@Autowired
	public DcmPolicyController(DcmService dcmService) {
		this.dcmService = dcmService;
		// Uses the Gson instance supplied by SpmController, so JSON parsing here follows that
		// shared configuration.
		gson = SpmController.getGson();
		// The task list is created here rather than injected, so the task lookups below only see
		// group tasks added through this controller.
		taskManager = new TaskManager();
	}

	/**
	 * Can run power on off group.
	 *
	 * @param format the format
	 * @return true, if successful
	 */
	@RequestMapping(value = "/canRunPowerOnOffGroup", method = RequestMethod.GET)
	public @ResponseBody boolean canRunPowerOnOffGroup(
			@RequestParam(value = "format", defaultValue = "json") String format) {

		// A group task can run when no registered task is running (hasOnePowerOnOffGroupRun).
		return !hasOnePowerOnOffGroupRun();
	}

	/**
	 * Disable core.
	 *
	 * @param entityId the entity id
	 * @param disableCoreNumber the disable core number
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/disableCore", method = RequestMethod.PUT)
	public @ResponseBody void disableCore(@RequestParam("entityId") int entityId,
			@RequestParam("disableCoreNumber") int disableCoreNumber) throws Exception_Exception {
		// Both values go to the service unchanged; its Exception_Exception reaches the caller.
		dcmService.getDcm().disableCore(entityId, disableCoreNumber);
	}

	/**
	 * Enumerate policies.
	 *
	 * @param entityId the entity id
	 * @return the list
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/enumeratePolicies", method = RequestMethod.GET)
	public @ResponseBody List<Integer> enumeratePolicies(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		// Returns the service's list as is, so its contents and order come from the service.
		return dcmService.getDcm().enumeratePolicies(entityId);
	}

	/**
	 * Gets the policy data.
	 *
	 * @param policyId the policy id
	 * @return the policy data
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getPolicyData", method = RequestMethod.GET)
	public @ResponseBody PolicyData getPolicyData(@RequestParam("policyId") int policyId)
			throws Exception_Exception {
		return dcmService.getDcm().getPolicyData(policyId);
	}

	/**
	 * Gets the policy data ex.
	 *
	 * @param policyId the policy id
	 * @return the policy data ex
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getPolicyDataEx", method = RequestMethod.GET)
	public @ResponseBody PolicyDataEx getPolicyDataEx(@RequestParam("policyId") int policyId)
			throws Exception_Exception {
		return dcmService.getDcm().getPolicyDataEx(policyId);
	}

	/**
	 * Gets the policy state.
	 *
	 * @param policyId the policy id
	 * @return the policy state
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getPolicyState", method = RequestMethod.GET)
	public @ResponseBody boolean getPolicyState(@RequestParam("policyId") int policyId)
			throws Exception_Exception {
		return dcmService.getDcm().getPolicyState(policyId);
	}

	/**
	 * Checks for one power on off group run.
	 *
	 * @return true, if successful
	 */
	private synchronized boolean hasOnePowerOnOffGroupRun() {
		// RUN_STATUS is the only value tested, and the first task with it ends the scan. The lock is
		// this controller's monitor, which the other task loops here do not take.
		for (Task task : taskManager.getTasks()) {
			if (task.getStatus() == TaskManager.RUN_STATUS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if is policy active.
	 *
	 * @param policyId the policy id
	 * @return true, if is policy active
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/isPolicyActive", method = RequestMethod.GET)
	public @ResponseBody boolean isPolicyActive(@RequestParam("policyId") int policyId)
			throws Exception_Exception {
		return dcmService.getDcm().isPolicyActive(policyId);
	}

	/**
	 * Power off.
	 *
	 * @param entityIds the entity ids
	 * @param option the option
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/powerOff", method = RequestMethod.PUT)
	public @ResponseBody void powerOff(@RequestParam("entityIds") String entityIds,
			@RequestParam("option") String option) throws Exception_Exception {

		// The anonymous TypeToken subclass keeps the element type at runtime, which Gson needs to
		// build a List<Integer> rather than a list of untyped values.
		Type intList = new TypeToken<List<Integer>>() {
		}.getType();
		// entityIds must be a JSON array, e.g. "[3,7]" gives [3, 7]. The JSON literal null gives a
		// null list, and malformed text makes Gson throw.
		List<Integer> ids = gson.fromJson(entityIds, intList);

		// option is JSON text for PowerOffOption, not a plain field value.
		dcmService.getDcm().powerOff(ids, gson.fromJson(option, PowerOffOption.class));
	}

	/**
	 * Power off group.
	 *
	 * @param entityIds the entity ids
	 * @param servers the servers
	 * @param option the option
	 * @param delay the delay
	 * @param startTime the start time
	 * @param repeat the repeat
	 * @param endTime the end time
	 * @param days the days
	 * @return the long
	 * @throws Exception_Exception the exception_ exception
	 * @throws InterruptedException the interrupted exception
	 * @throws ParseException the parse exception
	 */
	@RequestMapping(value = "/powerOffGroup", method = RequestMethod.PUT)
	public @ResponseBody long powerOffGroup(@RequestParam("entityIds") String entityIds,
			@RequestParam("servers") String servers, @RequestParam("option") String option,
			@RequestParam("delay") long delay, @RequestParam("startTime") String startTime,
			@RequestParam("repeat") boolean repeat, @RequestParam("endTime") String endTime,
			@RequestParam("days") String days)
			throws Exception_Exception, InterruptedException, ParseException {

		// Same list parsing as powerOff. servers is parsed separately into strings, so the id and
		// server lists are not checked against each other.
		Type intList = new TypeToken<List<Integer>>() {
		}.getType();
		List<Integer> ids = gson.fromJson(entityIds, intList);

		Type strList = new TypeToken<List<String>>() {
		}.getType();
		List<String> serverList = gson.fromJson(servers, strList);

		Calendar start = null;
		// The literal text "null", in any case, means "no start time" and leaves start null. Any
		// other value must match Utility.DATE_TIME_FORMAT, or a ParseException ends the request
		// before any task exists.
		if (!startTime.equalsIgnoreCase("null")) {
			start = Calendar.getInstance();
			start.setTime(Utility.DATE_TIME_FORMAT.parse(startTime));
		}

		Calendar end = null;
		// Same rule as the start time: "null" leaves end null, other text must parse.
		if (!endTime.equalsIgnoreCase("null")) {
			end = Calendar.getInstance();
			end.setTime(Utility.DATE_TIME_FORMAT.parse(endTime));
		}

		List<Day> dayList = null;
		// "null" leaves dayList null. Otherwise days must be a JSON array of Day values.
		if (!days.equalsIgnoreCase("null")) {
			Type dayType = new TypeToken<List<Day>>() {
			}.getType();
			dayList = gson.fromJson(days, dayType);
		}

		// Every input has been parsed before the task is built, so a bad parameter never leaves a
		// half-made task behind.
		PowerOffGroupTask powerOffGroupTask = new PowerOffGroupTask(dcmService, taskManager,
				gson.fromJson(option, PowerOffOption.class), ids, serverList, delay, start, repeat,
				end, dayList);
		// The task is registered before its id is returned. The status, message and time lookups
		// below find it only through taskManager.
		taskManager.addTask(powerOffGroupTask);

		// The client polls the other powerOnOffGroup* endpoints with this id.
		return powerOffGroupTask.getId();
	}

	/**
	 * Power off server.
	 *
	 * @param serverId the server id
	 * @param option the option
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/powerOffServer", method = RequestMethod.PUT)
	public @ResponseBody void powerOffServer(@RequestParam("serverId") int serverId,
			@RequestParam("option") String option) throws Exception_Exception {
		dcmService.getDcm().powerOffServer(serverId, gson.fromJson(option, PowerOffOption.class));
	}

	/**
	 * Power on.
	 *
	 * @param entityIds the entity ids
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/powerOn", method = RequestMethod.PUT)
	public @ResponseBody void powerOn(@RequestParam("entityIds") String entityIds)
			throws Exception_Exception {

		Type intList = new TypeToken<List<Integer>>() {
		}.getType();
		List<Integer> ids = gson.fromJson(entityIds, intList);

		dcmService.getDcm().powerOn(ids);
	}

	/**
	 * Power on group.
	 *
	 * @param entityIds the entity ids
	 * @param servers the servers
	 * @param delay the delay
	 * @param startTime the start time
	 * @param repeat the repeat
	 * @param endTime the end time
	 * @param days the days
	 * @return the long
	 * @throws Exception_Exception the exception_ exception
	 * @throws InterruptedException the interrupted exception
	 * @throws ParseException the parse exception
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	@RequestMapping(value = "/powerOnGroup", method = RequestMethod.PUT)
	public @ResponseBody long powerOnGroup(@RequestParam("entityIds") String entityIds,
			@RequestParam("servers") String servers, @RequestParam("delay") long delay,
			@RequestParam("startTime") String startTime, @RequestParam("repeat") boolean repeat,
			@RequestParam("endTime") String endTime, @RequestParam("days") String days)
			throws Exception_Exception, InterruptedException, ParseException,
			DatatypeConfigurationException {

		// Same parsing rules as powerOffGroup, except that there is no power-off option.
		Type intList = new TypeToken<List<Integer>>() {
		}.getType();
		List<Integer> ids = gson.fromJson(entityIds, intList);

		Type strList = new TypeToken<List<String>>() {
		}.getType();
		List<String> serverList = gson.fromJson(servers, strList);

		Calendar start = null;
		// "null" in any case means no start time; other text must match Utility.DATE_TIME_FORMAT.
		if (!startTime.equalsIgnoreCase("null")) {
			start = Calendar.getInstance();
			start.setTime(Utility.DATE_TIME_FORMAT.parse(startTime));
		}

		Calendar end = null;
		if (!endTime.equalsIgnoreCase("null")) {
			end = Calendar.getInstance();
			end.setTime(Utility.DATE_TIME_FORMAT.parse(endTime));
		}

		List<Day> dayList = null;
		if (!days.equalsIgnoreCase("null")) {
			Type dayType = new TypeToken<List<Day>>() {
			}.getType();
			dayList = gson.fromJson(days, dayType);
		}

		// Built only after all parsing succeeds, so a ParseException creates no task.
		PowerOnGroupTask powerOnGroupTask = new PowerOnGroupTask(dcmService, taskManager, ids,
				serverList, delay, start, repeat, end, dayList);
		// Registered before the id is returned, so the id can be polled at once.
		taskManager.addTask(powerOnGroupTask);

		return powerOnGroupTask.getId();
	}

	/**
	 * Power on off group done time.
	 *
	 * @param taskId the task id
	 * @return the string
	 */
	@RequestMapping(value = "/powerOnOffGroupDoneTime", method = RequestMethod.GET)
	public @ResponseBody String powerOnOffGroupDoneTime(@RequestParam("taskId") long taskId) {
		// Returns null both for an unknown id and for a task whose done time is not set yet, so
		// the caller cannot tell the two apart.
		for (Task task : taskManager.getTasks()) {
			if ((task.getId() == taskId) && (task.getDoneTime() != null)) {
				return Utility.DATE_TIME_FORMAT.format(task.getDoneTime().getTime());
			}
		}

		return null;
	}

	/**
	 * Power on off group message.
	 *
	 * @param taskId the task id
	 * @return the string
	 */
	@RequestMapping(value = "/powerOnOffGroupMessage", method = RequestMethod.GET)
	public @ResponseBody String powerOnOffGroupMessage(@RequestParam("taskId") long taskId) {
		// An unknown id gives "", while a known task may return whatever getMessage holds, null
		// included.
		for (Task task : taskManager.getTasks()) {
			if (task.getId() == taskId) {
				return task.getMessage();
			}
		}

		return "";
	}

	/**
	 * Power on off group run time.
	 *
	 * @param taskId the task id
	 * @return the string
	 */
	@RequestMapping(value = "/powerOnOffGroupRunTime", method = RequestMethod.GET)
	public @ResponseBody String powerOnOffGroupRunTime(@RequestParam("taskId") long taskId) {
		for (Task task : taskManager.getTasks()) {
			// As with the done time, null means either no such task or no run time yet.
			if ((task.getId() == taskId) && (task.getRunTime() != null)) {
				return Utility.DATE_TIME_FORMAT.format(task.getRunTime().getTime());
			}
		}

		return null;
	}

	/**
	 * Power on off group status.
	 *
	 * @param taskId the task id
	 * @return the int
	 */
	@RequestMapping(value = "/powerOnOffGroupStatus", method = RequestMethod.GET)
	public @ResponseBody int powerOnOffGroupStatus(@RequestParam("taskId") long taskId) {
		// -1 is returned only when no task has this id. Otherwise the task's own status value is
		// returned.
		for (Task task : taskManager.getTasks()) {
			if (task.getId() == taskId) {
				return task.getStatus();
			}
		}

		return -1;
	}

	/**
	 * Power on off group status str.
	 *
	 * @param taskId the task id
	 * @return the string
	 */
	@RequestMapping(value = "/powerOnOffGroupStatusStr", method = RequestMethod.GET)
	public @ResponseBody String powerOnOffGroupStatusStr(@RequestParam("taskId") long taskId) {
		// The task status is turned into text by taskManager. An unknown id gives "".
		for (Task task : taskManager.getTasks()) {
			if (task.getId() == taskId) {
				return taskManager.getStatusStr(task.getStatus());
			}
		}

		return "";
	}

	/**
	 * Power on off group tasks.
	 *
	 * @return the string
	 */
	@RequestMapping(value = "/powerOnOffGroupTasks", method = RequestMethod.GET)
	public @ResponseBody String powerOnOffGroupTasks() {
		// Only PowerOnGroupTask and PowerOffGroupTask entries are listed; any other Task type is
		// skipped. Power-on entries have no power-off option set.
		List<GroupPowerOnOffTask> tasks = new ArrayList<GroupPowerOnOffTask>();
		for (Task task : taskManager.getTasks()) {
			GroupPowerOnOffTask groupPowerOnOffTask = new GroupPowerOnOffTask();
			groupPowerOnOffTask.setId(task.getId());

			if (task instanceof PowerOnGroupTask) {
				PowerOnGroupTask powerOnGroupTask = (PowerOnGroupTask) task;
				groupPowerOnOffTask.setDelay(powerOnGroupTask.getDelay());
				groupPowerOnOffTask.setStartTime(powerOnGroupTask.getStartTime());
				groupPowerOnOffTask.setRepeat(powerOnGroupTask.isRepeat());
				groupPowerOnOffTask.setEndTime(powerOnGroupTask.getEndTime());
				groupPowerOnOffTask.setDays(powerOnGroupTask.getDays());
				groupPowerOnOffTask.setServers(powerOnGroupTask.getServers());
				groupPowerOnOffTask.setServerIds(powerOnGroupTask.getServerIds());

				tasks.add(groupPowerOnOffTask);
			}

			else if (task instanceof PowerOffGroupTask) {
				PowerOffGroupTask powerOffGroupTask = (PowerOffGroupTask) task;
				// The power-off option is the only field power-off entries carry beyond the
				// power-on ones.
				groupPowerOnOffTask.setPowerOffOption(powerOffGroupTask.getPowerOffOption());
				groupPowerOnOffTask.setDelay(powerOffGroupTask.getDelay());
				groupPowerOnOffTask.setStartTime(powerOffGroupTask.getStartTime());
				groupPowerOnOffTask.setRepeat(powerOffGroupTask.isRepeat());
				groupPowerOnOffTask.setEndTime(powerOffGroupTask.getEndTime());
				groupPowerOnOffTask.setDays(powerOffGroupTask.getDays());
				groupPowerOnOffTask.setServers(powerOffGroupTask.getServers());
				groupPowerOnOffTask.setServerIds(powerOffGroupTask.getServerIds());

				tasks.add(groupPowerOnOffTask);
			}
		}

		// The list is serialised here with the controller's Gson, so the client receives a JSON
		// string rather than a bean converted by Spring.
		return gson.toJson(tasks);
	}

	/**
	 * Power on server.
	 *
	 * @param serverId the server id
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/powerOnServer", method = RequestMethod.PUT)
	public @ResponseBody void powerOnServer(@RequestParam("serverId") int serverId)
			throws Exception_Exception {
		dcmService.getDcm().powerOnServer(serverId);
	}

	/**
	 * Removes the policy.
	 *
	 * @param policyId the policy id
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "", method = RequestMethod.DELETE)
	public @ResponseBody void removePolicy(@RequestParam("policyId") int policyId)
			throws Exception_Exception {
		// Mapped to DELETE on the bare "dcm/policy" path; policyId is the only input.
		dcmService.getDcm().removePolicy(policyId);
	}

	/**
	 * Schedule policy.
	 *
	 * @param policyId the policy id
	 * @param startTime the start time
	 * @param endTime the end time
	 * @param startHour the start hour
	 * @param endHour the end hour
	 * @param days the days
	 * @throws Exception_Exception the exception_ exception
	 * @throws ParseException the parse exception
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	@RequestMapping(value = "/schedulePolicy", method = RequestMethod.PUT)
	public @ResponseBody void schedulePolicy(@RequestParam("policyId") int policyId,
			@RequestParam("startTime") String startTime, @RequestParam("endTime") String endTime,
			@RequestParam("startHour") int startHour, @RequestParam("endHour") int endHour,
			@RequestParam("days") String days)
			throws Exception_Exception, ParseException, DatatypeConfigurationException {

		// Unlike the group tasks, this endpoint converts times with
		// Utility.toXMLGregorianCalendar. It keeps the same "null" text rule for a missing value.
		XMLGregorianCalendar start = null;
		if (!startTime.equalsIgnoreCase("null")) {
			start = Utility.toXMLGregorianCalendar(startTime);
		}

		XMLGregorianCalendar end = null;
		if (!endTime.equalsIgnoreCase("null")) {
			end = Utility.toXMLGregorianCalendar(endTime);
		}

		List<Day> dayList = null;
		// "null" sends a null day list to the service. Otherwise days is a JSON array of Day
		// values.
		if (!days.equalsIgnoreCase("null")) {
			Type dayType = new TypeToken<List<Day>>() {
			}.getType();
			dayList = gson.fromJson(days, dayType);
		}

		// startHour and endHour pass through unchecked, so any range limits are left to the
		// service.
		dcmService.getDcm().schedulePolicy(policyId, start, end, startHour, endHour, dayList);
	}

	/**
	 * Sets the policy.
	 *
	 * @param entityId the entity id
	 * @param policyType the policy type
	 * @param threshold the threshold
	 * @param description the description
	 * @param enabled the enabled
	 * @param lowPriorityList the low priority list
	 * @param highPriorityList the high priority list
	 * @return the int
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/setPolicy", method = RequestMethod.POST)
	public @ResponseBody int setPolicy(@RequestParam("entityId") int entityId,
			@RequestParam("policyType") String policyType,
			@RequestParam("threshold") int threshold,
			@RequestParam("description") String description,
			@RequestParam("enabled") boolean enabled,
			@RequestParam("lowPriorityList") String lowPriorityList,
			@RequestParam("highPriorityList") String highPriorityList) throws Exception_Exception {

		Type intList = new TypeToken<List<Integer>>() {
		}.getType();
		// Both lists share one TypeToken. Each must be a JSON array of integers, and the JSON
		// literal null yields a null list.
		List<Integer> lowPriorities = gson.fromJson(lowPriorityList, intList);
		List<Integer> highPriorities = gson.fromJson(highPriorityList, intList);

		// policyType is parsed from JSON text by Gson, not looked up by name. The returned int is
		// whatever the service returns.
		return dcmService.getDcm().setPolicy(entityId, gson.fromJson(policyType, PolicyType.class), threshold, description,
				enabled, lowPriorities, highPriorities);
	}

	/**
	 * Sets the policy ex.
	 *
	 * @param entityId the entity id
	 * @param policyType the policy type
	 * @param threshold the threshold
	 * @param reserveBudget the reserve budget
	 * @param description the description
	 * @param enabled the enabled
	 * @param priorityList the priority list
	 * @return the int
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/setPolicyEx", method = RequestMethod.POST)
	public @ResponseBody int setPolicyEx(@RequestParam("entityId") int entityId,
			@RequestParam("policyType") String policyType,
			@RequestParam("threshold") int threshold,
			@RequestParam("reserveBudget") int reserveBudget,
			@RequestParam("description") String description,
			@RequestParam("enabled") boolean enabled,
			@RequestParam("priorityList") String priorityList) throws Exception_Exception {

		// priorityList must be a JSON array of EntityPriority objects.
		Type entityPriorities = new TypeToken<List<EntityPriority>>() {
		}.getType();
		List<EntityPriority> entityPriorityList = gson.fromJson(priorityList, entityPriorities);

		return dcmService.getDcm().setPolicyEx(entityId, gson.fromJson(policyType, PolicyType.class), threshold,
				reserveBudget, description, enabled, entityPriorityList);
	}

	/**
	 * Sets the policy state.
	 *
	 * @param policyId the policy id
	 * @param enabled the enabled
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/setPolicyState", method = RequestMethod.PUT)
	public @ResponseBody void setPolicyState(@RequestParam("policyId") int policyId,
			@RequestParam("enabled") boolean enabled) throws Exception_Exception {
		dcmService.getDcm().setPolicyState(policyId, enabled);
	}

	/**
	 * Start power saving.
	 *
	 * @param entityId the entity id
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/startPowerSaving", method = RequestMethod.PUT)
	public @ResponseBody void startPowerSaving(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		dcmService.getDcm().startPowerSaving(entityId);
	}

	/**
	 * Stop power saving.
	 *
	 * @param entityId the entity id
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/stopPowerSaving", method = RequestMethod.PUT)
	public @ResponseBody void stopPowerSaving(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		dcmService.getDcm().stopPowerSaving(entityId);
	}

	/**
	 * Update performance feedback.
	 *
	 * @param entityId the entity id
	 * @param feedback the feedback
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/updatePerformanceFeedback", method = RequestMethod.PUT)
	public @ResponseBody void updatePerformanceFeedback(@RequestParam("entityId") int entityId,
			@RequestParam("feedback") boolean feedback) throws Exception_Exception {
		dcmService.getDcm().updatePerformanceFeedback(entityId, feedback);
	}

	/**
	 * Update policy.
	 *
	 * @param policyId the policy id
	 * @param threshold the threshold
	 * @param description the description
	 * @param updatePriorityLists the update priority lists
	 * @param lowPriorityList the low priority list
	 * @param highPriorityList the high priority list
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/updatePolicy", method = RequestMethod.PUT)
	public @ResponseBody void updatePolicy(@RequestParam("policyId") int policyId,
			@RequestParam("threshold") int threshold,
			@RequestParam("description") String description,
			@RequestParam("updatePriorityLists") boolean updatePriorityLists,
			@RequestParam("lowPriorityList") String lowPriorityList,
			@RequestParam("highPriorityList") String highPriorityList)
			throws Exception_Exception {

		Type intList = new TypeToken<List<Integer>>() {
		}.getType();
		// Both lists are parsed even when updatePriorityLists is false, so malformed list text
		// fails the request whatever the flag is.
		List<Integer> lowPriorities = gson.fromJson(lowPriorityList, intList);
		List<Integer> highPriorities = gson.fromJson(highPriorityList, intList);

		// The flag and both lists go to the service together, which decides whether the lists are
		// applied.
		dcmService.getDcm().updatePolicy(policyId, threshold, description, updatePriorityLists,
				lowPriorities, highPriorities);
	}

	/**
	 * Update policy ex.
	 *
	 * @param policyId the policy id
	 * @param threshold the threshold
	 * @param reserveBudget the reserve budget
	 * @param description the description
	 * @param updatePriorityLists the update priority lists
	 * @param priorityList the priority list
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/updatePolicyEx", method = RequestMethod.PUT)
	public @ResponseBody void updatePolicyEx(@RequestParam("policyId") int policyId,
			@RequestParam("threshold") int threshold,
			@RequestParam("reserveBudget") int reserveBudget,
			@RequestParam("description") String description,
			@RequestParam("updatePriorityLists") boolean updatePriorityLists,
			@RequestParam("priorityList") String priorityList) throws Exception_Exception {

		Type entityPriorities = new TypeToken<List<EntityPriority>>() {
		}.getType();
		// Parsed whatever updatePriorityLists holds, so invalid JSON fails the request even when
		// the lists are not to be updated.
		List<EntityPriority> entityPriorityList = gson.fromJson(priorityList, entityPriorities);

		dcmService.getDcm().updatePolicyEx(policyId, threshold, reserveBudget, description,
				updatePriorityLists, entityPriorityList);
	}

	/**
	 * Update workload intensity.
	 *
	 * @param entityId the entity id
	 * @param workload the workload
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/updateWorkloadIntensity", method = RequestMethod.PUT)
	public @ResponseBody void updateWorkloadIntensity(@RequestParam("entityId") int entityId,
			@RequestParam("workload") double workload) throws Exception_Exception {
		// workload is passed as a double with no range check here.
		dcmService.getDcm().updateWorkloadIntensity(entityId, workload);
	}
}
