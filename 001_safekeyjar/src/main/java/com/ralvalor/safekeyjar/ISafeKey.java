package com.ralvalor.safekeyjar;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.safekeyjar.util.ByteArrayResult;
import com.ralvalor.safekeyjar.util.StringResult;

/**
 * 类描述：安全卡的接口.
 */
public interface ISafeKey {

	/** 用于判断安全卡jar包是否初始化的标示 **/
	public final static int FLAG_init_not = -1;
	/**
	 * These are the two values of the initialisation flag. A state equal to neither should not be
	 * read as initialised.
	 */
	public final static int FLAG_init_done = 1;
	
	/**
	 * This is the file name used for the jar's configuration; DEV_TYPE is the tag that goes with
	 * it.
	 */
	public final static String configName = "SafeKeyJarConfig.xml";

	// 标签
	public final static String DEV_TYPE = "devType";

	// Android 4.4.2 的 API 级别
	public final static int ANDROID_4_4_2 = 19;

	
	/**
	 * 初始化安全卡服务，必须调用，，，重要，任何安全卡方法前必须执行此操作。
	 * 
	 * @return 0 成功，返回小于0则失败
	 */
    public int init(Context context);

	/**
	 * 检查安全卡状态
	 * 
	 * @return 0 成功，返回小于0则失败
	 */
    public int detectSafeCard();
    
	/**
	 * getSafeCardPath
	 * @return 安全卡路径
	 */
	public String getSafeCardPath();

	/**
	 * 获取版本信息
	 *
	 */
	public String getVersion();

	/**
	 * 创建文件
	 * @param filePath
	 *          文件路径
	 * @param fileSize
	 *          文件大小
	 * @param xdja_file
	 *          文件信息
	 * @return 0 成功，返回小于0则失败
	 */
	public int createFile(String filePath, int fileSize, XDJA_FILE xdja_file);

	/**
	 * 选择文件
	 *
	 * @param Param
	 * @return 0 成功，返回小于0则失败
	 */
	public int selectApp(byte[] Param);

	/***
	 * 生成默认业务RSA密钥对的方法,提供类似于GenBusinessKey的重命名方式 默认密钥对 RSA2048
	 * 
	 * @param certName
	 *          证书名字字符串
	 * @param certNameLen
	 *          长度
	 * @param pubKrandom
	 *          公钥id
	 * @param priKrandom
	 *          私钥id
	 * @return 0 成功，返回小于0则失败
	 */
	public int genRSAKey(String certName, int certNameLen, byte[] pubKrandom,
			byte[] priKrandom);

	/**
	 * 生成调用CardService透传命令接口格式数据的方法,需要从CardService中获取数据，进行定制化、格式化后使用
	 * 
	 * @param result
	 *          需要进行格式化数据
	 * @return 0 成功，返回小于0则失败
	 */
	public int makeTFCosCmd(byte[] result);

	/**
	 * 计算密钥值的方法
	 * 
	 * @param key
	 *          密钥原始数据
	 * @param keyLen
	 *          密钥原始数据长度
	 * @param pIVData
	 *          向量数据
	 * @param keyBuf
	 *          返回值
	 * @param nAlg
	 *          密钥算法
	 * @param indata
	 *          加密数据
	 * @return 0 成功，返回小于0则失败
	 */
	public int aeskey(byte[] key, int keyLen, byte[] pIVData, byte[] keyBuf,
			int nAlg, byte[] indata);

	/**
	 * 生成因子的方法
	 * 
	 * @param result
	 *          生成因子
	 * @return 0 成功，返回小于0则失败
	 */
	public int genFactor(byte[] result);

	/**
	 * 可认证的两方计算业务密钥
	 * 
	 * @param certName
	 *          参与计算方名称：进行业务的业务身份
	 * @param certNameLen
	 *          名字字符串长度
	 * @param pubKrandom
	 *          计算业务密钥因子（双方计算因子）
	 * @param priKrandom
	 *          参与方计算密钥因子
	 * @return 0 成功，返回小于0则失败
	 */
	public int calculateKey(String certName, int certNameLen, byte[] pubKrandom,
			byte[] priKrandom);

	/**
	 * 安全卡口令校验的方法
	 * 
	 * @param password
	 *          安全卡口令
	 * @param pwdType
	 *          口令类型 1-User口令，2-Admin口令 3-KMC管理口令 4-GP密钥替换口令
	 * @return 0 成功，返回小于0则失败
	 */
	public int safeCardVerify(String password, int pwdType);

