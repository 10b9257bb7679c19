/*
 * Keeps one connection to a DCM server through a DcmCommander and runs background timer tasks
 * against it. connect() replaces any earlier commander, records ip, port and tls, reads the server
 * version, starts thermal polling, the hierarchy refresh and event listening, and builds the
 * web-service port; disconnect() stops those tasks and closes the commander. A task scheduled by
 * the constructor tries localhost:8688 first after three minutes and then once a minute, until a
 * connect made by that task succeeds. The timer tasks share the task lists,
 * lastSamplingPeriodSeconds and rediscoverEntitiesToken, and each reschedules itself on its own
 * timer. DCM events arrive through update(), get entity details added, and go out over SNMP, mail
 * and syslog when their severity is enabled.
 */
package com.velvera.spm.web.service;

import com.intel.dcm.intf.wsdl.Dcm;
import com.intel.dcm.intf.wsdl.Dcm_Service;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.QueryType;
import com.intel.dcm.intf.wsdl.RawPtData;
import com.velvera.jdcm.commander.DcmCommander;
import com.velvera.jdcm.data.DcmEvent;
import com.velvera.jdcm.events.handlers.DcmEventHandler;
import com.velvera.jdcm.nodes.DcmGroup;
import com.velvera.jdcm.nodes.DcmNode;
import com.velvera.jhierarchy.nodes.INode;
import com.velvera.jutility.util.ComputerUtility;
import com.velvera.jutility.util.SecretUtility;
import com.velvera.spm.web.Utility;
import com.velvera.spm.web.managers.AutoDiscoveryForGroupTaskManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DcmServiceImpl  implements DcmService, Observer {

    //==============================================================================================================
    // Timer Tasks

    /**
     * Check Capability Timer Task
     */
    public class CheckCapabilityTimerTask extends TimerTask {

        /**
         * Alternates between a scan run and a cleanup run. A scan that schedules any rediscovery
         * leaves rediscoverEntityTimerTasks non-empty, so the next run only cancels and clears
         * them. Scanning resumes on the run after that.
         */
        @Override
        public void run() {
            // Counts runs between resets. The reset at the end of run brings it back to 0 once it
            // reaches 2, so after each run it reads 1, 0, 1, 0 and so on.
            rediscoverEntitiesToken++;

            if (rediscoverEntityTimerTasks.size() < 1) {
                logger.debug(String.format("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Checking Thermal/Power Capability...(last sampling period seconds:%d)", lastSamplingPeriodSeconds));

                // Only DcmNode entities are examined; groups and other INode types in the list are
                // passed over.
                List<INode> entities = dcmCommander.getDcmView().getModel().getEntities();
                // A reading counts as stale when it is at or before now minus the sampling period
                // plus one minute. With the default period of 60 seconds, that is anything 120000
                // ms old or more.
                long checkTimemillis = (new Date()).getTime() - (lastSamplingPeriodSeconds + 60) * 1000;

                try {
                    for (INode entity : entities) {
                        if (entity instanceof DcmNode) {
                            DcmNode dcmNode = (DcmNode) entity;
                            logger.trace(entity.getName() + "-" + dcmNode.getNodeStatus() + "-" + dcmNode.getDeviceModel());

                            // Nodes that are not reported as "on" are skipped, because they are
                            // not expected to produce fresh readings.
                            if (!dcmNode.getNodeStatus().equals("on")) {
                                continue;
                            }

                            // The four latest averages (inlet temperature, power, CPU power and
                            // memory power) are read for each powered node. A missing or stale one
                            // is treated the same as a missing capability.
                            RawPtData tempRawPtData = dcmCommander.getLatestQueryData((int) dcmNode.getId(), QueryType.AVG_INLET_TEMP, false);
                            RawPtData powerRawPtData = dcmCommander.getLatestQueryData((int) dcmNode.getId(), QueryType.AVG_PWR, false);
                            RawPtData cpuRawPtData = dcmCommander.getLatestQueryData((int) dcmNode.getId(), QueryType.AVG_CPU_PWR, false);
                            RawPtData memRawPtData = dcmCommander.getLatestQueryData((int) dcmNode.getId(), QueryType.AVG_MEM_PWR, false);

                            // Any null timestamp, or any timestamp inside the stale window, sends
                            // the node to rediscovery. The node's period is then not used to
                            // update lastSamplingPeriodSeconds.
                            if (tempRawPtData.getTime() == null || tempRawPtData.getTime().toGregorianCalendar().getTimeInMillis() <= checkTimemillis
                                    || powerRawPtData.getTime() == null || powerRawPtData.getTime().toGregorianCalendar().getTimeInMillis() <= checkTimemillis
                                    || cpuRawPtData.getTime() == null || cpuRawPtData.getTime().toGregorianCalendar().getTimeInMillis() <= checkTimemillis
                                    || memRawPtData.getTime() == null || memRawPtData.getTime().toGregorianCalendar().getTimeInMillis() <= checkTimemillis) {
                                logger.debug(String.format("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Get Last Query Data (AVG_INLET_TEMP) -%s",
                                    dcmNode.getName() + "-" + tempRawPtData.getTime() + ":" + tempRawPtData.getPeriod() + ":" + tempRawPtData.getValue() + dcmNode.getCapabilities()));

                                logger.debug(String.format("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Get Last Query Data (AVG_PWR) -%s",
                                    dcmNode.getName() + "-" + powerRawPtData.getTime() + ":" + powerRawPtData.getPeriod() + ":" + powerRawPtData.getValue()));

                                logger.debug(String.format("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Get Last Query Data (AVG_CPU_PWR) -%s",
                                    dcmNode.getName() + "-" + cpuRawPtData.getTime() + ":" + cpuRawPtData.getPeriod() + ":" + cpuRawPtData.getValue()));

                                logger.debug(String.format("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Get Last Query Data (AVG_MEM_PWR) -%s",
                                    dcmNode.getName() + "-" + memRawPtData.getTime() + ":" + memRawPtData.getPeriod() + ":" + memRawPtData.getValue()));

                                // Delay 0 on the same timer means the rediscovery runs on that
                                // timer's single thread right after this run returns. The tasks
                                // run one after another, not in parallel.
                                RediscoverEntityTimerTask rediscoverEntityTimerTask = new RediscoverEntityTimerTask(entity);
                                checkCapabilityTimer.schedule(rediscoverEntityTimerTask, 0);
                                rediscoverEntityTimerTasks.add(rediscoverEntityTimerTask);
                                continue;
                            }

                            // Takes the sampling period from a node whose four readings are all
                            // fresh. When several nodes qualify, the last one in the loop wins,
                            // and the next stale window and rescheduling delay use it.
                            lastSamplingPeriodSeconds = tempRawPtData.getPeriod();
                        }
                    }
                } catch (Exception ex) {
                    // One exception abandons the rest of the node loop, but the task still
                    // reschedules itself below.
                    logger.error(null, ex);
                }

                // The next scan waits two sampling periods. With a 60-second period that is 120000
                // ms.
                checkCapabilityTimer.schedule(checkCapabilityTimerTask = new CheckCapabilityTimerTask(), 2 * lastSamplingPeriodSeconds * 1000);
            }
            else {
                logger.debug("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Clear Check Capability Timer Task ...");

                // Cancelling only stops tasks that have not run yet. Tasks that already ran are
                // just dropped from the list so the next run can scan again.
                for (RediscoverEntityTimerTask rediscoverEntityTimerTask : rediscoverEntityTimerTasks) {
                    rediscoverEntityTimerTask.cancel();
                }

                rediscoverEntityTimerTasks.clear();
                // After a cleanup the next scan waits one sampling period, half the wait used
                // after a scan.
                checkCapabilityTimer.schedule(checkCapabilityTimerTask = new CheckCapabilityTimerTask(), 1 * lastSamplingPeriodSeconds * 1000);
            }

            if (rediscoverEntitiesToken >= 2) {
                rediscoverEntitiesToken = 0;
            }
        }
    }

    /**
     * Check node key Timer Task
     */
    public class CheckNodeKeyTimerTask extends TimerTask {
        /**
         * Defaults to 0 for tasks created here. With a positive value the run schedules nothing
         * further, so the chain of checks stops.
         */
        long entityId;

        /**
         * Alternates like the capability check. A scan queues a key refresh for every entity and
         * rechecks after 2 minutes. The next run finds those tasks listed, cancels and clears
         * them, and waits an hour before scanning again.
         */
        @Override
        public void run() {
            logger.debug("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Checking Node Key ...");

            // When the list is empty, for example after a scan of an empty model, this run scans
            // again instead of cleaning up.
            if (refreshNodeKeyTimerTasks.size() < 1) {
                List<INode> entities = dcmCommander.getDcmView().getModel().getEntities();

                if (entityId <= 0) {
                    for (INode entity : entities) {
                        // Only DcmNodes in a status other than "on" or "off" are skipped. Other
                        // INode types still get a refresh task, which does nothing because its
                        // constructor keeps only DcmNodes.
                        if (entity instanceof DcmNode) {
                            DcmNode dcmNode = (DcmNode) entity;
                            if (!dcmNode.getNodeStatus().equals("on") && !dcmNode.getNodeStatus().equals("off")) {
                                continue;
                            }
                        }

                        // Delay 0 on checkNodeKeyTimer makes the refreshes run one by one on that
                        // timer's thread after this scan finishes.
                        RefreshNodeKeyTimerTask refreshNodeKeyTimerTask = new RefreshNodeKeyTimerTask(entity);
                        checkNodeKeyTimer.schedule(refreshNodeKeyTimerTask, 0);
                        refreshNodeKeyTimerTasks.add(refreshNodeKeyTimerTask);
                    }

                    // 1 * 120 * 1000 = 120000 ms, the gap before the cleanup run.
                    checkNodeKeyTimer.schedule(checkNodeKeyTimerTask = new CheckNodeKeyTimerTask(), 1 * 120 * 1000);
                }
            }
            else {
                for (RefreshNodeKeyTimerTask refreshNodeKeyTimerTask : refreshNodeKeyTimerTasks) {
                    refreshNodeKeyTimerTask.cancel();
                }

                refreshNodeKeyTimerTasks.clear();
                // 1 * 3600 * 1000 = 3600000 ms, one hour between cleanup and the next scan.
                checkNodeKeyTimer.schedule(checkNodeKeyTimerTask = new CheckNodeKeyTimerTask(), 1 * 3600 * 1000);
            }
        }
    }

    /**
     * Rediscover Entity Timer Task
     */
    public class RediscoverEntityTimerTask extends TimerTask {

        private INode entity;

        /**
         * Keeps the model entity itself, not a copy, and passes its id to the commander when the
         * task runs.
         */
        public RediscoverEntityTimerTask(INode entity) {
            this.entity = entity;
        }

        @Override
        public void run() {
            // Non-DcmNode entities are ignored.
            if (entity instanceof DcmNode) {
                DcmNode dcmNode = (DcmNode)entity;

                // Tries up to three times in a row, with no pause between attempts. A successful
                // rediscovery returns at once.
                for (int tryTime = 0; tryTime < 3; tryTime++) {
                    logger.debug(String.format("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Rediscover... %s", dcmNode.getName()));

                    try {

                        dcmCommander.rediscoverNodeCapabilities((int)dcmNode.getId(), false);
                        return;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        logger.error(null, ex);

                        // A receive timeout from the entity ends the retries early, because it is
                        // matched by message text. Other failures use up the remaining attempts.
                        if (ex.getMessage() != null && ex.getMessage().contains("DcmCommunicationException: Communication exception: Receive timeout. Entity:")) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh Hierarchy Timer Task
     */
    public class RefreshHierarchyTimerTask extends TimerTask {

        /**
         * Runs once as soon as startRefreshHierarchyThread schedules it, then every 30 minutes
         * through the rescheduling below.
         */
        @Override
        public void run() {
            try {

                // Asks the commander for entities with -1 and then with 0. If the first call
                // throws, the second is skipped and only the error is logged.
                dcmCommander.getEntities(-1, null, false);
                dcmCommander.getEntities(0, null, false);
                logger.debug("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Refreshed DCM hierarchy");
            }
            catch (Exception ex) {
                logger.error(null, ex);
            }
            // The next refresh in 30 minutes (1800000 ms), after a failed one too.
            refreshHierarchyTimer.schedule(refreshHierarchyTimerTask = new RefreshHierarchyTimerTask(), 30 * 60 * 1000);
        }
    }

    /**
     * Refresh node key Timer Task
     */
    public class RefreshNodeKeyTimerTask extends TimerTask {
        private INode entity;

        /**
         * Builds a fresh DcmNode and calls copy with the given node, so run edits that separate
         * object rather than the entity held in the model. Other entity types leave entity null.
         */
        public RefreshNodeKeyTimerTask(INode entity) {
            if (entity instanceof DcmNode) {
                this.entity = new DcmNode();
                ((DcmNode)this.entity).copy(entity);
            }
        }

        /**
         * Records the software-key state in the node's customized info as a suffix. The suffix is
         * -1 when the feature is unsupported, 0 when the product key checks out and 1 when it does
         * not. The entity is written back only when that state changes.
         */
        @Override
        public void run() {
            if (entity instanceof DcmNode) {
                DcmNode dcmNode = (DcmNode)entity;

                try {

                    // Fills swPassword and swExpired from the customized info; the checks below
                    // depend on those values.
                    dcmNode.parseCustomizedInfo();
                    logger.debug("[" + Utility.CLEAR_DATE_FORMAT.format(new Date()) + "] Check... " + dcmNode.getName() + " " + dcmNode.getCustomizedInfo());

                    // Asks the node's BMC, using the address, user and software password, whether
                    // the feature is supported at all.
                    boolean sWFRUSupported = Utility.isSWFRUSupported(dcmNode.getBmcAddress(), dcmNode.getBmcUser(), dcmNode.getSwPassword());
                    if (!sWFRUSupported) {
                        // Writes the unsupported state only if the node already has customized
                        // info and is not already marked -1. This way repeated checks of an
                        // unsupported node make no updates.
                        if (!dcmNode.getCustomizedInfo().isEmpty() && dcmNode.getSwExpired() != -1) {
                            // Stores the software password encrypted with the BMC address bytes,
                            // followed by the new state code.
                            dcmNode.setCustomizedInfo(SecretUtility.aESEncrypt(dcmNode.getBmcAddress().getBytes(), dcmNode.getSwPassword()) + ",-1");
                            dcmNode.setBmcPassword(dcmNode.getSwPassword());
                            // Clears the discovered fields so the update does not send stale
                            // capability, status or firmware data along with the new credentials.
                            dcmNode.setCapabilities(null);
                            dcmNode.setNodeStatus(null);
                            dcmNode.setNodePolicyStatus(null);
                            dcmNode.setBmcMacAddress(null);
                            dcmNode.setNodePowerLimit(null);
                            dcmNode.setFwVersion(null);
                            dcmNode.setBmcGuid(null);
                            dcmNode.setDeviceModel(null);
                            dcmNode.setDeviceType(null);
                            dcmNode.setPlatformId(null);
                            dcmNode.setMinPowerDraw(null);
                            dcmNode.setMaxPowerDraw(null);
                            dcmNode.setAssetTag(null);
                            dcmNode.setOriginalCapability(null);
                            dcmCommander.updateEntity(dcmNode, false, false);
                            // Returns at once while the hierarchy refresh is already running, so
                            // this only restarts the refresh if it had been stopped.
                            startRefreshHierarchyThread();
                            }

                        // An unsupported node never reaches the product-key check.
                        return;
                    }

                    boolean flag = false;

                    if (sWFRUSupported) {
                        flag = Utility.checkSWProductKey(dcmNode.getBmcAddress(), dcmNode.getBmcUser(), dcmNode.getSwPassword());
                        // Updates only when the result disagrees with the stored state. Example: a
                        // valid key with swExpired 1 writes the suffix ",0"; a valid key with
                        // swExpired 0 changes nothing.
                        if (flag && dcmNode.getSwExpired() != 0 || (!flag && dcmNode.getSwExpired() != 1)) {
                            dcmNode.setCustomizedInfo(SecretUtility.aESEncrypt(dcmNode.getBmcAddress().getBytes(), dcmNode.getSwPassword()) + "," + (flag ? "0" : "1"));
                            dcmNode.setBmcPassword(dcmNode.getSwPassword());
                            dcmNode.setCapabilities(null);
                            dcmNode.setNodeStatus(null);
                            dcmNode.setNodePolicyStatus(null);
                            dcmNode.setBmcMacAddress(null);
                            dcmNode.setNodePowerLimit(null);
                            dcmNode.setFwVersion(null);
                            dcmNode.setBmcGuid(null);
                            dcmNode.setDeviceModel(null);
                            dcmNode.setDeviceType(null);
                            dcmNode.setPlatformId(null);
                            dcmNode.setMinPowerDraw(null);
                            dcmNode.setMaxPowerDraw(null);
                            dcmNode.setAssetTag(null);
                            dcmNode.setOriginalCapability(null);
                            dcmCommander.updateEntity(dcmNode, false, false);
                            startRefreshHierarchyThread();
                            }
                    }
                }
                catch (Exception ex) {
                    logger.error(null, ex);
                }
            }
        }
    }

    /**
     * The logger
     */
    private final Logger logger = LoggerFactory.getLogger(DcmServiceImpl.class);

    /**
     * DCM commander
     */
    private DcmCommander dcmCommander;

    /**
     * Timer of connecting
     */
    private Timer connectTimer;

    /**
     * Timer of checking Thermal/Power Capability
     */
    private Timer checkCapabilityTimer;

    /**
     * Timer of checking Node Key
     */
    private Timer checkNodeKeyTimer;

    /**
     * Timer of refreshing hierarchy
     */
    private Timer refreshHierarchyTimer;

    /**
     * Timer of checking Thermal/Power Capability task
     */
    private CheckCapabilityTimerTask checkCapabilityTimerTask;

    /**
     * Timer of rediscovering entity task
     */
    private List<RediscoverEntityTimerTask> rediscoverEntityTimerTasks;

    /**
     * Timer of refreshing hierarchy timer task
     */
    private RefreshHierarchyTimerTask refreshHierarchyTimerTask;

    /**
     * rediscover entity token
     */
    private int rediscoverEntitiesToken = 0;

    /**
     * Last sampling period seconds
     */
    private int lastSamplingPeriodSeconds = 1 * 60;

    /**
     *  Refresh node key timer task
     */
    private List<RefreshNodeKeyTimerTask> refreshNodeKeyTimerTasks;

    /**
     * Check node key timer task
     */
    private CheckNodeKeyTimerTask checkNodeKeyTimerTask;

    /**
     * Flag of connecting to DCM server
     */
    private boolean connect;

    /**
     * Flag of thermal polling
     */
    private boolean thermalPolling;

    /**
     * Flag of refresh hierarchy
     */
    private boolean refreshHierarchy;

    /**
     * Flag of checking Node Key
     */
    private boolean checkNodeKey;

    /**
     * IP of connecting to DCM server
     */
    private String ip;

    /**
     * Port of connecting to DCM server
     */
    private int port;

    /**
     * Flag of connecting to DCM server by TLS, otherwise plain
     */
    private boolean tls;

    /**
     * Version of DCM software
     */
    private String dcmVersion;

    /**
     * DCM event handler
     */
    private DcmEventHandler dcmEventHandler;

    /**
     * Properties of SPM configuration
     */
    private Properties configPropperties;

    /**
     * A timer task connecting to localhost
     */
    private TimerTask connectTask;

    /**
     * The connection to DCMService.
     */
    private Dcm dcm;

    /**
     * Task Manager for Auto Discovery for Group entity
     */
    private AutoDiscoveryForGroupTaskManager autoDiscoveryForGroupTaskManager;

    /**
     * Constructor
     */
    public DcmServiceImpl() {
        // Each java.util.Timer has its own thread. Tasks on one timer run one after another, while
        // tasks on different timers can overlap.
        connectTimer = new Timer();
        checkCapabilityTimer = new Timer();
        checkNodeKeyTimer = new Timer();
        refreshHierarchyTimer = new Timer();
        rediscoverEntityTimerTasks = new ArrayList<>();
        refreshNodeKeyTimerTasks = new ArrayList<>();
        autoDiscoveryForGroupTaskManager = new AutoDiscoveryForGroupTaskManager();

        connect = false;
        ip = "";

        // Tries localhost:8688 without TLS. On success it records that endpoint and stops
        // rescheduling itself; in every other case, including when a connection already exists, it
        // tries again a minute later.
        connectTask = new TimerTask() {

            @Override
            public void run() {
                // connect() already stores the endpoint on success. The assignments here repeat
                // those values.
                if (!isConnect() && connect("localhost", 8688, false)) {
                    ip = "localhost";
                    port = 8688;
                    tls = false;
                }
                else {
                    // A TimerTask can be scheduled only once, so each retry is a new task running
                    // this one.
                    connectTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            connectTask.run();
                        }
                    }, 1 * 60 * 1000);
                }
            }
        };

        // The first localhost attempt waits 3 * 60 * 1000 = 180000 ms after construction.
        connectTimer.schedule(connectTask, 3 * 60 * 1000);

        // The config file must exist before getEventListeningPort loads and stores properties in
        // it below.
        File file = new File(Utility.SPM_CONFIG_FILE);
        if (!file.exists()) {
            try {

                file.createNewFile();
            }
            catch (IOException ex) {
                logger.error(null, ex);
            }
        }

        // Must be created before getEventListeningPort is called, because that method loads into
        // this object.
        configPropperties = new Properties();

        // The listening port comes from the config file, defaulting to 8082, but listening only
        // starts once a connection exists.
        dcmEventHandler = new DcmEventHandler(getEventListeningPort());
    }

    //==============================================================================================================
    // Methods of DcmService interface

    @Override
    public boolean connect(String ip, int port, boolean tls) {
        // Tears down the old connection, its timer tasks and event listener first, so only one
        // commander is ever active.
        if (dcmCommander != null) {
            disconnect();
        }

        dcmCommander = new DcmCommander(null);

        boolean result = false;
        // Clears the endpoint and version before trying, so a failed attempt leaves them blank
        // rather than showing the previous server.
        this.ip = "";
        this.port = 0;
        this.tls = false;

        dcmVersion = "";

        try {

            result = dcmCommander.connectToDcm(ip, port, tls);
            if (result) {
                // connect must be true before the start* calls below, because each of them returns
                // without doing anything while isConnect() is false.
                connect = true;
                this.ip = ip;
                this.port = port;
                this.tls = tls;

                // Read here so getVersion() can answer without another server call.
                dcmVersion = dcmCommander.getVersion(false);

                dcmCommander.getDcmView().stopMonitorPower();

                // Gives the discovery task manager the new commander, since the previous one was
                // closed.
                dcmCommander.getDcmView().getNetworkDiscoveryTasksManager().setDcmCommander(dcmCommander);

                // Node-key checking is not started here; it starts only through
                // startCheckNodeKeyThread.
                startCheckThermalPolling();
                startRefreshHierarchyThread();
                startListeningEvent();

                // Needs ip, port and tls set above, because it builds the service URL from those
                // fields.
                connectDcm();

                autoDiscoveryForGroupTaskManager.setDcmCommander(dcmCommander);
            }

            return result;
        }
        catch (Exception ex) {
            logger.error(null, ex);
            return false;
        }
    }

    /**
     * Connect to the web service of DCM.
     * @throws MalformedURLException
     */
    private void connectDcm() throws MalformedURLException {
        URL url = new URL(
            null,
            (tls ? "https" : "http") + "://" + ip + ":" + port + "/DCMService/services/Dcm.DcmPort?wsdl",
            new URLStreamHandler() {

                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Reopens the URL through a new URL that uses the default handler. This avoids
                    // recursing into this handler and lets the timeouts be set on the real
                    // connection.
                    URL cloneUrl = new URL(url.toString());
                    URLConnection cloneConnection = cloneUrl.openConnection();
                    // Connect and read timeouts of 20 seconds each, so an unreachable server fails
                    // instead of blocking the caller.
                    cloneConnection.setConnectTimeout(20 * 1000);
                    cloneConnection.setReadTimeout(20 * 1000);
                    return cloneConnection;
                }
            });

        // Creating the JAX-WS service reads the WSDL through the URL above, so a network failure
        // surfaces here as an exception out of connect().
        Dcm_Service dcmService = new Dcm_Service(url, new QName("http://wsdl.intf.dcm.intel.com/", "Dcm"));
        dcm = dcmService.getDcmPort();
    }

    @Override
    public void disconnect() {
        // Cleared first so tasks and start* calls that check isConnect() stop starting new work.
        connect = false;

        stopCheckThermalPolling();
        stopRefreshHierarchyThread();
        stopCheckNodeKeyThread();
        stopListeningEvent();

        // Closed last, after the tasks that use the commander have been cancelled.
        if (dcmCommander != null) {
            dcmCommander.close();
            dcmCommander = null;
        }
    }

    @Override
    public AutoDiscoveryForGroupTaskManager getAutoDiscoveryForGroupTaskManager() {
        return autoDiscoveryForGroupTaskManager;
    }

    @Override
    public Dcm getDcm() {
        return dcm;
    }

    /**
     * Reads the port from the config file. A missing key is stored as 8082 and written back, so
     * the file always holds a value afterwards.
     */
    public int getEventListeningPort() {
        String port = null;

        try {
            Utility.loadConfig(configPropperties);
            port = configPropperties.getProperty(Utility.CONFIG_FILE_DCMEVENTLISTENINGPORT);
            if (port == null) {
                port = "8082";
                configPropperties.setProperty(Utility.CONFIG_FILE_DCMEVENTLISTENINGPORT, port);
                Utility.storeConfig(configPropperties);
            }
        }
        catch (FileNotFoundException ex) {
            logger.error(null, ex);
        }
        catch (IOException ex) {
            logger.error(null, ex);
        }

        // If loading or storing throws, port can still be null here, and Integer.parseInt then
        // throws NumberFormatException.
        return Integer.parseInt(port);
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getVersion() {
        return dcmVersion;
    }

    @Override
    public boolean isCheckNodeKey() {
        return checkNodeKey;
    }

    @Override
    public boolean isConnect() {
        return connect;
    }

    @Override
    public boolean isRefreshHierarchy() {
        return refreshHierarchy;
    }

    @Override
    public boolean isThermalPolling() {
        return thermalPolling;
    }

    @Override
    public boolean isTls() {
        return tls;
    }

    public void setCheckNodeKey(boolean checkNodeKey) {
        this.checkNodeKey = checkNodeKey;
    }

    @Override
    public void setEventListeningPort(int port) {
        // Setting the current port again does nothing: no restart and no write to the config file.
        if (dcmEventHandler.getPort() == port) {
            return;
        }

        // The listener must stop before its port changes and start again afterwards. While
        // disconnected, startListeningEvent returns early, so only the new port is stored.
        stopListeningEvent();

        dcmEventHandler.setPort(port);

        startListeningEvent();

        // Persists the handler's port as read back, so the file matches what the listener uses.
        try {
            Utility.loadConfig(configPropperties);
            configPropperties.setProperty(Utility.CONFIG_FILE_DCMEVENTLISTENINGPORT, String.valueOf(dcmEventHandler.getPort()));
            Utility.storeConfig(configPropperties);
        }
        catch (FileNotFoundException ex) {
            logger.error(null, ex);
        }
        catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public void setRefreshHierarchy(boolean refreshHierarchy) {
        this.refreshHierarchy = refreshHierarchy;
    }

    @Override
    public void startCheckNodeKeyThread() {
        if (!isConnect()) {
            return;
        }

        // The flag stops a second call from starting a second chain of checks on the same timer.
        if (checkNodeKey) {
            return;
        }

        checkNodeKey = true;

        // The first check runs immediately; later runs are scheduled by the task itself.
        checkNodeKeyTimer.schedule(checkNodeKeyTimerTask = new CheckNodeKeyTimerTask(), 0);
    }

    @Override
    public void startCheckThermalPolling() {
        if (!isConnect()) {
            return;
        }

        // As with node keys, the flag keeps a single capability-check chain per connection.
        if (thermalPolling) {
            return;
        }

        thermalPolling = true;

        checkCapabilityTimer.schedule(checkCapabilityTimerTask = new CheckCapabilityTimerTask(), 0);
    }

    @Override
    public void startListeningEvent() {
        if (!isConnect()) {
            return;
        }

        try {

            // Uses the host name for the callback URL; if the name cannot be resolved, it falls
            // back to the first Ethernet address. If both fail it stays null.
            String eventHandler = null;

            try {
                eventHandler = ComputerUtility.getHostName();
            }
            catch (UnknownHostException ex) {
                logger.error(null, ex);

                try {
                    String[] ips = ComputerUtility.getEthernetAddress();
                    if (ips.length > 0) {
                        eventHandler = ips[0];
                    }
                }
                catch (SocketException e) {
                    logger.error(null, e);
                }
            }

            dcmEventHandler.startListen();
            // The subscription is made only when the handler can build a callback URL for this
            // host.
            String eventHandlerUrl = dcmEventHandler.getEventHandlerUrl(eventHandler);

            if (eventHandlerUrl != null) {
                dcmCommander.subscribeEventHandler(eventHandlerUrl, false);
            }

            // Registers this object so DCM events arrive in update(). java.util.Observable ignores
            // a second registration of the same observer.
            dcmEventHandler.addObserver(this);
        }
        catch (InterruptedException ex) {
            logger.error(null, ex);
        }
        catch (UnknownHostException e) {
            logger.error(null, e);
        }
        catch (IOException e) {
            logger.error(null, e);
        }
    }

    @Override
    public void startRefreshHierarchyThread() {
        if (!isConnect()) {
            return;
        }

        if (refreshHierarchy) {
            return;
        }

        refreshHierarchy = true;

        // Runs at once; the task then repeats every 30 minutes on its own.
        refreshHierarchyTimer.schedule(refreshHierarchyTimerTask = new RefreshHierarchyTimerTask(), 0);
    }

    @Override
    public void stopCheckNodeKeyThread() {
        // Cancels pending key refreshes and the current check task. A TimerTask that is already
        // running still finishes its run.
        checkNodeKey = false;

        for (RefreshNodeKeyTimerTask refreshNodeKeyTimerTask : refreshNodeKeyTimerTasks) {
            refreshNodeKeyTimerTask.cancel();
        }

        refreshNodeKeyTimerTasks.clear();

        if (checkNodeKeyTimerTask != null) {
            checkNodeKeyTimerTask.cancel();
            checkNodeKeyTimerTask = null;
        }
    }

    @Override
    public void stopCheckThermalPolling() {
        // Clears the flag so startCheckThermalPolling can start a new chain later, then cancels
        // queued rediscoveries and the check task.
        thermalPolling = false;

        for (RediscoverEntityTimerTask rediscoverEntityTimerTask : rediscoverEntityTimerTasks) {
            rediscoverEntityTimerTask.cancel();
        }

        rediscoverEntityTimerTasks.clear();

        if (checkCapabilityTimerTask != null) {
            checkCapabilityTimerTask.cancel();
            checkCapabilityTimerTask = null;
        }
    }

    @Override
    public void stopListeningEvent() {
        // Stops the listener and unregisters this object, so events stop reaching update().
        dcmEventHandler.stopListen();
        dcmEventHandler.deleteObserver(this);
    }

    @Override
    public void stopRefreshHierarchyThread() {
        // Resets the flag and cancels the current refresh task so startRefreshHierarchyThread can
        // schedule a fresh one.
        refreshHierarchy = false;

        if (refreshHierarchyTimerTask != null) {
            refreshHierarchyTimerTask.cancel();
            refreshHierarchyTimerTask = null;
        }
    }

    //==============================================================================================================
    // Methods of Observer interface

    @Override
    public void update(Observable observable, Object obj) {
        // Ignores notifications that are not DcmEvents from a DcmEventHandler.
        if (observable instanceof DcmEventHandler && obj instanceof DcmEvent) {
            try {

                DcmEvent dcmEvent = (DcmEvent)obj;

                INode dcmEntity = null;
                String physicalParentName = "";
                int entityId = dcmEvent.getEntityId();
                // Events with no positive entity id are reported without entity, parent or IP
                // details.
                if (entityId > 0) {
                    try {

                        dcmEntity = dcmCommander.getEntity(entityId, false);

                        // A non-positive parent id means there is no physical parent, and the
                        // parent line is left out of the message.
                        int physicalParentId = dcmCommander.getPhysicalParent(entityId, false);
                        if (physicalParentId <= 0) {
                            physicalParentName = "";
                        }
                        else {
                            // Assumes the physical parent is a DcmGroup; a null result leaves the
                            // parent name empty.
                            DcmGroup group = (DcmGroup)dcmCommander.getEntity(physicalParentId, false);
                            if (group != null) {
                                physicalParentName = group.getName();
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        // do nothing
                        }
                }

                String nodeIp = null;
                String entityType = null;

                if (dcmEntity != null) {
                    // Maps the numeric entity type to an EntityType by its position in values().
                    entityType = EntityType.values()[dcmEntity.getType()].value();

                    if (!physicalParentName.isEmpty()) {
                        dcmEvent.setPhysicalParentName(physicalParentName);
                    }

                    dcmEvent.setEntityName(dcmEntity.getName());
                    dcmEvent.setEntityType(entityType);

                    if (dcmEntity instanceof DcmNode) {
                        nodeIp = ((DcmNode)dcmEntity).getBmcAddress();

                        dcmEvent.setNodeIp(nodeIp);
                    }
                }

                // Notification
                // The enabled levels as GET /snmpSeverityLevel gives them (Critical when none is
                // set). For example, "Critical,Error" enables only CRITICAL and ERROR events.
                List<String> level = Utility.getSnmpSeverityLevel();
                // The configured level names are capitalized while the event levels are upper
                // case, so each pair is matched by hand.
                boolean critical = level.contains("Critical");
                boolean error = level.contains("Error");
                boolean warning = level.contains("Warning");
                boolean informative = level.contains("Informative");
                boolean custom = level.contains("Custom");

                String severityLevel = dcmEvent.getSeverityLevel();
                // Example: with only "Critical" and "Error" configured, a WARNING event sends
                // nothing, while an ERROR event sends the full message.
                if (critical && severityLevel.equals("CRITICAL")
                    || error && severityLevel.equals("ERROR")
                    || warning && severityLevel.equals("WARNING")
                    || informative && severityLevel.equals("INFORMATIVE")
                    || custom && severityLevel.equals("CUSTOM")) {
                    // Builds one "label : value" line per field, each ending in a space and a
                    // newline.
                    String message = "";

                    String hostString = "DCM Host";
                    String levelString = "Severity Level";
                    String predefinedEventTypeString = "Predefined Event Type";
                    String customEventIdString = "Custom Event ID";
                    String policyIdString = "Policy ID";
                    String entityIdString = "Entity ID";
                    String entityNameString = "Entity Name";
                    String entityTypeString = "Entity Type";
                    String eventTimeString = "Event Time";
                    String informationString = "Information";
                    String dataString = "Data";
                    String physicalParentNameString = "Physical Parent Name";
                    String ipString = "IP";

                    message += hostString + " : " + dcmEvent.getRemoteAddress() + " \n";
                    message += levelString + " : " + severityLevel + " \n";
                    message += predefinedEventTypeString + " : " + dcmEvent.getPredefinedEventType() + " \n";
                    message += customEventIdString + " : " + dcmEvent.getCustomEventId() + " \n";
                    message += policyIdString + " : " + dcmEvent.getPolicyId() + " \n";
                    // The optional lines appear only when the data behind them was found: the
                    // parent for a grouped entity, and the type, name and IP for a resolved
                    // entity.
                    if (!physicalParentName.isEmpty()) {
                        message += physicalParentNameString + " : " + physicalParentName + " \n";
                    }

                    message += entityIdString + " : " + entityId + " \n";

                    if (dcmEntity != null) {
                        message += entityTypeString + " : " + entityType + " \n";

                        message += entityNameString + " : " + dcmEntity.getName() + " \n";

                        if (dcmEntity instanceof DcmNode) {
                            message += ipString + " : " + nodeIp + " \n";
                        }
                    }

                    // Converts the event time with the handler's date conversion; a ParseException
                    // there skips sending.
                    message += eventTimeString + " : " + DcmEventHandler.changeDateFormat(dcmEvent.getEventTime()) + " \n";
                    message += informationString + " : " + dcmEvent.getInformation() + " \n";
                    message += dataString + " : " + dcmEvent.getData() + " \n";

                    // Sends SNMP, then mail, then syslog. An exception from one sender skips the
                    // senders after it, and the exception is only logged.
                    Utility.sendSnmp(message);
                    Utility.sendMail(message);
                    Utility.sendSyslog(message);
                }
            }
            catch (ParseException ex) {
                logger.error(null, ex);
            }
            catch (FileNotFoundException e) {
                logger.error(null, e);
            }
            catch (IOException e) {
                logger.error(null, e);
            }
            catch (AddressException e) {
                logger.error(null, e);
            }
            catch (MessagingException e) {
                logger.error(null, e);
            }
            catch (InvalidKeyException e) {
                logger.error(null, e);
            }
            catch (NoSuchAlgorithmException e) {
                logger.error(null, e);
            }
            catch (NoSuchPaddingException e) {
                logger.error(null, e);
            }
            catch (InvalidAlgorithmParameterException e) {
                logger.error(null, e);
            }
            catch (IllegalBlockSizeException e) {
                logger.error(null, e);
            }
            catch (BadPaddingException e) {
                logger.error(null, e);
            }
        }
    }
}
