/*
 * Client-side facade that runs card and key operations by sending each one as a named method call,
 * with a Bundle of arguments, to a content provider, then copying the reply fields back into the
 * caller's arrays and objects. A lazily built singleton opens the device once, keeps its handle in
 * a shared field and stamps that handle on every request. Most public operations lock the device,
 * select the root file priFid, run a private *Pri worker and unlock in a finally block; PIN-taking
 * helpers verify the PIN and retry once when the worker returns -15. Workers resend a request once
 * after isDevOffline reopens the device, and rebuild the connection through initAgain on a
 * NullPointerException. Results come back as int codes, with 0 meaning success.
 */
package com.ralvalor.safekeyjar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.safekeyjar.Base64.Base64;
import com.ralvalor.safekeyjar.util.Arithmetic;
import com.ralvalor.safekeyjar.util.ByteArrayResult;
import com.ralvalor.safekeyjar.util.StringResult;
import com.ralvalor.safekeyjar.util.UrlToIpUtils;
import com.ralvalor.safekeyjar.util.WriteLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

public class ProviderSafeKey implements ISafeKey {
	public static final String TAG = "ProviderSafeKeyLog";
	
	public static final String AUTOHORITY = "com.ralvalor.safekeyservice.SafeKeyProvider";
	/**
	 * Provider URI built from the authority; every ContentResolver.call in this class targets it,
	 * and the method-name string picks the operation.
	 */
	public static final Uri mUri = Uri.parse("content://"+AUTOHORITY);
	//设备句柄，打开设备后由setHandle更新
	private long handle = 0;
	
	/**
	 * Resolver used for every provider call; initAgain replaces it after a NullPointerException so
	 * that later calls use a fresh one.
	 */
	private ContentResolver mContentResolver;
	
	/**
	 * Card type hint passed to EnumDev. fetchConfig loads it from preferences, it is 0 when
	 * nothing is stored, and init sets it from the device's cardtype the first time it opens the
	 * device with the hint still at 0.
	 */
	private int devType = 0;
	private Context mContext = null;
	
	/**
	 * Preferences file used by fetchConfig and writeConfig; it keeps devType across process
	 * restarts.
	 */
	private static final String configName = "SafeKeyJarConfig.xml";
	private static final String DEV_TYPE = "devType";
	
	
	/**
	 * initFlag values: init does work only while the flag equals FLAG_init_not, and it sets
	 * FLAG_init_done even when opening the device failed.
	 */
	private final int FLAG_init_not = -1;
	private final int FLAG_init_done = 1;
	/**
	 * File id selected through SelectFilePri before nearly every card operation, so each call
	 * starts from the same file whatever an earlier call selected.
	 */
	private final byte[] priFid = {0x3F, 0x00};
	private int initFlag = FLAG_init_not;//初始化标志
	/**
	 * Singleton instance; volatile so that the double-checked creation in makeSafeKey publishes a
	 * fully built object to other threads.
	 */
	private static volatile ProviderSafeKey instance = null;
	
	private static final int ANDROID_4_4_2 = 19;//android 4.4.2版本对应的API级别
	
	/**
	 * Private, so makeSafeKey is the only way to get an instance; the constructor opens the device
	 * at once through init, so building the instance already talks to the provider.
	 */
	private ProviderSafeKey(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();

		init(mContext);
	}

	/**
	 * Returns null for a null context; otherwise builds the instance once under the class lock.
	 * Later calls return that instance and ignore their context argument, so the first context
	 * passed supplies the resolver, the preferences and the package name.
	 */
	public static ProviderSafeKey makeSafeKey(Context context) {
		if(context == null) {
			return null;
		}
		
		if(instance == null) {
			synchronized (ProviderSafeKey.class) {
				if(instance == null) {//double check
					instance = new ProviderSafeKey(context);
				}
			}
		}
		

		return instance;
	}

	/**
	 * Runs fetchConfig and then openDev, at most once per reset of initFlag. When the device opens
	 * and no card type was stored, it reads the device info and saves cardtype, so a later start
	 * passes that type to EnumDev. Returns openDev's code; a caller that finds initialization
	 * already done gets 0 and no device work is done.
	 */
	@Override
	public int init(Context context) {
		int ret = 0;
		// The unsynchronized check keeps calls made after a finished init off the class lock.
		if(initFlag == FLAG_init_not) {
			synchronized (ProviderSafeKey.class) {
				//如果其他线程在本线程加锁时已经初始化，不再初始化
				if(initFlag == FLAG_init_not) {
					// Must run before openDev, because openDev hands devType to EnumDev.
					fetchConfig();
					
					Log.v("testEnumLog", "init openDev");
					ret = openDev();
					if(ret == 0 && devType == 0) {
						XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
						GetDevInfo(devInfo);
						
						// Updates the in-memory hint and persists it, so fetchConfig finds it on
						// the next start.
						devType = devInfo.cardtype;
						writeConfig(devInfo.cardtype);
					}
					
					//不管最终是否获取到配置，都使initFlag成功
					initFlag = FLAG_init_done;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Reads up to 20 bytes of version text through GetVersion and decodes ver_len[0] of them with
	 * the default charset. Returns null on any non-zero code, including OUT_PARAM_LEN_ERROR when
	 * the provider reports more than 20 bytes.
	 */
	@Override
	public String getVersion() {
		String result = null;
		int ret = 0;

		byte[] version = new byte[20];
		int[] ver_len = new int[2];

		ret = GetVersion(version, ver_len);
		if (0 == ret) {
			result = new String(version, 0, ver_len[0]);// 不带结束符
		}

		return result;
	}

	/**
	 * Probes the card by reading its device info; the code from GetDevInfo is returned as is and
	 * the info itself is discarded.
	 */
	@Override
	public int detectSafeCard() {
		//使用GetDevInfo代替EnumDev/OpenDev
		int result = 0;
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		result = GetDevInfo(devInfo);
		
		return result;
	}
	
	/**
	 * Returns an empty string on any failure or for any unmatched card type. For cardtype 512 the
	 * path comes from the provider, at most 128 bytes decoded pathLen[0] long; for 531 a fixed
	 * block-device path is returned without asking the provider.
	 */
	@Override
	public String getSafeCardPath() {
		String cardPath = "";
		int ret = 0;
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		ret = GetDevInfo(devInfo);
		if(ret != 0) {
			return cardPath;
		}
		
		switch(devInfo.cardtype) {
		case 512://TF卡
			byte[] mountPath = new byte[128];
			int[] pathLen = new int[2];
			ret = GetTFMountPath(mountPath, pathLen);
			if(ret == 0) {
				cardPath = new String(mountPath, 0, pathLen[0]);
			}
			
			break;
			
		case 531:
			cardPath = "/dev/block/mmcblk1p1";
			break;
			
		}
		
		return cardPath;
	}

	/**
	 * Selects the root file and then appid, and returns the code of the second select.
	 */
	@Override
	@Deprecated
	public int selectApp(byte[] appid) {
		return SelectFile(appid);
	}
	
	/**
	 * Sends a raw command through Transmit into a 258-byte scratch buffer; only the status code
	 * reaches the caller and the response bytes are dropped. A reply longer than 258 bytes becomes
	 * OUT_PARAM_LEN_ERROR inside TransmitPri.
	 */
	@Override
	public int makeTFCosCmd(byte[] cosCmd) {
		byte[] dataOut = new byte[258];
		int outLen[] = new int[1];
		int ret = 0;

		ret = Transmit(cosCmd, cosCmd.length, dataOut, outLen);

		return ret;
	}

	@Override
	@Deprecated
	public int aeskey(byte[] pDataIn, int inlen, byte[] pDataOut, byte[] key,
			int mode, byte[] iv) {
		int ret = 0;

		// The whole key array is the key length. A null iv is replaced with zeros inside
		// AESKEYPri, and an updated IV is copied back into iv only for flags 16 and 17.
		ret = AESKEY(key, key.length, pDataIn, inlen, mode, pDataOut, iv);

		return ret;
	}

	/**
	 * Fills factor[0..7] from a software random source and factor[8..15] from the device's
	 * GenRandom; factor must hold at least 16 bytes. If the device call fails its code is returned
	 * and factor is left unchanged.
	 */
	@Override
	public int genFactor(byte[] factor) {
		int ret = 0;

		if (factor == null || factor.length < 16) {
			return ErrorCode.OUT_PARAM_LEN_ERROR;
		}

		byte[] fisrt = Arithmetic.genrateRandomByteArray(8);
		byte[] second = new byte[8];

		ret = GenRandom(8, second);
		if (ret == 0) {
			int i = 0;
			for (i = 0; i < 8; i++) {
				factor[i] = fisrt[i];
			}
			for (; i < 16; i++) {
				factor[i] = second[i - 8];
			}
		} else {
			return ret;
		}

		return ret;
	}

	/**
	 * Reads the 50-byte container table in file 0x0003 as ten 5-byte entries. An entry starting 00
	 * 00 is skipped and one starting FF FF ends the scan. For certType 0, bit 0 of the entry's
	 * fifth byte selects it, and for certType 1, bit 3 does; the two-byte ids of the selected
	 * entries are packed into ctnIdsBuf and their number goes to certCount[0]. Any other certType
	 * counts nothing.
	 */
	@Override
	public int getCertInfo(byte certType, int[] certCount, byte[] ctnIdsBuf) {
		int ret = 0;
		
		byte[] fid = {(byte)0x00,(byte)0x03};
		int certNum = 0;
		int flag = 0;
		byte[] containerInfo = new byte[50];
		
		// ReadFile locks, selects the root file and reads 50 bytes from offset 0; a failure
		// returns here, before certCount is touched.
		ret = ReadFile(fid, 0, 50, containerInfo);
		if(ret != 0) {
			return ret;
		}
		
		int i = 0;
		for(i = 0; i < 50; i += 5) {
			if(containerInfo[i] == 0x00 && containerInfo[i+1] == 0x00) {
				continue;
			}
			
			// The mask is needed because Java bytes are signed: an FF byte reads as -1, so
			// comparing it with 0xFF directly would never match.
			if((containerInfo[i] & 0xFF) == 0xFF && (containerInfo[i+1] & 0xFF) == 0xFF) {
				break;
			}
				
			// Example: a fifth byte of 0x09 has bits 0 and 3 set, so the entry counts for both
			// types, while 0x08 counts only for certType 1.
			if(certType == 0) {
				flag = containerInfo[i+4] & 0x01;
				if(flag == 1) {
					ctnIdsBuf[certNum * 2] = containerInfo[i];
					ctnIdsBuf[certNum * 2 + 1] = containerInfo[i+1];
					
					try {
						System.arraycopy(ctnIdsBuf, certNum, containerInfo, i, 2);
						System.arraycopy(containerInfo, i, ctnIdsBuf, certNum, 2);
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					++certNum;
				} 
			} else if(certType == 1){
				// Shifting right by 3 and masking with 1 isolates bit 3 of the flags byte.
				flag = (containerInfo[i+4] >> 3) & 0x01;
				if(flag == 1) {
					try {
						System.arraycopy(containerInfo, i, ctnIdsBuf, certNum * 2, 2);
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					++certNum;
				} 
			}
		} 
		
		// ctnIdsBuf needs 2 bytes per selected entry, up to 20 bytes for a full table.
		certCount[0] = certNum;

		return ret;
	}

	/**
	 * Derives the private-key file id from a container id: the first byte is 0 and the second is
	 * ctnId[1] plus 3 for type 0, or plus 6 for any other type, wrapping in byte arithmetic.
	 * Example: ctnId {0x00,0x10} gives {0x00,0x13} for type 0 and {0x00,0x16} otherwise. Always
	 * returns 0.
	 */
	@Override
	public int getPriKeyId(byte type, byte[] ctnId, byte[] idBuf) {
		if(type == 0) {
			idBuf[0] = 0x00;
			idBuf[1] = (byte)(ctnId[1] + 0x03);
		} else {
			idBuf[0] = 0x00;
			idBuf[1] = (byte)(ctnId[1] + 0x06);
		}
		
		return 0;
	}

	/**
	 * Creates a file while holding the device lock; if the first attempt returns -15, it verifies
	 * pin for role and tries once more. The returned code is that of the last step that ran: the
	 * lock, the create, or a failed PIN check.
	 */
	@Override
	public int createFile(String pin, int role, XDJA_FILE fileattr) {
		int ret = 0;
		
		try {
			ret = LockDev();
			
			// The root file is selected before the lock result is tested; the return just below
			// depends on the LockDev code only, and the finally block still unlocks.
			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;
			}
			
			ret = CreateFilePri(fileattr);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试创建文件
				// pin is sent as default-charset bytes with its char count as the length; the two
				// agree for ASCII pins.
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = CreateFilePri(fileattr);
				}
			}
		} finally {
			UnlockDev();
		}

		return ret;
	}

	/**
	 * Generates a 1024-bit RSA key pair into the given file ids under the device lock, with the
	 * same -15 PIN retry as createFile. The key material lands in local objects, so callers get
	 * only the code.
	 */
	@Override
	public int genRSAKey(String pin, int role, byte[] pubkeyid, byte[] prikeyid) {
		int ret = 0;

		try {
			ret = LockDev();

			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;
			}

			int bits = 1024;
			XDJA_RSA_PUBKEY pubkey = new XDJA_RSA_PUBKEY();
			XDJA_RSA_PRIKEY prikey = new XDJA_RSA_PRIKEY();
			ret = GenRSAKeyPairPri(bits, pubkeyid, prikeyid, pubkey, prikey);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试生成密钥对
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = GenRSAKeyPairPri(bits, pubkeyid, prikeyid, pubkey, prikey);
				}
			}
		} finally {
			UnlockDev();
		}
	
		return ret;
	}

