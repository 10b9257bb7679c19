// Stand-in for a device check: the FRU data of a board (never read: no IPMI session can be opened).
package com.velvera.ipmi;

public class FRUInfo {
    public Fru fru = new Fru();

    public static class Fru { public Product product = new Product(); }
    public static class Product { public byte[] productSerialNumber = {}, assetTag = {}; }
}
