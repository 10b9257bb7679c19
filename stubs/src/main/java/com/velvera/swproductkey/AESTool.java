// Stand-in for a licence check: no product key can be decrypted.
package com.velvera.swproductkey;

public class AESTool {
    public static byte[] getBase64DecodeAndDecrypted(int plainBlocks, String macAddress, String text)
            throws InvalidMacAddressFormatException {
        throw new InvalidMacAddressFormatException("no product key");
    }
}
