/*
 * Static helpers for certificate and key-container handling, sharing no state. One fills byte
 * arrays from SecureRandom, one parses encoded certificate bytes into an X509Certificate, one maps
 * a container number and slot number to a two-byte file id, and one classifies a certificate as
 * SM2, RSA-1024 or RSA-2048 using the CERT_TYPE constants.
 */
package com.ralvalor.safekeyjar.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.SecureRandom;

public class Arithmetic {
	public static final int CONTAINER_NAME = 1;
	public static final int EXC_CERT   = 2;
	public static final int EXC_PUBKEY = 3;
	public static final int EXC_PRIKEY = 4;
	public static final int SIGN_CERT   = 5;
	public static final int SIGN_PUBKEY = 6;
	public static final int SIGN_PRIKEY = 7;

	//保存证书类型
	public static final int CERT_TYPE_RSA1024 = 0;
	public static final int CERT_TYPE_RSA2048 = 1;
	public static final int CERT_TYPE_SM2     = 2;
	
	/**
	 * 随机生成指定长度的byte数组
	 * 
	 * @param len
	 * @return
	 */
	public static byte[] genrateRandomByteArray(int len) {
		byte[] result = new byte[len];
		int i = 0;
		SecureRandom r = new SecureRandom();
		for (i = 0; i < len; i++)
			result[i] = (byte) (r.nextInt(0x100) - 0x80);
		return result;
	}
	
	/**
	 * 根据传入的证书的字节数组生成对应的X509Certificate实例
	 * @param certContent
	 * @param certLen
	 * @return
	 */
	public static X509Certificate getX509Certificate(byte[] certContent, int certLen){
		X509Certificate x509Cert = null;
		CertificateFactory certFactory = null;
		// Only the first certLen bytes are read, so any trailing bytes in the array are ignored.
		ByteArrayInputStream in = new ByteArrayInputStream(certContent, 0, certLen);
		try {
			certFactory = CertificateFactory.getInstance("X.509");
			x509Cert = (X509Certificate) certFactory.generateCertificate(in);

		} catch (CertificateException e) {
			// A parse failure is only printed and null is returned, so callers must check for
			// null.
			e.printStackTrace();
		}finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return x509Cert;
	}
	
	/**
	 * 将容器编号和证书类型转换为FID
	 * @param containNo
	 * @param certType
	 * @return
	 */
	public static byte[] convertToFid(int containNo, int certType) {
		byte[] certId = { 0x00, 0x00 }; // 两个字节的接收数组
		certId[0] = 0x00;
		// 容器0的证书文件ID从39开始，每个容器相差7
		certId[1] = (byte) (39 + certType + containNo
				* 7);
		return certId;
	}
	
	/**
	 * 根据证书中的签名算法oid来确定证书的算法类型
	 * @param x509
	 * @return
	 */
	public static int getCertType(X509Certificate x509) {
		int certType;
		String oid = x509.getSigAlgOID();
		if (oid.equals("1.2.156.197.1.501") || oid.equals("1.2.156.10197.1.501")) {//国密扩展算法类型
			certType = CERT_TYPE_SM2;
		} else {
			// Any signature OID other than the two SM2 ones is treated as RSA, and a non-RSA
			// public key makes this cast throw ClassCastException.
			RSAKey pk = (RSAKey) x509.getPublicKey();
			BigInteger modulus = pk.getModulus();
			int n = modulus.bitLength();
			// Only an exact 1024-bit modulus counts as RSA1024; every other length, for example
			// 3072, is reported as RSA2048.
			if (1024 == n) {
				certType = CERT_TYPE_RSA1024;
			} else {
				certType = CERT_TYPE_RSA2048;
			}
		}
		return certType;
	}
	
}
