/*
 * Tests P7bUtil's decoding of a PKCS#7 blob into a chain ordered leaf, intermediate, root. They
 * also cover rejection of input that is not signed-data, reordering of arbitrary certificate
 * arrays, a byte file round trip and the console output of main. Every ordering check shares
 * assertChain's expected sequence. The fixture is reached by a relative path, so the tests depend
 * on the working directory being the project root.
 */
package org.fenvavia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.crypto.CryptoException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * P7bUtil 测试：夹具 chain.p7b 内含 RSA 证书链，顺序为中间证书、根证书、终端证书
 */
public class P7bUtilTest {

	private static final String P7B = "src/test/resources/chain.p7b";

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Subjects are compared in the string form returned by getName(), so the expected strings must
	 * match that format exactly.
	 */
	private static void assertChain(X509Certificate[] chain) {
		assertEquals(3, chain.length);
		assertEquals("CN=Test Leaf", chain[0].getSubjectX500Principal().getName());
		assertEquals("CN=Test Intermediate", chain[1].getSubjectX500Principal().getName());
		assertEquals("CN=Test Root", chain[2].getSubjectX500Principal().getName());
	}

	@Test
	public void getCertChainSortsTheP7bChain() throws Exception {
		// The fixture stores intermediate, root, leaf, so a pass shows getCertChain reorders
		// rather than keeping the file order.
		assertChain(P7bUtil.getCertChain(Files.readAllBytes(Paths.get(P7B))));
	}

	@Test
	public void getCertChainRejectsWhatIsNotSignedData() {
		// The first input declares a SEQUENCE of length 5 but supplies one byte, the second is a
		// non-sequence tag, and the third is a sequence holding only the OID quoted in its
		// message.
		assertRejected("can't decode PKCS7SignedData object", 0x30, 0x05, 0x02);
		assertRejected("Not a valid PKCS#7 object - not a sequence", 0x02, 0x01, 0x05);
		assertRejected("Not a valid PKCS#7 signed-data object - wrong header 1.2.840.113549.1.7.1",
				0x30, 0x0b, 0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x07, 0x01);
	}

	/**
	 * Bytes are passed as ints so literals above 0x7f need no casts, then narrowed one by one.
	 */
	private static void assertRejected(String message, int... der) {
		byte[] in = new byte[der.length];
		for (int i = 0; i < der.length; i++) {
			in[i] = (byte) der[i];
		}
		try {
			P7bUtil.getCertChain(in);
			// fail throws AssertionError, which the CryptoException catch does not intercept.
			fail("no CryptoException for: " + message);
		} catch (CryptoException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void sortCertificatesPutsLeafFirstAndRootLast() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Reversing intermediate, root, leaf gives leaf, root, intermediate, an order the sort
		// must still fix.
		List certs = new ArrayList(cf.generateCertificates(new ByteArrayInputStream(Files.readAllBytes(Paths.get(P7B)))));
		Collections.reverse(certs);
		assertChain(P7bUtil.sortCertificates((X509Certificate[]) certs.toArray(new X509Certificate[0])));
		assertEquals(0, P7bUtil.sortCertificates(new X509Certificate[0]).length);
		// 无根证书：终端证书与中间证书
		X509Certificate[] noRoot = P7bUtil.sortCertificates(new X509Certificate[] { (X509Certificate) certs.get(0), (X509Certificate) certs.get(2) });
		// After the reverse, index 0 is the leaf and index 2 the intermediate; without a root, the
		// leaf must still come first.
		assertEquals("CN=Test Leaf", noRoot[0].getSubjectX500Principal().getName());
		assertEquals("CN=Test Intermediate", noRoot[1].getSubjectX500Principal().getName());
	}

	@Test
	public void writeFileThenReadFile() throws Exception {
		P7bUtil util = new P7bUtil();
		String path = new File(tmp.getRoot(), "out.bin").getPath();
		byte[] content = { 1, 2, 3, 0, (byte) 0xff };
		util.writeFile(content, path);
		assertArrayEquals(content, util.readFile(path));
		// readFile returns null for both a zero-length file and a missing one.
		assertNull(util.readFile(tmp.newFile("empty.bin").getPath()));
		assertNull(util.readFile(new File(tmp.getRoot(), "missing.bin").getPath()));
	}

	@Test
	public void mainPrintsTheChainOfTheFixedPath() throws Exception {
		File fixed = new File("C:\\zhengshu\\crl\\szca.p7b");
		// main reads only this fixed path, and Files.copy fails if the target exists or its folder
		// is absent.
		Files.copy(Paths.get(P7B), fixed.toPath());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			P7bUtil.main(new String[0]);
		} finally {
			System.setOut(out);
			// Restoring System.out and deleting the copy happen even if main throws.
			fixed.delete();
		}
		String text = printed.toString("UTF-8");
		// Output begins with the certificate count, 3.
		assertTrue(text, text.startsWith("3"));
		int leaf = text.indexOf("SubjectDN: CN=Test Leaf");
		assertTrue(text, leaf >= 0 && leaf < text.indexOf("SubjectDN: CN=Test Root"));
	}
}
