/*
 * Writes customized info as an encrypted value followed by ",1" and checks that DcmNode and
 * DcmController, each given the address, recover the password, and that DcmNode reads 1 as the
 * expired flag; for an empty string the controller falls back to ADMIN.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;

import com.velvera.jdcm.nodes.DcmNode;
import com.velvera.jutility.util.SecretUtility;

import org.junit.Test;

/**
 * Customized info as the node key task writes it, read back by the node and by the restore.
 */
public class CustomizedInfoTest {

	@Test
	public void writtenByTheKeyTaskAndReadBack() throws Exception {
		String address = "10.1.2.3";
		String info = SecretUtility.aESEncrypt(address.getBytes(), "s3cret") + ",1";
		DcmNode node = new DcmNode();
		node.setBmcAddress(address);
		node.setCustomizedInfo(info);
		node.parseCustomizedInfo();
		assertEquals("s3cret", node.getSwPassword());
		assertEquals(1, node.getSwExpired());

		DcmController controller = new DcmController(null);
		assertEquals("s3cret", controller.parseCustomizedInfo(info, address));
		assertEquals("ADMIN", controller.parseCustomizedInfo("", address));
	}
}