	/**
	 * 修改安全卡口令的方法
	 * 
	 * @param oldPassword
	 *          安全卡原始口令
	 * @param newPassword
	 *          安全卡新口令
	 * @param pwdType
	 *          口令类型
	 * @return 0 成功，返回小于0则失败
	 */
	public int changeSafeCardPin(String oldPassword, String newPassword,
			int pwdType);

	/**
	 * 获得安全卡唯一标识
	 * 
	 * @return 卡 ID
	 */
	public StringResult getSafeCardID();

	/**
	 * This is the byte-array form of the card identity, next to getSafeCardID, which returns a
	 * StringResult. Callers should check the result object, not assume the data is present.
	 */
	public ByteArrayResult getCardID();

	/**
	 * 分析业务证书，返回证书相关内容长度信息
	 * 
	 * @param type
	 *          证书类型
	 * @param certLen
	 *          证书相关内容长度
	 * @param certificate
	 *          证书内容
	 * @return 0成功，返回小于0则失败
	 */
	public int getCertInfo(byte type, int[] certLen, byte[] certificate);

	/**
	 * 获取证书ID
	 * 
	 * @param certType
	 *          证书类型
	 * @param certIDBuf
	 *          证书ID
	 * @param certificate
	 *          证书内容
	 * @return 0成功，返回小于0则失败
	 */
	public int getCertId(byte certType, byte[] certIDBuf, byte[] certificate);

	/***
	 * 函数功能： 获取指定证书类型的PUB.KEY文件的ＩＤ
	 * 
	 * @param certType 证书类型
	 * @param PubKeyId 公钥文件的ID
	 * @param certificate 证书内容
	 * @return 0成功，返回小于0则失败
	 */
	public int getPubKeyId(byte certType, byte[] PubKeyId, byte[] certificate);

	/**
	 * 获取指定证书类型的PRI.KEY文件的ＩＤ
	 * 
	 * @param certType
	 *          证书类型
	 * @param PriKeyId
	 *          私钥文件ID
	 * @param certificate
	 *          证书内容
	 * @return 0成功，返回小于0则失败
	 */
	public int getPriKeyId(byte certType, byte[] PriKeyId, byte[] certificate);

	/***
	 * 获取证书机构，该方法目前仅支持安全卡，如PIN卡，TF卡证书
	 * 
	 * @param certificate 证书内容
	 * @return 证书机构
	 */
	public StringResult getCertOrg(byte[] certificate);

	/**
	 * 获取安全卡证书字符串
	 * 
	 * @param certType
	 *          证书类型
	 * @param index
	 *          获得索引
	 * @return 证书字符串
	 */
	public StringResult getSafeCardCertification(int certType, int index);

	/**
	 * 获取安全卡证书二进制，证书类型
	 * 
	 * @param certType
	 *          证书类型
	 * @param index
	 *          索引值
	 * @return 证书二进制内容
	 */
	public ByteArrayResult getSafeCardBinaryCertification(int certType, int index);

	/***
	 * 通过文件ID获取证书二进制内容
	 * 
	 * @param fileId
	 *          文件ID
	 * @return 证书二进制内容
	 */
	public ByteArrayResult getSafeCardBinaryCertification(byte[] fileId);

	/***
	 * 获取安全卡的序列号
	 * 
	 * @param type
	 *          查找状态
	 * @param index
	 *          索引值
	 * @return 序列号
	 */
	public StringResult getSafeCardSn(int type, int index);

	/***
	 * 生成默认业务RSA密钥对的方法
	 * 
	 * @param pubKeyName
	 *          密钥名称 参与计算方名称：进行业务的业务身份（证书颁发者）
	 * @param iPubKeyNameLen
	 *          密钥名称长度
	 * @return 生成结果
	 */
	public ByteArrayResult genBusinessKey(String pubKeyName, int iPubKeyNameLen);

	/***
	 * 加密
	 *
	 * @param datasrc
	 *          数据
	 * @param eksrc
	 *          密钥
	 * @param NCISA
	 *          密钥算法
	 * @return 加密结果
	 */
	public byte[] encryptData(byte[] datasrc, byte[] eksrc, int NCISA);

	/***
	 * 解密
	 * 
	 * @param datasrc
	 *          数据
	 * @param eksrc
	 *          密钥
	 * @param NCISA
	 *          密钥算法
	 * @return 解密结果
	 */
	public byte[] decryptData(byte[] datasrc, byte[] eksrc, int NCISA);

