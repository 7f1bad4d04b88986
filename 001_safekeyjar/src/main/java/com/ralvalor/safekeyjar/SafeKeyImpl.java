/*
 * Exposes a security card reached through a native IJniApi object as the ISafeKey operations,
 * using one lazily created shared instance and one native device handle. On construction it reads
 * a saved medium type from SharedPreferences and opens the device. When no type was saved, it
 * reads the card's type and stores it so later starts enumerate that type. Most card operations
 * follow one pattern: LockDev, select the root file in priFid, call a private "Pri" helper, and on
 * result -15 verify the PIN and retry once, with UnlockDev in a finally block. Each Pri helper
 * repeats its native call once when isDevOffline sees an offline error and manages to reopen the
 * device. Higher-level methods map container numbers and certificate types to two-byte file IDs
 * and add padding around RSA blocks and SM4 data.
 */
package com.ralvalor.safekeyjar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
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

public class SafeKeyImpl implements ISafeKey
{
	/**
	 * The shared instance. It is volatile so the double-checked creation in makeSafeKey publishes
	 * a fully constructed object.
	 */
	private static volatile SafeKeyImpl instance = null;
	/**
	 * The application context when one exists, otherwise the context passed in. fetchConfig,
	 * writeConfig and openDev use it for SharedPreferences, the package name and external storage.
	 */
	private Context mContext = null;
	/**
	 * The two-byte ID selected before every locked operation. Several methods have a parameter or
	 * local also named priFid, and they write this.priFid where the root file is meant.
	 */
	private final byte	priFid[] = {0x3f, 0x00};
	/**
	 * The native handle passed to every jniApi call. setHandle replaces it only after a successful
	 * open, and isDevOffline treats a zero handle after reopening as failure.
	 */
	private long mHandle;
	/**
	 * The number of LockDev calls not yet matched by UnlockDev, kept at zero or above by
	 * handleLockDevCount. isDevOffline drains it before reopening the device.
	 */
	private int lockDevCount = 0;
	private IJniApi jniApi = null;
	/**
	 * Moves from FLAG_init_not to FLAG_init_done once, under the class lock, whether or not the
	 * device opened.
	 */
	private int initFlag = FLAG_init_not;
	/**
	 * The type passed to EnumDev. It is 0 unless the saved config holds 512, 531 or 535, or init
	 * learned the type from the card.
	 */
	private int devType = 0;//安全介质类型
	/**
	 * From this SDK level up, openDev falls back to opening the device by package name when
	 * enumeration fails.
	 */
	private static final int ANDROID_4_4_2 = 19;

	/**
	 * Runs inside makeSafeKey's synchronized block, so the device opens during the first
	 * makeSafeKey call. init takes the same class lock again, which Java allows because the lock
	 * is reentrant.
	 */
	private SafeKeyImpl(Context context,IJniApi jniApi) 
	{
		mContext = context.getApplicationContext();
		if (mContext == null) {
			mContext = context;
		}
		this.jniApi = jniApi;
		init(context);
	}
	
	/**
	 * Returns the one instance, building it and opening the device on the first call.
	 */
	public static SafeKeyImpl makeSafeKey(Context context,IJniApi jniApi)
	{
		// This is double-checked creation. After the first call, later context and jniApi
		// arguments are ignored.
		if (instance == null) {
			synchronized(SafeKeyImpl.class) {
				if (instance == null) {
					instance = new SafeKeyImpl(context,jniApi);
				}
			}
		}
		
		return instance;
	}

