/*
 * Extracts the certificates carried in a PKCS#7 signed-data blob and orders them into a chain with
 * the top certificate last. getCertChain checks that the outer ContentInfo is signed-data, decodes
 * each embedded certificate and hands the array to sortCertificates. Sorting first finds the top
 * certificate from subject and issuer names, then walks downward, picking whichever remaining
 * certificate verifies under the current certificate's public key. main chains readFile into
 * getCertChain and prints the result.
 */
package org.fenvavia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * <p>
 * Title: P7bUtil
 * </p>
 * <p>
 * Description: P7b及证书链解码及校验
 * </p>
 * 
 */
public class P7bUtil {

	/**
	 * 获取P7b数据中的证书链
	 */
	public static X509Certificate[] getCertChain(byte[] in) throws CryptoException {

		ASN1InputStream din = new ASN1InputStream(new ByteArrayInputStream(in));
		DERObject pkcs;
		try {
			pkcs = din.readObject();
		} catch (IOException e) {
			throw new CryptoException("can't decode PKCS7SignedData object");
		}
		if (!(pkcs instanceof ASN1Sequence)) {
			throw new CryptoException("Not a valid PKCS#7 object - not a sequence");
		}
		ContentInfo content = ContentInfo.getInstance(pkcs);
		if (!content.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
			throw new CryptoException("Not a valid PKCS#7 signed-data object - wrong header " + content.getContentType().getId());
		}

		SignedData data = SignedData.getInstance(content.getContent());

		Collection certs = new ArrayList();
		// The certificates field is optional in signed-data; when it is absent the result is an
		// empty array.
		if (data.getCertificates() != null) {
			Enumeration ec = ASN1Set.getInstance(data.getCertificates()).getObjects();

			// A certificate that fails to decode prints its trace and ends the loop, but
			// certificates already added are still returned.
			try {

				while (ec.hasMoreElements()) {
					certs.add(new X509CertificateObject(X509CertificateStructure.getInstance(ec.nextElement())));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		X509Certificate[] resultCerts = (X509Certificate[]) certs.toArray(new X509Certificate[0]);
		X509Certificate[] resultSortCerts = sortCertificates(resultCerts);
		return resultSortCerts;
	}

	/**
	 * 排序证书链，并返回顶级节点在数组末位
	 */
	public static X509Certificate[] sortCertificates(X509Certificate[] certs) {
		// The passed array is changed in place: a self-signed top certificate's slot is set to
		// null.
		int certLen = certs.length;
		X509Certificate[] certsSort = new X509Certificate[certLen];

		/* 排序证书链 */
		X509Certificate rootCert = null;
		X509Certificate tempCert = null;
		X509Certificate markCert = null;
		PublicKey pubKey = null;

		// 获取顶级证书根
		for (int i = 0; i < certLen; i++) {
			X509Certificate cert = certs[i];
			String subjectDN = cert.getSubjectDN().getName();// 主体特征名
			String issuerDN = cert.getIssuerDN().getName();// 颁发者特征名
			if (subjectDN.equals(issuerDN)) {// 若相同则为顶级证书
				rootCert = cert;
				certs[i] = null;
				break;
			}
		}
		// 无自签名根证书时，颁发者不在集合中的证书为顶级证书
		for (int i = 0; rootCert == null && i < certLen; i++) {
			rootCert = certs[i];
			for (int k = 0; k < certLen; k++) {
				if (k != i && certs[k].getSubjectDN().getName().equals(certs[i].getIssuerDN().getName())) {
					rootCert = null;
				}
			}
		}
		if (certLen == 0) {// 无证书则返回空证书链
			return certsSort;
		}
		// The top certificate always takes the last slot.
		certsSort[certLen - 1] = rootCert;
		markCert = rootCert;

		// Each pass fills the next slot down from the end. With a leaf, an intermediate and a
		// self-signed root, the root takes slot 2, the intermediate verifies under the root's key
		// and takes slot 1, then the leaf verifies under the intermediate's key and takes slot 0.
		for (int j = 0; j < certLen - 1; j++) {
			pubKey = markCert.getPublicKey();
			for (int h = 0; h < certLen; h++) {
				tempCert = certs[h];
				// verify throws on a signature mismatch and on the nulled root slot, so the catch
				// skips both and the first certificate in input order that verifies wins.
				try {
					tempCert.verify(pubKey);
					markCert = tempCert;
					certsSort[certLen - j - 2] = tempCert;
					break;// 验签成功,设置标记证书为验签证书
				} catch (Exception e) {
					continue;// 若验签失败则继续下一证书
				}
			}
		}
		return certsSort;
	}

	public static void main(String[] arg) {
		// Reads a fixed local file, decodes its chain and prints the count and each certificate.
		try {
			P7bUtil p7U = new P7bUtil();
			byte[] p7 = p7U.readFile("C:\\zhengshu\\crl\\szca.p7b");
			Certificate[] certList = P7bUtil.getCertChain(p7);
			System.out.println(certList.length);
			for (int i = 0; i < certList.length; i++) {
				System.out.println("######");
				System.out.println(certList[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 读取文件
	 * 
	 * @param file_path
	 *            文件路径名
	 * @return byte[] 文件内容，读取出错或没有内容则返回null
	 */
	public byte[] readFile(String file_path) {
		BufferedInputStream bins = null;
		byte[] bfile = null;

		try {
			bins = new BufferedInputStream(new FileInputStream(file_path), 1024);

			// available() is taken as the file size and the content is read in one call; an empty
			// file gives null.
			if (bins.available() > 0) // 文件内容不为空
			{
				bfile = new byte[bins.available()];
				bins.read(bfile);
			}
			bins.close();

		} catch (IOException e) {
			bfile = null;
			e.printStackTrace();
		} finally {
			try {
				if (bins != null) {
					bins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failure while closing also makes the method return null.
				return null;
			}
		}
		return bfile;
	}

	/**
	 * 字节内容写到指定文件
	 * 
	 * @param bContent
	 *            要写入文件的内容
	 * @param filePath
	 *            文件路径名
	 */
	public void writeFile(byte[] bContent, String filePath) {

		BufferedOutputStream bouts = null;

		// Write and close errors are only printed, so callers cannot tell whether the file was
		// written.
		try {
			bouts = new BufferedOutputStream(new FileOutputStream(filePath), 1024);
			bouts.write(bContent);
			bouts.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bouts != null) {
					bouts.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