	/***
	 * SM3的杂凑算法
	 * 
	 * @param InputData
	 *          指定运算输入的数据
	 * @param Hash
	 *          输出数据摘要
	 * @return 0成功，返回小于0则失败
	 */
	public int SM3Hash(byte[] InputData, byte[] Hash);

	/***
	 * 读安全卡内部指定文件的接口
	 *
	 * @param appName
	 *          应用名称
	 * @param appNameLen
	 *          应用名称长度
	 * @param szFileID
	 *          文件编号
	 * @param iOffSet
	 *          读偏移
	 * @param iBytes
	 *          读取字节数
	 * @param ucOut
	 *          文件内容
	 * @return 0成功，返回小于0则失败
	 */
	public int readFile(String appName, int appNameLen, byte[] szFileID,
			int iOffSet, int iBytes, byte[] ucOut);

	/***
	 * 写TF卡文件
	 * 
	 * @param appName
	 *          应用名称
	 * @param appNameLen
	 *          名称长度
	 * @param szFileID
	 *          文件编号
	 * @param iOffSet
	 *          文件偏移量
	 * @param iBytes
	 *          文件长度
	 * @param ucIn
	 *          写入数据
	 * @return 0成功，返回小于0则失败
	 */
	public int writeFile(String appName, int appNameLen, byte[] szFileID,
			int iOffSet, int iBytes, byte[] ucIn);

	/***
	 * SM1 加解密算法功能：该函数指定业务密钥算法对数据进行计算
	 * 
	 * @param KeyTypeName
	 *          密钥类型名字
	 * @param KeyTypeLen
	 *          密钥类型名字长度
	 * @param keyLen
	 *          密钥值
	 * @param ulSm1KeyLen
	 *          密钥长度
	 * @param pIVData
	 *          输入向量
	 * @param ulSm1KeyType
	 *          密钥的算法类型 0：加密 1：解密
	 * @param InData
	 *          加解密数据
	 * @return 0成功，返回小于0则失败
	 */
	public int SM1(String KeyTypeName, int KeyTypeLen, byte[] keyLen,
			int ulSm1KeyLen, byte[] pIVData, byte ulSm1KeyType, byte[] InData);

	/***
	 * 计算公钥
	 * 
	 * @param indata
	 *          输入原文
	 * @param pubKey
	 *          公钥
	 * @param inlen
	 *          输入原文长度
	 * @param outdata
	 *          返回密文
	 * @param paddingMode
	 *          运算模式
	 * @return 0成功，返回小于0则失败
	 */
	public int PubKeyCalculate(byte[] indata, byte[] pubKey, int[] inlen,
			int outdata, int paddingMode);

	/***
	 * RSA公钥运算 要求输入长度与密钥长度一致 输出结果与密钥长度一致，如RSA1024的输入输出均为128
	 * 
	 * @param indata
	 *          输入原文
	 * @param priKey
	 *          密钥
	 * @param inlen
	 *          输入长度
	 * @param outdata
	 *          返回密文
	 * @return 0成功，返回小于0则失败
	 */
	public int PubKeyCalculate(byte[] indata, byte[] priKey, int[] inlen,
			byte[] outdata);

	/***
	 * RSA私钥运算 要求输入长度与密钥长度一致 输出结果与密钥长度一致，如RSA1024的输入输出均为128
	 * 
	 * @param priKeyID
	 *          密钥ID
	 * @param keyLen
	 *          密钥长度
	 * @param indata
	 *          输入数据
	 * @param outdata
	 *          输出数据
	 * @param inlen
	 *          长度
	 * @param outlen
	 *          输出长度
	 * @param paddingMode
	 *          运算模式
	 * @return 0成功，返回小于0则失败
	 */
	public int PriKeyCalculate(String priKeyID, int keyLen, byte[] indata,
			byte[] outdata, int[] inlen, int outlen, int paddingMode);

	/***
	 * RSA私钥运算 要求输入长度与密钥长度一致 输出结果与密钥长度一致，如RSA1024的输入输出均为128
	 * 
	 * @param priKeyID
	 *          密钥ID
	 * @param keyLen
	 *          密钥长度
	 * @param indata
	 *          输入数据
	 * @param outdata
	 *          输出数据
	 * @param inlen
	 *          长度
	 * @param paddingMode
	 *          运算模式
	 * @return 0成功，返回小于0则失败
	 */
	public int PriKeyCalculate(String priKeyID, int keyLen, byte[] indata,
			byte[] outdata, int[] inlen, byte[] paddingMode);