	@Override
	public int init(Context context)
	{
		// A second call returns 0 without touching the device, even when the first open failed.
		// After that, only the reopen inside isDevOffline can obtain a handle.
		int ret = 0;
		// The flag is tested outside and again inside the lock, so two threads arriving together
		// do not both read the config and open the device.
		if (initFlag == FLAG_init_not)	{//只初始化一次
			synchronized (SafeKeyImpl.class) {
				if (initFlag == FLAG_init_not) {
					//读取配置文件，获取当前安全介质的类型
					fetchConfig();
					//根据安全介质的类型打开设备
					ret = openDev();
					// The card is queried only when the open worked and no type was saved. Its
					// cardtype becomes devType and is persisted, with unknown types stored as 0.
					if (ret == 0 && devType == 0) {
						XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
						GetDevInfo(devInfo);
						devType = devInfo.cardtype;
						//把安全介质的类型写入配置文件
						writeConfig(devInfo.cardtype);
					}
					initFlag = FLAG_init_done;
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public String getVersion()
	{
		String result = null;
		int ret = 0;
		// The native layer fills up to 20 bytes and reports the used length in ver_len[0]. That
		// many bytes are decoded with the platform charset. Any nonzero code yields null.
		byte[] version = new byte[20];
		int ver_len[] = new int[2];
		ret = GetVersion(version, ver_len);
		if (ret == 0)
		{
			result = new String(version, 0, ver_len[0]);
		}
		
		return result;
	}
	
	@Override
	public int detectSafeCard()
	{
		// Only the return code reaches the caller, so 0 means device information could be read.
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO ();
		int result = GetDevInfo(devInfo);

		return result;
	}

	/**
	 * 获取安全介质logicalPath
	 */
	@Override
	public String getSafeCardPath()
	{
		// The empty string is returned when device info fails, when the native mount-path call
		// fails, or for any card type other than 512 and 531.
		String cardPath = "";
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		int ret = GetDevInfo(devInfo);
		if(ret != 0)
		{
			return cardPath;
		}
		// Type 512 asks the native layer for a mount path, decoded at the length it returns. Type
		// 531 uses a fixed block device path.
		switch (devInfo.cardtype) {
			case 512:
				byte[] mountPath = new byte[128];
				int[] pathLen = new int[2];
				ret = GetTFMountPath(mountPath, pathLen);
				if (ret == 0) {
					cardPath = new String(mountPath, 0, pathLen[0]);
				}
				break;
			case 531:
				cardPath = "/dev/block/mmcblk1p1";
				break;
			default:
				break;
		}
		return cardPath;
	}
	
	@Override
	@Deprecated
	public int selectApp(byte[] appid)
	{
		// Selects the file directly, without LockDev.
		return SelectFile(appid);
	}
	
	@Override
	public int makeTFCosCmd(byte[] cosCmd)
	{
		// The response goes into a local 258-byte buffer that is then dropped, so the caller sees
		// only the status code.
		byte[] dataOut = new byte[258];
		int[]  outLen = new int[1];
		int ret = 0;
		ret = Transmit(cosCmd, cosCmd.length, dataOut, outLen);
		
		return ret;
	}
	
	@Override
	@Deprecated
	public int aeskey(byte[] pDataIn, int inlen, byte[] pDataOut, byte[] key, int mode, byte[] iv)
	{
		int ret = 0;
		// The key length comes from the array, while the data length comes from inlen.
		ret = AESKEY(key, key.length, pDataIn, inlen, mode, pDataOut, iv);
		
		return ret;
	}
	
	/**
	 * 获取安全因子 
	 * @param factor   输出安全因子
	 * @return         ret == 0: 成功
	 *                 ret != 0: 失败
	 */
	@Override
	public int genFactor(byte[] factor)
	{
		int ret = 0;
		// A null array or one shorter than 16 bytes cannot hold the factor.
		if ((null == factor) || (factor.length < 16))
		{
			return ErrorCode.OUT_PARAM_LEN_ERROR;
		}

		//加密软件生成的随机数
		byte fisrt[] = Arithmetic.genrateRandomByteArray(8);
		
		//安全卡生成的随机数
		byte second[] = new byte[8];

		ret = GenRandom(8, second);
		if (0 == ret)
		{
			int i = 0;
			for(i = 0; i < 8; i++)
			{
				factor[i] = fisrt[i];
			}
			for (; i < 16; i++)
			{
				factor[i] = second[i - 8];
			}
		}

		return ret;
	}
	
	/**
	 * 从安全卡中读取指定类型的证书列表
	 * @param conType       证书类型:0-签名证书,1-加密证书,以下接口有证书的相同参数含义，不再注释
	 * @param certNum       导出的证书个数
	 * @param certFidList   导出的容器ID列表
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
    public int getCertInfo(byte conType, int[] certNum, byte[] certFidList)
    {
		int ret = 0;
		// File 00 03 is read as ten 5-byte container records. Bytes 0 and 1 of a record hold the
		// container ID and byte 4 holds flag bits.
		byte fid[] = {0, 3};
		byte containerInfo[] = new byte[50];
		int i = 0;
		int flag = 0;
		int certnum = 0;
		
		ret = ReadFile(fid, 0, 50, containerInfo);
		if (0 != ret)
		{
			return ret;
		}
		
		// A record starting 00 00 is skipped, and one starting FF FF ends the scan. Bit 0 of byte
		// 4 selects a record for conType 0 and bit 3 for conType 1. For example, byte 4 = 0x09
		// matches both types. Each match appends two bytes, so certFidList needs room for up to
		// 20. Any other conType matches nothing and gives a count of 0.
		for (i = 0; i < 50; i += 5)
		{
			if ((containerInfo[i] == 0x00) && (containerInfo[i+1] == 0x00))
			{
				continue;
			}
			
			if ((containerInfo[i] == (byte)0xFF) && (containerInfo[i+1] == (byte)0xFF))
			{
				break;
			}

			if (conType == 0)
			{
				flag = containerInfo[i+4] & 0x01;

				if (flag == 0x01)
				{
					// The container ID lands at offset certnum * 2, so the first match fills bytes
					// 0-1 and the second bytes 2-3.
					certFidList[certnum * 2] = containerInfo[i];
					certFidList[certnum * 2 + 1] = containerInfo[i+1];
					try {
						System.arraycopy(certFidList, certnum, containerInfo, i, 2);
						System.arraycopy(containerInfo, i, certFidList, certnum, 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					certnum += 1;
				}
			}
			else if (conType == 1)
			{
				flag = (containerInfo[i+4] >> 3) & 0x01;
				if (flag == 0x01)
				{
					try {
						System.arraycopy(containerInfo, i, certFidList, certnum * 2, 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					certnum += 1;
				}
			}
		}
		
		// certNum[0] receives the number of matches, which the file read can make zero.
		certNum[0] = certnum;
		
		return ret;
    }
	
	@Override
	public int getPriKeyId(byte conType, byte[] containerId, byte[] priKeyId)
	{
		// The private key ID is the container's low byte plus 3 for conType 0, or plus 6 for any
		// other value, with a zero high byte. For example, container 00 10 gives 00 13 or 00 16.
		// The byte addition wraps past 0xFF.
		if (0 == conType)
		{
			priKeyId[0] = 0x00;
			priKeyId[1] = (byte) (containerId[1] + 3);
		}
		else
		{
			priKeyId[0] = 0x00;
			priKeyId[1] = (byte) (containerId[1] + 6);
		}
	
		return 0;
	}
	
	/**
	 * 在安全卡中创建文件
	 * @param pin           卡中验证pin码
	 * @param type          pin码角色
	 * @param xdjaFile      指定需要创建文件的属性
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
    public int createFile(String pin, int type, XDJA_FILE xdjaFile)
	{
		// The result of LockDev decides whether to continue. The root file is selected in between,
		// and its result is not checked.
		int ret = 0;
		try {
			ret = LockDev();
			SelectFilePri(priFid);
			if (0 != ret)
			{
				return ret;
			}

			ret = CreateFilePri(xdjaFile);
			// -15 is the one result that triggers PIN verification. A failed verification is
			// returned as is, and a successful one leads to exactly one more create.
			if (-15 == ret)
			{
				//验证PIN
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if(ret != 0)
				{
					return ret;
				}

				ret = CreateFilePri(xdjaFile);
			}
			
			return ret;
		} finally {
			UnlockDev();
		}

	}
	
	/**
	 * 在安全卡中生成RSA密钥对
	 * @param pin           卡中验证pin码
	 * @param type          pin码角色
	 * @param pubKeyId      生成公钥的文件ID
	 * @param priKeyId      生成私钥的文件ID
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
    public int genRSAKey(String pin, int type, byte[] pubKeyId, byte[] priKeyId)
	{
		int ret = 0;
		try {
			ret = LockDev();
			SelectFilePri(priFid);
			if (0 != ret)
			{
				return ret;
			}

			// The size is fixed at 1024 bits. The returned key structures are local and dropped,
			// so the key pair remains only in the card files named by pubKeyId and priKeyId.
			int bits = 1024;
			XDJA_RSA_PUBKEY pubkey = new XDJA_RSA_PUBKEY();
			XDJA_RSA_PRIKEY prikey = new XDJA_RSA_PRIKEY();

			ret = GenRSAKeyPairPri(bits, pubKeyId, priKeyId, pubkey, prikey);
			if (-15 == ret)
			{
				//验证PIN
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if (ret != 0)
				{
					return ret;
				}

				ret = GenRSAKeyPairPri(bits, pubKeyId, priKeyId, pubkey, prikey);
			}

			return ret;
		} finally {
			UnlockDev();
		}
	}

	/**
	 * 在安全卡中执行密钥计算
	 * @param pin           卡中验证pin码
	 * @param type          pin码角色
	 * @param factor        加密因子
	 * @param key           计算得到的密钥
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
    public int calculateKey(String pin, int type, byte[] factor, byte[] key)
	{
		int ret = 0;
		byte random1[] = new byte[16];
		byte random2[]  = new byte[16];
		byte[] sha1Result = null;
		int i = 0;
		if (null == key)
		{
			return ErrorCode.OUT_PARAM_LEN_ERROR;
		}

		byte[] hash = new byte[32];
		byte[] IV = new byte[16];

		//交换两个因子的顺序
		System.arraycopy(factor, 8, random1, 0, 8);
		System.arraycopy(factor, 0, random1, 8, 8);

		for(i = 0; i < 16; i++)
		{
			random2[i] = (byte)(factor[i] ^ random1[i]);
			IV[i] = (byte)(i+1);
		}
			
		// The 32-byte input is the 20-byte SHA-1 of random2 followed by twelve 0x06 bytes left
		// over from this fill.
		Arrays.fill(hash, (byte)(0x06));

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
			if (0 != ret)
			{
				return ret;
			}

			// The card runs SM1 with session key 7 and flag 1 (encrypt, per the SM1 javadoc below)
			// over the hash with key.length as its length, writing into key. That makes the result
			// a function of factor alone.
			ret = SM1Pri(hash, key.length, 1, key, (byte) 0x7, IV);
			if (-15 == ret)
			{
				//验证PIN
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if (ret != 0)
				{
					return ret;
				}

				ret = SM1Pri(hash, key.length, 1, key, (byte) 0x7, IV);
			}

			return ret;
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * 安全卡验证pin码
	 * @param pinCode       pin码
	 * @param pinKeyRole    pin码角色
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public int safeCardVerify(String pinCode, int pinKeyRole)
	{
		int ret = 0;

		// VerifyPIN takes the device lock itself. The PIN is encoded with the platform default
		// charset, while its length is the String's char count.
		ret = VerifyPIN(pinKeyRole, pinCode.getBytes(), pinCode.length());

		return ret;
	}
	
	/**
	 * 修改安全卡中的pin码
	 * @param oldPin        原pin码
	 * @param newPin        新pin码
	 * @param pinKeyRole    pin码角色
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public int changeSafeCardPin(String oldPin, String newPin, int pinKeyRole)
	{
		// ChangePIN locks and selects the root file. There is no -15 retry here, so the card's
		// code is returned directly.
		return ChangePIN(pinKeyRole, oldPin.getBytes(), oldPin.length(), newPin.getBytes(), newPin.length());
	}

	/**
	 * 获取安全卡序列号
	 * @return              ret == 0: 成功,返回对象： StringResult类型,可获取序列号
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public StringResult getSafeCardID()
	{
		int ret = 0;

		XDJA_DEVINFO  devInfo = new XDJA_DEVINFO();
		String cardID ="";

		ret = GetDevInfo(devInfo);
		if (0 == ret) {
			// The first 32 bytes of cardid are decoded as text. On failure the result carries the
			// code and an empty string.
			cardID = new String(devInfo.cardid, 0, 32);
		}

		StringResult stringResult = new StringResult(ret, cardID);

		return stringResult;
	}

	/**
	 * 获取安全卡十六进制序列号
	 * @return              ret == 0: 成功,返回对象： ByteArrayResult类型,可获取16进制序列号
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public ByteArrayResult getCardID()
	{
		int ret = 0;
		XDJA_DEVINFO  devInfo = new XDJA_DEVINFO();
		ret = GetDevInfo(devInfo);
		byte[] cardID = new byte[32];
		// The 32 bytes are copied whatever GetDevInfo returned, so on failure the array holds the
		// untouched contents of the new XDJA_DEVINFO.
		System.arraycopy(devInfo.cardid, 0, cardID, 0, 32);
		ByteArrayResult byteArrayResult = new ByteArrayResult(ret, cardID);

		return byteArrayResult;
	}
	
	@Override
	public int getCertId(byte conType, byte[] containerId, byte[] certFid)
	{
	
		if (0 == conType)
		{
			certFid[0] = 0x00;
			// The certificate ID is the container's low byte plus 1 for conType 0, or plus 4
			// otherwise, matching the +2/+5 public key and +3/+6 private key offsets.
			certFid[1] = (byte) (containerId[1] + 1);
		}
		else
		{
			certFid[0] = 0x00;
			certFid[1] = (byte) (containerId[1] + 4);
		}
		

		return 0;
	}
	
	@Override
	public int getPubKeyId(byte conType, byte[] containerId, byte[] pukKeyId)
	{
		if (0 == conType)
		{
			pukKeyId[0] = 0x00;
			pukKeyId[1] = (byte) (containerId[1] + 2);
		}
		else
		{
			pukKeyId[0] = 0x00;
			pukKeyId[1] = (byte) (containerId[1] + 5);
		}

		return 0;
	}
	
	/**
	 * 获取安全卡中证书的机构
	 * @param certFid       证书文件ID
	 * @return              ret == 0: 成功，返回对象： StringResult中可获取证书机构名
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public StringResult getCertOrg(byte[] certFid)
	{
		StringResult stringResult = null;
		int ret = 0;
		// The certificate must fit in 2048 bytes, and only the first certLen[0] bytes are parsed.
		byte certContent[] = new byte[2048];
		int[] certLen = new int[2];

		ret = getSafeCardCert(certFid, certContent, certLen);
		if (0 != ret)
		{
			stringResult = new StringResult(ret, "");

			return stringResult;
		}

		X509Certificate x509Cert = Arithmetic.getX509Certificate(certContent, certLen[0]);
		if (null != x509Cert)
		{
			X500Principal x500 = x509Cert.getIssuerX500Principal();
			String orgName = x500.getName();
			// This takes the issuer's O= value up to the next comma, or to the end of the name
			// when O= is the last RDN. Without an O=, the organisation is empty.
			int start = orgName.indexOf("O=") + 2;
			int end = orgName.indexOf(",", start);
			if (-1 == end)
			{
				end = orgName.length();
			}
			// indexOf returns -1 when there is no "O=", which makes start 1. Forcing end to 1 then
			// yields an empty substring. For example, "CN=a,O=Org,C=CN" gives start 7 and end 10,
			// so the result is "Org".
			if (1 == start)
			{
				end = start;
			}
			String org = orgName.substring(start, end);
			
			// The organisation is written back over the buffer as platform-charset bytes and
			// decoded again, so the returned string is a round trip of org.
			System.arraycopy(org.getBytes(), 0, certContent, 0, org.getBytes().length);
			certLen[0] = org.getBytes().length;				
			String certOrgName = new String(certContent, 0, certLen[0]);
			
			stringResult = new StringResult(ret, certOrgName);
		}
		else
		{
			// A certificate that Arithmetic cannot parse yields GET_CERT_ORG_ERROR, even though
			// the read itself worked.
			stringResult = new StringResult(ErrorCode.GET_CERT_ORG_ERROR, "");

			return stringResult;
		}

		return stringResult;
	}

	/**
	 * 获取安全卡中证书信息
	 * @param containNo     容器序列号
	 * @param certType      导出的证书类型：1-加密证书；2-签名证书
	 * @return              ret == 0: 成功,返回对象： StringResult类型,可获取的证书
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public StringResult getSafeCardCertification(int containNo, int certType)
	{
		int ret = 0;

		// Type 1 becomes index 2 and type 2 becomes index 5 for Arithmetic.convertToFid. Any other
		// value returns PARAM_ERROR without touching the card.
		if(certType == 1)
		{
			certType = 2;
		}
		else if(certType == 2)
		{
			certType = 5;
		}
		else
		{
			return new StringResult(ErrorCode.PARAM_ERROR, "");
		}

		byte[] fid = Arithmetic.convertToFid(containNo, certType);

		StringResult stringResult = null;
		byte certContent[] = new byte[2048];
		int[] certLen = new int[2];

		ret = getSafeCardCert(fid, certContent, certLen);

		if (0 != ret)
		{
			stringResult = new StringResult(ret, "");

			return stringResult;
		}

		String stringCertContent = "";	

		// Only the certLen[0] bytes actually read are Base64-encoded.
		stringCertContent = Base64.encodeBytes(certContent, 0, certLen[0], 8);
		stringResult = new StringResult(ret, stringCertContent);
		
		return stringResult;
	}


	/**
	 * 获取安全卡中证书信息
	 * @param certFid       证书文件ID
	 * @return              ret == 0: 成功,返回对象： ByteArrayResult类型,可获取的证书
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public ByteArrayResult getSafeCardBinaryCertification(byte[] certFid)
	{
		int ret = 0;
		ByteArrayResult byteArrayResult = null;
		// The buffer allows 4096 bytes and is trimmed to certLen[0]. A read failure returns the
		// code with null data.
		byte certContent[] = new byte[4096];
		int[] certLen = new int[2];

		ret = getSafeCardCert(certFid, certContent, certLen);
		if (0 != ret)
		{
			byteArrayResult = new ByteArrayResult(ret, null);
			return byteArrayResult;
		}
		byte[] byteCertContent = new byte[certLen[0]];

		System.arraycopy(certContent, 0, byteCertContent, 0, certLen[0]);
		byteArrayResult = new ByteArrayResult(ret, byteCertContent);

		return byteArrayResult;
	}

	/**
	 * 获取安全卡中证书信息
	 * @param containNo     容器序列号
	 * @param certType      导出的证书类型：1-加密证书；2-签名证书
	 * @return              ret == 0: 成功,返回对象： ByteArrayResult类型,可获取的证书
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public ByteArrayResult getSafeCardBinaryCertification(int containNo, int certType)
	{
		if(certType == 1)
		{
			certType = 2;
		}
		else if(certType == 2)
		{
			certType = 5;
		}
		else
		{
			// An invalid type returns an empty array, whereas a read failure in the other overload
			// returns null.
			return new ByteArrayResult(ErrorCode.PARAM_ERROR, "".getBytes());
		}
		byte[] fid = Arithmetic.convertToFid(containNo, certType);

		return getSafeCardBinaryCertification(fid);
	}

	/**
	 * 获取安全卡中证书SN
	 * @param containNo     容器序列号
	 * @param certType      导出的证书类型：1-加密证书；2-签名证书
	 * @return              ret == 0: 成功：返回对象： StringResult中可获取证书SN
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public StringResult getSafeCardSn(int containNo, int certType)
	{
		int ret = 0;

		if(certType == 1)
		{
			certType = 2;
		}
		else if(certType == 2)
		{
			certType = 5;
		}
		else
		{
			return new StringResult(ErrorCode.PARAM_ERROR, "");
		}

		byte[] fid = Arithmetic.convertToFid(containNo, certType);

		StringResult stringResult = null;
		byte certContent[] = new byte[2048];
		int[] certLen = new int[2];

		ret = getSafeCardCert(fid, certContent, certLen);
		if (0 != ret)
		{
			stringResult = new StringResult(ret, "");

			return stringResult;
		}

		X509Certificate x509Cert = Arithmetic.getX509Certificate(certContent, certLen[0]);
		if (null != x509Cert)
		{
			// BigInteger.toByteArray gives big-endian two's complement, so a serial with its top
			// bit set gains a leading zero byte. For example, 0x80 becomes 00 80 and then "0080".
			byte[] sn = x509Cert.getSerialNumber().toByteArray();
			System.arraycopy(sn, 0, certContent, 0, sn.length);
			certLen[0] = sn.length;				
			String stringCertSn = "";

			for (int i = 0; i < certLen[0]; i++)
			{
				// Each byte becomes two lowercase hex digits. A negative byte formats as its
				// unsigned value, for example 0x80 gives "80".
				stringCertSn += String.format("%02x", certContent[i]);
			}
			stringResult = new StringResult(ret, stringCertSn);
		}
		else
		{
			stringResult = new StringResult(ErrorCode.GET_SAFE_CARD_SN_ERROR, "");

			return stringResult;
		}

		return stringResult;
	}

	private int getSafeCardCert(byte certFid[], byte certContent[], int[] certLen)
	{
		int ret = 0;
	
		// ReadCert takes the device lock and selects the root file before reading.
		ret = ReadCert(certFid, certContent, certLen);
		
		return ret;
	}
	
	/**
	 * 生成业务密钥
	 * @param pin       安全卡pin码
	 * @param type      验证pin码角色
	 * @return          ret == 0: 成功,返回对象： ByteArrayResult类型,可获取业务密钥
	 *                  ret != 0: 失败， 返回错误码
	 */

	@Override
	public ByteArrayResult genBusinessKey(String pin, int type)
	{
		int ret = 0;
		ByteArrayResult byteArrayResult = null;
		byte[] businessKey = new byte[16];
		// The card ID is copied to the start of a 33-byte zeroed buffer. Its MD5 gives the 16-byte
		// input key, so the business key depends only on the card ID and the card's session key 7.
		byte[] idEntropy = new byte[33];
		byte[] key = new byte[16];

		try {
			ret = LockDev();
	
			SelectFilePri(priFid);
			if (0 != ret)
			{
				byteArrayResult = new ByteArrayResult(ret, null);
				return byteArrayResult;
			}
			XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
			ret = GetDevInfoPri(devInfo);
			if (0 != ret)
			{
				byteArrayResult = new ByteArrayResult(ret, null);
				return byteArrayResult;
			}

			System.arraycopy(devInfo.cardid, 0, idEntropy, 0, devInfo.cardid.length);
			
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
				key = md.digest(idEntropy);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				byteArrayResult = new ByteArrayResult(ErrorCode.GEN_BUSINESS_KEY_ERROR, null);
				return byteArrayResult;
			}

			// businessKey is returned with whatever ret the last SM1 call produced, including
			// failures.
			ret = SM1Pri(key, key.length, 1, businessKey, (byte) 0x07, null);
			if (-15 == ret)
			{
				//验证PIN
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if (ret != 0)
				{
					byteArrayResult = new ByteArrayResult(ret, null);
					return byteArrayResult;
				}

				ret = SM1Pri(key, key.length, 1, businessKey, (byte) 0x07, null);
			}
		} finally {
			UnlockDev();
		}
	
		// This is reached only after the finally block has unlocked the device.
		byteArrayResult = new ByteArrayResult(ret, businessKey);
		
		return byteArrayResult;
	}
	/**
	 * 明文加密
	 * @param plainText  明文
	 * @param key        业务密钥
	 * @param mode       业务类型，未使用
	 * @return           成功: 返回SM4加密后的密文
	 *                   失败: 返回null
	 */
	@Override
	public byte[] encryptData(byte[] plainText, byte[] key, int mode)
	{
		// The data is padded so that its length plus one is a multiple of 16, and every added
		// byte, including the extra one, equals padSize. For example, 20 bytes give 21 % 16 = 5
		// and padSize 11, so 32 bytes: the data then twelve 0x0B. For 15 bytes, padSize is 0 and
		// one 0x00 byte is added.
		int padSize = (plainText.length + 1) % 16;
		if (padSize > 0)
		{
			padSize = 16 - padSize;
		}
		byte[] dataIn = new byte[plainText.length + 1 + padSize];
		byte[] cipherText = new byte[(plainText.length + 1 + padSize)];
		Arrays.fill(dataIn, (byte)padSize);
		System.arraycopy(plainText, 0, dataIn, 0, plainText.length);
		
		// SM4 runs with cryto 1 and no IV through the native handle without LockDev. The mode
		// argument is not passed on.
		int ret = SM4KEY(key, dataIn, dataIn.length, 1, cipherText, null);

		if (ret != 0)
		{
			return null;
		}

		return cipherText;
	}
	
	/**
	 * 密文解密
	 * @param cipherText 已加密数据
	 * @param key        业务密钥
	 * @param mode       业务类型，未使用
	 * @return           成功: 返回解密后的明文
	 *                   失败: 返回null
	 */
	@Override
	public byte[] decryptData(byte[] cipherText, byte[] key, int mode)
	{
		byte plainText[] = new byte[cipherText.length];
		int nres = SM4KEY(key, cipherText, cipherText.length, 0, plainText, null);
		if (nres != 0)
		{
            return null;
		}
		
		//去补位
		int padSize =  plainText[plainText.length - 1];
		if ((padSize > 15) || (padSize < 0))
		{            
        	return null;
		}
		int len = plainText.length - 1 - padSize;
		byte[] realPlainText = new byte[len];
		System.arraycopy(plainText, 0, realPlainText, 0, len);

		return realPlainText;
	}

	/**
	 * 使用SM3算法进行hASH运算
	 * @param dataIn        输入数据
	 * @param dataOut       摘要
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	@Deprecated
    public int SM3Hash(byte[] dataIn, byte[] dataOut)
    {
		// The hash runs on the card without LockDev.
		return SM3(dataIn, dataIn.length, dataOut);
    }

	/**
	 * 读取安全卡中文件内容
	 * @param pin           卡中验证pin码
	 * @param type          pin码角色
	 * @param fid           文件ID
	 * @param pos           读取文件的起始位置
	 * @param size          预计读取文件内容字节数
	 * @param content       文件内容
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public int readFile(String pin,int type,byte[] fid,int pos,int size,byte[] content)
	{
		int ret = 0;
		try {
			ret = LockDev();
			SelectFilePri(priFid);
			if (0 != ret)
			{
				return ret;
			}
			// A -15 result leads to PIN verification and one more read. Any other code, including
			// the code from a failed verification, is returned as is.
			ret = ReadFilePri(fid, pos, size, content);
			if(-15 == ret)
			{
				//验证PIN
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if(ret != 0)
				{
					return ret;
				}
				ret = ReadFilePri(fid, pos, size, content);
			}
		
			return ret;			
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * 向文件写入内容
	 * @param pin           卡中验证pin码
	 * @param type          pin码角色
	 * @param fid           文件ID
	 * @param pos           文件的起始位置
	 * @param size          预计文件内容字节数
	 * @param content       需要文件内容
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
	public int writeFile(String pin,int type,byte[] fid,int pos,int size, byte[] content)
	{
		int ret = 0;
		try {
			ret = LockDev();
			SelectFilePri(priFid);
			if (0 != ret)
			{
				return ret;
			}
			// The write follows the same -15, verify, retry-once sequence as readFile.
			ret = WriteFilePri(fid, pos, size, content);
			if(-15 == ret)
			{
				//验证PIN
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if(ret != 0)
				{
					return ret;
				}
				ret = WriteFilePri(fid, pos, size, content);
			}
			return ret;
			
		} finally {
			UnlockDev();
		}
	}
	
	/**
	 * 在安全卡中执行SM1算法
	 * @param pin           卡中验证pin码
	 * @param type          pin码角色
	 * @param pDataIn       待处理数据
	 * @param flag          0-解密  1-加密
	 * @param pDataOut      待处理结果数据
	 * @param kNo           会话密钥索引号
	 * @param pIV           iv向量
	 * @return              ret == 0: 成功
	 *                      ret != 0: 失败， 返回错误码
	 */
	@Override
    public int SM1(String pin, int type, byte[] pDataIn, int flag, byte[] pDataOut, byte kNo, byte[] pIV)
    {
		int ret = 0;
		try {
			ret = LockDev();
			SelectFilePri(priFid);
			if (0 != ret)
			{
				return ret;
			}
			// The input length always comes from pDataIn.length. The -15 retry matches the other
			// PIN-guarded calls.
			ret = SM1Pri(pDataIn, pDataIn.length, flag, pDataOut, kNo, pIV);
			if(-15 == ret)
			{
				//验证PIN
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if(ret != 0)
				{
					return ret;
				}
				ret = SM1Pri(pDataIn, pDataIn.length, flag, pDataOut, kNo, pIV);
			}
			
			return ret;			
		} finally {
			UnlockDev();
		}
    }
	
	//计算翻译后的密钥.
	@Override
    public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo, int certtype)
	{
		byte[] pubkeyId = new byte[2];
		// Type 1 becomes index 3 and type 2 becomes index 6 for convertToFid. Any other value
		// returns PUB_KEY_CALCULATE_PARAM_ERROR.
		if(certtype == 1)
		{
			certtype = 3;
		}
		else if(certtype == 2)
		{
			certtype = 6;
		}
		else
		{
			return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
		}
		pubkeyId = Arithmetic.convertToFid(containNo, certtype);
		
		return PubKeyCalculate(pDataIn, pDataOut, outLen, pubkeyId);
	}

	//计算翻译后的密钥.
	/**
	 * 使用本地证书公钥进行数据加密
	 * @param pDataIn        输入数据--密文
	 * @param pDataOut       输出数据--密文
	 * @param outLen         输出数据长度--密文
	 * @param pubKeyId       证书公钥ID
	 * @return          ret == 0: 成功
	 *                  ret != 0: 失败， 返回错误码
	 */
	@Override
	public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] pubKeyId)
	{
        // This path assumes a 1024-bit key with 128-byte blocks. Shorter input gets a 00 02
        // header, nonzero random bytes and a 00 separator. For example, 20 input bytes give padLen
        // = 125 - 20 = 105, so 2 + 105 + 1 + 20 = 128. Input of 126 or 127 bytes leaves no room
        // for the header and separator, and returns -10008.
        byte[] dataIn = new byte[128];
        byte[] dataOut = new byte[128];
        int[] out_Len = new int[1];
        int ret = -1;
        int inlen = 0;
        int padLen = 0;
        inlen = pDataIn.length;
        
        if (inlen < 128)
        {
            padLen = 125-inlen;
            if (padLen < 0)
            {
                return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
            }
            dataIn[0] = 0x00;
            dataIn[1] = 0x02;
            SecureRandom padRandom = new SecureRandom();
            for (int i = 2; i < 2 + padLen; ++i)
            {
                // Each filler byte is 1..255 and never zero, so the first zero after byte 1 is the
                // separator.
                dataIn[i] = (byte)(1 + padRandom.nextInt(255));
            }
            dataIn[2 + padLen] = 0x00;
            System.arraycopy(pDataIn, 0, dataIn, 3 + padLen, inlen);

            // RSAPubKeyCalc takes the device lock and selects the root file itself.
            ret = RSAPubKeyCalc(pubKeyId, null, dataIn, 128,  dataOut, out_Len);
        }
        else
        {
            // Input of 128 bytes or more is passed unchanged at its own length.
            ret = RSAPubKeyCalc(pubKeyId, null, pDataIn, pDataIn.length, dataOut, out_Len);
        }
        
        if (0 == ret)
        {
        	boolean pkcs1padding = false;
        	// Output of exactly 128 bytes that begins 00 01 is unpadded up to the first zero from
        	// byte 2 on. For example, 00 01, 105 bytes of FF, then 00 at index 107 leaves the 20
        	// bytes from 108 to 127.
        	if (out_Len[0] == 128)
        	{
        		if (dataOut[0] == 0x00 && dataOut[1] == 0x01)
        		{
        			int i = 0;
        			for (i = 2; i < 128; ++i)
        			{
        				if (0x00 == dataOut[i])
        				{
        					pkcs1padding = true;
        					break;
        				}
        			}
        			// When no zero follows the header, pkcs1padding stays false and the whole
        			// block is copied out unchanged.
        			if (128 != i)
        			{
        				outLen[0] = out_Len[0] - (i + 1);//pkcs1去padding
        				System.arraycopy(dataOut, i + 1, pDataOut, 0, outLen[0]);
        			}
        		}
        	}
        	if (!pkcs1padding)
        	{
				outLen[0] = out_Len[0];
				System.arraycopy(dataOut, 0, pDataOut, 0, outLen[0]);
        	}
        }

        return ret;
	}

