// Stand-in for a licence check: no board can be logged into and no product key exists.
package com.velvera.swproductkey;

public class ProductKeyActivation {
    public ProductKeyActivation(String ip, String id, String password) { }

    public static boolean isIpmiLoginable(String ip, String id, String password) { return false; }

    public int getNumOfProductKey() { return 0; }

    public byte getProductKeySWID(int index) throws InvalidSWFRUIndexException {
        throw new InvalidSWFRUIndexException("no product key " + index);
    }

    public byte[] getEncryptedProductKey(int index) throws InvalidSWFRUIndexException {
        throw new InvalidSWFRUIndexException("no product key " + index);
    }

    public String getMacAddress() { return ""; }
}