	/**
	 * Returns nothing, so a failure while releasing resources cannot be reported to the caller.
	 */
	public void freeResource();
    
    /**
     * 关闭设备
     *
     */
    public int CloseDev();

    /**
     * 获取设备版本
     *
     */
    public int GetVersion(byte[] versionStr, int[] versionLen);

    /**
     * 1.6 获取设备独占
     */
    public int LockDev();

    /**
     * 1.7 解除设备独占
     * 
     */
    public int UnlockDev();

    /**
     * 1.8 发送安全卡APDU指令
     * 
     */
    public int Transmit(byte[] sendDataBuf, int sendLength, byte[] recvDataBuf,
            int[] recvLength);

    /**
     * 1.9 获取安全卡信息
     * 
     */
    public int GetDevInfo(XDJA_DEVINFO pDevInfo);

    /**
     * 1.10 激活安全卡
     * 
     */
    public int ActivateCard(byte[] activateData, int activateLen);

    /**
     * 1.11 URL激活安全卡
     * 
     */
    public int ActivateCardByURL(String codeUrl);

    /**
     * 1.12 获取激活状态
     * 
     */
    public int GetActivateState();

    /**
     * 1.13 修改PIN
     * 
     */
    public int ChangePIN(int pinType, byte[] oldPinData, int oldPinLen,
            byte[] newPinData, int newPinLen);

    /**
     * 1.14 获取PIN重试次数
     * 
     */
    public int GetPinTryCount(int pinType);

    /**
     * 1.15 校验PIN
     * 
     */
    public int VerifyPIN(int pinType, byte[] pinData, int pinLen);

    /**
     * 1.16 重载（解锁）PIN
     * 
     */
    public int ReloadPIN(int pinType, byte[] setpinData, int setpinLen,
            byte[] pukData, int pukLen);
    
    /**
     * 3.1 创建文件
     * 
     */
    public int CreateFile(XDJA_FILE pFileInfo);

    /**
     * 3.2 选择文件
     * 
     */
    public int SelectFile(byte[] fileID);

    /**
     * 3.3 删除文件
     * 
     */
    public int DeleteFile(byte[] fileID);

    /**
     * 3.4 读文件
     * 
     */
    public int ReadFile(byte[] fileID, int offset, int length, byte[] dataBuffer);

    /**
     * 3.5 写文件
     * 
     */
    public int WriteFile(byte[] fileID, int offset, int length, byte[] dataBuffer);

    /**
     * 读取证书文件
     * 
     */
    public int ReadCert(byte[] certID, byte[] certData, int[] certLen);

    /**
     * 写入证书文件
     * 
     */
    public int WriteCert(byte[] certID, byte[] certData, int certLen);

    /**
     * 读取sm2公钥
     * 
     */
    public int ReadSm2PubKey(byte[] keyID, XDJA_SM2_PUBKEY pubKey);

    /**
     * 5.1 获取随机数
     * 
     */
    public int GenRandom(int randomLen, byte[] randomBuf);

    /**
     * 5.2 AES运算
     * 
     */
    public int AESKEY(byte[] keyData, int keyLen, byte[] pIVData,
            int bIVLen, int bAlgMode, byte[] source, byte[] cipher);

    /**
     * 5.3 SM1运算
     * 
     */
    public int SM1(byte[] KeyTypeName, int KeyTypeLen, int ulSm1KeyLen,
            byte[] pIVData, byte ulSm1KeyType, byte[] InData);

    /**
     * 5.4 SM1KEY
     * 
     */
    public int SM1KEY(byte[] sm1KeyIn, byte[] sm1KeyOut, int sm1KeyLen, int sm1KeyType, byte[] pIVData, byte[] InData);

    /**
     * 5.5 SM4KEY
     * 
     */
    public int SM4KEY(byte[] sm1KeyIn, byte[] sm1KeyOut, int sm1KeyLen, int sm1KeyType, byte[] pIVData, byte[] InData);

    /**
     * 6.1 生成密钥对
     * 
     */
    public int GenRSAKeyPair(int iKeyBits, byte[] PubKeyKrandom, byte[] PriKeyKrandom,
            XDJA_RSA_PUBKEY pRSAPUBKEY, XDJA_RSA_PRIKEY pRSAPRIKEY);

