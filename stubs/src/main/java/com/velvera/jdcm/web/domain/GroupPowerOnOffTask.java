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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public PowerOffOption getPowerOffOption() {
        return powerOffOption;
    }

    public void setPowerOffOption(PowerOffOption powerOffOption) {
        this.powerOffOption = powerOffOption;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public List<Day> getDays() {
        return days;
    }

    public void setDays(List<Day> days) {
        this.days = days;
    }

    public List<String> getServers() {
        return servers;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public List<Integer> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<Integer> serverIds) {
        this.serverIds = serverIds;
    }
}
