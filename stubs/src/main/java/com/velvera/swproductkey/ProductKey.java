// Stand-in for a licence check: no product key is ever made.
package com.velvera.swproductkey;

public class ProductKey {
    private ProductKey() { }

    public static int getNumOfUnencryptBlock() { return 0; }

    public static ProductKey parseByteArray(byte[] data) throws InvalidProductKeyFormatException {
        throw new InvalidProductKeyFormatException("no product key");
    }
}