	/**
	 * Derives key bytes from a 16-byte factor. The factor's halves are swapped and XORed with the
	 * original, the result is hashed with SHA-1, the digest is padded to 32 bytes with 0x06, and
	 * the 32 bytes go to SM1Pri with flag 1, key id 7 and a fixed IV; the card output fills key,
	 * and key.length is sent as the input length. The usual -15 PIN retry applies.
	 */
	@Override
	public int calculateKey(String pin, int role, byte[] factor, byte[] key) {
		int ret = 0;
		byte[] random1 = new byte[16];
		byte[] random2 = new byte[16];
		
		if(key == null) {
			return ErrorCode.OUT_PARAM_LEN_ERROR;
		}
		
		//计算SHA1结果
		byte[] sha1Result = null;
		byte[] hash = new byte[32];
		byte[] IV = new byte[16];
		
		int i = 0;
		// random1 is factor with its halves swapped. Example: factor[0]=0x11 and factor[8]=0x22
		// give random1[0]=0x22 and random1[8]=0x11, so random2[0] and random2[8] are both 0x33;
		// the XOR result always has identical halves.
		System.arraycopy(factor, 8, random1, 0, 8);
		System.arraycopy(factor, 0, random1, 8, 8);
		for(i = 0; i < 16; ++i) {
			random2[i] = (byte)(factor[i] ^ random1[i]);
			// The IV bytes run from 1 through 16 in order.
			IV[i] = (byte)(i + 1);
		}

		// Only the first 20 bytes receive the SHA-1 digest, so bytes 20 to 31 keep the 0x06 fill.
		Arrays.fill(hash, (byte)0x6);
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			sha1Result = md.digest(random2);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		System.arraycopy(sha1Result, 0, hash, 0, sha1Result.length);
		
		try {
			ret = LockDev();

			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;
			}

			ret = SM1Pri(hash, key.length, 1, key, (byte)7, IV);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试计算
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = SM1Pri(hash, key.length, 1, key, (byte)7, IV);
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}

	/**
	 * Verifies the PIN for pinKeyRole; the string goes out as default-charset bytes with its char
	 * count as the length.
	 */
	@Override
	public int safeCardVerify(String pin, int pinKeyRole) {
		int ret = 0;

		ret = VerifyPIN(pinKeyRole, pin.getBytes(), pin.length());

		return ret;
	}

	/**
	 * Both PINs use the same byte conversion as safeCardVerify; ChangePINPri reopens and retries
	 * once if the code marks the device offline.
	 */
	@Override
	public int changeSafeCardPin(String oldPin, String newPin, int pinKeyRole) {
		return ChangePIN(pinKeyRole, oldPin.getBytes(), oldPin.length(),
				newPin.getBytes(), newPin.length());
	}

	/**
	 * When GetDevInfo succeeds, decodes the first 32 bytes of cardid as text with the default
	 * charset; on failure the code travels with an empty string.
	 */
	@Override
	public StringResult getSafeCardID() {
		int ret = 0;
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		String cardId = "";
	
		ret = GetDevInfo(devInfo);
		if (ret == 0) {
			cardId = new String(devInfo.cardid, 0, 32);
		}
	
		StringResult result = new StringResult(ret, cardId);
		return result;
	}

	/**
	 * Unlike getSafeCardID, this copies 32 bytes of cardid even when GetDevInfo failed, so the
	 * bytes mean something only when the result's code is 0.
	 */
	@Override
	public ByteArrayResult getCardID() {
		int ret = 0;
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();

		ret = GetDevInfo(devInfo);
		
		byte[] cardId = new byte[32];
		System.arraycopy(devInfo.cardid, 0, cardId, 0, 32);
		ByteArrayResult result = new ByteArrayResult(ret, cardId);

		return result;
	}

	/**
	 * Certificate file id: the second byte is ctnId[1] plus 1 for certType 0, or plus 4 otherwise.
	 * Together with getPubKeyId (+2/+5) and getPriKeyId (+3/+6) this gives each container three
	 * consecutive files per type; ctnId {0x00,0x10} maps to 0x11, 0x12 and 0x13 for type 0.
	 */
	@Override
	public int getCertId(byte certType, byte[] ctnId, byte[] idBuf) {
		if(certType == 0) {
			idBuf[0] = 0x00;
			idBuf[1] = (byte)(ctnId[1] + 0x01);
		} else {
			idBuf[0] = 0x00;
			idBuf[1] = (byte)(ctnId[1] + 0x04);
		}
		
		return 0;
	}

	/**
	 * Public-key file id, at offset 2 for certType 0 and 5 otherwise; it wraps like the other id
	 * helpers.
	 */
	@Override
	public int getPubKeyId(byte certType, byte[] ctnId, byte[] idBuf) {
		if(certType == 0) {
			idBuf[0] = 0x00;
			idBuf[1] = (byte)(ctnId[1] + 0x02);
		} else {
			idBuf[0] = 0x00;
			idBuf[1] = (byte)(ctnId[1] + 0x05);
		}

		return 0;
	}

	/**
	 * Reads the certificate at certId into a 2048-byte buffer, parses it with
	 * Arithmetic.getX509Certificate and takes the value of the issuer's O= attribute from the RFC
	 * 2253 name, up to the next comma or the end. Example: an issuer of CN=A,O=B,C=C yields B. A
	 * certificate that does not parse returns GET_CERT_ORG_ERROR; one over 2048 bytes fails
	 * earlier with OUT_PARAM_LEN_ERROR from ReadCertPri.
	 */
	@Override
	public StringResult getCertOrg(byte[] certId) {
		StringResult result = null;
		int ret = 0;
		
		byte[] certBuf = new byte[2048];
		int[] certLen = new int[2];
		ret = getSafeCardCert(certId, certBuf, certLen);
		if(ret != 0) {
			result = new StringResult(ret, "");
			return result;
		}
		
		X509Certificate x509Cert = Arithmetic.getX509Certificate(certBuf, certLen[0]);
		if(x509Cert != null) {
			String certOrgName = "";
			X500Principal x500 = x509Cert.getIssuerX500Principal();
			String orgName = x500.getName();
			int start = orgName.indexOf("O=");
			int end = orgName.indexOf(",", start + 2);
			if(end == -1) {//O是最后一项
				end = orgName.length();
			}
			if(start == -1) {//没有O项
				end = start + 2;
			}
			
			String org =orgName.substring(start + 2, end);
			// org is round-tripped through certBuf with the default charset before being returned.
			System.arraycopy(org.getBytes(), 0, certBuf, 0, org.getBytes().length);
			certLen[0] = org.getBytes().length;
			certOrgName = new String(certBuf, 0, certLen[0]);
			result = new StringResult(ret, certOrgName);
			return result;
		}
		
		result = new StringResult(ErrorCode.GET_CERT_ORG_ERROR, "");
		return result;
	}

