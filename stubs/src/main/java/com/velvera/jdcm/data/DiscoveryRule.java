// Replacement of the maker's DCM library, which cannot be had: one rule of a discovery task (type 0 an IP range, 1 CIDR ranges, 2 host names, 3 serial numbers, 4 asset tags).
package com.velvera.jdcm.data;

import java.util.List;

public class DiscoveryRule {
    private int type;
    private int wildcardType;
    private String startIP;
    private String endIP;
    private String netMask;
    private List<String> ipRanges;
    private String hostname;
    private String dnsServer;
    private String domain;
    private String seialNum;
    private String assetTag;
    private List<String> startRegEx;
    private List<String> endRegEx;
    private int lengthCombinations;
    private int total;

    public int getType() {
        return type;
    }

    public int getWildcardType() {
        return wildcardType;
    }

    public String getStartIP() {
        return startIP;
    }

    public String getEndIP() {
        return endIP;
    }

    public String getNetMask() {
        return netMask;
    }

    public List<String> getIpRanges() {
        return ipRanges;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSeialNum() {
        return seialNum;
    }

    public void setSeialNum(String seialNum) {
        this.seialNum = seialNum;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public List<String> getStartRegEx() {
        return startRegEx;
    }

    public void setStartRegEx(List<String> startRegEx) {
        this.startRegEx = startRegEx;
    }

    public List<String> getEndRegEx() {
        return endRegEx;
    }

    public void setEndRegEx(List<String> endRegEx) {
        this.endRegEx = endRegEx;
    }

    public int getLengthCombinations() {
        return lengthCombinations;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
