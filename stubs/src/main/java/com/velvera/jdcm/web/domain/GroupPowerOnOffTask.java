// Replacement of the maker's DCM library, which cannot be had: one scheduled power on or off of a group of servers (a bean answered to REST callers).
package com.velvera.jdcm.web.domain;

import com.intel.dcm.intf.wsdl.Day;
import com.intel.dcm.intf.wsdl.PowerOffOption;

import java.util.Calendar;
import java.util.List;

public class GroupPowerOnOffTask {
    private long id;
    private PowerOffOption powerOffOption;
    private long delay;
    private Calendar startTime;
    private boolean repeat;
    private Calendar endTime;
    private List<Day> days;
    private List<String> servers;
    private List<Integer> serverIds;

    public void setId(long id) {
        this.id = id;
    }

    public void setPowerOffOption(PowerOffOption powerOffOption) {
        this.powerOffOption = powerOffOption;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public void setDays(List<Day> days) {
        this.days = days;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public void setServerIds(List<Integer> serverIds) {
        this.serverIds = serverIds;
    }
}