	/**
	 * Maps certType 1 to 2 and 2 to 5 before Arithmetic.convertToFid builds the certificate file
	 * id; any other certType gives PARAM_ERROR. The certificate bytes, up to 2048, are returned
	 * Base64-encoded through the project's Base64 helper.
	 */
	@Override
	public StringResult getSafeCardCertification(int containNo, int certType) {
		int ret = 0;
		
		if(certType == 1) {
			certType = 2;
		} else if(certType == 2) {
			certType = 5;
		} else {
			return new StringResult(ErrorCode.PARAM_ERROR, "");
		}
		
		byte[] certId = Arithmetic.convertToFid(containNo, certType);
		
		StringResult result = null;
		
		byte[] certBuf = new byte[2048];
		int[] certLen = new int[2];
		ret = getSafeCardCert(certId, certBuf, certLen);
		if(ret != 0) {
			result = new StringResult(ret, "");
			return result;
		}
		
		String stringCertContent = "";
		stringCertContent = Base64.encodeBytes(certBuf, 0, certLen[0], 8);
		result = new StringResult(ret, stringCertContent);
		return result;
	}

	/**
	 * Uses the same certType mapping as getSafeCardCertification, then delegates to the certId
	 * overload; a bad certType returns PARAM_ERROR with an empty array rather than null.
	 */
	@Override
	public ByteArrayResult getSafeCardBinaryCertification(int containNo, int certType) {
		
		if(certType == 1) {
			certType = 2;
		} else if(certType == 2) {
			certType = 5;
		} else {
			return new ByteArrayResult(ErrorCode.PARAM_ERROR, "".getBytes());
		}
		
		byte[] certId = Arithmetic.convertToFid(containNo, certType);
		
		return getSafeCardBinaryCertification(certId);
	}
	
	/**
	 * Uses a 4096-byte buffer, twice the size used by the string-returning readers, and returns an
	 * array trimmed to certLen[0]; on failure the array is null.
	 */
	@Override
	public ByteArrayResult getSafeCardBinaryCertification(byte[] certId) {
		int ret = 0;
		
		ByteArrayResult result = null;
		
		byte[] certBuf = new byte[4096];
		int[] certLen = new int[2];
		ret = getSafeCardCert(certId, certBuf, certLen);
		if(ret != 0) {
			result = new ByteArrayResult(ret, null);
			return result;
		}
		
		byte[] certContent = new byte[certLen[0]];
		System.arraycopy(certBuf, 0, certContent, 0, certLen[0]);
		
		result = new ByteArrayResult(ret, certContent);
		return result;
	}
	
	/**
	 * Reads the certificate as getSafeCardCertification does and returns its serial number as
	 * lowercase two-digit hex of BigInteger.toByteArray. That array is two's complement, so a
	 * serial of 255 gives bytes 00 FF and the string 00ff, while 256 gives 0100. A certificate
	 * that does not parse returns GET_SAFE_CARD_SN_ERROR.
	 */
	@Override
	public StringResult getSafeCardSn(int containNo, int certType) {
		int ret = 0;
		
		if(certType == 1) {
			certType = 2;
		} else if(certType == 2) {
			certType = 5;
		} else {
			return new StringResult(ErrorCode.PARAM_ERROR, "");
		}
		
		byte[] certId = Arithmetic.convertToFid(containNo, certType);
		
		StringResult result = null;
		
		byte[] certBuf = new byte[2048];
		int[] certLen = new int[2];
		ret = getSafeCardCert(certId, certBuf, certLen);
		if(ret != 0) {
			result = new StringResult(ret, "");
			return result;
		}
		
		X509Certificate x509Cert = Arithmetic.getX509Certificate(certBuf, certLen[0]);
		if(x509Cert != null) {
			byte[] certSn = x509Cert.getSerialNumber().toByteArray();
			System.arraycopy(certSn, 0, certBuf, 0, certSn.length);
			certLen[0] = certSn.length;
			String stringCertSn = "";
			
			int i = 0;
			for(i = 0; i < certLen[0]; ++i) {
				// %02x applied to a negative Byte prints the unsigned value, so -1 prints as ff
				// and every byte takes exactly two characters.
				stringCertSn += String.format("%02x", certBuf[i]);
			}

			result = new StringResult(ret, stringCertSn);
			return result;
		}
		
		result = new StringResult(ErrorCode.GET_SAFE_CARD_SN_ERROR, "");
		return result;
	}

	/**
	 * Every certificate reader goes through ReadCert, which locks, selects the root file and
	 * copies certLen[0] bytes into certBuf.
	 */
	private int getSafeCardCert(byte[] certId, byte[] certBuf, int[] certLen) {
		int ret = 0;

		ret = ReadCert(certId, certBuf, certLen);

		return ret;
	}

	/**
	 * Builds a 16-byte business key from the card id. Under one device lock, the id is copied into
	 * a zeroed 33-byte buffer and hashed with MD5, and the 16-byte digest goes through SM1Pri with
	 * flag 1, key id 7 and a null IV that SM1Pri turns into zeros. A -15 from SM1 triggers one PIN
	 * check and retry; a failed PIN check returns its code with null bytes.
	 */
	@Override
	public ByteArrayResult genBusinessKey(String pin, int role) {
		int ret = 0;
		ByteArrayResult result = null;
		byte[] resultByte = new byte[16];
		byte[] cardId = new byte[33];
		byte[] hashValue = new byte[16];

		try {
			ret = LockDev();

			SelectFilePri(priFid);
			if(ret != 0) {
				result = new ByteArrayResult(ret, null);
				return result;
			}

			XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
			ret = GetDevInfoPri(devInfo);
			if (ret != 0) {
				result = new ByteArrayResult(ret, null);
				return result;
			}

			// Bytes that cardid does not fill stay zero, and all 33 bytes are MD5 input.
			System.arraycopy(devInfo.cardid, 0, cardId, 0, devInfo.cardid.length);

			// 利用MD5算法得到哈希值
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
				hashValue = md.digest(cardId);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				result = new ByteArrayResult(ErrorCode.GEN_BUSINESS_KEY_ERROR, null);
				return result;
			}

			ret = SM1Pri(hashValue, hashValue.length, 1, resultByte, (byte) 7, null);
			if(ret == -15) {
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = SM1Pri(hashValue, hashValue.length, 1, resultByte, (byte) 7, null);
				} else {
					result = new ByteArrayResult(ret, null);
					return result;
				}
			}