	/**
	 * 使用远程证书私钥进行数据解密
	 * @param pinCode       卡中验证pin码
	 * @param pinKeyRole    pin码角色
	 * @param pDataIn       输入数据--密文
	 * @param pDataOut      输出数据--密文
	 * @param outLen        输出数据长度--密文
	 * @param containNo     容器序列号
	 * @param certtype      导出的证书类型：1-加密证书；2-签名证书
	 * @return          ret == 0: 成功
	 *                  ret != 0: 失败， 返回错误码
	 */
	@Override
    public int PriKeyCalculate(String pinCode, int pinKeyRole, byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo, int certtype)
	{
		byte[] prikeyId = new byte[2];
		// Type 1 becomes index 4 and type 2 becomes index 7 for convertToFid. Any other value
		// returns PUB_KEY_CALCULATE_PARAM_ERROR.
		if(certtype == 1)
		{
			certtype = 4;
		}
		else if(certtype == 2)
		{
			certtype = 7;
		}
		else
		{
			return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
		}
		prikeyId = Arithmetic.convertToFid(containNo, certtype);
		return PriKeyCalculate(pinCode, pinKeyRole, pDataIn, pDataOut, outLen, prikeyId);

	}
	
	/**
	 * 使用远程证书私钥进行数据解密
	 * @param pin           卡中验证pin码
	 * @param type          pin码角色
	 * @param pDataIn       输入数据--密文
	 * @param pDataOut      输出数据--密文
	 * @param outLen        输出数据长度--密文
	 * @param priKeyId      证书私钥ID
	 * @return          ret == 0: 成功
	 *                  ret != 0: 失败， 返回错误码
	 */
	@Override
	public int PriKeyCalculate(String pin, int type, byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] priKeyId)
	{
		boolean pinVerify = false;
        int ret = -1;
        int padLen = 0;
        int inlen = 0;
        byte[] dataIn = new byte[128];
        byte[] dataOut = new byte[128];
        int[] out_Len = new int[1];
        try {
			ret = LockDev();
			
			SelectFilePri(priFid);
			if (0 != ret)
			{
				return ret;
			}
			
			// 首次计算失败时验证一次PIN后重试
			do {
	            inlen = pDataIn.length;
	            
	            // Shorter input gets a 128-byte block of 00 01, padLen bytes of FF, 00, then the
	            // data. For example, 36 bytes give padLen 89, so 2 + 89 + 1 + 36 = 128. 126 or 127
	            // bytes give a negative padLen and return an error.
	            if (inlen < 128)
	            {
	                padLen = 125-inlen;
	                if (padLen < 0)
	                {
	                    return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
	                }
	                dataIn[0] = 0x00;
	                dataIn[1] = 0x01;
	                for (int i = 2; i < 2 + padLen; ++i)
	                {
	                    dataIn[i] = (byte)0xFF;
	                }
	                dataIn[2 + padLen] = 0x00;
	                System.arraycopy(pDataIn, 0, dataIn, 3 + padLen, inlen);

	                ret = RSAPriKeyCalcPri(priKeyId, dataIn, dataIn.length, dataOut, out_Len);
	            }
	            else
	            {
	                ret =  RSAPriKeyCalcPri(priKeyId, pDataIn, pDataIn.length, dataOut, out_Len);
	            }
	            // Any nonzero result, not only -15, leads to one PIN verification. If it succeeds
	            // the loop runs again, and that second result is final because pinVerify is set.
	            // If verification fails, the loop exits with that code.
	            if ((ret == 0) || pinVerify)
	            {
	                break;
	            }
	            pinVerify = true;
	            ret = VerifyPINPri(type, pin.getBytes(), pin.length());
        	} while (ret == 0);
            
            if (ret == 0)
            {	
                boolean pkcs1padding = false;
                // Output of exactly 128 bytes that begins 00 02 is unpadded up to the first zero
                // from byte 2 on. Any other output is copied whole.
                if (out_Len[0] == 128)//padding的数据必须为128byte
                {
                    if (dataOut[0] == 0x00 && dataOut[1] == 0x02)
                    {
                        int i = 0;
                        // The loop stops at the first zero or at 128. For example, a zero at index
                        // 100 leaves 128 - 101 = 27 bytes.
                        for (i = 2; (i < 128) && (0x00 != dataOut[i]); ++i);
                        if (128 != i)
                        {
                            pkcs1padding = true;
                            outLen[0] = out_Len[0] - (i + 1);//pkcs1去padding
                            System.arraycopy(dataOut, i + 1, pDataOut, 0, outLen[0]);
                        }
                    }
                }
                if (!pkcs1padding)
                {
                    outLen[0] = out_Len[0];
                    System.arraycopy(dataOut, 0, pDataOut, 0, outLen[0]);
                }
            }			
		} finally {
			UnlockDev();
		}
        return ret;
	}
	
	@Override
	public void freeResource()
	{
	}
	
	@Override
	public int CloseDev()
	{
		// Closes the current handle but leaves mHandle unchanged.
		return jniApi.CloseDev(mHandle);
	}

	@Override
	public int GetVersion(byte[] verion, int[] ver_len) {
		return jniApi.GetVersion(verion, ver_len);
	}

	public int EnumDev(int devtype, int[] devnum) {
		return jniApi.EnumDev(devtype, devnum);
	}

	public int OpenDev(int devindex, long[] hHandle) {
		return jniApi.OpenDev(devindex, hHandle);
	}

	public int OpenDevByNameEx(byte[] devname, long[] hHandle) {
		return jniApi.OpenDevByNameEx(devname, hHandle);
	}

	public int CloseDev(long hHandle) {
		return jniApi.CloseDev(hHandle);
	}

	@Override
	public int LockDev() {
		// The counter is raised even when the native lock fails, so each LockDev must be matched
		// by UnlockDev. The methods here do that in finally blocks.
		int ret = jniApi.LockDev(mHandle);
		handleLockDevCount(1);
		return ret;
	}

	@Override
	public int UnlockDev() {
		// The counter is lowered whatever the native result is, and handleLockDevCount keeps it
		// from going below zero.
		int ret = jniApi.UnlockDev(mHandle);
		handleLockDevCount(-1);
		return ret;
	}

	@Override
	public int Transmit(byte[] bSendCmd, int iSendCmdLen, byte[] bRecvData,
			int[] iRecvLen) {
		return jniApi.Transmit(mHandle, bSendCmd, iSendCmdLen, bRecvData, iRecvLen);
	}

	@Override
	public int GetDevInfo(XDJA_DEVINFO pDevInfo) {
		return GetDevInfoPri(pDevInfo);
	}

	private int GetDevInfoPri(XDJA_DEVINFO pDevInfo) {
		// A null argument is replaced by a local object, so such a caller learns only the return
		// code.
		if (null == pDevInfo) {
			pDevInfo = new XDJA_DEVINFO();
		}
		int ret = jniApi.GetDevInfo(mHandle, pDevInfo);
		// If the first call returns an offline code and isDevOffline reopens the device, the call
		// is made once more. That call reads mHandle again and so uses the new handle. Otherwise
		// the first code stands.
		if (isDevOffline(ret)) {
			ret = jniApi.GetDevInfo(mHandle, pDevInfo);
		}

		return ret;
	}

	@Override
	public int ActivateCard(byte[] activatecard, int activecard_len) {
		return ActivateCardPri(activatecard, activecard_len);
	}
	private int ActivateCardPri(byte[] activatecard, int activecard_len) {
		int ret = jniApi.ActivateCard(mHandle, activatecard, activecard_len);

		return ret;
	}

	/**
	 * 使用激活服务URL激活安全卡
	 * @param URL   激活服务地址
	 * @return ret == 0: 成功
	 *         ret != 0: 失败，暂无返回码说明
	 */
	@Override
	public int ActivateCardByURL(String URL) {
		try {
			// The LockDev and select results are ignored, and only the activation code is
			// returned.
			LockDev();
			SelectFilePri(priFid);
			return ActivateCardByURLPri(URL);
		} finally {
			UnlockDev();
		}
	}

	private int ActivateCardByURLPri(String URL) {
		// The URL is reduced to an address by UrlToIpUtils. An empty result returns
		// ACTIVATE_URL_ERROR without a native call.
		String realIp = UrlToIpUtils.getIpUrlFromRealmInUrl(URL);
		if (TextUtils.isEmpty(realIp)) {
			Log.d("ActivateCardByURLPri", "realIp null");
			return ErrorCode.ACTIVATE_URL_ERROR;
		}
		int ret = jniApi.ActivateCardByURL(mHandle, realIp);
		return ret;
	}

	@Override
	public int GetActivateState() {
		return GetActivateStatePri();
	}

	private int GetActivateStatePri() {
		// The activation state is read without LockDev.
		int ret = jniApi.GetActivateState(mHandle);
		if (isDevOffline(ret)) {
			ret = jniApi.GetActivateState(mHandle);
		}
		return ret;
	}

	@Override
	public int ChangePIN(int pinroll, byte[] oldpin, int o_len, byte[] newpin,
			int n_len) {
		try {
			// This and the other locking wrappers below ignore the results of LockDev and the root
			// selection and return only the helper's code.
			LockDev();
			SelectFilePri(priFid);
			return ChangePINPri(pinroll, oldpin, o_len, newpin, n_len);
		} finally {
			UnlockDev();
		}
	}

	private int ChangePINPri(int pinroll, byte[] oldpin, int o_len,
			byte[] newpin, int n_len) {
		int ret = jniApi.ChangePIN(mHandle, pinroll, oldpin, o_len, newpin, n_len);
		if (isDevOffline(ret)) {
			ret = jniApi.ChangePIN(mHandle, pinroll, oldpin, o_len, newpin, n_len);
		}
		return ret;
	}

	@Override
	public int GetPinTryCount(int keyNo) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return GetPinTryCountPri(keyNo);
		} finally {
			UnlockDev();
		}
	}

	private int GetPinTryCountPri(int keyNo) {
		int ret = jniApi.GetPinTryCount(mHandle, keyNo);
		if (isDevOffline(ret)) {
			ret = jniApi.GetPinTryCount(mHandle, keyNo);
		}
		return ret;
	}

	@Override
	public int VerifyPIN(int keyNo, byte[] pin, int pinLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return VerifyPINPri(keyNo, pin, pinLen);
		} finally {
			UnlockDev();
		}
	}

	/**
	 * This helper does not lock, so it can be called inside sequences that already hold the device
	 * lock.
	 */
	private int VerifyPINPri(int keyNo, byte[] pin, int pinLen) {
		int ret = jniApi.VerifyPIN(mHandle, keyNo, pin, pinLen);
		if (isDevOffline(ret)) {
			ret = jniApi.VerifyPIN(mHandle, keyNo, pin, pinLen);
		}
		return ret;
	}

	@Override
	public int ReloadPIN(int keyNo, byte[] pinKey, int keylen, byte[] newPin,
			int new_len) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReloadPINPri(keyNo, pinKey, keylen, newPin, new_len);
		} finally {
			UnlockDev();
		}
	}

	private int ReloadPINPri(int keyNo, byte[] pinKey, int keylen,
			byte[] newPin, int new_len) {
		int ret = jniApi.ReloadPIN(mHandle, keyNo, pinKey, keylen, newPin, new_len);
		if (isDevOffline(ret)) {
			ret = jniApi.ReloadPIN(mHandle, keyNo, pinKey, keylen, newPin, new_len);
		}
		return ret;
	}

	@Override
	public int SelectFile(byte[] fileid) {
		// The file is selected without LockDev, unlike most file operations.
		return SelectFilePri(fileid);
	}

	private int SelectFilePri(byte[] fileid) {
		int ret = jniApi.SelectFile(mHandle, fileid);
		if (isDevOffline(ret)) {
			ret = jniApi.SelectFile(mHandle, fileid);
		}
		return ret;
	}

	@Override
	public int DeleteFile(byte[] fileid) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return DeleteFilePri(fileid);
		} finally {
			UnlockDev();
		}
	}

	private int DeleteFilePri(byte[] fileid) {
		int ret = jniApi.DeleteFile(mHandle, fileid);
		if (isDevOffline(ret)) {
			ret = jniApi.DeleteFile(mHandle, fileid);
		}
		return ret;
	}

	@Override
	public int CreateFile(XDJA_FILE pFile) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return CreateFilePri(pFile);
		} finally {
			UnlockDev();
		}
	}

	private int CreateFilePri(XDJA_FILE pFile) {
		// A null descriptor returns -9 without a native call.
		if (null == pFile) {
			return -9;
		}
		int ret = jniApi.CreateFile(mHandle, pFile);
		if (isDevOffline(ret)) {
			ret = jniApi.CreateFile(mHandle, pFile);
		}
		return ret;
	}

	@Override
	public int ReadFile(byte[] fileid, int offset, int size, byte[] filedata) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReadFilePri(fileid, offset, size, filedata);
		} finally {
			UnlockDev();
		}
	}

	private int ReadFilePri(byte[] fileid, int offset, int size, byte[] filedata) {
		int ret = jniApi.ReadFile(mHandle, fileid, offset, size, filedata);
		if (isDevOffline(ret)) {
			ret = jniApi.ReadFile(mHandle, fileid, offset, size, filedata);
		}
		return ret;
	}

	@Override
	public int WriteFile(byte[] fileid, int offset, int size, byte[] filedata) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return WriteFilePri(fileid, offset, size, filedata);
		} finally {
			UnlockDev();
		}
	}

	private int WriteFilePri(byte[] fileid, int offset, int size, byte[] filedata) {
		int ret = jniApi.WriteFile(mHandle, fileid, offset, size, filedata);
		if (isDevOffline(ret)) {
			ret = jniApi.WriteFile(mHandle, fileid, offset, size, filedata);
		}
		return ret;
	}

	@Override
	public int ReadCert(byte[] fileid, byte[] certData, int[] certLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReadCertPri(fileid, certData, certLen);
		} finally {
			UnlockDev();
		}
	}

	private int ReadCertPri(byte[] fileid, byte[] certData, int[] certLen) {
		int ret = jniApi.ReadCert(mHandle, fileid, certData, certLen);
		if (isDevOffline(ret)) {
			ret = jniApi.ReadCert(mHandle, fileid, certData, certLen);
		}
		return ret;
	}

	@Override
	public int WriteCert(byte[] fileid, byte[] certData, int certLen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return WriteCertPri(fileid, certData, certLen);
		} finally {
			UnlockDev();
		}
	}

	private int WriteCertPri(byte[] fileid, byte[] certData, int certLen) {
		int ret = jniApi.WriteCert(mHandle, fileid, certData, certLen);
		if (isDevOffline(ret)) {
			ret = jniApi.WriteCert(mHandle, fileid, certData, certLen);
		}
		return ret;
	}

	@Override
	public int ReadSm2PubKey(byte[] filename, XDJA_SM2_PUBKEY pubKey) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return ReadSm2PubKeyPri(filename, pubKey);
		} finally {
			UnlockDev();
		}
	}

	private int ReadSm2PubKeyPri(byte[] filename, XDJA_SM2_PUBKEY pubKey) {
		int ret = jniApi.ReadSm2PubKey(mHandle, filename, pubKey);
		if (isDevOffline(ret)) {
			ret = jniApi.ReadSm2PubKey(mHandle, filename, pubKey);
		}
		return ret;
	}

	@Override
	public int GenRandom(int randomLen, byte[] random) {
		// GenRandom, AESKEY, SM1KEY, SM4KEY, GenRSAKeyPair, SM3, GetSM2Id, GetSM2Param and
		// GetTFMountPath reach the device without LockDev. They keep only the offline retry of
		// their Pri helper.
		return GenRandomPri(randomLen, random);
	}

	private int GenRandomPri(int randomLen, byte[] random) {
		int ret = jniApi.GenRandom(mHandle, randomLen, random);
		if (isDevOffline(ret)) {
			ret = jniApi.GenRandom(mHandle, randomLen, random);
		}
		return ret;
	}

	@Override
	public int AESKEY(byte[] key, int keylen, byte[] context, int contextlen,
			int cryto, byte[] target , byte[] initdata) {
		return AESKEYPri(key, keylen, context, contextlen, cryto, target, initdata);
	}
	private int AESKEYPri(byte[] key, int keylen, byte[] context, int contextlen,
			int cryto, byte[] target , byte[] initdata) {
		int ret = jniApi.AESKEY(mHandle, key, keylen, context, contextlen, cryto, target, initdata);
		if (isDevOffline(ret)) {
			ret = jniApi.AESKEY(mHandle, key, keylen, context, contextlen, cryto, target, initdata);
		}
		return ret;
	}

	@Override
	public int SM1(byte[] key, int keylen, int cryto, byte[] context,
			byte sessionKeyID, byte[] iv) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM1Pri(key, keylen, cryto, context, sessionKeyID, iv);
		} finally {
			UnlockDev();
		}
	}

	private int SM1Pri(byte[] key, int keylen, int cryto, byte[] context,
			byte sessionKeyID, byte[] iv) {
		int ret = jniApi.SM1(mHandle, key, keylen, cryto, context, sessionKeyID, iv);
		if (isDevOffline(ret)) {
			ret = jniApi.SM1(mHandle, key, keylen, cryto, context, sessionKeyID, iv);
		}
		return ret;
	}

	@Override
	public int SM1KEY(byte[] key, byte[] context, int contextlen,
			int cryto, byte[] target , byte[] initdata) {
		return SM1KEYPri(key, context, contextlen, cryto, target, initdata);
	}
	private int SM1KEYPri(byte[] key, byte[] context, int contextlen,
			int cryto, byte[] target , byte[] initdata) {
		int ret = jniApi.SM1KEY(mHandle, key, context, contextlen, cryto, target, initdata);
		if (isDevOffline(ret)) {
			ret = jniApi.SM1KEY(mHandle, key, context, contextlen, cryto, target, initdata);
		}
		return ret;
	}

	@Override
	public int SM4KEY(byte[] key, byte[] context, int contextlen, int cryto,
			byte[] target, byte[] initdata) {
		return SM4KEYPri(key, context, contextlen, cryto, target, initdata);
	}
	private int SM4KEYPri(byte[] key, byte[] context, int contextlen, int cryto,
			byte[] target, byte[] initdata) {
		int ret = jniApi.SM4KEY(mHandle, key, context, contextlen, cryto, target, initdata);
		if (isDevOffline(ret)) {
			ret = jniApi.SM4KEY(mHandle, key, context, contextlen, cryto, target, initdata);
		}
		return ret;
	}

	@Override
	public int GenRSAKeyPair(int bits, byte[] pubFid, byte[] priFid,
			XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
		return GenRSAKeyPairPri(bits, pubFid, priFid, pubkey, prikey);
	}
	private int GenRSAKeyPairPri(int bits, byte[] pubFid, byte[] priFid,
			XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
		int ret = jniApi.GenRSAKeyPair(mHandle, bits, pubFid, priFid, pubkey, prikey);
		if (isDevOffline(ret)) {
			ret = jniApi.GenRSAKeyPair(mHandle, bits, pubFid, priFid, pubkey, prikey);
		}
		return ret;
	}

	@Override
	public int RSAPubKeyCalc(byte[] pubFid, XDJA_RSA_PUBKEY pubkey,
			byte[] context, int contextlen, byte[] target, int[] targetlen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return RSAPubKeyCalcPri(pubFid, pubkey, context, contextlen, target, targetlen);
		} finally {
			UnlockDev();
		}
	}
	private int RSAPubKeyCalcPri(byte[] pubFid, XDJA_RSA_PUBKEY pubkey,
			byte[] context, int contextlen, byte[] target, int[] targetlen) {
		int ret = jniApi.RSAPubKeyCalc(mHandle, pubFid, pubkey, context, contextlen, target, targetlen);
		if (isDevOffline(ret)) {
			ret = jniApi.RSAPubKeyCalc(mHandle, pubFid, pubkey, context, contextlen, target, targetlen);
		}
		return ret;
	}

	@Override
	public int RSAPriKeyCalc(byte[] priFid, byte[] context, int contextlen,
			byte[] target, int[] targetlen) {
		try {
			LockDev();
			// The parameter priFid is the key file, so this.priFid is written to select the root
			// file.
			SelectFilePri(this.priFid);
			return RSAPriKeyCalcPri(priFid, context, contextlen, target, targetlen);
		} finally {
			UnlockDev();
		}
	}
	private int RSAPriKeyCalcPri(byte[] priFid, byte[] context, int contextlen,
			byte[] target, int[] targetlen) {
		int ret = jniApi.RSAPriKeyCalc(mHandle, priFid, context, contextlen, target, targetlen);
		if (isDevOffline(ret)) {
			ret = jniApi.RSAPriKeyCalc(mHandle, priFid, context, contextlen, target, targetlen);
		}
		return ret;
	}

	@Override
	public int SM3(byte[] src, int src_len, byte[] target) {
		return SM3Pri(src, src_len, target);
	}

	private int SM3Pri(byte[] src, int src_len, byte[] target) {
		int ret = jniApi.SM3(mHandle, src, src_len, target);
		if (isDevOffline(ret)) {
			ret = jniApi.SM3(mHandle, src, src_len, target);
		}
		return ret;
	}

	@Override
	public int GetSM2Id(byte[] id, int[] id_len) {
		return GetSM2IdPri(id, id_len);
	}
	private int GetSM2IdPri(byte[] id, int[] id_len) {
		// Both output buffers are required, and a null one returns OUT_PARAM_LEN_ERROR without a
		// native call.
		if (null != id && null != id_len) {
			int ret = jniApi.GetSM2Id(mHandle, id, id_len);
			if (isDevOffline(ret)) {
				ret = jniApi.GetSM2Id(mHandle, id, id_len);
			}
			return ret;
		}
		return ErrorCode.OUT_PARAM_LEN_ERROR;
	}

	@Override
	public int GetSM2Param(XDJA_SM2_PARAM sm2param) {
		return GetSM2ParamPri(sm2param);
	}

	private int GetSM2ParamPri(XDJA_SM2_PARAM sm2param) {
		if (null == sm2param) {
			return ErrorCode.PARAM_ERROR;
		}
		int ret = jniApi.GetSM2Param(mHandle, sm2param);
		if (isDevOffline(ret)) {
			ret = jniApi.GetSM2Param(mHandle, sm2param);
		}
		return ret;
	}

	@Override
	public int GenSM2KeyPair(byte[] pubFid, byte[] priFid, XDJA_SM2_PUBKEY pubkey,
			XDJA_SM2_PRIKEY prikey) {
		try {
			LockDev();
			// The pubFid and priFid parameters name key files, while this.priFid selects the root
			// file.
			SelectFilePri(this.priFid);
			return GenSM2KeyPairPri(pubFid, priFid, pubkey, prikey);
		} finally {
			UnlockDev();
		}
	}

	private int GenSM2KeyPairPri(byte[] pubFid, byte[] priFid, XDJA_SM2_PUBKEY pubkey,
			XDJA_SM2_PRIKEY prikey) {
		int ret = jniApi.GenSM2KeyPair(mHandle, pubFid, priFid, pubkey, prikey);
		if (isDevOffline(ret)) {
			ret = jniApi.GenSM2KeyPair(mHandle, pubFid, priFid, pubkey, prikey);
		}
		return ret;
	}

	@Override
	public int SM2Encrypt(byte[] pubFid, XDJA_SM2_PUBKEY pubkey, byte[] context,
			int contextlen, byte[] target, int[] targetlen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2EncryptPri(pubFid, pubkey, context, contextlen, target, targetlen);
		} finally {
			UnlockDev();
		}
	}

	private int SM2EncryptPri(byte[] pubFid, XDJA_SM2_PUBKEY pubkey, byte[] context,
			int contextlen, byte[] target, int[] targetlen) {
		int ret = jniApi.SM2Encrypt(mHandle, pubFid, pubkey, context, contextlen, target, targetlen);
		if (isDevOffline(ret)) {
			ret = jniApi.SM2Encrypt(mHandle, pubFid, pubkey, context, contextlen, target, targetlen);
		}
		return ret;
	}

	@Override
	public int SM2EncryptGM(byte[] pubFid, XDJA_SM2_PUBKEY pubkey, byte[] context,
			int contextlen, byte[] target, int[] targetlen) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2EncryptGMPri(pubFid, pubkey, context, contextlen, target, targetlen);
		} finally {
			UnlockDev();
		}
	}

	private int SM2EncryptGMPri(byte[] pubFid, XDJA_SM2_PUBKEY pubkey, byte[] context,
			int contextlen, byte[] target, int[] targetlen) {
		int ret = jniApi.SM2EncryptGM(mHandle, pubFid, pubkey, context, contextlen, target, targetlen);
		if (isDevOffline(ret)) {
			ret = jniApi.SM2EncryptGM(mHandle, pubFid, pubkey, context, contextlen, target, targetlen);
		}
		return ret;
	}

	@Override
	public int SM2Decrypt(byte[] priFid, byte[] context, int contextlen, byte[] target,
			int[] targetlen) {
		try {
			LockDev();
			SelectFilePri(this.priFid);
			return SM2DecryptPri(priFid, context, contextlen, target, targetlen);
		} finally {
			UnlockDev();
		}
	}

	private int SM2DecryptPri(byte[] priFid, byte[] context, int contextlen, byte[] target,
			int[] targetlen) {
		int ret = jniApi.SM2Decrypt(mHandle, priFid, context, contextlen, target, targetlen);
		if (isDevOffline(ret)) {
			ret = jniApi.SM2Decrypt(mHandle, priFid, context, contextlen, target, targetlen);
		}
		return ret;
	}

	@Override
	public int SM2DecryptGM(byte[] priFid, byte[] context, int contextlen, byte[] target,
			int[] targetlen) {
		try {
			LockDev();
			SelectFilePri(this.priFid);
			return SM2DecryptGMPri(priFid, context, contextlen, target, targetlen);
		} finally {
			UnlockDev();
		}
	}

	private int SM2DecryptGMPri(byte[] priFid, byte[] context, int contextlen,
			byte[] target, int[] targetlen) {
		int ret = jniApi.SM2DecryptGM(mHandle, priFid, context, contextlen, target, targetlen);
		if (isDevOffline(ret)) {
			ret = jniApi.SM2DecryptGM(mHandle, priFid, context, contextlen, target, targetlen);
		}
		return ret;
	}

	@Override
	public int SM2Sign(byte[] pubFid, byte[] priFid, int fOrg, byte[] context,
			int contextlen, byte[] target, int[] targetlen) {
		try {
			LockDev();
			SelectFilePri(this.priFid);
			return SM2SignPri(pubFid, priFid, fOrg, context, contextlen, target, targetlen);
		} finally {
			UnlockDev();
		}
	}

	private int SM2SignPri(byte[] pubFid, byte[] priFid, int fOrg, byte[] context,
			int contextlen, byte[] target, int[] targetlen) {
		int ret = jniApi.SM2Sign(mHandle, pubFid, priFid, fOrg, context, contextlen, target, targetlen);
		if (isDevOffline(ret)) {
			ret = jniApi.SM2Sign(mHandle, pubFid, priFid, fOrg, context, contextlen, target, targetlen);
		}
		return ret;
	}

	@Override
	public int SM2SignVerify(byte[] pubFid, int fOrg, XDJA_SM2_PUBKEY pubkey,
			byte[] context, int contextlen, byte[] sign) {
		try {
			LockDev();
			SelectFilePri(priFid);
			return SM2SignVerifyPri(pubFid, fOrg, pubkey, context, contextlen, sign);
		} finally {
			UnlockDev();
		}
	}

	private int SM2SignVerifyPri(byte[] pubFid, int fOrg, XDJA_SM2_PUBKEY pubkey,
			byte[] context, int contextlen, byte[] sign) {
		int ret = jniApi.SM2SignVerify(mHandle, pubFid, fOrg, pubkey, context, contextlen, sign);
		if (isDevOffline(ret)) {
			ret = jniApi.SM2SignVerify(mHandle, pubFid, fOrg, pubkey, context, contextlen, sign);
		}
		return ret;
	}

	@Override
	public int GetTFMountPath(byte[] strPath, int[] pathLen) {
		return GetTFMountPathPri(strPath, pathLen);
	}

	private int GetTFMountPathPri(byte[] strPath, int[] pathLen) {
		int ret = jniApi.GetTFMountPath(mHandle, strPath, pathLen);
		if (isDevOffline(ret)) {
			ret = jniApi.GetTFMountPath(mHandle, strPath, pathLen);
		}
		return ret;
	}

	/**
	 * Returns true only when errcode is in the offline set and the device was reopened with a
	 * nonzero handle. The Pri helpers use that as the signal to repeat their call.
	 */
	private boolean isDevOffline(int errcode) {
		if (
				//以下错误码视为设备离线，需重新打开设备
				errcode == -1
				|| errcode == -2
				|| errcode == -3
				|| errcode == -4
				|| errcode == -11
				|| errcode == -12
				|| errcode == -18
				|| errcode == -29
				|| errcode == -30
				)
				{
			Log.v("testEnumLog", "isDevOffline errcode = " + errcode);
			// 没有释放lock: held locks are released before the device is reopened.
			while (lockDevCount > 0) {
				UnlockDev();
			}
			// A failed reopen leaves the old handle in place, so the call is not repeated on it.
			if (reopenDev() != 0) {
				return false;
			}
			// A zero handle also counts as a failed reopen.
			if (mHandle == 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	private int openDev() {
		// devType selects which devices EnumDev counts, and 0 is used before the card type is
		// known.
		long[] tempHandle = new long[1];
		int[] devNum = new int[2];
		int ret = EnumDev(devType, devNum);
		if (ret != 0) {
			if (Build.VERSION.SDK_INT >= ANDROID_4_4_2) {
				// Its return value is unused. The call makes the platform create the app's
				// external files directory if it is absent, before the device is opened by the
				// package name's bytes.
				mContext.getExternalFilesDir(null);
				ret = OpenDevByNameEx(mContext.getPackageName().getBytes(), tempHandle);
			}
		} else {
			// A successful enumeration that finds no device returns -97. Otherwise the first
			// device, index 0, is opened.
			if (devNum[0] <= 0) {
				return -97;
			}
			ret = OpenDev(0, tempHandle);
		}
		// mHandle changes only on success, so a failed reopen keeps the previous handle. On SDK
		// levels below 19, an enumeration failure is returned as is.
		if (ret == 0) {
			setHandle(tempHandle[0]);
		}
		return ret;
	}

	private int reopenDev() {
		int ret = 0;
        Log.v("testEnumLog", "reopenDev");
		// The reopen also goes through EnumDev, and its result is written to WriteLog as well as
		// logcat.
		ret = openDev();
		WriteLog.getInstance().writeLog("reOpenDev ret = " + ret);
		return ret;
	}

	private void setHandle(long h) {
		// The handle is written under the same class lock that guards initialisation and the lock
		// counter.
		synchronized (SafeKeyImpl.class) {
			mHandle = h;
		}
	}

	private void fetchConfig() {
		// The file name and the "devType" key must match those used by writeConfig. A missing key
		// reads as -1 and becomes 0, and so does any value other than 531, 535 or 512.
		SharedPreferences preferences = mContext.getSharedPreferences("SafeKeyJarConfig.xml", Context.MODE_PRIVATE);
		int devTypeTmp = preferences.getInt("devType", -1);
		if (devTypeTmp == -1) {
			devType = 0;
		} else if (devTypeTmp != 531 &&
				devTypeTmp != 535 &&
				devTypeTmp != 512) {
			devType = 0;
		} else {
			devType = devTypeTmp;
		}
	}

	private void writeConfig(int type) {
		Log.v("forDevType", "writeConfig 1 type = " + type);
		// The same three types are kept and anything else is stored as 0, so fetchConfig later
		// reads 0 and enumeration is not narrowed. commit writes synchronously before returning.
		if (type != 531
				&& type != 535
				&& type != 512) {
			type = 0;
		}
		Log.v("forDevType", "writeConfig 2 type = " + type);
		SharedPreferences preferences = mContext.getSharedPreferences("SafeKeyJarConfig.xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("devType", type);
		editor.commit();
	}

	@Override
	public int SM2Sign(int type, String pin, int containerID, int certType, int fOrg,
					   byte[] context, int contextlen, byte[] target, int[] targetlen) {
		byte[] pubFid = new byte[2];
		byte[] priFid = new byte[2];
		// Type 1 becomes index 2 and type 2 becomes index 5. The key IDs take the low byte of the
		// returned ID plus 1 for the public key and plus 2 for the private key, with a zero high
		// byte. For example, a base ending 0x12 gives 00 13 and 00 14.
		if (certType == 1) {
			certType = 2;
		} else if (certType == 2) {
			certType = 5;
		} else {
			return ErrorCode.PARAM_ERROR;
		}

		byte[] fid = Arithmetic.convertToFid(containerID, certType);
		pubFid[0] = 0x00;
		pubFid[1] = (byte) (fid[1] + 1);
		priFid[0] = 0x00;
		priFid[1] = (byte) (fid[1] + 2);

		int ret = 0;

		try {
			LockDev();
			// The local priFid holds the private key ID, so the field is written as this.priFid to
			// select the root file.
			SelectFilePri(this.priFid);
			ret = SM2SignPri(pubFid, priFid, fOrg, context, contextlen, target, targetlen);
			// Only -15 leads to PIN verification, and the sign is retried only if verification
			// returns 0. Otherwise the verification code is returned.
			if (-15 == ret) {
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if (ret == 0) {
					ret = SM2SignPri(pubFid, priFid, fOrg, context, contextlen, target, targetlen);
				}
			}
		} finally {
			UnlockDev();
		}

		return ret;
	}

	@Override
	public int SM2Encrypt(int type, String pin, int containerID, int certType,
						  byte[] context, int contextlen, byte[] target, int[] targetlen) {
		return SM2EncryptMethod(type, pin, containerID, certType, context, contextlen, target, targetlen, "SM2Encrypt");
	}

	@Override
	public int SM2EncryptGM(int type, String pin, int containerID, int certType,
							byte[] context, int contextlen, byte[] target, int[] targetlen) {
		return SM2EncryptMethod(type, pin, containerID, certType, context, contextlen, target, targetlen, "SM2EncryptGM");
	}

	@Override
	public int SM2Decrypt(int type, String pin, int containerID, int certType,
						  byte[] context, int contextlen, byte[] target, int[] targetlen) {
		return SM2DecryptMethod(type, pin, containerID, certType, context, contextlen, target, targetlen, "SM2Decrypt");
	}

	@Override
	public int SM2DecryptGM(int type, String pin, int containerID, int certType,
							byte[] context, int contextlen, byte[] target, int[] targetlen) {
		return SM2DecryptMethod(type, pin, containerID, certType, context, contextlen, target, targetlen, "SM2DecryptGM");
	}

	@Override
	public int SM2SignVerify(int type, String pin, int containerID, int certType,
							 int fOrg, byte[] context, int contextlen, byte[] sign) {
		byte[] pubFid = new byte[2];
		if (certType == 1) {
			certType = 2;
		} else if (certType == 2) {
			certType = 5;
		} else {
			return ErrorCode.PARAM_ERROR;
		}

		byte[] fid = Arithmetic.convertToFid(containerID, certType);
		pubFid[0] = 0x00;
		// Only the public key ID, base plus 1, is needed. Passing null for the key structure
		// leaves the card to use that file.
		pubFid[1] = (byte) (fid[1] + 1);

		int ret = 0;

		try {
			LockDev();
			// No local priFid exists here, so this is the root-file field.
			SelectFilePri(priFid);
			ret = SM2SignVerifyPri(pubFid, fOrg, null, context, contextlen, sign);
			if (-15 == ret) {
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if (ret == 0) {
					ret = SM2SignVerifyPri(pubFid, fOrg, null, context, contextlen, sign);
				}
			}
		} finally {
			UnlockDev();
		}

		return ret;
	}

	private int SM2EncryptMethod(int type, String pin, int containerID, int certType,
								 byte[] context, int contextlen, byte[] target, int[] targetlen, String method) {
		byte[] pubFid = new byte[2];
		if (certType == 1) {
			certType = 2;
		} else if (certType == 2) {
			certType = 5;
		} else {
			return ErrorCode.PARAM_ERROR;
		}

		byte[] fid = Arithmetic.convertToFid(containerID, certType);
		pubFid[0] = 0x00;
		pubFid[1] = (byte) (fid[1] + 1);

		int ret = 0;

		try {
			LockDev();
			SelectFilePri(priFid);
			// The method name picks between the two native calls. Any other name makes no call, so
			// ret stays 0.
			if (method.equals("SM2Encrypt")) {
				ret = SM2EncryptPri(pubFid, null, context, contextlen, target, targetlen);
			} else if (method.equals("SM2EncryptGM")) {
				ret = SM2EncryptGMPri(pubFid, null, context, contextlen, target, targetlen);
			}
			if (-15 == ret) {
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if (ret == 0) {
					if (method.equals("SM2Encrypt")) {
						ret = SM2EncryptPri(pubFid, null, context, contextlen, target, targetlen);
					} else if (method.equals("SM2EncryptGM")) {
						ret = SM2EncryptGMPri(pubFid, null, context, contextlen, target, targetlen);
					}
				}
			}
		} finally {
			UnlockDev();
		}

		return ret;
	}

	private int SM2DecryptMethod(int type, String pin, int containerID, int certType,
								 byte[] context, int contextlen, byte[] target, int[] targetlen, String method) {
		// This local shadows the field, which is why the root selection below writes this.priFid.
		// The private key ID is the base plus 2.
		byte[] priFid = new byte[2];
		if (certType == 1) {
			certType = 2;
		} else if (certType == 2) {
			certType = 5;
		} else {
			return ErrorCode.PARAM_ERROR;
		}

		byte[] fid = Arithmetic.convertToFid(containerID, certType);
		priFid[0] = 0x00;
		priFid[1] = (byte) (fid[1] + 2);

		int ret = 0;

		try {
			LockDev();
			SelectFilePri(this.priFid);
			// As in SM2EncryptMethod, the name picks the native call. Only a -15 result leads to a
			// PIN check and a single retry.
			if (method.equals("SM2Decrypt")) {
				ret = SM2DecryptPri(priFid, context, contextlen, target, targetlen);
			} else if (method.equals("SM2DecryptGM")) {
				ret = SM2DecryptGMPri(priFid, context, contextlen, target, targetlen);
			}
			if (-15 == ret) {
				ret = VerifyPINPri(type, pin.getBytes(), pin.length());
				if (ret == 0) {
					if (method.equals("SM2Decrypt")) {
						ret = SM2DecryptPri(priFid, context, contextlen, target, targetlen);
					} else if (method.equals("SM2DecryptGM")) {
						ret = SM2DecryptGMPri(priFid, context, contextlen, target, targetlen);
					}
				}
			}
		} finally {
			UnlockDev();
		}

		return ret;
	}

	private void handleLockDevCount(int i) {
		synchronized (SafeKeyImpl.class) {
			// Raising and lowering share the class lock with setHandle and init. The count never
			// goes below zero, so extra UnlockDev calls leave it at 0.
			lockDevCount += i;
			if (lockDevCount < 0) {
				lockDevCount = 0;
			}
		}
	}
}
