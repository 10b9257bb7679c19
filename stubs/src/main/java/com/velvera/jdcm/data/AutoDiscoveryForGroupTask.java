// Replacement of the maker's DCM library, which cannot be had: a task discovering devices into a group on a schedule (kept as JSON).
package com.velvera.jdcm.data;

import com.intel.dcm.intf.wsdl.Day;
import com.velvera.jdcm.nodes.DcmGroup;

import java.util.Calendar;
import java.util.List;

public class AutoDiscoveryForGroupTask {
    private long id;
    private DcmGroup dcmGroup;
    private String bmcUser;
    private String bmcPassword;
    private boolean enable;
    private String status;
    private boolean onlyDiscoverVelvera;
    private List<DiscoveryRule> rules;
    private Calendar runTime;
    private Calendar startTime;
    private Calendar endTime;
    private Calendar nextRunTime;
    private List<Day> days;
    private List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfos;
    private List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfosCannotAdd;
    private List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfosFaultAdd;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DcmGroup getDcmGroup() {
        return dcmGroup;
    }

    public void setDcmGroup(DcmGroup dcmGroup) {
        this.dcmGroup = dcmGroup;
    }

    public String getBmcUser() {
        return bmcUser;
    }

    public void setBmcUser(String bmcUser) {
        this.bmcUser = bmcUser;
    }

    public String getBmcPassword() {
        return bmcPassword;
    }

    public void setBmcPassword(String bmcPassword) {
        this.bmcPassword = bmcPassword;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnlyDiscoverVelvera() {
        return onlyDiscoverVelvera;
    }

    public void setOnlyDiscoverVelvera(boolean onlyDiscoverVelvera) {
        this.onlyDiscoverVelvera = onlyDiscoverVelvera;
    }

    public List<DiscoveryRule> getRules() {
        return rules;
    }

    public void setRules(List<DiscoveryRule> rules) {
        this.rules = rules;
    }

    public Calendar getRunTime() {
        return runTime;
    }

    public void setRunTime(Calendar runTime) {
        this.runTime = runTime;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public Calendar getNextRunTime() {
        return nextRunTime;
    }

    public void setNextRunTime(Calendar nextRunTime) {
        this.nextRunTime = nextRunTime;
    }

    public List<Day> getDays() {
        return days;
    }

    public void setDays(List<Day> days) {
        this.days = days;
    }

    public List<DcmEntityDiscoverInfo> getDcmEntityDiscoverInfos() {
        return dcmEntityDiscoverInfos;
    }

    public void setDcmEntityDiscoverInfos(List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfos) {
        this.dcmEntityDiscoverInfos = dcmEntityDiscoverInfos;
    }

    public void setDcmEntityDiscoverInfosCannotAdd(List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfosCannotAdd) {
        this.dcmEntityDiscoverInfosCannotAdd = dcmEntityDiscoverInfosCannotAdd;
    }

    public void setDcmEntityDiscoverInfosFaultAdd(List<DcmEntityDiscoverInfo> dcmEntityDiscoverInfosFaultAdd) {
        this.dcmEntityDiscoverInfosFaultAdd = dcmEntityDiscoverInfosFaultAdd;
    }
}