			// resultByte is returned with the code of the last SM1 step, so a non-zero code other
			// than -15 still carries the array; check the code before using the bytes.
			result = new ByteArrayResult(ret, resultByte);
		} finally {
			UnlockDev();
		}

		return result;
	}

	/**
	 * Pads the plaintext and encrypts it with SM4KEY, flag 1 and a zero IV, using encryptKey. The
	 * padded length is the smallest multiple of 16 greater than plainText.length, and every byte
	 * after the plaintext equals padLen, so the last byte tells decryptData how much to strip.
	 * Example: 10 bytes give padLen 5 and a 16-byte block ending in six 0x05 bytes; 15 bytes give
	 * padLen 0 and one trailing 0x00. Any card error returns null.
	 */
	@Override
	public byte[] encryptData(byte[] plainText, byte[] encryptKey, int businessType) {
		//对plainText进行填充，以便满足SM4对长度的要求
		int padLen = (plainText.length + 1) % 16;
		if(padLen > 0) {
			padLen = 16 - padLen;
		}
		
		int len = plainText.length + 1 + padLen;
		
		byte[] tempPlainText = new byte[len];
		byte[] encryptText = new byte[len];
		Arrays.fill(tempPlainText, (byte)(padLen));
		System.arraycopy(plainText, 0, tempPlainText, 0, plainText.length);
		
		int ret = SM4KEY(encryptKey, tempPlainText, tempPlainText.length, 1, encryptText, null);
		if(0 != ret) {//加密返回失败
			return null;
		}
		
		return encryptText;
	}

	/**
	 * Decrypts with SM4KEY, flag 0, into a buffer the length of cipherText and removes the padding
	 * added by encryptData: the last byte must be 0 to 15, and that many bytes plus one are
	 * dropped. Example: a 16-byte plaintext ending in 0x05 yields its first 10 bytes. Any card
	 * error or out-of-range last byte returns null.
	 */
	@Override
	public byte[] decryptData(byte[] cipherText, byte[] decryptKey, int businessType) {
		byte[] plainText = new byte[cipherText.length];
		int nres = SM4KEY (decryptKey,cipherText,cipherText.length,0,plainText,null);
		if(0 != nres)
		{
			//解密返回失败
			return null;
		}
		
		// The byte is read signed, so values 0x80 to 0xFF come out negative and fail the range
		// check just as values above 15 do.
		int padValue = plainText[plainText.length-1];
		if(padValue > 15 || padValue < 0)
		{
			return null;
		}
		
		int len = plainText.length - 1 -padValue;
		byte[] realPlainText = new byte[len];
		System.arraycopy(plainText, 0, realPlainText, 0, len);
		return realPlainText;
	}

	/**
	 * Hashes all of pdatain through SM3; pdataout must be at least as long as the provider's
	 * digest, or SM3Pri returns OUT_PARAM_LEN_ERROR.
	 */
	@Override
	@Deprecated
	public int SM3Hash(byte[] pdatain, byte[] pdataout) {// 调用SM3Hash函数，实现哈希运算
		int ret = 0;

		ret = SM3(pdatain, pdatain.length, pdataout);

		return ret;
	}

	/**
	 * Under one device lock, reads readLen bytes from readPos of fileId; on -15 it verifies pin
	 * for role and reads once more. fileContent needs room for readLen bytes.
	 */
	@Override
	public int readFile(String pin, int role, byte[] fileId, int readPos, int readLen, byte[] fileContent) {
		int ret = 0;
		
		try {
			ret = LockDev();
			
			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;
			}

			ret = ReadFilePri(fileId, readPos, readLen, fileContent);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试读取文件
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = ReadFilePri(fileId, readPos, readLen, fileContent);
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}

	/**
	 * Write counterpart of readFile, with the same lock, root select and -15 PIN retry sequence.
	 */
	@Override
	public int writeFile(String pin, int role, byte[] fileId, int writePos, int writeLen, byte[] fileContent) {
		int ret = 0;
		
		try {
			ret = LockDev();

			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;
			}

			ret = WriteFilePri(fileId, writePos, writeLen, fileContent);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试写文件
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = WriteFilePri(fileId, writePos, writeLen, fileContent);
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}

	/**
	 * Runs SM1 over all of pDataIn with the caller's flag, key number and IV, using the same -15
	 * PIN retry. For flags 16 and 17 an IV returned by the card is copied back into pIV; a null
	 * pIV or pDataOut is replaced inside SM1Pri, so the caller then sees no output there.
	 */
	@Override
	public int SM1(String pin, int role, byte[] pDataIn, int flag, byte[] pDataOut, byte kNo, byte[] pIV) {
		int ret = 0;

		try {
			ret = LockDev();
			
			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;
			}

			ret = SM1Pri(pDataIn, pDataIn.length, flag, pDataOut, kNo, pIV);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试计算下
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = SM1Pri(pDataIn, pDataIn.length, flag, pDataOut, kNo, pIV);
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}

	/**
	 * Maps certType 1 to 3 and 2 to 6 before convertToFid builds the public-key file id; other
	 * values return PUB_KEY_CALCULATE_PARAM_ERROR.
	 */
	@Override
	public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo, int certType) {
		byte[] pubkeyId = new byte[2];
		if(certType == 1) {
			certType = 3;
		} else if(certType == 2) {
			certType = 6;
		} else {
			return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
		}

		pubkeyId = Arithmetic.convertToFid(containNo, certType);

		return PubKeyCalculate(pDataIn, pDataOut, outLen, pubkeyId);
	}

	/**
	 * RSA public-key operation with a 1024-bit key at pubkeyId. Input shorter than 128 bytes is
	 * wrapped as a block of 00 02, random non-zero bytes, 00 and the data, filling exactly 128
	 * bytes; inputs of 128 bytes or more go out unpadded with their full length. When the reply is
	 * 128 bytes and begins 00 01, everything through its first zero after index 1 is stripped;
	 * otherwise the whole reply is copied. pDataOut needs room for up to 128 bytes.
	 */
	@Override
	public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] pubkeyId) {
		byte[] tempDataIn = new byte[128];
		byte[] tempDataOut = new byte[128];
		int[] tempOutLen = new int[1];
		int ret = -1;
		int inLen = 0;
		
		//PKCS#1 v1.5填充
		inLen = pDataIn.length;
		if(inLen < 128) {
			// padLen makes 2 + padLen + 1 + inLen equal 128. Example: 20 input bytes give padLen
			// 105, the zero separator at index 107 and the data at indexes 108 to 127; inputs of
			// 126 or 127 bytes leave no room and are rejected.
			int padLen = 125-inLen;
			if(padLen < 0) {//126、127字节放不下填充头和分隔符
				return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
			}
			tempDataIn[0] = 0;
			tempDataIn[1] = 2;
			SecureRandom padRandom = new SecureRandom();
			for(int i = 2; i < 2 + padLen; i++) {
				// nextInt(254) yields 0 to 253, so adding 1 keeps every padding byte non-zero,
				// which the separator search on unwrapping depends on.
				tempDataIn[i] = (byte) (1 + padRandom.nextInt(254));//产生1-254的随机数
			}
			
			tempDataIn[2+padLen] = 0;
			System.arraycopy(pDataIn, 0, tempDataIn, 2+1+padLen, inLen);
			ret = RSAPubKeyCalc(pubkeyId, null, tempDataIn, 128, tempDataOut, tempOutLen);
		} else {
			ret = RSAPubKeyCalc(pubkeyId, null, pDataIn, pDataIn.length, tempDataOut, tempOutLen);
		}
		
		if(ret == 0) {
			boolean pkcs1padding = false;
			int i = 0;
			//此处假定RSA密钥为1024位，即128字节
			if (tempOutLen[0] == 128) {
				// Example: a reply 00 01 FF FF 00 41 … whose first zero is at index 4 gives outLen
				// 128 - 5 = 123 bytes starting at index 5. If no zero follows, i reaches 128 and
				// the reply is returned unstripped.
				if (tempDataOut[0] == 0x00 && tempDataOut[1] == 0x01) {
					for (i = 2; i < 128; i++) {
						if (tempDataOut[i] == 0x00) {
							pkcs1padding = true;
							break;
						}
					}
					
					if(128 != i)
					{
						outLen[0] = tempOutLen[0] - (i + 1);
						System.arraycopy(tempDataOut, (i + 1), pDataOut, 0, outLen[0]);
					}
				}
			}
			
			if (!pkcs1padding) {
				outLen[0] = tempOutLen[0];
				System.arraycopy(tempDataOut, 0, pDataOut, 0, outLen[0]);
			}
		}

		return ret;
	}

	/**
	 * Maps certType 1 to 4 and 2 to 7 for the private-key file id; other values return
	 * PUB_KEY_CALCULATE_PARAM_ERROR.
	 */
	@Override
	public int PriKeyCalculate(String pin, int role, byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo, int certType) {
		byte[] prikeyId = new byte[2];
		if(certType == 1) {
			certType = 4;
		} else if(certType == 2) {
			certType = 7;
		} else {
			return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
		}

		prikeyId = Arithmetic.convertToFid(containNo, certType);

		return PriKeyCalculate(pin, role, pDataIn, pDataOut, outLen, prikeyId);
	}

	/**
	 * RSA private-key operation under one device lock. Short input is wrapped as 00 01, 0xFF
	 * bytes, 00 and the data, to 128 bytes; the reply is unwrapped when it is 128 bytes and starts
	 * 00 02, by dropping everything through the first zero after index 1.
	 */
	@Override
	public int PriKeyCalculate(String pin, int role, byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] prikeyId) {
		boolean pinVerify = false;
		int ret = -1;
		
		byte[] tempDataIn = new byte[128];
		byte[] tempDataOut = new byte[128];
		int[] tempOutLen = new int[1];
		
		try {
			ret = LockDev();

			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;
			}

			// Runs at most twice: the first failure sets pinVerify and triggers one PIN check, the
			// loop repeats only if that check returned 0, and the second attempt then breaks out
			// whatever its result. A failed PIN check ends the loop with its own code.
			do {
				//PKCS#1 v1.5填充
				int inLen = 0;
				inLen = pDataIn.length;
				if(inLen < 128) {
					int padLen = 125-inLen;
					if(padLen < 0) {
						// Returning here still runs the finally block, so the device is unlocked.
						return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
					}
					tempDataIn[0] = 0;
					tempDataIn[1] = 1;
					for(int i = 2; i < 2 + padLen; i++) {
						tempDataIn[i] = (byte) 0xFF;
					}
					
					tempDataIn[2+padLen] = 0;
					
					System.arraycopy(pDataIn, 0, tempDataIn, 2+1+padLen, inLen);
					ret = RSAPriKeyCalcPri(prikeyId, tempDataIn, tempDataIn.length, tempDataOut, tempOutLen);
				} else {
					ret = RSAPriKeyCalcPri(prikeyId, pDataIn, pDataIn.length, tempDataOut, tempOutLen);
				}
				
				if (ret == 0 || pinVerify) {
					//计算成功或已验证过PIN码则不再重试
					break;
				}
				
				pinVerify = true;
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
			} while (ret == 0);
		} finally {
			UnlockDev();
		}
			
		// Unwrapping happens after unlocking and works only on the local copy of the card reply.
		if (ret == 0) {
			boolean pkcs1padding = false;
			int i = 0;
			//此处假定RSA密钥为1024位，即128字节
			if (tempOutLen[0] == 128) {
				if (tempDataOut[0] == 0x00 && tempDataOut[1] == 0x02) {
					for (i = 2; i < 128; i++) {
						if (tempDataOut[i] == 0x00) {
							pkcs1padding = true;
							break;
						}
					}
					
					if(128 != i)
					{
						outLen[0] = tempOutLen[0] - (i + 1);
						System.arraycopy(tempDataOut, (i + 1), pDataOut, 0, outLen[0]);
					}
				}
			}
			
			if (!pkcs1padding) {
				outLen[0] = tempOutLen[0];
				System.arraycopy(tempDataOut, 0, pDataOut, 0, outLen[0]);
			}
		}
		
		return ret;
	}

	@Override
	public void freeResource() {
	}

	/**
	 * Closes the device using the handle held in the shared field.
	 */
	@Override
	public int CloseDev() {
		return CloseDev(handle);
	}

	/**
	 * Asks the provider for its version without sending a handle. On success it copies len[0]
	 * bytes of version into verion and len[0] into ver_len[0]; a missing array, or a length beyond
	 * verion, becomes OUT_PARAM_LEN_ERROR. A NullPointerException, such as from a null reply
	 * Bundle, rebuilds the connection through initAgain and returns SAFE_KEY_SERVICE_DIE; other
	 * exceptions give ERROR_EXCEPTION_JAR.
	 */
	@Override
	public int GetVersion(byte[] verion, int[] ver_len) {
		try {
			Bundle result = mContentResolver.call(mUri, "GetVersion", null, null);
			int ret = result.getInt("ret");
			if(ret == 0) {
				byte[] v = result.getByteArray("version");
				int[] len = result.getIntArray("ver_len");
				try {
					System.arraycopy(v, 0, verion, 0, len[0]);
					System.arraycopy(len, 0, ver_len, 0, 1);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch(Exception e) {
			e.printStackTrace();
			return ErrorCode.ERROR_EXCEPTION_JAR;
		}
		
	}

	/**
	 * Asks the provider how many devices of devType exist and copies the count into devNum[0].
	 * Like the other open and close calls, it maps every exception to ERROR_EXCEPTION_JAR and
	 * never calls initAgain, so a failure during init just returns a code.
	 */
	public int EnumDev(int devType, int[] devNum) {
		try {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putInt("devType", devType);
			Bundle result = mContentResolver.call(mUri, "EnumDev", null, bundle);
			ret = result.getInt("ret");
			
			if(ret == 0) {
				int[] devNumTmp = result.getIntArray("devNum");
				try {
					System.arraycopy(devNumTmp, 0, devNum, 0, 1);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
				
			}
		
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	/**
	 * Opens the device at index and copies its handle into hHandle[0]; the caller decides whether
	 * to keep it through setHandle.
	 */
	public int OpenDev(int index, long[] hHandle) {
		try {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putInt("index", index);
			Bundle result = mContentResolver.call(mUri, "OpenDev", null, bundle);
			ret = result.getInt("ret");
			if(ret == 0) {
				long[] hHandleTmp = result.getLongArray("hHandle");
				try {
					System.arraycopy(hHandleTmp, 0, hHandle, 0, 1);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	/**
	 * Opens the device by package-name bytes instead of by index; openDev uses it when enumeration
	 * fails on API 19 or later.
	 */
	public int OpenDevByNameEx(byte[] packagePath, long[] hHandle) {
		try {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putByteArray("packagePath", packagePath);
			Bundle result = mContentResolver.call(mUri, "OpenDevByNameEx", null, bundle);
			ret = result.getInt("ret");
			if(ret == 0) {
				long[] hHandleTmp = result.getLongArray("hHandle");
				try {
					System.arraycopy(hHandleTmp, 0, hHandle, 0, 1);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	/**
	 * Closes the given handle; the shared handle field is left unchanged.
	 */
	public int CloseDev(long handle) {
		try {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "CloseDev", null, bundle);
			ret = result.getInt("ret");

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	/**
	 * Takes the provider-side device lock for the current handle and returns its code. Callers
	 * pair it with UnlockDev in a finally block, and most of them ignore the code and go on.
	 */
	@Override
	public int LockDev() {
		int ret = 0;
		
		try {
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "LockDev", null, bundle);
			ret = result.getInt("ret");
			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	/**
	 * Releases the provider-side lock for the current handle; no caller in this class uses its
	 * code.
	 */
	@Override
	public int UnlockDev() {
		int ret = 0;
		
		try {
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "UnlockDev", null, bundle);
			ret = result.getInt("ret");
			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	/**
	 * Sends a raw command under the device lock; unlike most wrappers, no root-file select comes
	 * first.
	 */
	@Override
	public int Transmit(byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) {
		int ret = 0;
		
		try {
			LockDev();
			ret = TransmitPri(cmd, cmdLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}

		return ret;
	}
	
	/**
	 * Passes the caller's dataOut and outLen to the provider, then copies back the returned
	 * outLen[0] and all returned dataOut bytes. The copy runs whatever ret is, so a missing reply
	 * array turns any code into OUT_PARAM_LEN_ERROR, and no offline retry is made.
	 */
	private int TransmitPri(byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) {
		try {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("cmd", cmd);
			bundle.putInt("cmdLen", cmdLen);
			bundle.putByteArray("dataOut", dataOut);
			bundle.putIntArray("outLen", outLen);
			Bundle result = mContentResolver.call(mUri, "Transmit", null, bundle);
			ret = result.getInt("ret");
			
			byte[] dataOutTmp = result.getByteArray("dataOut");
			int[] outLenTmp = result.getIntArray("outLen");
			
			try {
				System.arraycopy(outLenTmp, 0, outLen, 0, 1);
				System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
			} catch(Exception e) {
				ret = ErrorCode.OUT_PARAM_LEN_ERROR;
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	/**
	 * Reads device info under the lock after selecting the root file; init, detectSafeCard and the
	 * card-id readers use it.
	 */
	@Override
	public int GetDevInfo(XDJA_DEVINFO devInfo) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GetDevInfoPri(devInfo);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Requests device info and, on success, copies cardid and cosver into devInfo's arrays and
	 * sets cardtype and reserve. A null devInfo is replaced by a local object, so the code is
	 * still returned but the data is dropped. The request is sent once more when isDevOffline
	 * reports a successful reopen.
	 */
	private int GetDevInfoPri(XDJA_DEVINFO devInfo) {
		int ret = 0;
		
		try {			
			if(devInfo == null) {
				devInfo = new XDJA_DEVINFO();
			}
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "GetDevInfo", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				// The handle is put again because the reopen may have replaced it, while the rest
				// of the Bundle is reused unchanged; every worker that retries does the same.
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GetDevInfo", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] cardidTmp = result.getByteArray("cardid");
				byte[] cosverTmp = result.getByteArray("cosver");
				int cardtypeTmp = result.getInt("cardtype");
				int reserverTmp = result.getInt("reserve");
				System.arraycopy(cardidTmp, 0, devInfo.cardid, 0, cardidTmp.length);
				System.arraycopy(cosverTmp, 0, devInfo.cosver, 0, cosverTmp.length);
					
				devInfo.cardtype = cardtypeTmp;
				devInfo.reserve = reserverTmp;
			}		
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			//连接异常时重新初始化
			initAgain();
			
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			Log.v("TAG", "GetDevInfo error: " + e.toString());
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	/**
	 * Activation under the lock; its worker makes no offline retry.
	 */
	@Override
	public int ActivateCard(byte[] param, int paramLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ActivateCardPri(param, paramLen);
		} finally {
			UnlockDev();
		}
	}
	
	private int ActivateCardPri(byte[] param, int paramLen) {
		try {
			int ret = 0;
			
			if(ret != 0) {
				return ret;
			}
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("param", param);
			bundle.putInt("paramLen", paramLen);
			Bundle result = mContentResolver.call(mUri, "ActivateCard", null, bundle);
			ret = result.getInt("ret");
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int ActivateCardByURL(String url) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ActivateCardByURLPri(url);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Runs the URL through UrlToIpUtils.getIpUrlFromRealmInUrl and returns ACTIVATE_URL_ERROR when
	 * that yields an empty string; otherwise the helper's result is what the provider receives as
	 * url.
	 */
	private int ActivateCardByURLPri(String url) {
		String realIp = UrlToIpUtils.getIpUrlFromRealmInUrl(url);
		if("".equals(realIp)) {
			return ErrorCode.ACTIVATE_URL_ERROR;
		}
		
		//更新url
		url = realIp;
		
		try {
			int ret = 0;
			
			if(ret != 0) {
				return ret;
			}
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putString("url", url);
			Bundle result = mContentResolver.call(mUri, "ActivateCardByURL", null, bundle);
			ret = result.getInt("ret");
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		}
		 catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int GetActivateState() {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GetActivateStatePri();
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Only ret is read from the reply and returned; there is no separate output and no offline
	 * retry.
	 */
	private int GetActivateStatePri() {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "GetActivateState", null, bundle);
			ret = result.getInt("ret");
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	
	@Override
	public int ChangePIN(int pinRole, byte[] oldPin, int oldLen, byte[] newPin,
			int newLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ChangePINPri(pinRole, oldPin, oldLen, newPin, newLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Sends both PINs with their lengths; the offline retry resends the same Bundle with the
	 * refreshed handle.
	 */
	private int ChangePINPri(int pinRole, byte[] oldPin, int oldLen, byte[] newPin,
			int newLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			bundle.putByteArray("oldPin", oldPin);
			bundle.putInt("oldLen", oldLen);
			bundle.putByteArray("newPin", newPin);
			bundle.putInt("newLen", newLen);
			Bundle result = mContentResolver.call(mUri, "ChangePIN", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "ChangePIN", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int GetPinTryCount(int pinRole) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GetPinTryCountPri(pinRole);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Only ret is read from the reply, so whatever the provider reports comes back through the
	 * return value.
	 */
	private int GetPinTryCountPri(int pinRole) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			Bundle result = mContentResolver.call(mUri, "GetPinTryCount", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GetPinTryCount", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int VerifyPIN(int pinRole, byte[] pin, int pinLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return VerifyPINPri(pinRole, pin, pinLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Core PIN check used by every -15 retry path; it runs inside its caller's lock, so it neither
	 * locks nor selects.
	 */
	private int VerifyPINPri(int pinRole, byte[] pin, int pinLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			bundle.putByteArray("pin", pin);
			bundle.putInt("pinLen", pinLen);
			Bundle result = mContentResolver.call(mUri, "VerifyPIN", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) { 
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "VerifyPIN", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int ReloadPIN(int pinRole, byte[] key, int keyLen, byte[] newPin,
			int newLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReloadPINPri(pinRole, key, keyLen, newPin, newLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Resets the PIN for pinRole using key, keyLen and newPin, with the same single offline retry
	 * as the other workers.
	 */
	private int ReloadPINPri(int pinRole, byte[] key, int keyLen, byte[] newPin,
			int newLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			bundle.putByteArray("key", key);
			bundle.putInt("keyLen", keyLen);
			bundle.putByteArray("newPin", newPin);
			bundle.putInt("newLen", newLen);
			Bundle result = mContentResolver.call(mUri, "ReloadPIN", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "ReloadPIN", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	
	
	/**
	 * Selects the root file and then fid right after it, and returns the code of the second
	 * select.
	 */
	@Override
	public int SelectFile(byte[] fid) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SelectFilePri(fid);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Selects fid on the card. The wrappers call it with priFid and ignore the result, so a failed
	 * root select shows only through the code of the next operation.
	 */
	private int SelectFilePri(byte[] fid) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri, "SelectFile", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SelectFile", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int DeleteFile(byte[] fid) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return DeleteFilePri(fid);
		} finally {
			UnlockDev();
		}
	}
	
	private int DeleteFilePri(byte[] fid) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri, "DeleteFile", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "DeleteFile", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int CreateFile(XDJA_FILE file) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return CreateFilePri(file);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Returns -9 for a null file before contacting the provider; otherwise it sends the file
	 * attributes as a Parcelable.
	 */
	private int CreateFilePri(XDJA_FILE file) {
		try {
			if(file == null) {
				return -9;//文件属性为空时返回-9
			}
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putParcelable("file", file);
		
			int ret = 0;
			Bundle result = mContentResolver.call(mUri, "CreateFile", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "CreateFile", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
			
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int ReadFile(byte[] fid, int readPos, int readLen, byte[] dataOut) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReadFilePri(fid, readPos, readLen, dataOut);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Copies exactly readLen bytes from the reply into dataOut, so both the reply and dataOut must
	 * hold at least readLen bytes, or the code becomes OUT_PARAM_LEN_ERROR.
	 */
	private int ReadFilePri(byte[] fid, int readPos, int readLen, byte[] dataOut) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putInt("readPos", readPos);
			bundle.putInt("readLen", readLen);
			Bundle result = mContentResolver.call(mUri, "ReadFile", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "ReadFile", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				try {
					System.arraycopy(dataOutTmp, 0, dataOut, 0, readLen);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			} 
			
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int WriteFile(byte[] fid, int writePos, int writeLen, byte[] dataIn) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return WriteFilePri(fid, writePos, writeLen, dataIn);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Writes writeLen bytes from dataIn at writePos of fid; the whole dataIn array travels in the
	 * Bundle.
	 */
	private int WriteFilePri(byte[] fid, int writePos, int writeLen, byte[] dataIn) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putInt("writePos", writePos);
			bundle.putInt("writeLen", writeLen);
			bundle.putByteArray("dataIn", dataIn);
			Bundle result = mContentResolver.call(mUri, "WriteFile", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "WriteFile", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReadCertPri(fid, certBuf, certLen);
		} finally {
			UnlockDev();
		}
		
	}
	
	/**
	 * Copies certLen first and then that many bytes into certBuf. A certificate longer than
	 * certBuf, such as one over 2048 bytes for the string readers, gives OUT_PARAM_LEN_ERROR with
	 * certLen[0] already updated.
	 */
	private int ReadCertPri(byte[] fid, byte[] certBuf, int[] certLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri, "ReadCert", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "ReadCert", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] certBufTmp = result.getByteArray("certBuf");
				int[] certLenTmp = result.getIntArray("certLen");
				try {
					System.arraycopy(certLenTmp, 0, certLen, 0, 1);
					System.arraycopy(certBufTmp, 0, certBuf, 0, certLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int WriteCert(byte[] fid, byte[] certBuf, int certLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return WriteCertPri(fid, certBuf, certLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Sends the whole certBuf array together with certLen and retries once after a reopen.
	 */
	private int WriteCertPri(byte[] fid, byte[] certBuf, int certLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putByteArray("certBuf", certBuf);
			bundle.putInt("certLen", certLen);
			Bundle result = mContentResolver.call(mUri, "WriteCert", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "WriteCert", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int ReadSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pubKey) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReadSm2PubKeyPri(fid, pubKey);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Sets the reply Bundle's class loader before reading, so the Parcelable key can be rebuilt in
	 * this process, and sets it again for a retried reply. Copies exactly 32 bytes each of x and
	 * y.
	 */
	private int ReadSm2PubKeyPri(byte[] fid, XDJA_SM2_PUBKEY pubKey) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri, "ReadSm2PubKey", null, bundle);
			result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "ReadSm2PubKey", null, bundle);
				result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				XDJA_SM2_PUBKEY pubKeyTmp = result.getParcelable("pubKey");
				System.arraycopy(pubKeyTmp.x, 0, pubKey.x, 0, 32);
				System.arraycopy(pubKeyTmp.y, 0, pubKey.y, 0, 32);
			}	
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int GenRandom(int len, byte[] random) {
		try {
			LockDev();
			return GenRandomPri(len, random);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Copies every returned random byte into random, so random must be at least as long as the
	 * reply. GenRandom locks but does not select the root file.
	 */
	private int GenRandomPri(int len, byte[] random) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("len", len);
			Bundle result = mContentResolver.call(mUri, "GenRandom", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GenRandom", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] randomTmp = result.getByteArray("random");
				try {
					System.arraycopy(randomTmp, 0, random, 0, randomTmp.length);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
			 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int AESKEY(byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen,
			int flag, byte[] dataOut, byte[] IV) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return AESKEYPri(tmpKey, keyLen, dataIn, dataLen, flag, dataOut, IV);
		} finally {
			UnlockDev();
		}
		
	}
	
	/**
	 * A null IV is replaced with 16 zero bytes before sending, and a null dataOut gets a local
	 * array, so the result is then lost. After success, for flags 16 and 17, the returned IV is
	 * copied into the array that was sent, which reaches the caller only when it passed a non-null
	 * IV.
	 */
	private int AESKEYPri(byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen,
			int flag, byte[] dataOut, byte[] IV) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("tmpKey", tmpKey);
			bundle.putInt("keyLen", keyLen);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("dataLen", dataLen);
			bundle.putInt("flag", flag);
			//如果传递过来的IV向量为空，设置一个向量
			if(IV == null){
				IV = new byte[16];
			}
			bundle.putByteArray("IV", IV);
			Bundle result = mContentResolver.call(mUri, "AESKEY", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "AESKEY", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				//如果传递过来的dataOut为空，设置一个空间
				if(dataOut == null) {
					dataOut = new byte[dataOutTmp.length];
				}
				try {
					System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
					
					//按flag取回更新后的IV
					if(flag == 16 || flag == 17) {
						byte[] ivTmp = result.getByteArray("IV");
						System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
					}
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID,
			byte[] IV) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM1Pri(dataIn, inLen, flag, dataOut, kID, IV);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Same IV, dataOut and flag 16/17 handling as AESKEYPri, with a key id kID instead of a key.
	 */
	private int SM1Pri(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID,
			byte[] IV) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			bundle.putInt("flag", flag);
			bundle.putByte("kID", kID);
			//如果传递过来的IV向量为空，设置一个向量
			if(IV == null){
				IV = new byte[16];
			}
			bundle.putByteArray("IV", IV);
			Bundle result = mContentResolver.call(mUri, "SM1", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM1", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				//如果传递过来的dataOut为空，设置一个空间
				if(dataOut == null) {
					dataOut = new byte[dataOutTmp.length];
				}
				try {
					System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
					
					//按flag取回更新后的IV
					if(flag == 16 || flag == 17) {
						byte[] ivTmp = result.getByteArray("IV");
						System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
					}
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
				
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}
	
	/**
	 * Calls its worker without LockDev or a root select, unlike the other cipher wrappers.
	 */
	@Override
	public int SM1KEY(byte[] tmpKey, byte[] datain, int inLen, int flag,
			byte[] dataOut, byte[] IV) {
		return SM1KEYPri(tmpKey, datain, inLen, flag, dataOut, IV);
	}
	
	/**
	 * Unlike SM1Pri, a null dataOut is not replaced, so the copy throws inside the inner try and
	 * the code becomes OUT_PARAM_LEN_ERROR.
	 */
	private int SM1KEYPri(byte[] tmpKey, byte[] datain, int inLen, int flag,
			byte[] dataOut, byte[] IV) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("tmpKey", tmpKey);
			bundle.putByteArray("datain", datain);
			bundle.putInt("inLen", inLen);
			bundle.putInt("flag", flag);
			
			//如果传递过来的IV向量为空，设置一个向量
			if(IV == null){
				IV = new byte[16];
			}
			bundle.putByteArray("IV", IV);
			Bundle result = mContentResolver.call(mUri, "SM1KEY", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM1KEY", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");		
				try {
					System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
					//按flag取回更新后的IV
					if(flag == 16 || flag == 17) {
						byte[] ivTmp = result.getByteArray("IV");
						System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
					}
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	/**
	 * Locks but selects no file before the SM4 call; encryptData and decryptData reach the card
	 * through here.
	 */
	@Override
	public int SM4KEY(byte[] tmpKey, byte[] dataIn, int inLen, int flag,
			byte[] dataOut, byte[] IV) {
		try {
			LockDev();
			return SM4KEYPri(tmpKey, dataIn, inLen, flag, dataOut, IV);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * A null IV becomes 16 zero bytes; a null dataOut leads to OUT_PARAM_LEN_ERROR, as in
	 * SM1KEYPri.
	 */
	private int SM4KEYPri(byte[] tmpKey, byte[] dataIn, int inLen, int flag,
			byte[] dataOut, byte[] IV) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("tmpKey", tmpKey);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			bundle.putInt("flag", flag);
			//如果传递过来的IV向量为空，设置一个向量
			if(IV == null){
				IV = new byte[16];
			}
			bundle.putByteArray("iv", IV);
			Bundle result = mContentResolver.call(mUri, "SM4KEY", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM4KEY", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				try {
					System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
					//按flag取回更新后的IV
					if(flag == 16 || flag == 17) {
						byte[] ivTmp = result.getByteArray("IV");
						System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
					}
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid,
			XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GenRSAKeyPairPri(bits, pubfid, prifid, pubkey, prikey);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Reads the public key with its class loader set, then switches the Bundle's loader before
	 * reading the private key. Copies bits, modulus and exponent into pubkey, and bits, p, q, dp,
	 * dq and ce into prikey; the caller's arrays must be at least as long as the returned ones.
	 */
	private int GenRSAKeyPairPri(int bits, byte[] pubfid, byte[] prifid,
			XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("bits", bits);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putByteArray("prifid", prifid);
			Bundle result = mContentResolver.call(mUri, "GenRSAKeyPair", null, bundle);
			result.setClassLoader(XDJA_RSA_PUBKEY.class.getClassLoader());
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GenRSAKeyPair", null, bundle);
				result.setClassLoader(XDJA_RSA_PUBKEY.class.getClassLoader());
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				XDJA_RSA_PUBKEY pubkeyTmp = result.getParcelable("pubkey");
				pubkey.bits = pubkeyTmp.bits;
				System.arraycopy(pubkeyTmp.m, 0 ,pubkey.m, 0, pubkeyTmp.m.length);
				pubkey.e = pubkeyTmp.e;
				
				result.setClassLoader(XDJA_RSA_PRIKEY.class.getClassLoader());
				XDJA_RSA_PRIKEY prikeyTmp = result.getParcelable("prikey");
				prikey.bits = prikeyTmp.bits;
				System.arraycopy(prikeyTmp.p, 0 , prikey.p, 0, prikeyTmp.p.length);
				System.arraycopy(prikeyTmp.q, 0 , prikey.q, 0, prikeyTmp.q.length);
				System.arraycopy(prikeyTmp.dp, 0 , prikey.dp, 0, prikeyTmp.dp.length);
				System.arraycopy(prikeyTmp.dq, 0 , prikey.dq, 0, prikeyTmp.dq.length);
				System.arraycopy(prikeyTmp.ce, 0 , prikey.ce, 0, prikeyTmp.ce.length);
			} 
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int RSAPubKeyCalc(byte[] fid, XDJA_RSA_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return RSAPubKeyCalcPri(fid, pubkey, dataIn, inLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * PubKeyCalculate passes a null pubkey and relies on fid. outLen[0] and then that many bytes
	 * of dataOut are copied back.
	 */
	private int RSAPubKeyCalcPri(byte[] fid, XDJA_RSA_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putParcelable("pubkey", pubkey);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "RSAPubKeyCalc", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "RSAPubKeyCalc", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try {
					System.arraycopy(outLenTmp, 0, outLen, 0, 1);
					System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int RSAPriKeyCalc(byte[] fid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return RSAPriKeyCalcPri(fid, dataIn, inLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Private-key counterpart without a key object; copies outLen[0] and then that many bytes.
	 */
	private int RSAPriKeyCalcPri(byte[] fid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "RSAPriKeyCalc", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "RSAPriKeyCalc", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try {
					System.arraycopy(outLenTmp, 0, outLen, 0, 1);
					System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
			 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int SM3(byte[] dataIn, int inLen, byte[] dataOut) {
		try {
			LockDev();
			return SM3Pri(dataIn, inLen, dataOut);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Checks dataOut against the digest length before copying and returns OUT_PARAM_LEN_ERROR for
	 * a null or short buffer; SM3 locks but does not select the root file.
	 */
	private int SM3Pri(byte[] dataIn, int inLen, byte[] dataOut) {	
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "SM3", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM3", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				if(dataOut == null || dataOut.length < dataOutTmp.length) {
					return ErrorCode.OUT_PARAM_LEN_ERROR;
				}
				
				try {
					System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int GetSM2Id(byte[] sm2Id, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GetSM2IdPri(sm2Id, outLen);
		} finally {
			UnlockDev();
		}
		
	}
	
	/**
	 * Rejects null outputs before any call; on success it copies the whole returned id and length
	 * arrays, which must fit in sm2Id and outLen.
	 */
	private int GetSM2IdPri(byte[] sm2Id, int[] outLen) {
		if(sm2Id == null || outLen == null) {
			return ErrorCode.OUT_PARAM_LEN_ERROR;
		}

		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "GetSM2Id", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GetSM2Id", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] sm2IdTmp = result.getByteArray("sm2Id");
				int[] outLenTmp = result.getIntArray("outLen");
				try {
					System.arraycopy(sm2IdTmp, 0, sm2Id, 0, sm2IdTmp.length);
					System.arraycopy(outLenTmp, 0, outLen, 0, outLenTmp.length);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
			 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int GetSM2Param(XDJA_SM2_PARAM param) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GetSM2ParamPri(param);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * A null param gives PARAM_ERROR without a call. A successful reply with no param object
	 * returns 0 and leaves param untouched; otherwise a, b, n, p, x and y are copied in full.
	 */
	private int GetSM2ParamPri(XDJA_SM2_PARAM param) {
		if(param == null) {
			return ErrorCode.PARAM_ERROR;
		}
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "GetSM2Param", null, bundle);
			result.setClassLoader(XDJA_SM2_PARAM.class.getClassLoader());
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GetSM2Param", null, bundle);
				result.setClassLoader(XDJA_SM2_PARAM.class.getClassLoader());
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				XDJA_SM2_PARAM paramTmp = result.getParcelable("param");
				if(paramTmp != null) {
					System.arraycopy(paramTmp.a, 0, param.a, 0, paramTmp.a.length);
					System.arraycopy(paramTmp.b, 0, param.b, 0, paramTmp.b.length);
					System.arraycopy(paramTmp.n, 0, param.n, 0, paramTmp.n.length);
					System.arraycopy(paramTmp.p, 0, param.p, 0, paramTmp.p.length);
					System.arraycopy(paramTmp.x, 0, param.x, 0, paramTmp.x.length);
					System.arraycopy(paramTmp.y, 0, param.y, 0, paramTmp.y.length);
				}
			}
			 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}

	@Override
	public int GenSM2KeyPair(byte[] pubfid, byte[] prifid,
			XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GenSM2KeyPairPri(pubfid, prifid, pubkey, prikey);
		} finally {
			UnlockDev();
		}
		
	}
	
	/**
	 * Copies exactly 32 bytes each of x, y and d; like GenRSAKeyPairPri it switches class loaders
	 * between the public and private Parcelables.
	 */
	private int GenSM2KeyPairPri(byte[] pubfid, byte[] prifid,
			XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putByteArray("prifid", prifid);
			Bundle result = mContentResolver.call(mUri, "GenSM2KeyPair", null, bundle);
			result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GenSM2KeyPair", null, bundle);
				result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				XDJA_SM2_PUBKEY pubkeyTmp = result.getParcelable("pubkey");
				System.arraycopy(pubkeyTmp.x, 0, pubkey.x, 0, 32);
				System.arraycopy(pubkeyTmp.y, 0, pubkey.y, 0, 32);
				
				result.setClassLoader(XDJA_SM2_PRIKEY.class.getClassLoader());
				XDJA_SM2_PRIKEY prikeyTmp = result.getParcelable("prikey");
				
				System.arraycopy(prikeyTmp.d, 0, prikey.d, 0, 32);
			}
			 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int SM2Encrypt(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn,
			int inLen, byte[] dataOut, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2EncryptPri(pubfid, pubkey, dataIn, inLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * SM2EncryptMethod passes null for pubkey here and names the key by pubfid alone; outLen[0]
	 * and then that many bytes are copied back.
	 */
	private int SM2EncryptPri(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn,
			int inLen, byte[] dataOut, int[] outLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putParcelable("pubkey", pubkey);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "SM2Encrypt", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM2Encrypt", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try {
					System.arraycopy(outLenTmp, 0, outLen, 0, 1);
					System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}
	
	@Override
	public int SM2EncryptGM(byte[] pubfid, XDJA_SM2_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2EncryptGMPri(pubfid, pubkey, dataIn, inLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Same request shape as SM2EncryptPri, sent under the SM2EncryptGM method name.
	 */
	private int SM2EncryptGMPri(byte[] pubfid, XDJA_SM2_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putParcelable("pubkey", pubkey);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "SM2EncryptGM", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM2EncryptGM", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try {
					System.arraycopy(outLenTmp, 0, outLen, 0, 1);
					System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}
			 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int SM2Decrypt(byte[] prifid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2DecryptPri(prifid, dataIn, inLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Decrypts with the private key at prifid and copies outLen[0] and then that many bytes of
	 * output.
	 */
	private int SM2DecryptPri(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut,
			int[] outLen) {
		try {

			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("prifid", prifid);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "SM2Decrypt", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM2Decrypt", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen"); 
				try {
					System.arraycopy(outLenTmp, 0, outLen, 0, 1);
					System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}
	
	@Override
	public int SM2DecryptGM(byte[] prifid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2DecryptGMPri(prifid, dataIn, inLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Same request shape as SM2DecryptPri, sent under the SM2DecryptGM method name.
	 */
	private int SM2DecryptGMPri(byte[] prifid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("prifid", prifid);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "SM2DecryptGM", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM2DecryptGM", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try {
					System.arraycopy(outLenTmp, 0, outLen, 0, 1);
					System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2SignPri(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
		} finally {
			UnlockDev();
		}
		
	}
	
	/**
	 * Sends both key file ids and dataType, then copies the signature length and bytes back.
	 */
	private int SM2SignPri(byte[] pubfid, byte[] prifid, int dataType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putByteArray("prifid", prifid);
			bundle.putInt("dataType", dataType);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri, "SM2Sign", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM2Sign", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try {
					System.arraycopy(outLenTmp, 0, outLen, 0, 1);
					System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
		 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}

	@Override
	public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] signatureData) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2SignVerifyPri(pubfid, dataType, pubkey, dataIn, inLen, signatureData);
		} finally {
			UnlockDev();
		}
		
	}
	
	/**
	 * Only the return code carries the outcome; no output fields are read from the reply.
	 */
	private int SM2SignVerifyPri(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] signatureData) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("dataType", dataType);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putParcelable("pubkey", pubkey);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			bundle.putByteArray("signatureData", signatureData);
			Bundle result = mContentResolver.call(mUri, "SM2SignVerify", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "SM2SignVerify", null, bundle);
				ret = result.getInt("ret");
			}
			
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
		
	}
	
	@Override
	public int GetTFMountPath(byte[] mountPath, int[] pathLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GetTFMountPathPri(mountPath, pathLen);
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * Copies pathLen[0] bytes of the mount path; getSafeCardPath gives it 128 bytes of room.
	 */
	private int GetTFMountPathPri(byte[] mountPath, int[] pathLen) {
		try {
			int ret = 0;
			
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri, "GetTFMountPath", null, bundle);
			ret = result.getInt("ret");
			
			if(isDevOffline(ret)) {
				bundle.putLong("handle", handle);
				result = mContentResolver.call(mUri, "GetTFMountPath", null, bundle);
				ret = result.getInt("ret");
			}
			
			if(ret == 0) {
				byte[] mountPathTmp = result.getByteArray("mountPath");
				int[] pathLenTmp = result.getIntArray("pathLen");
				try {
					System.arraycopy(pathLenTmp, 0, pathLen, 0, 1);
					System.arraycopy(mountPathTmp, 0, mountPath, 0, pathLenTmp[0]);
				} catch(Exception e) {
					ret = ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}
			 
			return ret;
		} catch(NullPointerException e) {
			e.printStackTrace();
			initAgain();
			return ErrorCode.SAFE_KEY_SERVICE_DIE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ErrorCode.ERROR_EXCEPTION_JAR;
	}
	
	//遇到设备离线类错误码时重新打开设备，重新打开成功返回true
	private boolean isDevOffline(int errcode) {
		// Codes in this list trigger reopenDev. A true result tells the caller to send its request
		// once more, and it needs both a successful reopen and a non-zero handle; any code outside
		// the list returns false without reopening.
		if(errcode == -1 
				|| errcode == -2 
				|| errcode == -3 
				|| errcode == -4 
				|| errcode == -11 
				|| errcode == -12
				|| errcode == -18
				|| errcode == -29
				|| errcode == -30) {
			
			Log.v("testEnumLog", "isDevOffline errcode = " + errcode);
			if(reopenDev() != 0) {//重开失败时不在旧句柄上重试
				return false;
			}
			if(handle == 0) {
				return false;
			} else {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Enumerates devices of devType and opens the first one; if enumeration fails on API 19 or
	 * later, it opens by package name instead. Only a zero code updates the shared handle through
	 * setHandle, so a failed open leaves the previous handle in place. Returns -97 when
	 * enumeration succeeds but reports no device.
	 */
	private int openDev() {
		long[] devHandle = new long[1];//负责传递句柄参数的临时变量
		int[] devNum = new int[2];
		int ret = EnumDev(devType, devNum);
		if(ret != 0) {//EnumDev失败时，在android 4.4.2及以上按名称打开设备
			if(Build.VERSION.SDK_INT >= ANDROID_4_4_2) {
				// On Android, getExternalFilesDir also creates the app's external files directory
				// if it is absent; this happens before the open by package name.
				mContext.getExternalFilesDir(null);
				ret = OpenDevByNameEx(mContext.getPackageName().getBytes(), devHandle);
			}
		} else {
			if(devNum[0] <= 0) {
				ret = -97;
			} else {
				ret = OpenDev(0, devHandle);//仅打开第一张卡
			}
		}

		if(ret == 0) {//初始化成功
			setHandle(devHandle[0]);
		}
		
		return ret;
	}
	
	/**
	 * Runs openDev again and logs its code through WriteLog; isDevOffline calls it while a wrapper
	 * still holds the device lock.
	 */
	private int reopenDev() {
		int ret = 0;

		Log.v("testEnumLog", "reopenDev");
		ret = openDev();
		
		WriteLog.getInstance().writeLog("reOpenDev ret = " + ret);
		
		return ret;
	}
	
	/**
	 * Writes the handle under the same class lock that init and initAgain use.
	 */
	private void setHandle(long h) {
		synchronized(ProviderSafeKey.class) {
			handle = h;
		}
	}
	
	/**
	 * Reached from every NullPointerException path. Under the class lock it fetches a new
	 * resolver, clears initFlag and runs init, which reloads the config and reopens the device.
	 * The failing operation still returns SAFE_KEY_SERVICE_DIE; only later calls use the rebuilt
	 * connection.
	 */
	private int initAgain() {
		int ret = 0;
		synchronized(ProviderSafeKey.class) {
			mContentResolver = mContext.getContentResolver();
						
			initFlag = FLAG_init_not;//标志为未初始化，然后再初始化
			
			ret = init(mContext);//执行初始化
		}
		
		return ret;
	}
	
	/**
	 * Loads devType, where -1 means no stored value and maps to 0.
	 */
	private void fetchConfig() {
		SharedPreferences preferences = mContext.getSharedPreferences(configName, Context.MODE_PRIVATE);
		int devTypeTmp = preferences.getInt(DEV_TYPE, -1);
		if(devTypeTmp == -1) {//读取配置失败，使用默认值
			devType = 0;
		} else {
			devType = devTypeTmp;
		}
	}
	
	/**
	 * commit writes synchronously, so the value is stored before init finishes.
	 */
	private void writeConfig(int type) {
		SharedPreferences preferences = mContext.getSharedPreferences(configName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(DEV_TYPE, type);
		editor.commit();
	}

	/**
	 * Signs with a container's SM2 keys. certType 1 maps to 2 and 2 maps to 5, convertToFid gives
	 * the certificate id, and the public and private key ids take its second byte plus 1 and plus
	 * 2. Example: a certificate id of {0x00,0x12} gives pubfid {0x00,0x13} and prifid {0x00,0x14}.
	 * The sign runs under one lock with the -15 PIN retry.
	 */
	@Override
	public int SM2Sign(int role,String pin, int containNo, int certType, int dataType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		byte[] pubfid = new byte[2];
		byte[] prifid = new byte[2];
		if(certType == 1) {
			certType = 2;//签名证书
		} else if(certType == 2) {
			certType = 5;//加密证书
		} else {
			return ErrorCode.PARAM_ERROR;
		}
		byte[] certId = Arithmetic.convertToFid(containNo, certType);
		pubfid[0] = 0x00;
		pubfid[1] = (byte) (certId[1] + 0x01);
		prifid[0] = 0x00;
		prifid[1] = (byte)(certId[1]  + 0x02);
		int ret = 0;
		
		try {
			LockDev();
			
			SelectFilePri(priFid);
			
			ret = SM2SignPri(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试签名
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = SM2SignPri(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}

	/**
	 * Delegates to SM2EncryptMethod; the method name passed picks the worker.
	 */
	@Override
	public int SM2EncryptGM(int role,String pin, int containNo, int certType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return SM2EncryptMethod(role,pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2EncryptGM");
	}
	
	@Override
	public int SM2Encrypt(int role, String pin, int containNo, int certType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return SM2EncryptMethod(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2Encrypt");
	}

	@Override
	public int SM2DecryptGM(int role,String pin, int containNo, int certType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return SM2DecryptMethod(role,pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2DecryptGM");
	}
	
	@Override
	public int SM2Decrypt(int role, String pin, int containNo, int certType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return SM2DecryptMethod(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2Decrypt");
	}

	/**
	 * Verifies with the container's public key at the certificate id plus 1, passing no key
	 * object, under one lock with the -15 PIN retry.
	 */
	@Override
	public int SM2SignVerify(int role,String pin, int containNo, int certType, int dataType,
			byte[] dataIn, int inLen, byte[] signatureData) {
		byte[] pubfid = new byte[2];
		if(certType == 1) {
			certType = 2;//签名证书
		} else if(certType == 2) {
			certType = 5;//加密证书
		} else {
			return ErrorCode.PARAM_ERROR;
		}
		byte[] certId = Arithmetic.convertToFid(containNo, certType);
		pubfid[0] = 0x00;
		pubfid[1] = (byte) (certId[1] + 0x01);
		int ret = 0;
		
		try {
			LockDev();
			
			SelectFilePri(priFid);
			
			ret = SM2SignVerifyPri(pubfid, dataType, null, dataIn, inLen, signatureData);
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试验签
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					ret = SM2SignVerifyPri(pubfid, dataType, null, dataIn, inLen, signatureData);
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}
	
	/**
	 * Shared by the two encrypt entry points: resolves pubfid as the certificate id plus 1, then
	 * calls the worker named by method, verifying the PIN and calling once more on -15. Only the
	 * two names used by the callers match; any other string leaves ret at 0 and no card call is
	 * made.
	 */
	private int SM2EncryptMethod(int role, String pin, int containNo, int certType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, String method) {
		byte[] pubfid = new byte[2];
		if(certType == 1) {
			certType = 2;//签名证书
		} else if(certType == 2) {
			certType = 5;//加密证书
		} else {
			return ErrorCode.PARAM_ERROR;
		}
		byte[] certId = Arithmetic.convertToFid(containNo, certType);
		pubfid[0] = 0x00;
		pubfid[1] = (byte) (certId[1] + 0x01);
		int ret = 0;
		
		try {
			LockDev();
			
			SelectFilePri(priFid);
			
			if(method.equals("SM2Encrypt")) {
				ret = SM2EncryptPri(pubfid, null, dataIn, inLen, dataOut, outLen);
			} else if(method.equals("SM2EncryptGM")) {
				ret = SM2EncryptGMPri(pubfid, null, dataIn, inLen, dataOut, outLen);
			}
			
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试加密
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					if(method.equals("SM2Encrypt")) {
						ret = SM2EncryptPri(pubfid, null, dataIn, inLen, dataOut, outLen);
					} else if(method.equals("SM2EncryptGM")) {
						ret = SM2EncryptGMPri(pubfid, null, dataIn, inLen, dataOut, outLen);
					}
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}
	
	/**
	 * Decrypt counterpart of SM2EncryptMethod, using the private-key id with the same method-name
	 * dispatch and -15 PIN retry.
	 */
	private int SM2DecryptMethod(int role, String pin, int containNo, int certType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, String method) {
		byte[] prifid = new byte[2];
		if(certType == 1) {
			certType = 2;//签名证书
		} else if(certType == 2) {
			certType = 5;//加密证书
		} else {
			return ErrorCode.PARAM_ERROR;
		}
		byte[] certId = Arithmetic.convertToFid(containNo, certType);
		prifid[0] = 0x00;
		prifid[1] = (byte) (certId[1] + 0x02);//私钥文件ID为证书文件ID加2
		int ret = 0;
		
		try {
			LockDev();
			
			SelectFilePri(priFid);
			
			if(method.equals("SM2Decrypt")) {
				ret = SM2DecryptPri(prifid, dataIn, inLen, dataOut, outLen);
			} else if(method.equals("SM2DecryptGM")) {
				ret = SM2DecryptGMPri(prifid, dataIn, inLen, dataOut, outLen);
			}
			
			if(ret == -15) {//尝试使用PIN码，如果成功则再尝试解密
				ret = VerifyPINPri(role, pin.getBytes(), pin.length());
				if(ret == 0) {
					if(method.equals("SM2Decrypt")) {
						ret = SM2DecryptPri(prifid, dataIn, inLen, dataOut, outLen);
					} else if(method.equals("SM2DecryptGM")) {
						ret = SM2DecryptGMPri(prifid, dataIn, inLen, dataOut, outLen);
					}
				}
			}
		} finally {
			UnlockDev();
		}
		
		return ret;
	}
}
