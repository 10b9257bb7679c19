/*
 * Static helpers for an SPM web application: they keep alert settings (SNMP targets, port and
 * severity levels, email and syslog) in one config.properties file under WEB-INF, send alerts
 * through those channels, and query BMCs over IPMI for FRU data and software product keys. Every
 * settings accessor loads the whole properties file, reads or changes one key and, when it changes
 * something, stores the whole file again. List-valued settings are stored as comma-joined strings
 * that begin with a comma, so readers split on commas and skip empty pieces or start reading at
 * index 1. Each IPMI helper builds a config, gets a session controller, starts a session, runs one
 * command and closes the session.
 */
package com.velvera.spm.web;

import com.sun.jna.Platform;
import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.velvera.ipmi.FRUInfo;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIFRUCommand;
import com.velvera.ipmi.IPMIInterface;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMINetworkInterface;
import com.velvera.ipmi.IPMISoftwareFRUCommand;
import com.velvera.ipmi.IPMIVersion;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.activation.CSWProductKey;
import com.velvera.ipmi.text.LicenseManager;
import com.velvera.jdcm.web.domain.EmailConfig;
import com.velvera.jdcm.web.domain.SyslogConfig;
import com.velvera.jutility.util.CalendarUtility;
import com.velvera.jutility.util.SecretUtility;
import com.velvera.swproductkey.AESTool;
import com.velvera.swproductkey.IPMICmdErrorCompletionCodeException;
import com.velvera.swproductkey.InvalidMacAddressFormatException;
import com.velvera.swproductkey.InvalidProductKeyFormatException;
import com.velvera.swproductkey.InvalidSWFRUIndexException;
import com.velvera.swproductkey.NoSWFRUSupportException;
import com.velvera.swproductkey.ProductKey;
import com.velvera.swproductkey.ProductKeyActivation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;
import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.impl.net.AbstractNetSyslogConfigIF;
import org.productivity.java.syslog4j.impl.net.tcp.TCPNetSyslogConfigIF;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Utility {

    /**
     * JavaMail calls this when the SMTP server asks for authentication; sendMail installs it only
     * when both a username and a password are configured, and together with mail.smtp.auth=true.
     */
    static class SmtpPasswordAuthenticator extends Authenticator {
        String username;
        String password;

        public SmtpPasswordAuthenticator(String username, String password) {
            super();
            this.username = username;
            this.password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

    /**
     * Resolved once when the class loads, from the user.home of the process running the web
     * application.
     */
    public static final String DCM_DB_FILE = System.getProperty("user.home")
            + File.separator + ".dcmdb";
    /**
     * These paths are computed once at class load through getSpmWebInfPath, so a WEB-INF folder
     * created in the working directory later does not redirect them until the class is loaded
     * again.
     */
    public static final String SPM_LOG_FILE = getSpmWebInfPath()
            + File.separator + "SpmWeb.log";
    public static final String SPM_CONFIG_FILE = getSpmWebInfPath()
            + File.separator + "config.properties";
    public static final String SPM_DB_FILE = getSpmWebInfPath()
            + File.separator + "SpmWeb.db";

    /**
     * Keys within config.properties; the target, severity, email and syslog values are
     * comma-joined strings with a leading comma, while the port keys hold a single number.
     */
    public static final String CONFIG_FILE_DCMEVENTLISTENINGPORT = "dcmEventListeningPort";
    public static final String CONFIG_FILE_SNMPTARGET = "snmpTarget";
    public static final String CONFIG_FILE_SNMPSEVERITYLEVEL = "snmpSeverityLevel";
    public static final String CONFIG_FILE_EMAILCONFIG = "emailConfig";
    public static final String CONFIG_FILE_SYSLOGCONFIG = "syslogConfig";
    public static final String CONFIG_FILE_SNMPPORT = "snmpPort";

    /** A date format that requests and timers share: one parse or format at a time. */
    static class SharedDateFormat extends SimpleDateFormat {
        SharedDateFormat(String pattern) {
            super(pattern);
        }

        /**
         * DateFormat.format(Date) delegates to this method and DateFormat.parse(String) delegates
         * to the ParsePosition overload, so locking these two serializes the everyday calls on the
         * shared calendar inside SimpleDateFormat.
         */
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    }

    /**
     * Slash-separated local time with no zone, for display.
     */
    public final static SimpleDateFormat CLEAR_DATE_FORMAT = new SharedDateFormat(
            "yyyy/MM/dd HH:mm:ss");

    /**
     * ISO-like pattern whose trailing Z expects a numeric zone offset such as +0100;
     * toXMLGregorianCalendar parses with it.
     */
    public final static SimpleDateFormat DATE_TIME_FORMAT = new SharedDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Adds a target only if no stored entry equals it exactly (case-sensitive); otherwise the file
     * is left untouched.
     */
    public static void addSnmpTarget(String target)
            throws FileNotFoundException, IOException {

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String snmpTarget = configPropperties
                .getProperty(Utility.CONFIG_FILE_SNMPTARGET);
        // A missing key is treated as an empty list, so the first target is stored as ",a", and
        // adding b later gives ",a,b".
        if (snmpTarget == null)
            snmpTarget = "";

        boolean exist = false;
        for (String aSnmpTarget : snmpTarget.split(",")) {

            // The leading comma yields an empty first piece after split, which must not count as a
            // stored target.
            if (aSnmpTarget.isEmpty())
                continue;

            if (aSnmpTarget.equals(target)) {
                exist = true;
                break;
            }
        }

        if (exist == false) {
            configPropperties.setProperty(Utility.CONFIG_FILE_SNMPTARGET,
                    snmpTarget + "," + target);
            storeConfig(configPropperties);
        }

    }

    /**
     * Returns true if the BMC reports at least one license whose software name equals either
     * accepted name, ignoring case; null or empty lists, as well as connection failures that make
     * getCSWProductKeyList return null, give false.
     */
    public static boolean checkSWProductKey(String ip, String id,
            String password) throws Exception {

        List<CSWProductKey> cswProductKeyList = getCSWProductKeyList(ip, id,
                password);

        if (cswProductKeyList == null || cswProductKeyList.size() < 1)
            return false;

        for (int i = 0; i < cswProductKeyList.size(); i++) {
            CSWProductKey pk = cswProductKeyList.get(i);
            String swName = pk.swName;
            if (swName.equalsIgnoreCase("SFT-DCMS-SINGLE")
                    || swName.equalsIgnoreCase("SFT-SPM-LIC"))
                return true;
        }
        return false;
    }

    /**
     * Runs the command through cmd /c on Windows or /bin/bash -c on Linux so shell syntax such as
     * pipes works, and returns its standard output with each line ending in a newline.
     */
    public static String executeCommand(String command) throws IOException,
            InterruptedException {

        Process process = null;

        if (Platform.getOSType() == Platform.WINDOWS) {
            String[] cmd = {"cmd","/c", command };
            process = Runtime.getRuntime().exec(cmd);
        }
        else if (Platform.getOSType() == Platform.LINUX)
        {
            String[] cmd = {"/bin/bash","-c", command};
            process = Runtime.getRuntime().exec(cmd);
        }

        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream()));
        String line = "";
        // Standard output is read to the end before waitFor, so a process writing much output does
        // not block on a full pipe while this thread waits; standard error is not read.
        while ((line = reader.readLine()) != null) {
            stringBuffer.append(line + "\n");
        }

        process.waitFor();

        return stringBuffer.toString();
    }

    /**
     * Returns null, not an empty list, when no session controller fits the config, the session
     * cannot start, or the BMC reports no license; the session is closed in finally only once it
     * has started.
     */
    public static List<CSWProductKey> getCSWProductKeyList(String ip,
            String id, String password) throws Exception {

        IPMIInterfaceConfig config = getIPMIInterfaceConfig(ip, id, password);

        ISessionController sessionController = IPMIVersion
                .getSessionController(config);

        if (sessionController == null)
            return null;

        IPMINetworkInterface ipmini = sessionController.startup(config);
        if (ipmini == null)
            return null;

        try {

            LicenseManager licenseManager = new LicenseManager(
                    (IPMIInterface) ipmini, config);

            if (licenseManager.checkIfLicenseExist() == false) {

                return null;
            }

            return licenseManager.getProductKeyList();

        } finally {
            sessionController.closeSession();
        }
    }

    /**
     * Scans the dcm-daemon init script line by line and returns the text after the first '=' of
     * the first line starting with DCM_HOME=, so DCM_HOME=dir yields dir; returns an empty string
     * if no such line exists.
     */
    public static String getDcmInstallFolderLinux() throws IOException {

        BufferedReader br = new BufferedReader(new FileReader(
                "/etc/init.d/dcm-daemon"));

        try {
            String line = br.readLine();

            while (line != null) {

                if (line.startsWith("DCM_HOME=")) {
                    return line.split("=")[1];
                }

                line = br.readLine();
            }

            return "";

        } finally {
            br.close();
        }
    }

    /**
     * Starts from defaults (empty strings, port 25) that are returned unchanged when the key is
     * missing from the file.
     */
    public static EmailConfig getEmailConfig() throws FileNotFoundException,
            IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {

        EmailConfig emailConfig = new EmailConfig();
        emailConfig.setSmtpServer("");
        emailConfig.setSmtpPort("25");
        emailConfig.setFrom("");
        emailConfig.setTo("");
        emailConfig.setUserName("");
        emailConfig.setPassword("");

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String emailConfigString = configPropperties
                .getProperty(Utility.CONFIG_FILE_EMAILCONFIG);

        if (emailConfigString == null) {
            return emailConfig;
        }

        // The stored value looks like ",server,port,from,to,user,secret", so index 0 is the empty
        // piece before the leading comma; a limit of 7 keeps any comma inside the last field as
        // part of it.
        String[] emailSetupStringSplit = emailConfigString.split(",", 7);

        emailConfig.setSmtpServer(emailSetupStringSplit[1]);
        emailConfig.setSmtpPort(emailSetupStringSplit[2]);
        emailConfig.setFrom(emailSetupStringSplit[3]);
        emailConfig.setTo(emailSetupStringSplit[4]);
        // setEmailConfig stores recipient commas as semicolons so they do not split fields; this
        // turns them back into commas for InternetAddress.parse in sendMail.
        emailConfig.setTo(emailConfig.getTo().replace(";", ","));
        emailConfig.setUserName(emailSetupStringSplit[5]);
        // The password is decrypted with the bytes of the SMTP server string as key, matching
        // setEmailConfig, so a stored password can only be read back together with the same server
        // value.
        emailConfig.setPassword(SecretUtility.aESDecrypt(String.valueOf(
                emailSetupStringSplit[1]).getBytes(), emailSetupStringSplit[6]));

        return emailConfig;
    }

    /**
     * Unlike the other IPMI helpers this one never throws: any failure in the FRU command is
     * logged to the SPM logger and null is returned, as it is when no session can be set up.
     */
    public static FRUInfo getFru(String ip, String id, String password) {

        FRUInfo fruInfo = null;

        IPMIInterfaceConfig config = new IPMIInterfaceConfig();
        config.setIp(ip);
        config.setUserName(id);
        config.setPassword(password);
        // Privilege byte 0x04 is used here and in getIPMIInterfaceConfig alike.
        config.setPrivilege((byte) 0x04);

        ISessionController sessionController = IPMIVersion
                .getSessionController(config);

        if (sessionController == null)
            return fruInfo;

        IPMINetworkInterface ipmini = sessionController.startup(config);
        if (ipmini == null)
            return fruInfo;

        try {

            IPMIFRUCommand ipmiFRUCommand = new IPMIFRUCommand((IPMIInterface) ipmini);
            fruInfo = ipmiFRUCommand.getFRUData();

        } catch (Exception e) {
            getSpmLogger().error("FRU of " + ip, e);
        } finally {
            sessionController.closeSession();
        }

        return fruInfo;
    }

    /**
     * Only fills in the connection settings; no session is opened until a session controller's
     * startup is called with it.
     */
    public static IPMIInterfaceConfig getIPMIInterfaceConfig(String ip,
            String id, String password) {

        IPMIInterfaceConfig config = new IPMIInterfaceConfig();
        config.setIp(ip);
        config.setUserName(id);
        config.setPassword(password);
        config.setPrivilege((byte) 0x04);

        return config;
    }

    /** Reads config.properties into the given properties and closes the file. */
    public static void loadConfig(Properties properties) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(SPM_CONFIG_FILE)) {
            properties.load(inputStream);
        }
    }

    /** Writes the given properties to config.properties and closes the file. */
    public static void storeConfig(Properties properties) throws IOException {
        // Properties.store rewrites the whole file, which is why every setter here loads the
        // current file first and changes one key, so the other keys survive.
        try (FileOutputStream outputStream = new FileOutputStream(SPM_CONFIG_FILE)) {
            properties.store(outputStream, null);
        }
    }

    /**
     * A missing port key is written back as 162 so the file then holds the default explicitly; a
     * non-numeric stored value makes Integer.valueOf throw NumberFormatException.
     */
    public static int getSnmpPort() throws FileNotFoundException, IOException {

        int snmpPort = 162;

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String snmpPortStr = configPropperties
                .getProperty(Utility.CONFIG_FILE_SNMPPORT);
        if (snmpPortStr == null) {
            // default value
            configPropperties
                    .setProperty(Utility.CONFIG_FILE_SNMPPORT, "162");
            storeConfig(configPropperties);

            snmpPort = 162;

        } else {
            snmpPort = Integer.valueOf(snmpPortStr);
        }

        return snmpPort;
    }

    /**
     * Returns the levels in a fixed order, Critical, Error, Warning, Informative, Custom, whatever
     * order they were stored in, because each is found by substring search.
     */
    public static List<String> getSnmpSeverityLevel()
            throws FileNotFoundException, IOException {

        List<String> levels = new ArrayList<String>();

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String level = configPropperties
                .getProperty(Utility.CONFIG_FILE_SNMPSEVERITYLEVEL);

        // Only a missing key gets the Critical default; a key stored as an empty string, as
        // setSnmpSeverityLevel writes for an empty list, returns an empty list.
        if (level == null) {
            // default value
            configPropperties.setProperty(
                    Utility.CONFIG_FILE_SNMPSEVERITYLEVEL, "Critical");
            storeConfig(configPropperties);

            levels.add("Critical");
        } else {

            // contains means a stored ",Error,Critical" yields [Critical, Error], and any stored
            // word that holds a level name as a substring also matches it.
            if (level.contains("Critical")) {

                levels.add("Critical");
            }

            if (level.contains("Error")) {

                levels.add("Error");
            }

            if (level.contains("Warning")) {

                levels.add("Warning");
            }

            if (level.contains("Informative")) {

                levels.add("Informative");
            }
            
            if (level.contains("Custom")) {

                levels.add("Custom");
            }
        }

        return levels;
    }

    /**
     * Returns an empty list, never null, when the key is missing; empty pieces from the leading
     * comma or from a key set to an empty string are skipped.
     */
    public static List<String> getSnmpTarget() throws FileNotFoundException,
            IOException {

        List<String> snmpTargets = new ArrayList<String>();

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String snmpTarget = configPropperties
                .getProperty(Utility.CONFIG_FILE_SNMPTARGET);
        if (snmpTarget == null)
            return snmpTargets;

        for (String target : snmpTarget.split(",")) {

            if (target.isEmpty())
                continue;

            snmpTargets.add(target);
        }

        return snmpTargets;
    }

    public static Logger getSpmLogger() {

        return Logger.getLogger("com.velvera.spm.web");
    }

    /**
     * The development check uses a relative path, so it depends on the process's working
     * directory; without that folder the path is built from the catalina.home system property.
     */
    public static String getSpmWebInfPath() {
        String webInfPath = System.getProperty("catalina.home") + File.separator + "webapps"
                + File.separator + "SpmWeb" + File.separator + "WEB-INF";
        // a WEB-INF folder in the working directory takes precedence (development mode)
        String webInfPathDevelopmentMode = "WEB-INF";
        if (new File(webInfPathDevelopmentMode).exists())
            return webInfPathDevelopmentMode;

        return webInfPath;
    }

    /**
     * Probes software FRU indexes 1 to 254 and decodes every slot whose SWID is neither -1 nor 0;
     * the loop runs only when the BMC reports at least one key.
     */
    public static List<ProductKey> getSWProductKeyList(String ip, String id,
            String password) throws IPMICmdErrorCompletionCodeException,
            NoSWFRUSupportException, InvalidSWFRUIndexException,
            InvalidKeyException, Base64DecodingException,
            UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidProductKeyFormatException, InvalidMacAddressFormatException {

        ArrayList<ProductKey> productKeyList = new ArrayList<ProductKey>();
        ProductKeyActivation pkActivation = new ProductKeyActivation(ip, id,
                password);

        if (pkActivation.getNumOfProductKey() > 0) {

            int i = 1;
            while (i < 0xff) {
                byte aSWID = pkActivation.getProductKeySWID(i);

                if ((aSWID != -1) && (aSWID != 0)) {
                    // The encrypted key bytes are Base64 encoded because
                    // AESTool.getBase64DecodeAndDecrypted takes Base64 text; the BMC's MAC address
                    // and the number of unencrypted blocks are passed to it along with the text,
                    // and the result is parsed into a ProductKey.
                    String tmpStr = com.sun.org.apache.xml.internal.security.utils.Base64
                            .encode(pkActivation.getEncryptedProductKey(i));
                    ProductKey pk = ProductKey.parseByteArray(AESTool
                            .getBase64DecodeAndDecrypted(
                                    ProductKey.getNumOfUnencryptBlock(),
                                    pkActivation.getMacAddress(), tmpStr));

                    productKeyList.add(pk);
                }
                i++;

            }

        }
        return productKeyList;
    }

    /**
     * Defaults are an empty server, UDP and port 514, returned unchanged when the key is missing.
     */
    public static SyslogConfig getSyslogConfig() throws FileNotFoundException,
            IOException {
        SyslogConfig syslogConfig = new SyslogConfig();
        syslogConfig.setSyslogServer("");
        syslogConfig.setSyslogProtocol("UDP");
        syslogConfig.setSyslogPort("514");

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String syslogConfigString = configPropperties
                .getProperty(Utility.CONFIG_FILE_SYSLOGCONFIG);

        if (syslogConfigString == null) {
            return syslogConfig;
        }

        // Stored as ",server,protocol,port"; index 0 is the empty piece before the leading comma,
        // and the limit of 4 leaves any comma after the port inside the port field.
        String[] syslogSetupStringSplit = syslogConfigString.split(",", 4);

        syslogConfig.setSyslogServer(syslogSetupStringSplit[1]);
        syslogConfig.setSyslogProtocol(syslogSetupStringSplit[2]);
        syslogConfig.setSyslogPort(syslogSetupStringSplit[3]);

        return syslogConfig;

    }

    public static boolean ipValidates(String ip) {

        String ZERO_TO_255 = "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
        String IP_ADDRESS = ZERO_TO_255 + "(\\." + ZERO_TO_255 + "){3}";

        return ip.matches(IP_ADDRESS);
    }

    /**
     * Returns false early when an IPMI login fails; otherwise only the Legacy activation type
     * counts as supported, and any other type leaves the result false.
     */
    public static boolean isSWFRUSupported(String ip, String id,
            String password) throws IOException, IPMIException

    {
        boolean support = false;

        if (ProductKeyActivation.isIpmiLoginable(ip, id, password) == false)
            return support;

        IPMIInterfaceConfig config = Utility.getIPMIInterfaceConfig(ip, id,
                password);

        ISessionController sessionController = IPMIVersion
                .getSessionController(config);

        if (sessionController == null)
            return false;

        IPMINetworkInterface ipmini = sessionController.startup(config);
        if (ipmini == null)
            return false;

        IPMISoftwareFRUCommand ipmiSoftwareFRUCommand = new IPMISoftwareFRUCommand((IPMIInterface) ipmini);

        IPMISoftwareFRUCommand.Type type = ipmiSoftwareFRUCommand
                .getActivationType();
        if (type == IPMISoftwareFRUCommand.Type.Legacy)
            support = true;
        else if (type == IPMISoftwareFRUCommand.Type.NotSupported)
            support = false;

        sessionController.closeSession();

        return support;
    }

    /**
     * Rebuilds the list keeping, in order, every stored target that equals none of the given ones,
     * e.g. ",a,b,c" minus [b] becomes ",a,c"; removing all of them stores an empty string. Always
     * returns true.
     */
    public static boolean removeSnmpTarget(List<String> targets)
            throws FileNotFoundException, IOException {

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String snmpTarget = configPropperties
                .getProperty(Utility.CONFIG_FILE_SNMPTARGET);
        if (snmpTarget == null)
            snmpTarget = "";

        List<String> oldTargets = new ArrayList<String>();
        for (String aSnmpTarget : snmpTarget.split(",")) {

            if (aSnmpTarget.isEmpty())
                continue;

            oldTargets.add(aSnmpTarget);
        }

        boolean delete = false;
        String newTarget = "";
        for (String oldTarget : oldTargets) {

            for (String target : targets) {
                if (oldTarget.equals(target)) {
                    delete = true;
                    break;
                }
            }

            if (!delete)
                newTarget = newTarget + "," + oldTarget;

            // Reset for every stored target, since the flag only records whether the current one
            // matched.
            delete = false;
        }

        configPropperties.setProperty(Utility.CONFIG_FILE_SNMPTARGET,
                newTarget);
        storeConfig(configPropperties);

        return true;

    }

    /**
     * Sends the message as the single text part of a multipart mail with subject "Email Alert" to
     * every configured recipient.
     */
    public static void sendMail(String message) throws AddressException,
            MessagingException, InvalidKeyException, FileNotFoundException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, IOException {

        EmailConfig emailSetup = getEmailConfig();

        String smtpServer = emailSetup.getSmtpServer();
        String smtpPort = emailSetup.getSmtpPort();
        String from = emailSetup.getFrom();
        String to = emailSetup.getTo();
        String username = emailSetup.getUserName();
        String password = emailSetup.getPassword();

        // Without server, port, sender or recipients no mail is sent and no error is raised, so
        // callers cannot tell an unconfigured channel from a sent message.
        if (smtpServer.isEmpty() || smtpPort.isEmpty() || from.isEmpty()
                || to.isEmpty())
            return;

        Properties props = new Properties();
        props.put("mail.smtp.host", smtpServer);
        props.put("mail.smtp.port", smtpPort);

        Session session = null;

        // Authentication is switched on only when both username and password are set; with either
        // empty the session connects without logging in.
        if (username.isEmpty() == false && password.isEmpty() == false) {
            props.put("mail.smtp.auth", "true");
            session = Session.getInstance(props,
                    new SmtpPasswordAuthenticator(username, password));
        } else {
            session = Session.getInstance(props, null);
        }

        MimeMessage mimeMessage = new MimeMessage(session);
        mimeMessage.setFrom(new InternetAddress(from));

        // false turns off strict RFC 822 parsing, so the comma-separated list from getEmailConfig
        // is accepted more leniently.
        InternetAddress[] address = InternetAddress.parse(to, false);
        mimeMessage.setRecipients(Message.RecipientType.TO, address);
        mimeMessage.setSubject("Email Alert");
        mimeMessage.setSentDate(new Date());

        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(message);

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);

        mimeMessage.setContent(multipart);

        Transport.send(mimeMessage);
    }

    /**
     * Builds one SNMPv2c trap carrying the message and sends a copy to every configured target on
     * the configured port, using the community "public", two retries and a 1500 ms timeout.
     */
    public static void sendSnmp(String message) throws IOException {

        CommunityTarget communityTarget = new CommunityTarget();
        communityTarget.setCommunity(new OctetString("public"));
        communityTarget.setVersion(SnmpConstants.version2c);
        communityTarget.setRetries(2);
        communityTarget.setTimeout(1500);

        OID oid = new OID("1.3.6.1.4.1.10876.102.1");

        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        // sysUpTime is sent as a fixed value rather than the real uptime.
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(
                123456L)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, oid));
        pdu.add(new VariableBinding(oid, new OctetString(message)));
        // An empty fourth binding holds index 3, which the loop replaces with the trap address of
        // each target in turn.
        pdu.add(new VariableBinding());

        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());

        try {
            int port = Utility.getSnmpPort();
            List<String> targets = Utility.getSnmpTarget();

            for (String target : targets) {

                if (target.isEmpty())
                    continue;

                // Hostnames are resolved before use because both UdpAddress and IpAddress are
                // built from the resolved address text; an unresolvable name throws
                // UnknownHostException and stops sending to the remaining targets.
                if (!ipValidates(target)) {
                    target = InetAddress.getByName(target).getHostAddress();
                }

                communityTarget.setAddress(new UdpAddress(target + "/" + port));
                pdu.set(3, new VariableBinding(SnmpConstants.snmpTrapAddress,
                        new IpAddress(target)));

                snmp.send(pdu, communityTarget);
            }
        } finally {
            // Closing in finally releases the UDP transport even if reading the config or
            // resolving a target fails.
            snmp.close();
        }
    }

    /**
     * Silently does nothing when server, protocol or port is empty; a non-numeric port throws
     * NumberFormatException.
     */
    public static void sendSyslog(String message) throws FileNotFoundException,
            IOException {
        SyslogConfig syslogSetup = getSyslogConfig();
        String syslogServer = syslogSetup.getSyslogServer();
        String syslogProtocol = syslogSetup.getSyslogProtocol();
        String syslogPort = syslogSetup.getSyslogPort();

        if (syslogServer.isEmpty() || syslogProtocol.isEmpty()
                || syslogPort.isEmpty())
            return;

        // The protocol text picks the syslog4j instance, e.g. "UDP" as defaulted by
        // getSyslogConfig; the cast assumes that instance is a network syslog with a network
        // config.
        SyslogIF syslog = Syslog.getInstance(syslogProtocol);
        // the instance is shared and the server may have changed: resolved again and, by TCP, connected again for each message
        ((AbstractNetSyslogConfigIF) syslog.getConfig()).setCacheHostAddress(false);
        if (syslog.getConfig() instanceof TCPNetSyslogConfigIF)
            ((TCPNetSyslogConfigIF) syslog.getConfig()).setPersistentConnection(false);
        syslog.getConfig().setHost(syslogServer);
        syslog.getConfig().setPort(Integer.parseInt(syslogPort));

        // Every kind of line break is replaced by a space so the whole message goes out as one
        // syslog line at alert level.
        syslog.alert(message.replaceAll("\\r\\n|\\r|\\n", " "));
    }

    /**
     * The recipient list is stored with semicolons in place of commas, because commas separate the
     * fields of the stored value; note this also changes the caller's EmailConfig object.
     */
    public static void setEmailConfig(EmailConfig emailConfig)
            throws FileNotFoundException, IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Properties configPropperties = new Properties();

        loadConfig(configPropperties);
        String emailSetupString = "";

        emailSetupString = emailSetupString + "," + emailConfig.getSmtpServer();
        emailSetupString = emailSetupString + "," + emailConfig.getSmtpPort();
        emailSetupString = emailSetupString + "," + emailConfig.getFrom();
        emailConfig.setTo(emailConfig.getTo().replace(",", ";"));
        emailSetupString = emailSetupString + "," + emailConfig.getTo();
        emailSetupString = emailSetupString + "," + emailConfig.getUserName();
        // An empty password is stored as an empty field; otherwise it is encrypted with the SMTP
        // server string's bytes as key, so getEmailConfig needs the same server value to decrypt
        // it.
        emailSetupString = emailSetupString
                + ","
                + (emailConfig.getPassword().isEmpty() ? "" : SecretUtility
                        .aESEncrypt(String.valueOf(emailConfig.getSmtpServer())
                                .getBytes(), emailConfig.getPassword()));

        configPropperties.setProperty(Utility.CONFIG_FILE_EMAILCONFIG,
                emailSetupString);
        storeConfig(configPropperties);

    }

    /**
     * Stores any int as given; no range check is made on the port here.
     */
    public static void setSnmpPort(int port) throws FileNotFoundException,
            IOException {

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        configPropperties.setProperty(Utility.CONFIG_FILE_SNMPPORT,
                String.valueOf(port));
        storeConfig(configPropperties);

    }

    /**
     * Joins the levels with a leading comma, e.g. [Critical, Error] becomes ",Critical,Error";
     * getSnmpSeverityLevel reads them back by substring search.
     */
    public static void setSnmpSeverityLevel(List<String> levels)
            throws FileNotFoundException, IOException {

        String level = "";

        for (String levelStr : levels) {
            level = level + "," + levelStr;
        }

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        configPropperties.setProperty(Utility.CONFIG_FILE_SNMPSEVERITYLEVEL,
                level);
        storeConfig(configPropperties);
    }

    /**
     * Writes ",server,protocol,port", the layout getSyslogConfig reads with index 0 as the empty
     * leading piece.
     */
    public static void setSyslogConfig(SyslogConfig syslogConfig)
            throws FileNotFoundException, IOException {

        Properties configPropperties = new Properties();
        loadConfig(configPropperties);

        String syslogSetupString = "";

        syslogSetupString = syslogSetupString + ","
                + syslogConfig.getSyslogServer();
        syslogSetupString = syslogSetupString + ","
                + syslogConfig.getSyslogProtocol();
        syslogSetupString = syslogSetupString + ","
                + syslogConfig.getSyslogPort();

        configPropperties.setProperty(Utility.CONFIG_FILE_SYSLOGCONFIG,
                syslogSetupString);
        storeConfig(configPropperties);
    }

    /**
     * Parses through the shared DATE_TIME_FORMAT, so the text needs the numeric zone offset; text
     * that does not match throws ParseException.
     */
    public static XMLGregorianCalendar toXMLGregorianCalendar(String dateTime)
            throws ParseException, DatatypeConfigurationException {

        Calendar date = Calendar.getInstance();
        date.setTime(DATE_TIME_FORMAT.parse(dateTime));

        return CalendarUtility.calendarToXMLGregorianCalendar(date);

    }

    /**
     * A literal dotted quad is accepted without lookup; anything else counts as valid only if
     * InetAddress can resolve it, which may wait on DNS.
     */
    public static boolean validIpHostname(String target) {

        if (ipValidates(target)) {
            return true;
        }

        try {
            InetAddress.getByName(target);
        } catch (UnknownHostException ex) {
            return false;
        }

        return true;
    }
}
