/*
 * Runs scheduled device-discovery tasks that fill a DCM group with server nodes. Each run is a
 * RunTaskCallable on the ThreadManager, and it gathers devices from the task's rules. IP-range
 * rules are scanned by the Dcm service. Hostname rules expand patterns into names, resolve them in
 * batches of FindDeviceThread and identify each hit over IPMI in batches of IdentifyEntityThread.
 * The result is narrowed by the GUID check and the pre-filter, nodes are added to or removed from
 * the group, and the next run time is worked out from the start time, end time and weekdays. A
 * ScheduleTimerTask on the shared Timer later calls restartTask, and each finished run and each
 * task change is stored as JSON through AutoDiscoveryForGroupDB.
 */
package com.velvera.spm.web.managers;

import com.google.gson.Gson;
import com.intel.dcm.intf.wsdl.Day;
import com.intel.dcm.intf.wsdl.Dcm;
import com.intel.dcm.intf.wsdl.EntityDiscoverInfo;
import com.intel.dcm.intf.wsdl.EntityProperty;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.Property;
import com.intel.dcm.intf.wsdl.ProtocolType;
import com.velvera.ipmi.FRUInfo;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.jdcm.commander.DcmCommander;
import com.velvera.jdcm.converters.DcmRemoteExceptionConverter;
import com.velvera.jdcm.data.AutoDiscoveryForGroupTask;
import com.velvera.jdcm.data.DcmEntityDiscoverInfo;
import com.velvera.jdcm.data.DiscoveryRule;
import com.velvera.jdcm.factories.DcmEntityFactory;
import com.velvera.jdcm.models.DcmModel;
import com.velvera.jdcm.nodes.DcmGroup;
import com.velvera.jdcm.nodes.DcmNode;
import com.velvera.jhierarchy.nodes.INode;
import com.velvera.jmvc.Result;
import com.velvera.jmvc.threadManagers.ThreadManager;
import com.velvera.jutility.util.SecretUtility;
import com.velvera.spm.web.SpmController;
import com.velvera.spm.web.Utility;
import com.velvera.spm.web.database.AutoDiscoveryForGroupDB;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.ZoneTransferIn;

public class AutoDiscoveryForGroupTaskManager extends Observable {

	/**
	 * The status values a task moves between. restartTask tests the status with
	 * endsWith(FINISH_STATUS), so only a task not marked Running can be given a new run.
	 */
	public static final String RUN_STATUS = "Running";
	public static final String FINISH_STATUS = "Finished";

	/**
	 * Resolves one candidate hostname to an address on its own thread. The run polls its state and
	 * reads found and addr only once it has terminated. With wildcard type 4 the address comes
	 * from the zone-transfer records instead of from a lookup.
	 */
	class FindDeviceThread extends Thread {

		/**
		 * Stays false when the name is out of range, missing from the records or not resolvable,
		 * which keeps the thread out of the identify step.
		 */
		private boolean found;

		private String hostname;
		private DiscoveryRule rule;
		private List<ARecord> dnsRecords;
		private InetAddress addr;

		public FindDeviceThread(DiscoveryRule rule, String hostname, List<ARecord> dnsRecords) {
			super("AutoDiscoveryForGroupTaskManager(FindDeviceThread)");
			this.rule = rule;
			this.hostname = hostname;
			this.dnsRecords = dnsRecords;
			this.found = false;
		}

		/**
		 * @return the addr
		 */
		public InetAddress getAddr() {
			return addr;
		}

		/**
		 * @return the hostname
		 */
		public String getHostname() {
			return hostname;
		}

		/**
		 * @return the found
		 */
		public boolean isFound() {
			return found;
		}

		@Override
		public void run() {

			// Wildcard type 1 candidates are generated digit by digit, with every '?' running from
			// 0 to 9. Each one is therefore checked against the original numeric ranges here,
			// before any lookup. With range 1 to 12, "node00" and "node13" stop here.
			if (rule.getWildcardType() == 1) {
				if (!AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, hostname))
					return;
			}