    /**
     * 6.2 RSA公钥运算
     * 
     */
    public int RSAPubKeyCalc(byte[] bPaddingMode, XDJA_RSA_PUBKEY tPubKey, byte[] InputData, int InputLen,
            byte[] OutData, int[] OutLeng);

    /**
     * 6.3 RSA私钥运算
     * 
     */
    public int RSAPriKeyCalc(byte[] InputData, byte[] OutData, int Len, byte[] PriKey, int[] ulBitsLen);

    /**
     * 6.4 读取SM2签名ID
     * 
     */
    public int GetSM2Id(byte[] Krandom, int[] randId);

    /**
     * 6.5 读取SM2参数
     * 
     */
    public int GetSM2Param(XDJA_SM2_PARAM param);

    /**
     * 6.6 生成密钥对
     * 
     */
    public int GenSM2KeyPair(byte[] PubKeyKrandom, byte[] PriKeyKrandom,
            XDJA_SM2_PUBKEY pSM2PUBKEY, XDJA_SM2_PRIKEY pSM2PRIKEY);

    /**
     * 6.7 SM2加密
     * 
     */
    public int SM2Encrypt(byte[] sId, XDJA_SM2_PUBKEY pPubKey, byte[] bIn,
            int ulInLen, byte[] bOut, int[] ulOutLen);

    /**
     * Same parameter list as SM2Encrypt on the open device; only the method name selects the
     * variant.
     */
    public int SM2EncryptGM(byte[] sId, XDJA_SM2_PUBKEY pPubKey, byte[] bIn,
            int ulInLen, byte[] bOut, int[] ulOutLen);

    /**
     * 6.8 SM2解密
     * 
     */
    public int SM2Decrypt(byte[] PriKrandom, byte[] bIn,
            int ulInLen, byte[] bOut, int[] ulOutLen);

    /**
     * Same parameter list as SM2Decrypt; use it on data produced by SM2EncryptGM, matching the
     * pairing of the names.
     */
    public int SM2DecryptGM(byte[] PriKrandom, byte[] bIn,
            int ulInLen, byte[] bOut, int[] ulOutLen);

    /**
     * 6.9 SM2签名
     * 
     */
    public int SM2Sign(byte[] Z, byte[] szMsg, int ulMsgLen, byte[] PriKrandom,
            int ulPetrId, byte[] szAtSignS, int[] ulSignLen);

    /**
     * 6.10 SM2签名验证
     * 
     */
    public int SM2SignVerify(byte[] Z, int ulPetrId,
            XDJA_SM2_PUBKEY tPubKey, byte[] szMsg, int ulMsgLen,
            byte[] szAtSignS);

    /**
     * 6.11 SM3 杂凑
     * 
     */
    public int SM3(byte[] InputData, int InputLen, byte[] Hash);
    
    /**
     * 10.1 获取安全卡路径
     *
     */
    public int GetTFMountPath(byte[] TFPath, int[] MAX_PATH);

    /**
     * 5.1 计算SM2签名
     * 
     */
    public int SM2Sign(int sId, String signKey, int sIdLen, int ulMsgLen,
            int MsgLen, byte[] szMsg, int ulSign_S_Len, byte[] bPriData, int[] ulLeng);

    /**
     * 5.2 SM2加密
     * 
     */
    public int SM2Encrypt(int sId, String signKey, int sIdLen, int ulInLen, byte[] bIn, int ulPubKeyPairLen, byte[] tPubKey, int[] ulOutLen);

    /**
     * 5.3 SM2加密
     * 
     */
    public int SM2EncryptGM(int sId, String signKey, int sIdLen, int ulInLen, byte[] bIn, int ulPubKeyPairLen, byte[] tPubKey, int[] ulOutLen);

    /**
     * 5.4 SM2解密
     * 
     */
    public int SM2Decrypt(int sId, String signKey, int sIdLen, int ulInLen, byte[] bIn, int ulPubKeyPairLen, byte[] tPubKey, int[] ulOutLen);

    /**
     * 5.5 SM2解密
     * 
     */
    public int SM2DecryptGM(int sId, String signKey, int sIdLen, int ulInLen, byte[] bIn, int ulPubKeyPairLen, byte[] tPubKey, int[] ulOutLen);

    /**
     * 5.6 验证SM2签名
     * 
     */
    int SM2SignVerify(int sId, String signKey, int sIdLen, int ulMsgLen, int ulPubKeyPairLen, byte[] tPubKey, int ulSignLen, byte[] bSign);
 
}
