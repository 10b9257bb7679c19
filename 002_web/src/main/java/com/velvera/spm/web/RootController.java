/*
 * Serves a JSON/XML API for watching and managing the host it runs on. It reports whether four
 * platform services are running and can stop, start or restart them by running OS commands. It
 * also reports disk roots and JVM memory, and reads or writes the email, SNMP and syslog alert
 * settings. Almost every handler delegates to static Utility methods. Each write handler stores
 * the new value and then returns what the matching getter reads back, not the request as sent.
 * Extending SpmController gives every handler here its format handling, version header and
 * exception-to-response mapping.
 */
package com.velvera.spm.web;

import com.sun.jna.Platform;
import com.velvera.jdcm.web.domain.Disk;
import com.velvera.jdcm.web.domain.EmailConfig;
import com.velvera.jdcm.web.domain.Memory;
import com.velvera.jdcm.web.domain.Service;
import com.velvera.jdcm.web.domain.SyslogConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RootController extends SpmController {

	/**
	 * Passes the three query parameters to Utility unchanged and returns its boolean as the body.
	 * Any exception it throws reaches SpmController's catch-all handler and becomes a 500
	 * response.
	 */
	@RequestMapping(value = "/checkSWProductKey", method = RequestMethod.GET)
	@ResponseBody
	public boolean checkSWProductKey(@RequestParam("ip") String ip, @RequestParam("id") String id,
			@RequestParam("password") String password) throws Exception {
		return Utility.checkSWProductKey(ip, id, password);
	}

	/**
	 * Each flag on the new Service is only ever switched to true, and only when the command output
	 * contains the running marker. On an OS other than Windows or Linux no command runs and the
	 * fresh object is returned as built.
	 */
	@RequestMapping(value = "/dcmServices", method = RequestMethod.GET)
	@ResponseBody
	public Service dcmService() throws IOException, InterruptedException {
		Service service = new Service();
		if (Platform.getOSType() == Platform.WINDOWS) {
			// find keeps only the STATE line of sc's output, so the check is a substring test for
			// upper-case "RUNNING".
			String command = "sc query DatacenterManagerServer | find \"STATE\"";
			String str = Utility.executeCommand(command);
			if (str.contains("RUNNING")) {
				service.setDataCenterManagerServerRunning(true);
			}

			command = "sc query DatacenterManagerSnmp | find \"STATE\"";
			str = Utility.executeCommand(command);
			if (str.contains("RUNNING")) {
				service.setDataCenterManagerSnmpRunning(true);
			}

			command = "sc query DataCenterManager | find \"STATE\"";
			str = Utility.executeCommand(command);
			if (str.contains("RUNNING")) {
				service.setDataCenterManagerRunning(true);
			}

			// This service name contains spaces and parentheses, so it must stay quoted inside the
			// command string.
			command = "sc query \"Intel(R) DCM Database Server\" | find \"STATE\"";
			str = Utility.executeCommand(command);
			if (str.contains("RUNNING")) {
				service.setDataCenterManagerDatabaseRunning(true);
			}
		} else if (Platform.getOSType() == Platform.LINUX) {
			// On Linux the marker is lower-case "running", and a plain substring test is used, so
			// any status text containing that word sets the flag.
			String command = "service dcm-daemon status";
			String str = Utility.executeCommand(command);
			if (str.contains("running")) {
				service.setDataCenterManagerServerRunning(true);
			}

			command = "service snmptrapd status";
			str = Utility.executeCommand(command);
			if (str.contains("running")) {
				service.setDataCenterManagerSnmpRunning(true);
			}

			command = "service dcm-tomcat-daemon status";
			str = Utility.executeCommand(command);
			if (str.contains("running")) {
				service.setDataCenterManagerRunning(true);
			}

			command = "service dcm-pgsql-daemon status";
			str = Utility.executeCommand(command);
			if (str.contains("running")) {
				service.setDataCenterManagerDatabaseRunning(true);
			}
		}
		return service;
	}

	/**
	 * An action other than restart, stop or start, in any letter case, runs no command and still
	 * returns normally with an empty body.
	 */
	@RequestMapping(value = "/dcmServices", method = RequestMethod.PUT)
	@ResponseBody
	public void dcmServiceAction(@RequestParam("action") String action) throws IOException, InterruptedException {
		if (Platform.getOSType() == Platform.WINDOWS) {
			// "restart" matches both this block and the next, so all four services are stopped
			// before any of them is started again.
			if (action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("stop")) {
				String command = "sc stop \"Intel(R) DCM Database Server\"";
				Utility.executeCommand(command);

				command = "sc stop DatacenterManagerServer";
				Utility.executeCommand(command);

				command = "sc stop DataCenterManager";
				Utility.executeCommand(command);

				command = "sc stop DatacenterManagerSnmp";
				Utility.executeCommand(command);
			}

			if (action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("start")) {
				// The start order is not the reverse of the stop order: the database goes first,
				// then DataCenterManager before DatacenterManagerServer, and SNMP last.
				String command = "sc start \"Intel(R) DCM Database Server\"";
				Utility.executeCommand(command);

				command = "sc start DataCenterManager";
				Utility.executeCommand(command);

				command = "sc start DatacenterManagerServer";
				Utility.executeCommand(command);

				command = "sc start DatacenterManagerSnmp";
				Utility.executeCommand(command);
			}
		} else if (Platform.getOSType() == Platform.LINUX) {
			if (action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("stop")
					|| action.equalsIgnoreCase("start")) {
				// Only the three checked words reach this line, but they are passed in the letter
				// case the caller sent, e.g. action=Restart runs "startdcm.sh Restart".
				String command = Utility.getDcmInstallFolderLinux() + "/startdcm.sh " + action;
				Utility.executeCommand(command);
			}
		}
	}

	@RequestMapping(value = "/disk", method = RequestMethod.GET)
	@ResponseBody
	public List<Disk> disk() {
		// Builds one Disk per file-system root in File.listRoots order, which gives a single "/"
		// on Linux and one entry per drive on Windows. Sizes are in bytes, and File reports 0 for
		// a root whose size it cannot read.
		List<Disk> disks = new ArrayList<Disk>();
		File[] roots = File.listRoots();
		for (File root : roots) {
			Disk disk = new Disk();
			disk.setFileSystemRoot(root.getAbsolutePath());
			disk.setTotalSpace(root.getTotalSpace());
			disk.setFreeSpace(root.getFreeSpace());
			disk.setUsableSpace(root.getUsableSpace());

			disks.add(disk);
		}
		return disks;
	}

	@RequestMapping(value = "/emailConfig", method = RequestMethod.GET)
	@ResponseBody
	public EmailConfig emailConfig() throws InvalidKeyException, FileNotFoundException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			IOException {
		return Utility.getEmailConfig();
	}

	@RequestMapping(value = "/emailConfig", method = RequestMethod.PUT)
	@ResponseBody
	public EmailConfig emailConfig(@RequestParam("smtpPort") String smtpPort,
			@RequestParam("smtpServer") String smtpServer, @RequestParam("userName") String userName,
			@RequestParam("password") String password, @RequestParam("from") String from, @RequestParam("to") String to)
					throws InvalidKeyException, FileNotFoundException, NoSuchAlgorithmException, NoSuchPaddingException,
					InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
		// All six parameters are required. If one is missing, Spring raises
		// MissingServletRequestParameterException and SpmController answers 400 before anything is
		// stored.
		EmailConfig emailConfig = new EmailConfig();
		emailConfig.setSmtpPort(smtpPort);
		emailConfig.setSmtpServer(smtpServer);
		emailConfig.setUserName(userName);
		emailConfig.setPassword(password);
		emailConfig.setFrom(from);
		emailConfig.setTo(to);

		Utility.setEmailConfig(emailConfig);
		return Utility.getEmailConfig();
	}

	@RequestMapping("/error/400")
	@ResponseBody
	public SpmResponse error400(HttpServletRequest request) {
		// The status is fixed at 400, but the message is whatever the servlet container recorded
		// for the failed request.
		return new SpmResponse(HttpStatus.BAD_REQUEST.value(),
				(String) request.getAttribute("javax.servlet.error.message"));
	}

	@RequestMapping("/error/401")
	@ResponseBody
	public SpmResponse error401(HttpServletRequest request) {
		// Unlike the 400 and 404 handlers, this one takes its status from the container's error
		// attribute instead of a fixed value.
		return new SpmResponse((Integer) request.getAttribute("javax.servlet.error.status_code"),
				(String) request.getAttribute("javax.servlet.error.message"));
	}

	@RequestMapping("/error/404")
	@ResponseBody
	public SpmResponse error404(HttpServletRequest request) {
		return new SpmResponse(HttpStatus.NOT_FOUND.value(), "Page not found");
	}

	@RequestMapping(value = "/gc", method = RequestMethod.PUT)
	@ResponseBody
	public void gc() {
		// System.gc only asks the JVM to collect, so the request returns with no body whether or
		// not a collection ran.
		System.gc();
	}

	@RequestMapping(value = "/isSWFRUSupported", method = RequestMethod.GET)
	@ResponseBody
	public boolean isSWFRUSupported(@RequestParam("ip") String ip, @RequestParam("id") String id,
			@RequestParam("password") String password) throws Exception {
		return Utility.isSWFRUSupported(ip, id, password);
	}

	@RequestMapping(value = "/memory", method = RequestMethod.GET)
	@ResponseBody
	public Memory memory() {
		Memory memory = new Memory();
		// Runtime gives byte totals for the heap as a whole, and the MemoryMXBean figures split
		// heap from non-heap. By MemoryUsage's contract, init and max are -1 when undefined.
		Runtime runTime = Runtime.getRuntime();
		memory.setAvailableProcessors(runTime.availableProcessors());

		memory.setFreeMemory(runTime.freeMemory());
		memory.setMaxMemory(runTime.maxMemory());
		memory.setTotalMemory(runTime.totalMemory());

		MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = memBean.getHeapMemoryUsage();

		memory.setHeapInit(heap.getInit());
		memory.setHeapUsed(heap.getUsed());
		memory.setHeapCommitted(heap.getCommitted());
		memory.setHeapMax(heap.getMax());

		MemoryUsage nonheap = memBean.getNonHeapMemoryUsage();

		memory.setNonHeapInit(nonheap.getInit());
		memory.setNonHeapUsed(nonheap.getUsed());
		memory.setNonHeapCommitted(nonheap.getCommitted());
		memory.setNonHeapMax(nonheap.getMax());

		return memory;
	}

	@RequestMapping(value = "/sendTestAlert", method = RequestMethod.GET)
	@ResponseBody
	public void sendTestAlert() throws IOException, AddressException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			MessagingException {
		// The same text goes out over SNMP, then mail, then syslog. If one channel throws, the
		// later ones are never attempted, and the exception becomes a 500 response.
		Utility.sendSnmp("SPM Test Alert");
		Utility.sendMail("SPM Test Alert");
		Utility.sendSyslog("SPM Test Alert");
	}

	@RequestMapping(value = "/snmpPort", method = RequestMethod.GET)
	@ResponseBody
	public int snmpPort() throws InvalidKeyException, FileNotFoundException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			IOException {
		return Utility.getSnmpPort();
	}

	@RequestMapping(value = "/snmpPort", method = RequestMethod.PUT)
	@ResponseBody
	public int snmpPort(@RequestParam("port") int port) throws InvalidKeyException, FileNotFoundException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, IOException {
		Utility.setSnmpPort(port);
		return Utility.getSnmpPort();
	}

	@RequestMapping(value = "/snmpSeverityLevel", method = RequestMethod.GET)
	@ResponseBody
	public List<String> snmpSeverityLevel() throws InvalidKeyException, FileNotFoundException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			IOException {
		return Utility.getSnmpSeverityLevel();
	}

	@RequestMapping(value = "/snmpSeverityLevel", method = RequestMethod.PUT)
	@ResponseBody
	public List<String> snmpSeverityLevel(@RequestParam("levels") List<String> levels)
			throws InvalidKeyException, FileNotFoundException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
		Utility.setSnmpSeverityLevel(levels);
		return Utility.getSnmpSeverityLevel();
	}

	@RequestMapping(value = "/snmpTarget", method = RequestMethod.GET)
	@ResponseBody
	public List<String> snmpTarget() throws InvalidKeyException, FileNotFoundException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			IOException {
		return Utility.getSnmpTarget();
	}

	@RequestMapping(value = "/snmpTarget", method = RequestMethod.DELETE)
	@ResponseBody
	public List<String> snmpTarget(@RequestParam("targets") List<String> targets) throws InvalidKeyException,
			FileNotFoundException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, IOException {
		// targets binds the same way as levels, and the response is the list as it stands after
		// removal.
		Utility.removeSnmpTarget(targets);
		return Utility.getSnmpTarget();
	}

	@RequestMapping(value = "/snmpTarget", method = RequestMethod.POST)
	@ResponseBody
	public List<String> snmpTarget(@RequestParam("target") String target) throws InvalidKeyException,
			FileNotFoundException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, IOException {
		// A target that fails validIpHostname is dropped without an error, and the unchanged list
		// is still returned.
		if (Utility.validIpHostname(target)) {
			Utility.addSnmpTarget(target);
		}
		return Utility.getSnmpTarget();
	}

	@RequestMapping(value = "/spmLog", method = RequestMethod.GET)
	@ResponseBody
	public String spmLog() throws IOException {
		// If the log file is missing, FileReader throws here, before the try, so the finally is
		// not reached and the error becomes a 500 response. The file is read with the platform
		// default charset.
		BufferedReader br = new BufferedReader(new FileReader(Utility.SPM_LOG_FILE));
		StringBuffer stringBuffer = new StringBuffer();
		try {
			String line;
			while ((line = br.readLine()) != null) {
				stringBuffer.append(line);
				// Every line gets the platform separator, including the last one. So a file
				// holding "a" and "b" without a trailing newline comes back as "a", separator,
				// "b", separator.
				stringBuffer.append(System.lineSeparator());
			}
		} finally {
			// Closes the reader even when readLine throws partway through the file.
			br.close();
		}

		return stringBuffer.toString();
	}

	@RequestMapping(value = "/spmLog/level", method = RequestMethod.GET)
	@ResponseBody
	public String spmLogLevel() {
		// In log4j, getLevel returns only a level set directly on this logger, not one it inherits
		// from a parent.
		return Utility.getSpmLogger().getLevel().toString();
	}

	@RequestMapping(value = "/spmLog/level", method = RequestMethod.PUT)
	@ResponseBody
	public String spmLogLevel(@RequestParam("level") String level) {
		Logger spmLogger = Utility.getSpmLogger();
		// Level.toLevel matches without regard to case and falls back to DEBUG, so "warn" gives
		// WARN while an unknown word such as "verbose" gives DEBUG. The level is read back from
		// the logger for the response.
		spmLogger.setLevel(Level.toLevel(level));
		return spmLogger.getLevel().toString();
	}

	@RequestMapping(value = "/syslogConfig", method = RequestMethod.GET)
	@ResponseBody
	public SyslogConfig syslogConfig() throws FileNotFoundException, IOException {
		return Utility.getSyslogConfig();
	}

	@RequestMapping(value = "/syslogConfig", method = RequestMethod.PUT)
	@ResponseBody
	public SyslogConfig syslogConfig(@RequestParam("syslogServer") String syslogServer,
			@RequestParam("syslogProtocol") String syslogProtocol, @RequestParam("syslogPort") String syslogPort)
					throws FileNotFoundException, IOException {
		// Follows the same pattern as the email settings: build from required parameters, store,
		// then return the stored copy. The port stays a string.
		SyslogConfig syslogConfig = new SyslogConfig();
		syslogConfig.setSyslogServer(syslogServer);
		syslogConfig.setSyslogProtocol(syslogProtocol);
		syslogConfig.setSyslogPort(syslogPort);

		Utility.setSyslogConfig(syslogConfig);
		return Utility.getSyslogConfig();
	}
}