			// Every record with a matching name is visited, so if names repeat, the address of the
			// last matching record is kept.
			if (rule.getWildcardType() == 4) {
				for (ARecord aRecord : dnsRecords) {
					String name = aRecord.getName().toString(true);
					if (name.equalsIgnoreCase(hostname)) {
						addr = aRecord.getAddress();
						found = true;
					}
				}

			} else {

				logger.debug("Get mapping IP ... " + hostname);

				try {

					// UnknownHostException is an IOException, so an unknown name only leaves found
					// false. Since Java 9 the nameservice properties set by the run no longer steer
					// InetAddress, so the DNS server they name is asked here.
					String dns = System.getProperty("sun.net.spi.nameservice.nameservers");
					if (dns != null && !dns.isEmpty()) {
						Lookup lookup = new Lookup(hostname, Type.A);
						lookup.setResolver(new SimpleResolver(dns));
						lookup.run();
						// A failed lookup returns before found is set, so the name counts as not
						// found.
						if (lookup.getResult() != Lookup.SUCCESSFUL)
							return;
						// Only the first A record of the answer is used.
						addr = ((ARecord) lookup.getAnswers()[0]).getAddress();
					} else
						addr = InetAddress.getByName(hostname);
					found = true;

				} catch (IOException e) {
					logger.debug("Can't find: " + hostname);
				}
			}


		}
	}

	/**
	 * Asks the Dcm service to identify the device at one resolved address over IPMI, using the
	 * task's BMC credentials. It appends what it learns to the run's shared list.
	 */
	class IdentifyEntityThread extends Thread {

		private FindDeviceThread findDeviceThread;
		private List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfos;
		private String user;
		private String pw;
		private String hostname;

		/**
		 * @param dcmEntityDiscoverInfos
		 * @param user
		 * @param pw
		 * @param hostname
		 */
		public IdentifyEntityThread(List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfos, String user, String pw, String hostname, FindDeviceThread findDeviceThread) {
			super("AutoDiscoveryForGroupTaskManager(IdentifyEntityThread)");
			this.dcmEntityDiscoverInfos = dcmEntityDiscoverInfos;
			this.user = user;
			this.pw = pw;
			this.hostname = hostname;
			this.findDeviceThread = findDeviceThread;
		}

		@Override
		public void run() {

			List<Property> properties = new ArrayList<Property>();

			Property property = new Property();

			property.setName(EntityProperty.BMC_ADDRESS);
			// A findDeviceThread is handed over only when it reported found, and found is set only
			// after addr, so the address is present here.
			property.setValue(findDeviceThread.getAddr().getHostAddress());

			properties.add(property);

			property = new Property();

			property.setName(EntityProperty.BMC_USER);
			property.setValue(user);

			properties.add(property);

			property = new Property();

			property.setName(EntityProperty.BMC_PASSWORD);
			property.setValue(pw);

			properties.add(property);

			EntityDiscoverInfo entityDiscoverInfo;

			try {

				logger.debug("Start to identifyEntityByProtocol: " + hostname);
				entityDiscoverInfo = dcm.identifyEntityByProtocol(ProtocolType.IPMI, properties);
				logger.debug("End to identifyEntityByProtocol: " + hostname);

				// A null answer adds nothing, and a service exception is only logged, so one
				// failing device does not stop the others.
				if (entityDiscoverInfo != null) {

					DcmEntityDiscoverInfo dcmEntityDiscoverInfo = new DcmEntityDiscoverInfo(entityDiscoverInfo);

					dcmEntityDiscoverInfo.setHostname(hostname);
					dcmEntityDiscoverInfo.setSelected(true);

					// Identify threads of one run append to the same list.
					synchronized (dcmEntityDiscoverInfos) {
						dcmEntityDiscoverInfos.add(dcmEntityDiscoverInfo);
					}

				}

			} catch (Exception_Exception e) {

				logger.error(null, e);
			}

		}
	}

	/**
	 * One discovery run: collect devices per rule, apply the isOnlyDiscoverVelvera check and
	 * the pre-filter, sync the group's nodes in DCM, then schedule the next run. Exceptions are
	 * logged and never leave call(), which always returns null.
	 */
	class RunTaskCallable implements Callable<Result> {

		private AutoDiscoveryForGroupTaskManager autoDiscoveryForGroupTaskManager;
		private long taskId;
		private AutoDiscoveryForGroupTask autoDiscoveryForGroupTask;

		/**
		 * @param autoDiscoveryForGroupTaskManager
		 * @param autoDiscoveryForGroupTask
		 */
		public RunTaskCallable(AutoDiscoveryForGroupTaskManager autoDiscoveryForGroupTaskManager, long taskId, AutoDiscoveryForGroupTask autoDiscoveryForGroupTask) {
			this.autoDiscoveryForGroupTaskManager = autoDiscoveryForGroupTaskManager;
			this.taskId = taskId;
			this.autoDiscoveryForGroupTask = autoDiscoveryForGroupTask;
		}

		@Override
		public Result call() throws Exception {
			try {

				// Cleared first, so a run that ends early, or that has no later slot, shows no
				// next run time.
				autoDiscoveryForGroupTask.setNextRunTime(null);

				// A disabled task drops its last results and returns before anything is stored or
				// scheduled.
				if (!autoDiscoveryForGroupTask.isEnable()) {
					autoDiscoveryForGroupTask.setDcmEntityDiscoverInfos(null);
					autoDiscoveryForGroupTask.setStatus(FINISH_STATUS);
					return null;
				}

				List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfos = new ArrayList<DcmEntityDiscoverInfo>();
				List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfosTemp;

				dcmEntityDiscoverInfosTemp = new ArrayList<DcmEntityDiscoverInfo>();

				List<DiscoveryRule> rules = autoDiscoveryForGroupTask.getRules();
				List<String> allCombinations = new ArrayList<String>();

				String user = autoDiscoveryForGroupTask.getBmcUser();
				String pw = autoDiscoveryForGroupTask.getBmcPassword();

				// These hold devices refused because the license check failed and devices the Dcm
				// service rejected, each with a reason. Both lists are stored on the task at the
				// end.
				List<DcmEntityDiscoverInfo> entityDiscoverInfosCannotAdd = new ArrayList<DcmEntityDiscoverInfo>();
				List<DcmEntityDiscoverInfo> entityDiscoverInfosFaultAdd = new ArrayList<DcmEntityDiscoverInfo>();


				// A records from zone transfers. They are shared with every FindDeviceThread, so
				// wildcard type 4 names resolve from them without a DNS query.
				List<ARecord> dnsRecords = new ArrayList<ARecord>();


				logger.debug("Start Auto Discovery For Group ...");

				// Rule type 0 scans one start/end range, type 1 a list of CIDR ranges, and type 2
				// hostnames. Types 3 and 4 add nothing here and act only in the pre-filter below.
				for (DiscoveryRule rule : rules) {

					logger.debug("Checking the rule: " + rule.getType());

					switch (rule.getType()) {
						case 0:

							List<Property> properties = new ArrayList<Property>();

							Property property = new Property();

							property.setName(EntityProperty.BMC_USER);
							property.setValue(user);

							properties.add(property);

							property = new Property();

							property.setName(EntityProperty.BMC_PASSWORD);
							property.setValue(pw);

							properties.add(property);

							// The Dcm service scans the range itself, and each device found starts
							// out selected.
							List<EntityDiscoverInfo> entityDiscoverInfosList = dcm.discoverEntities(rule.getStartIP(), rule.getEndIP(), rule.getNetMask(), ProtocolType.IPMI, properties);

							logger.debug("IP Range: " + rule.getStartIP() + "-" + rule.getEndIP() + "/" + rule.getNetMask());

							for (EntityDiscoverInfo info : entityDiscoverInfosList) {

								DcmEntityDiscoverInfo dcmEntityDiscoverInfo = new DcmEntityDiscoverInfo(info);

								dcmEntityDiscoverInfo.setSelected(true);

								dcmEntityDiscoverInfos.add(dcmEntityDiscoverInfo);

								logger.debug("Found Device: " + dcmEntityDiscoverInfo.getAddress());

							}

							break;

						case 1:

							logger.debug("Start to check IP ranges ...");

							for (String ipRange : rule.getIpRanges()) {

								// SubnetUtils turns each CIDR string into its usable host range,
								// so a /24 network is scanned from its first to its last usable
								// host, which is 254 addresses.
								SubnetUtils.SubnetInfo subnetInfo = new SubnetUtils(ipRange).getInfo();

								properties = new ArrayList<Property>();

								property = new Property();

								property.setName(EntityProperty.BMC_USER);
								property.setValue(user);

								properties.add(property);

								property = new Property();

								property.setName(EntityProperty.BMC_PASSWORD);
								property.setValue(pw);

								properties.add(property);

								entityDiscoverInfosList = dcm.discoverEntities(subnetInfo.getLowAddress(), subnetInfo.getHighAddress(), subnetInfo.getNetmask(), ProtocolType.IPMI,
										properties);

								logger.debug("IP Range: " + subnetInfo.getLowAddress() + "-" + subnetInfo.getHighAddress() + "/" + subnetInfo.getNetmask());

								for (EntityDiscoverInfo info : entityDiscoverInfosList) {

									DcmEntityDiscoverInfo dcmEntityDiscoverInfo = new DcmEntityDiscoverInfo(info);

									dcmEntityDiscoverInfo.setSelected(true);

									dcmEntityDiscoverInfos.add(dcmEntityDiscoverInfo);

									logger.debug("Found Device: " + dcmEntityDiscoverInfo.getAddress());

								}

							}

							logger.debug("End to check IP ranges ...");

							break;
						case 2:

							logger.debug("Wildcard type: " + rule.getWildcardType());
							logger.debug("Hostname: " + rule.getHostname());

							// Wildcard type 3 names are not searched for; such a rule only filters
							// devices by reverse lookup in the pre-filter.
							if (rule.getWildcardType() == 3)
								continue;

							// The properties are reset for every hostname rule, so one rule's DNS
							// server does not carry over to the next.
							System.setProperty("sun.net.spi.nameservice.nameservers", "");
							System.setProperty("sun.net.spi.nameservice.provider.1", "");

							String dns = rule.getDnsServer();

							if (rule.getWildcardType() == 4 && dns == null) { // if no DNS server set, use the system's DNS server
								String[] resolvers = ResolverConfig.getCurrentConfig().servers();

								if (resolvers != null && resolvers.length > 0)
									dns = resolvers[0]; // using first DNS server
							}

							// The server is used only if it answers within 1000 ms; otherwise the
							// properties stay empty and FindDeviceThread falls back to
							// InetAddress. A server name that can't be resolved throws to the
							// outer catch, which ends the run's discovery.
							if (dns != null && dns.length() > 0 && InetAddress.getByName(dns).isReachable(1000)) {
								System.setProperty("sun.net.spi.nameservice.nameservers", dns);
								System.setProperty("sun.net.spi.nameservice.provider.1", "dns,sun");
							}

							logger.debug("sun.net.spi.nameservice.nameservers: " + System.getProperty("sun.net.spi.nameservice.nameservers"));

							if (rule.getWildcardType() == 1) {
								DiscoveryRule discoveryRule = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(rule);

								logger.debug("Hostname range: " + rule.getStartRegEx() + "-" + rule.getEndRegEx());
								logger.debug("Hostname range after parse: " + discoveryRule.getStartRegEx() + "-" + discoveryRule.getEndRegEx());

								// The parsed rule has one '?' per digit, so every '?' expands to
								// 0-9. Range 1 to 12 becomes 100 names, and FindDeviceThread drops
								// the 88 that fall outside the range.
								allCombinations = AutoDiscoveryForGroupTaskManager.getAllCombinations(discoveryRule.getHostname(), discoveryRule.getStartRegEx(), discoveryRule.getEndRegEx());

							} else if (rule.getWildcardType() == 2) {

								// Each '*' becomes 37 characters: digits, lowercase letters and
								// '-'. A length of 2 therefore yields 37 × 37 = 1369 names.
								String hostname = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(rule.getHostname(), rule.getLengthCombinations());
								allCombinations = AutoDiscoveryForGroupTaskManager.getAllCombinations(hostname);

								logger.debug("Parsed hostname: " + hostname);

							} else if (rule.getWildcardType() == 4) {

								// With no server there is no zone to transfer, so the rule is
								// skipped.
								if (dns == null)
									continue;

								// The domain is the text after the first '.', so "node*.lab.local"
								// asks for the zone "lab.local".
								rule.setDomain(rule.getHostname().substring(rule.getHostname().indexOf('.') + 1));

								Name zone = new Name(rule.getDomain());

								// Requests a full zone transfer (AXFR) from the chosen server.
								// Every A record whose name matches the pattern becomes a
								// candidate, and its record is kept for FindDeviceThread.
								ZoneTransferIn xfr = ZoneTransferIn.newAXFR(zone, dns, null);

								List<?> records;

								records = xfr.run();

								String wildcardPattern = rule.getHostname().replace("*", ".*");

								for (Iterator<?> it = records.iterator(); it.hasNext();) {
									Object obj = it.next();

									if (obj instanceof ARecord) {

										ARecord arecord = (ARecord) obj;

										String hostname = arecord.getName().toString(true); // true: displays names in a non-absolute form (omit last '.' character)

										if (hostname.matches(wildcardPattern)) {

											dnsRecords.add(arecord);
											allCombinations.add(hostname);

										}

									}
								}

							}

							logger.debug("Start to run find device threads ...");

							// The lookups still running, scratch space for each poll, and the
							// threads that ended with found set.
							List<FindDeviceThread> findDeviceThreads = new ArrayList<FindDeviceThread>();
							List<FindDeviceThread> findDeviceThreadsTemp = new ArrayList<FindDeviceThread>();
							List<FindDeviceThread> foundDeviceThreads = new ArrayList<FindDeviceThread>();

							for (String hostname : allCombinations) {

								FindDeviceThread findDeviceThread = new FindDeviceThread(rule, hostname, dnsRecords);
								findDeviceThread.start();

								findDeviceThreads.add(findDeviceThread);

								// With more than 1000 lookups in flight, the loop waits, polling
								// every 5 s, until finished threads are pruned. A thread that ends
								// found is collected exactly once, because the same poll that sees
								// it terminated also drops it.
								while (findDeviceThreads.size() > 1000) {

									Thread.sleep(1000 * 5);

									for (FindDeviceThread fdThread : findDeviceThreads) {

										if (!fdThread.getState().equals(Thread.State.TERMINATED))
											findDeviceThreadsTemp.add(fdThread);

										if (fdThread.getState().equals(Thread.State.TERMINATED) && fdThread.isFound())
											foundDeviceThreads.add(fdThread);

									}

									findDeviceThreads.clear();
									findDeviceThreads.addAll(findDeviceThreadsTemp);
									findDeviceThreadsTemp.clear();
								}

							}

							// Waits for the remaining lookups, polling every 5 s, so every found
							// device is known before identification starts.
							while (findDeviceThreads.size() > 0) {

								Thread.sleep(1000 * 5);

								for (FindDeviceThread fdThread : findDeviceThreads) {

									if (!fdThread.getState().equals(Thread.State.TERMINATED))
										findDeviceThreadsTemp.add(fdThread);

									if (fdThread.getState().equals(Thread.State.TERMINATED) && fdThread.isFound())
										foundDeviceThreads.add(fdThread);

								}

								findDeviceThreads.clear();
								findDeviceThreads.addAll(findDeviceThreadsTemp);
								findDeviceThreadsTemp.clear();

								logger.debug("Run find device threads ... " + findDeviceThreads.size());

							}

							logger.debug("End to run find device threads ...");
							logger.debug("Start to run identify entity threads ...");

							IdentifyEntityThread identifyEntityThread;

							List<IdentifyEntityThread> identifyEntityThreads = new ArrayList<AutoDiscoveryForGroupTaskManager.IdentifyEntityThread>();
							List<IdentifyEntityThread> identifyEntityThreadsTemp = new ArrayList<AutoDiscoveryForGroupTaskManager.IdentifyEntityThread>();

							// Starts one identify thread per resolved device, with at most 100 in
							// flight; all of them append to dcmEntityDiscoverInfos.
							for (FindDeviceThread foundDeviceThread : foundDeviceThreads) {

								logger.debug("Found: " + foundDeviceThread.getHostname());

								identifyEntityThread = new IdentifyEntityThread(dcmEntityDiscoverInfos, user, pw, foundDeviceThread.getHostname(), foundDeviceThread);
								identifyEntityThread.start();

								identifyEntityThreads.add(identifyEntityThread);

								while (identifyEntityThreads.size() > 100) {

									Thread.sleep(1000 * 5);

									for (IdentifyEntityThread ieThread : identifyEntityThreads) {
										if (!ieThread.getState().equals(Thread.State.TERMINATED))
											identifyEntityThreadsTemp.add(ieThread);
									}

									identifyEntityThreads.clear();
									identifyEntityThreads.addAll(identifyEntityThreadsTemp);
									identifyEntityThreadsTemp.clear();

								}

							}

							// Every identify thread must end before the list is read below, since
							// each one can still add to it until then.
							while (identifyEntityThreads.size() > 0) {

								Thread.sleep(1000 * 5);

								for (IdentifyEntityThread ieThread : identifyEntityThreads) {
									if (!ieThread.getState().equals(Thread.State.TERMINATED))
										identifyEntityThreadsTemp.add(ieThread);
								}

								identifyEntityThreads.clear();
								identifyEntityThreads.addAll(identifyEntityThreadsTemp);
								identifyEntityThreadsTemp.clear();

								logger.debug("Run identify entity threads ... " + identifyEntityThreads.size());

							}

							logger.debug("End to run identify entity threads ...");

							break;
					}
				}

				// Compare checked state with DcmEntityDiscoverInfo
				if (autoDiscoveryForGroupTask.getDcmEntityDiscoverInfos() != null)
					for (DcmEntityDiscoverInfo info : autoDiscoveryForGroupTask.getDcmEntityDiscoverInfos())
						for (DcmEntityDiscoverInfo info2 : dcmEntityDiscoverInfos)
							if (info.getPlatformId().equals(info2.getPlatformId())) {
								// Entries from the previous run pass the user's selection on to
								// the new list by matching platform id. A device seen for the
								// first time stays selected.
								info2.setSelected(info.isSelected());
								break;
							}

				FRUInfo fruInfo;

				// Turns true once any device passes the GUID and FRU check; only then is the list
				// narrowed.
				boolean checked = false;

				if (autoDiscoveryForGroupTask.isOnlyDiscoverVelvera()) {
					for (DcmEntityDiscoverInfo info : dcmEntityDiscoverInfos) {
						// Check that the system GUID marks a Velvera product.
						byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(info.getAddress(), 3, 0);
						if (guid == null)
							continue;
						if (guid[2] == (byte) '0' && guid[3] == (byte) '1' && guid[4] == (byte) 'M' && guid[5] == (byte) 'S') {
							// The FRU read fills in the serial number and asset tag, which the
							// serial and asset tag rules of the pre-filter compare against. A
							// device whose FRU can't be read is not added to the narrowed list.
							fruInfo = Utility.getFru(info.getAddress(), user, pw);

							if (fruInfo == null)
								continue;

							info.setSerialNumber(new String(fruInfo.fru.product.productSerialNumber));
							info.setAssetTag(new String(fruInfo.fru.product.assetTag));

							dcmEntityDiscoverInfosTemp.add(info);

							checked = true;

						}

					}
				}

				// The unfiltered list is stored first and is replaced below only when the check
				// kept at least one device.
				autoDiscoveryForGroupTask.setDcmEntityDiscoverInfos(dcmEntityDiscoverInfos);

				// When no device passed the isOnlyDiscoverVelvera check, the unfiltered list
				// set above is kept.
				if (checked) {
					autoDiscoveryForGroupTask.setDcmEntityDiscoverInfos(dcmEntityDiscoverInfosTemp);
					dcmEntityDiscoverInfos = autoDiscoveryForGroupTask.getDcmEntityDiscoverInfos();
				}

				dcmEntityDiscoverInfosTemp = new ArrayList<DcmEntityDiscoverInfo>();

				// Check Pre-Filter
				checked = false;

				// A device is kept when any rule of type 2, 3 or 4 matches it. If no device is
				// kept, the list stays as it is, so rules of types 0 and 1 alone filter nothing.
				for (DcmEntityDiscoverInfo info : dcmEntityDiscoverInfos) {

					boolean keep = false;

					for (DiscoveryRule rule : rules) {
						switch (rule.getType()) {
							case 2:

								// Names from wildcard types 1, 2 and 4 were already chosen during
								// discovery, so only other wildcard types filter by reverse lookup
								// here.
								if ((rule.getWildcardType() == 1) || (rule.getWildcardType() == 2)
										|| (rule.getWildcardType() == 4))
									break;

								String wildcardPattern = rule.getHostname().replace("*", ".*");

								try {

									// Get hostname using IP address, and perform a reverse DNS lookup.
									String hostname = InetAddress.getByName(info.getAddress()).getHostName();

									// The reverse-lookup name also becomes the node name when the
									// node is added below.
									if (hostname != null)
										info.setHostname(hostname);

									if (hostname.matches(wildcardPattern))
										keep = true;

								} catch (IOException e) {
								}

								break;
							case 3:

								if (rule.getWildcardType() == 1) {
									DiscoveryRule discoveryRule = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(rule);
									// Uses the same expansion as for hostnames. Each '?' of the
									// parsed rule runs through 0-9, and isRuleNumberRange keeps
									// only the values inside the original ranges; these are then
									// compared with the device's serial number.
									allCombinations = AutoDiscoveryForGroupTaskManager.getAllCombinations(discoveryRule.getSeialNum(), discoveryRule.getStartRegEx(),
											discoveryRule.getEndRegEx());
									for (String sn : allCombinations) {

										if (!AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, sn))
											continue;

										// Serial number and asset tag are only filled by the
										// isOnlyDiscoverVelvera check. Otherwise they compare
										// as empty text and match only a pattern that accepts
										// that.
										String serialNumber = info.getSerialNumber() != null ? info.getSerialNumber() : "";
										if (serialNumber.equals(sn)) {
											keep = true;
											break;
										}

									}
								} else if (rule.getWildcardType() == 2 || rule.getWildcardType() == 3) {

									// '*' becomes '.*', and the whole serial number must match. So
									// "SN*" keeps "SN1234" but not "XSN1".
									wildcardPattern = rule.getSeialNum().replace("*", ".*");

									String serialNumber = info.getSerialNumber() != null ? info.getSerialNumber() : "";

									if (serialNumber.matches(wildcardPattern))
										keep = true;

								}

								break;
							case 4:

								// Asset tags follow the same two cases as serial numbers above.
								if (rule.getWildcardType() == 1) {
									DiscoveryRule discoveryRule = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(rule);
									allCombinations = AutoDiscoveryForGroupTaskManager.getAllCombinations(discoveryRule.getAssetTag(), discoveryRule.getStartRegEx(),
											discoveryRule.getEndRegEx());
									for (String sn : allCombinations) {

										if (!AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, sn))
											continue;

										String assetTag = info.getAssetTag() != null ? info.getAssetTag() : "";
										if (assetTag.equals(sn)) {
											keep = true;
											break;
										}

									}
								} else if (rule.getWildcardType() == 2 || rule.getWildcardType() == 3) {

									wildcardPattern = rule.getAssetTag().replace("*", ".*");

									String assetTag = info.getAssetTag() != null ? info.getAssetTag() : "";

									if (assetTag.matches(wildcardPattern))
										keep = true;

								}

								break;
						}
					}

					if (keep) {
						dcmEntityDiscoverInfosTemp.add(info);
						checked = true;
					}

				}

				if (checked) {
					autoDiscoveryForGroupTask.setDcmEntityDiscoverInfos(dcmEntityDiscoverInfosTemp);
					dcmEntityDiscoverInfos = autoDiscoveryForGroupTask.getDcmEntityDiscoverInfos();
				}

				// A missing group is handled through an InterruptedException whose message
				// contains "does not exist". The group is then created, and the task takes the
				// stored copy, which carries the new id used by every call below.
				try {
					// check group is existed or not
					dcmCommander.getEntity((int) autoDiscoveryForGroupTask.getDcmGroup().getId(), false);

				} catch (InterruptedException e) {
					if (e.getMessage().contains("does not exist")) {
						int gid = dcmCommander.addEntity(autoDiscoveryForGroupTask.getDcmGroup(), false, false); // Create a group
						autoDiscoveryForGroupTask.setDcmGroup((DcmGroup) dcmCommander.getEntity(gid, false));
					}
				}

				// Credentials and entity type for the node template built below.
				List<Property> properties = new ArrayList<Property>();

				Property property = new Property();

				property.setName(EntityProperty.BMC_USER);
				property.setValue(user);

				properties.add(property);

				property = new Property();

				property.setName(EntityProperty.BMC_PASSWORD);
				property.setValue(pw);

				properties.add(property);

				property = new Property();

				property.setName(EntityProperty.ENTITY_TYPE);
				property.setValue(EntityType.NODE.value());

				properties.add(property);

				// One node object is reused for every device. Each pass overwrites its name,
				// addresses and connector before the node is added.
				DcmNode dcmNode = (DcmNode) DcmEntityFactory.createEntity(0, properties.toArray(new Property[0]));

				// The group's current nodes, read once. They are used to remove deselected devices
				// and to find the old entry of a device whose address changed.
				List<INode> nodes = dcmCommander.getEntities((int) autoDiscoveryForGroupTask.getDcmGroup().getId(), EntityType.NODE, false);
				
				for (DcmEntityDiscoverInfo info : dcmEntityDiscoverInfos) {

					// A deselected device is removed from DCM by matching its BMC address against
					// the group's nodes. Removal errors are ignored, and nothing is added for it.
					if (!info.isSelected()) {
						
						try {
							
							for (INode node : nodes) {
								
								DcmNode nodeA = (DcmNode) node;
								
								if (nodeA.getBmcAddress().equalsIgnoreCase(info.getAddress())) {
									
									dcm.removeEntity((int) nodeA.getId(), true);
									break;
								}
								
							}
							
						} catch (Exception_Exception e) {

							
						}

						continue;
					}
					
					String address = info.getAddress();
					String hostname = info.getHostname();
					String connectorUName = "com.intel.dcm.plugin.smcNMPlugin";

					// Falls back to the address when no name is known, as is the case for devices
					// from IP-range scans.
					if (hostname == null || hostname.isEmpty())
						dcmNode.setName(address);
					else
						dcmNode.setName(hostname);

					dcmNode.setBmcAddress(address);
					dcmNode.setDcmServerAddress(address);
					dcmNode.setEnclosureAddress(address);
					dcmNode.setHttpsAddress(address);
					dcmNode.setSnmpAddress(address);
					dcmNode.setSshAddress(address);
					dcmNode.setInbandAddress(address);
					dcmNode.setConnectorUName(connectorUName);
					dcmNode.setConnectorDName(DcmModel.getConnectorDisplyName(connectorUName));
					dcmNode.setDeratedPwr("100");
					dcmNode.setManagementDcmServerId(-2);
					boolean canAdd = false;

					// Devices that support SW FRU need a valid product key and are marked ",0";
					// other devices are added marked ",-1". Both kinds carry the BMC address
					// encrypted with the BMC password. A device whose key check fails goes to the
					// cannot-add list with the reason "No License".
					if (Utility.isSWFRUSupported(dcmNode.getBmcAddress(), dcmNode.getBmcUser(), dcmNode.getBmcPassword())) {
						if (Utility.checkSWProductKey(dcmNode.getBmcAddress(), dcmNode.getBmcUser(), dcmNode.getBmcPassword())) {
							String cmp = SecretUtility.aESEncrypt(dcmNode.getBmcAddress().getBytes(), dcmNode.getBmcPassword());

							dcmNode.setCustomizedInfo(cmp + ",0");
							canAdd = true;
						}
					} else {

						String cmp = SecretUtility.aESEncrypt(dcmNode.getBmcAddress().getBytes(), dcmNode.getBmcPassword());

						dcmNode.setCustomizedInfo(cmp + ",-1");
						canAdd = true;
					}
					
					if (canAdd) {

						try {
							// The node is created first and then associated with the group through
							// the returned id.
							int addEntityId = dcmCommander.addEntity(dcmNode, false, false);
							dcm.associateEntity((int) autoDiscoveryForGroupTask.getDcmGroup().getId(), addEntityId);
						} catch (Exception e) {
							
							// Device with Platform ID already defined. 
							// The following code will delete old IP address entity and add a new one.
							if (e.getMessage().contains("already defined")) { 

								try {

									boolean reAdd = false;
									
									// Re-Add
									for (INode node : nodes) {
										DcmNode nodeA = (DcmNode) node;
										
										// The old node is the one whose BMC MAC address equals the
										// device's platform id while its BMC address differs. That
										// node is removed, and the device is added again under its
										// new address.
										if (nodeA.getBmcMacAddress().equalsIgnoreCase(info.getPlatformId()) && !nodeA.getBmcAddress().equalsIgnoreCase(info.getAddress())) {
											
											dcm.removeEntity((int) nodeA.getId(), true);
											
											int addEntityId = dcmCommander.addEntity(dcmNode, false, false);
											dcm.associateEntity((int) autoDiscoveryForGroupTask.getDcmGroup().getId(), addEntityId);
											
											reAdd = true;
											break;
										}
									}
									
									// If no such node is in this group, the device is reported
									// with the filtered error text.
									if (!reAdd) {
										DcmEntityDiscoverInfo dcmEntityDiscoverInfo = new DcmEntityDiscoverInfo(info);
										dcmEntityDiscoverInfo.setReason(DcmRemoteExceptionConverter.filterDcmException(e.getMessage()));
										entityDiscoverInfosFaultAdd.add(dcmEntityDiscoverInfo);
									}
									
								} catch (Exception ex) {
									DcmEntityDiscoverInfo dcmEntityDiscoverInfo = new DcmEntityDiscoverInfo(info);
									dcmEntityDiscoverInfo.setReason(DcmRemoteExceptionConverter.filterDcmException(ex.getMessage()));
									entityDiscoverInfosFaultAdd.add(dcmEntityDiscoverInfo);
								}
								
								
							} else {
								DcmEntityDiscoverInfo dcmEntityDiscoverInfo = new DcmEntityDiscoverInfo(info);
								dcmEntityDiscoverInfo.setReason(DcmRemoteExceptionConverter.filterDcmException(e.getMessage()));
								entityDiscoverInfosFaultAdd.add(dcmEntityDiscoverInfo);
							}

						}

					} else {

						DcmEntityDiscoverInfo dcmEntityDiscoverInfo = new DcmEntityDiscoverInfo(info);

						dcmEntityDiscoverInfo.setReason("No License");

						entityDiscoverInfosCannotAdd.add(dcmEntityDiscoverInfo);

					}

				}

				// Both lists are replaced on each run, so they show only this run's outcome.
				autoDiscoveryForGroupTask.setDcmEntityDiscoverInfosCannotAdd(entityDiscoverInfosCannotAdd);
				autoDiscoveryForGroupTask.setDcmEntityDiscoverInfosFaultAdd(entityDiscoverInfosFaultAdd);

				// A null day list means no schedule and no further run; an empty list means any
				// day.
				List<Day> days = autoDiscoveryForGroupTask.getDays();

				if (days != null) {

					boolean pass = false;
					boolean hasEndDate = false;

					Calendar startDate = autoDiscoveryForGroupTask.getStartTime();
					Calendar endDate = autoDiscoveryForGroupTask.getEndTime();

					Calendar nextRunDate = Calendar.getInstance();
					Calendar now = Calendar.getInstance();

					nextRunDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DATE), startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE),
							startDate.get(Calendar.SECOND));

					// An end time that is not after the start time counts as no end time.
					if (endDate != null && startDate.getTimeInMillis() < endDate.getTimeInMillis())
						hasEndDate = true;

					// A start time in the past keeps its time of day but moves to today. Started
					// 08:00 some days ago with now at 10:00 gives today 08:00, which the loop
					// below moves to the first listed day after now, 08:00 (any day when none is listed).
					if (nextRunDate.getTimeInMillis() < now.getTimeInMillis())
						nextRunDate.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));

					// The loop's first step comes back to this day, so that it is checked too.
					nextRunDate.add(Calendar.DAY_OF_YEAR, -1);

					// Steps forward a day at a time until it reaches a listed weekday later than
					// now. For a task that lists only Monday and runs on a Wednesday, it lands on
					// the next Monday at the start time.
					while (true) {

						nextRunDate.add(Calendar.DAY_OF_YEAR, 1);

						int dayOfWeek = nextRunDate.get(Calendar.DAY_OF_WEEK);

						pass = days.isEmpty();

						for (Day day : days) {

							if (day.equals(Day.SUNDAY)) {

								if (dayOfWeek == Calendar.SUNDAY)
									pass = true;

							} else if (day.equals(Day.MONDAY)) {

								if (dayOfWeek == Calendar.MONDAY)
									pass = true;

							} else if (day.equals(Day.TUESDAY)) {

								if (dayOfWeek == Calendar.TUESDAY)
									pass = true;

							} else if (day.equals(Day.WEDNESDAY)) {

								if (dayOfWeek == Calendar.WEDNESDAY)
									pass = true;

							} else if (day.equals(Day.THURSDAY)) {

								if (dayOfWeek == Calendar.THURSDAY)
									pass = true;

							} else if (day.equals(Day.FRIDAY)) {

								if (dayOfWeek == Calendar.FRIDAY)
									pass = true;

							} else if (day.equals(Day.SATURDAY)) {

								if (dayOfWeek == Calendar.SATURDAY)
									pass = true;

							}

						}

						// Strictly after now: a run the timer started must not schedule itself again.
						if (pass && nextRunDate.getTimeInMillis() > now.getTimeInMillis())
							break;

					}

					boolean runNext = false;

					// A next run is scheduled only if it falls on or before the end time.
					if (hasEndDate) {
						if (nextRunDate.getTimeInMillis() <= endDate.getTimeInMillis())
							runNext = true;

					} else
						runNext = true;

					if (runNext) {

						// Flags the run scheduled earlier for this task, so it does nothing if it
						// fires.
						ScheduleTimerTask scheduleTimerTask = scheduleTimerTasks.get(taskId);
						if (scheduleTimerTask != null)
							scheduleTimerTask.setCancel(true);

						scheduleTimerTask = new ScheduleTimerTask(autoDiscoveryForGroupTaskManager, taskId, autoDiscoveryForGroupTask);
						scheduleTimerTasks.put(taskId, scheduleTimerTask);
						// When the timer fires, restartTask submits a fresh callable.
						scheduleTimer.schedule(scheduleTimerTask, nextRunDate.getTime());

						autoDiscoveryForGroupTask.setNextRunTime(nextRunDate);
					}

				}

			} catch (Exception e) {
				logger.error(null, e);
			}

			// Every path through call() ends with the status Finished, so restartTask can start
			// the task again.
			autoDiscoveryForGroupTask.setStatus(FINISH_STATUS);

			// Kept with what the run found and the group it created, so a restart reads them back.
			try {
				autoDiscoveryForGroupDB.update((int) taskId, gson.toJson(autoDiscoveryForGroupTask));
			} catch (SQLException e) {
				logger.error(null, e);
			}

			logger.debug("End Auto Discovery For Group ...");

			return null;
		}
	}

	/**
	 *
	 * Repeat a task and start another one.
	 *
	 */
	public class ScheduleTimerTask extends TimerTask {

		private AutoDiscoveryForGroupTaskManager autoDiscoveryForGroupTaskManager;
		private long taskId;

		/**
		 * Set only by a later run that schedules its own successor. The timer still fires this
		 * task, but run() then does nothing.
		 */
		private boolean cancel;

		/**
		 * @param autoDiscoveryForGroupTaskManager
		 * @param autoDiscoveryForGroupTask
		 */
		public ScheduleTimerTask(AutoDiscoveryForGroupTaskManager autoDiscoveryForGroupTaskManager, long taskId, AutoDiscoveryForGroupTask autoDiscoveryForGroupTask) {
			super();
			this.cancel = false;
			this.autoDiscoveryForGroupTaskManager = autoDiscoveryForGroupTaskManager;
			this.taskId = taskId;
		}

		/**
		 * @return the cancel
		 */
		public boolean isCancel() {
			return cancel;
		}

		/**
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			// restartTask itself skips tasks that were deleted and tasks that are still Running.
			if (!cancel)
				autoDiscoveryForGroupTaskManager.restartTask(taskId);

		}

		/**
		 * @param cancel
		 *            the cancel to set
		 */
		public void setCancel(boolean cancel) {
			this.cancel = cancel;
		}
	}

	/**
	 * Expands every '*' into each of 37 characters (digits, lowercase letters and '-'),
	 * depth-first with a stack. "a*" gives 37 strings and "**" gives 1369. A pattern without '*'
	 * comes back as its only element.
	 */
	public static List<String> getAllCombinations(String pattern) {
		List<String> all = new ArrayList<String>();

		// Use an explicit stack to do a depth-first traversal of all
		// modifications
		Stack<String> stack = new Stack<String>();

		stack.push(pattern);

		while (!stack.empty()) {
			String curr = stack.pop();

			int index;

			if ((index = curr.indexOf('*')) != -1) {
				for (char ch = '0'; ch <= '9'; ch++) {
					// The '*' at index is overwritten in place on each pass, so reusing curr still
					// gives one changed character per pushed string.
					curr = curr.substring(0, index) + ch + curr.substring(index + 1);
					stack.push(curr);
				}

				for (char ch = 'a'; ch <= 'z'; ch++) {
					curr = curr.substring(0, index) + ch + curr.substring(index + 1);
					stack.push(curr);
				}

				for (char ch = '-'; ch <= '-'; ch++) {
					curr = curr.substring(0, index) + ch + curr.substring(index + 1);
					stack.push(curr);
				}

			} else
				all.add(curr);

		}

		return all;
	}

	/**
	 * Expands each '?' using the range lists at the same character index, which is why
	 * parseRuleWildcard writes one list entry per output character. A digit range runs from '0' to
	 * '9' whatever its bounds. A letter range runs from the first character of the start bound to
	 * that of the end bound, so "a" to "c" gives three strings per '?'.
	 */
	public static List<String> getAllCombinations(String pattern, List<String> startRegEx, List<String> endRegEx) {
		List<String> all = new ArrayList<String>();

		// Use an explicit stack to do a depth-first traversal of all
		// modifications
		Stack<String> stack = new Stack<String>();

		stack.push(pattern);

		while (!stack.empty()) {
			String curr = stack.pop();

			int index;

			if ((index = curr.indexOf('?')) != -1) {

				// The index is a character position, so startRegEx and endRegEx must be at least
				// as long as the pattern up to its last '?'.
				String startRange = startRegEx.get(index);
				String endRange = endRegEx.get(index);

				if (NumberUtils.isDigits(startRange) && NumberUtils.isDigits(endRange)) {
					for (char ch = '0'; ch <= '9'; ch++) {
						curr = curr.substring(0, index) + ch + curr.substring(index + 1);
						stack.push(curr);

					}

				} else {
					for (char ch = startRange.charAt(0); ch <= endRange.charAt(0); ch++) {
						curr = curr.substring(0, index) + ch + curr.substring(index + 1);
						stack.push(curr);
					}

				}

			} else
				all.add(curr);

		}

		return all;
	}

	/**
	 * Checks a concrete candidate against the original rule, whose ranges are indexed by '?'
	 * occurrence rather than by position. Each numeric '?' consumes as many candidate characters
	 * as the longer bound has digits, and candidateIndex tracks the position in the candidate. For
	 * "node?.lab", range 1 to 12, and candidate "node07.lab": "07" is read at position 4, 7 is in
	 * range, and candidateIndex moves to 5 so the '.' lines up. Letter ranges are not checked, more '?'
	 * than ranges is accepted, and a rule type other than 2, 3 or 4 is rejected.
	 */
	public static boolean isRuleNumberRange(DiscoveryRule discoveryRule, String candidate) {

		List<String> startRegEx = discoveryRule.getStartRegEx();
		List<String> endRegEx = discoveryRule.getEndRegEx();

		String ruleData = null;
		int index = 0;
		int candidateIndex = -1;

		switch (discoveryRule.getType()) {
			case 2:
				ruleData = discoveryRule.getHostname();
				break;
			case 3:
				ruleData = discoveryRule.getSeialNum();
				break;
			case 4:
				ruleData = discoveryRule.getAssetTag();
				break;
		}

		if (ruleData == null)
			return false;

		char[] chars = new char[ruleData.length()];

		ruleData.getChars(0, chars.length, chars, 0);

		for (int i = 0; i < chars.length; i++) {

			candidateIndex++;

			if (chars[i] == '?') {

				if (startRegEx.size() <= index)
					return true;

				String startRange = startRegEx.get(index);
				String endRange = endRegEx.get(index++);

				if (NumberUtils.isDigits(startRange) && NumberUtils.isDigits(endRange)) {
					int start = Integer.parseInt(startRange);
					int end = Integer.parseInt(endRange);

					int length = NumberUtils.max(startRange.length(), endRange.length(), 0);

					int number = Integer.parseInt(candidate.substring(candidateIndex, candidateIndex + length));

					candidateIndex = candidateIndex + length - 1;

					if (number < start || number > end)
						return false;
				}

			}

		}

		return true;

	}

	/**
	 * Rewrites the rule's pattern so that each numeric '?' becomes one '?' per digit of the longer
	 * bound, builds per-character bound lists for getAllCombinations, and counts the values in
	 * total. For "n?" with range 1 to 12, this gives pattern "n??", start list ["", "1", "0"], end
	 * list ["", "1", "2"] and total 12. A '?' beyond the given ranges ends the rewrite, so the
	 * pattern stops there. A rule type other than 2, 3 or 4 gives null.
	 */
	public static DiscoveryRule parseRuleWildcard(DiscoveryRule discoveryRule) {

		DiscoveryRule rule = new DiscoveryRule();
		List<String> startRegEx = discoveryRule.getStartRegEx();
		List<String> endRegEx = discoveryRule.getEndRegEx();

		List<String> startRegExP = new ArrayList<String>();
		List<String> endRegExP = new ArrayList<String>();

		StringBuffer pattern = new StringBuffer("");

		String ruleData = null;
		int index = 0;
		int start;
		int end;
		int total = 1;

		switch (discoveryRule.getType()) {
			case 2:
				ruleData = discoveryRule.getHostname();
				break;
			case 3:
				ruleData = discoveryRule.getSeialNum();
				break;
			case 4:
				ruleData = discoveryRule.getAssetTag();
				break;
		}

		if (ruleData == null)
			return null;

		char[] chars = new char[ruleData.length()];

		ruleData.getChars(0, chars.length, chars, 0);

		for (int i = 0; i < chars.length; i++) {

			if (chars[i] == '?') {
				if (startRegEx.size() <= index)
					break;

				String startRange = startRegEx.get(index);
				String endRange = endRegEx.get(index++);

				if (NumberUtils.isDigits(startRange) && NumberUtils.isDigits(endRange)) {
					start = Integer.parseInt(startRange);
					end = Integer.parseInt(endRange);

					int startLength = startRange.length();
					int endLength = endRange.length();
					int length = NumberUtils.max(startLength, endLength, 0);

					for (int j = 0; j < length; j++) {

						pattern.append("?");

						// A shorter bound is padded with "0" on the right. Only the length matters
						// here, because getAllCombinations expands every digit '?' through 0-9.
						if (startLength > j)
							startRegExP.add(startRange.substring(j, j + 1));
						else
							startRegExP.add("0");

						if (endLength > j)
							endRegExP.add(endRange.substring(j, j + 1));
						else
							endRegExP.add("0");

					}

					// Counts values, not generated strings: range 1 to 12 adds a factor of 12,
					// although 100 names are generated.
					total *= (end - start + 1);

				} else {

					pattern.append(chars[i]);
					startRegExP.add(startRange);
					endRegExP.add(endRange);

					start = startRange.charAt(0);
					end = endRange.charAt(0);

					// Letter ranges count by character code, so "a" to "c" multiplies total by 3.
					total *= (end - start + 1);

				}

			} else {
				// Literal characters get empty bounds, so the lists stay aligned with the pattern.
				pattern.append(chars[i]);
				startRegExP.add("");
				endRegExP.add("");
			}

		}

		switch (discoveryRule.getType()) {
			case 2:
				rule.setHostname(pattern.toString());
				break;
			case 3:
				rule.setSeialNum(pattern.toString());
				break;
			case 4:
				rule.setAssetTag(pattern.toString());
				break;
		}

		rule.setStartRegEx(startRegExP);
		rule.setEndRegEx(endRegExP);
		rule.setTotal(total);

		return rule;
	}

	/**
	 * Replaces the first '*' with enough stars that the text before the first '.' is 63 characters
	 * long, the longest DNS label. "ab*.lab" gets 61 stars. The result is empty when the first '*'
	 * comes after the first '.', and a pattern without '*' is returned unchanged.
	 */
	public static String parseRuleWildcard(String pattern) {
		StringBuffer extendString = new StringBuffer("");

		if (pattern.contains("*")) {

			final int MAX_LENGTH_COMBINATIONS = 63;

			int startIndex = pattern.indexOf("*");
			int dotIndex = pattern.indexOf(".");

			if (dotIndex < 0) {
				dotIndex = pattern.length();
			}

			if (startIndex > -1 && dotIndex > startIndex) {
				extendString.append(pattern.substring(0, startIndex));

				// With '*' at startIndex, the label before the dot keeps dotIndex - 1 other
				// characters. This count brings the label to exactly 63.
				int startExtendNum = MAX_LENGTH_COMBINATIONS - startIndex - (dotIndex - startIndex - 1);

				for (int i = 0; i < startExtendNum; i++)
					extendString.append("*");

				extendString.append(pattern.substring(startIndex + 1, pattern.length()));
			}

			return extendString.toString();

		} else {

			return pattern;

		}

	}

	/**
	 * Replaces the first '*' with lengthCombinations stars: "rack*.lab" with 2 gives "rack**.lab",
	 * and 0 removes the star. Later stars are copied as they are and are still expanded by
	 * getAllCombinations. The result is empty when the first '*' follows the first '.'.
	 */
	public static String parseRuleWildcard(String pattern, int lengthCombinations) {
		StringBuffer extendString = new StringBuffer("");

		if (pattern.contains("*")) {

			int startIndex = pattern.indexOf("*");
			int dotIndex = pattern.indexOf(".");

			if (dotIndex < 0) {
				dotIndex = pattern.length();
			}

			if (startIndex > -1 && dotIndex > startIndex) {
				extendString.append(pattern.substring(0, startIndex));

				for (int i = 0; i < lengthCombinations; i++)
					extendString.append("*");

				extendString.append(pattern.substring(startIndex + 1, pattern.length()));
			}

			return extendString.toString();

		} else {

			return pattern;

		}

	}

	private final Logger logger = LoggerFactory.getLogger(AutoDiscoveryForGroupTaskManager.class);

	/**
	 * The next id that addTask hands out; the constructor sets it one above the highest stored id.
	 */
	private long id;
	private List<AutoDiscoveryForGroupTask> autoDiscoveryForGroupTasks;
	/**
	 * Both are set by setDcmCommander and must be in place before any run starts, because call()
	 * uses them throughout.
	 */
	private DcmCommander dcmCommander;
	private Dcm dcm;
	/**
	 * Runs the RunTaskCallable of each task; stopTask and deleteTask cancel through it with
	 * interruption.
	 */
	private ThreadManager threadManager;
	private AutoDiscoveryForGroupDB autoDiscoveryForGroupDB;
	// One timer for the scheduled runs of all tasks, and the run each task has pending.
	private Timer scheduleTimer = new Timer();
	private Map<Long, ScheduleTimerTask> scheduleTimerTasks = new ConcurrentHashMap<Long, ScheduleTimerTask>();

	/**
	 * Turns tasks into the JSON stored per id, and back.
	 */
	private Gson gson = SpmController.getGson();

	/**
	 * Loads every stored task and marks it Finished, so a task saved while Running can be
	 * restarted. The constructor itself schedules none of them. A database error is logged and
	 * keeps whatever was loaded up to that point.
	 */
	public AutoDiscoveryForGroupTaskManager() {

		id = 0;
		autoDiscoveryForGroupTasks = new ArrayList<AutoDiscoveryForGroupTask>();
		threadManager = new ThreadManager(2);
		autoDiscoveryForGroupDB = new AutoDiscoveryForGroupDB();

		try {

			autoDiscoveryForGroupDB.connect();
			autoDiscoveryForGroupDB.createTable();

			for (String task : autoDiscoveryForGroupDB.selectAll()) {
				AutoDiscoveryForGroupTask autoDiscoveryForGroupTask = gson.fromJson(task, AutoDiscoveryForGroupTask.class);
				autoDiscoveryForGroupTask.setStatus(FINISH_STATUS);
				autoDiscoveryForGroupTasks.add(autoDiscoveryForGroupTask);
				id = NumberUtils.max(autoDiscoveryForGroupTask.getId(), id, 0);
			}

			// With ids 3 and 7 stored, the next id is 8; with none stored, it is 1.
			id++;

		} catch (SQLException e) {

			logger.error(null, e);

		}
	}

	public void addTask(AutoDiscoveryForGroupTask autoDiscoveryForGroupTask) {

		// The task is persisted only after it is marked Running and submitted (in that order, so a
		// quick run's Finished is not overwritten).
		autoDiscoveryForGroupTask.setId(id++);
		autoDiscoveryForGroupTasks.add(autoDiscoveryForGroupTask);
		autoDiscoveryForGroupTask.setStatus(RUN_STATUS);
		threadManager.submit(autoDiscoveryForGroupTask, new RunTaskCallable(this, autoDiscoveryForGroupTask.getId(), autoDiscoveryForGroupTask));

		try {

			autoDiscoveryForGroupDB.insert((int) autoDiscoveryForGroupTask.getId(), gson.toJson(autoDiscoveryForGroupTask));

		} catch (SQLException e) {

			logger.error(null, e);

		}

	}

	/**
	 * Cancels the task's run with interruption. Only if that succeeds is the task dropped from the
	 * list and the database, after which a pending timer run finds no task in restartTask.
	 */
	public boolean deleteTask(long taskId) {

		AutoDiscoveryForGroupTask autoDiscoveryForGroupTask = getTask(taskId);

		boolean result = threadManager.cancelTask(autoDiscoveryForGroupTask, true);

		if (result && taskId == autoDiscoveryForGroupTask.getId()) {
			autoDiscoveryForGroupTasks.remove(autoDiscoveryForGroupTask);

			try {

				autoDiscoveryForGroupDB.delete((int) autoDiscoveryForGroupTask.getId());

			} catch (SQLException e) {

				logger.error(null, e);
			}
		}

		return result;
	}

	/**
	 * @return the autoDiscoveryForGroupTasks
	 */
	public List<AutoDiscoveryForGroupTask> getAutoDiscoveryForGroupTasks() {
		// Returns the live list itself, so callers see later additions and removals.
		return autoDiscoveryForGroupTasks;
	}

	/**
	 * Linear search by id. Returns null for an unknown id, which restartTask and updateTask check
	 * for.
	 */
	public AutoDiscoveryForGroupTask getTask(long taskId) {
		for (AutoDiscoveryForGroupTask autoDiscoveryForGroupTask : autoDiscoveryForGroupTasks) {
			if (taskId == autoDiscoveryForGroupTask.getId())
				return autoDiscoveryForGroupTask;
		}

		return null;
	}

	public void restartTask(long taskId) {
		AutoDiscoveryForGroupTask autoDiscoveryForGroupTask = getTask(taskId);

		// The task may have been deleted while a scheduled run was pending.
		if (autoDiscoveryForGroupTask != null && taskId == autoDiscoveryForGroupTask.getId() && autoDiscoveryForGroupTask.getStatus().endsWith(FINISH_STATUS)) {

			// Marked Running before submission, so a second timer fire or restart is ignored until
			// call() finishes.
			autoDiscoveryForGroupTask.setStatus(RUN_STATUS);
			threadManager.submit(autoDiscoveryForGroupTask, new RunTaskCallable(this, taskId, autoDiscoveryForGroupTask));

		}
	}

	/**
	 * @param dcmCommander
	 *            the dcmCommander to set
	 */
	public void setDcmCommander(DcmCommander dcmCommander) {
		this.dcmCommander = dcmCommander;
		// dcm is read once from the commander's model, so setting a new commander replaces it as
		// well.
		dcm = dcmCommander.getDcmView().getModel().getDcm();
	}

	/**
	 * Cancels the running callable with interruption. The status becomes Finished only when the
	 * cancel succeeds, and any pending timer run is left in place.
	 */
	public boolean stopTask(long taskId) {

		AutoDiscoveryForGroupTask autoDiscoveryForGroupTask = getTask(taskId);

		boolean result = threadManager.cancelTask(autoDiscoveryForGroupTask, true);

		if (result && taskId == autoDiscoveryForGroupTask.getId())
			autoDiscoveryForGroupTask.setStatus(FINISH_STATUS);

		return result;
	}

	/**
	 * Stops the current run, copies the edited fields onto the stored task, may start a new run,
	 * and persists the task.
	 */
	public void updateTask(AutoDiscoveryForGroupTask autoDiscoveryForGroupTask) {

		long id = autoDiscoveryForGroupTask.getId();

		stopTask(id);

		AutoDiscoveryForGroupTask task = getTask(id);

		if (task == null)
			return;

		task.setDcmGroup(autoDiscoveryForGroupTask.getDcmGroup());
		task.setBmcUser(autoDiscoveryForGroupTask.getBmcUser());
		task.setBmcPassword(autoDiscoveryForGroupTask.getBmcPassword());
		task.setEnable(autoDiscoveryForGroupTask.isEnable());
		// The copied status decides the restart below. restartTask starts a run only when the
		// status ends with Finished, so an edit that carries Running starts nothing.
		task.setStatus(autoDiscoveryForGroupTask.getStatus());
		task.setOnlyDiscoverVelvera(autoDiscoveryForGroupTask.isOnlyDiscoverVelvera());
		task.setRules(autoDiscoveryForGroupTask.getRules());
		task.setRunTime(autoDiscoveryForGroupTask.getRunTime());
		task.setStartTime(autoDiscoveryForGroupTask.getStartTime());
		task.setEndTime(autoDiscoveryForGroupTask.getEndTime());
		task.setDays(autoDiscoveryForGroupTask.getDays());
		task.setDcmEntityDiscoverInfos(autoDiscoveryForGroupTask.getDcmEntityDiscoverInfos());
		task.setNextRunTime(autoDiscoveryForGroupTask.getNextRunTime());

		restartTask(id);

		try {

			autoDiscoveryForGroupDB.update((int) task.getId(), gson.toJson(task));

		} catch (SQLException e) {

			logger.error(null, e);

		}

	}

}
