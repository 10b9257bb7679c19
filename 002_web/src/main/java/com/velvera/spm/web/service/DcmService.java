/*
 * Declares the contract of a connection service: connecting to an address and port with or without
 * TLS, and reporting the connection's settings and state. It also hands out the Dcm handle and a
 * group discovery task manager, and starts or stops event listening and several background refresh
 * and check activities.
 */
package com.velvera.spm.web.service;

import com.intel.dcm.intf.wsdl.Dcm;
import com.velvera.spm.web.managers.AutoDiscoveryForGroupTaskManager;

public interface DcmService {
	boolean connect(String ip, int port, boolean isTLS);

	boolean isThermalPolling();
	
	boolean isCheckNodeKey();

	void disconnect();

	String getIp();

	boolean isConnect();

	int getPort();

	boolean isTls();

	Dcm getDcm();

	void startListeningEvent();

	void stopListeningEvent();

	void setEventListeningPort(int port);

	AutoDiscoveryForGroupTaskManager getAutoDiscoveryForGroupTaskManager();
	
	void startRefreshHierarchyThread();
	
	void stopRefreshHierarchyThread();
	
	boolean isRefreshHierarchy();
	
	String getVersion();
	
	void startCheckThermalPolling();
	void stopCheckThermalPolling();

	
	void startCheckNodeKeyThread();
	void stopCheckNodeKeyThread();
}
