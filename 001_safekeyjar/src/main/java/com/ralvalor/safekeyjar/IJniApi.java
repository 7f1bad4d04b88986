package com.ralvalor.safekeyjar;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

/***
 * JNI API 接口 
 *
 */
interface IJniApi {

	/**
	 * 1.1 设备枚举
	 * 
	 * @param devType
	 *          设备类型
	 * @param devCount
	 *          设备个数
	 * @return 状态码
	 */
	int EnumDev(int devType, int[] devCount);

	/**
	 * 1.2 打开设备
	 * 
	 * @param devNum
	 *          设备序号，按索引编号
	 * @param handle
	 *          设备句柄
	 * @return 状态码
	 */
	int OpenDev(int devNum, long[] handle);

	/**
	 * 1.3 打开设备
	 * 
	 * @param devName
	 *          设备名称
	 * @param handle
	 *          设备句柄
	 * @return 状态码
	 */
	int OpenDevByNameEx(byte[] devName, long[] handle);

	/**
	 * 1.4 关闭设备
	 * 
	 * @param handle
	 *          设备句柄
	 * @return 状态码
	 */
	int CloseDev(long handle);

	/**
	 * 1.5 获取设备版本
	 * 
	 * @param versionStr
	 *          版本信息
	 * @param versionLen
	 *          版本信息长度
	 * @return 状态码
	 */
	int GetVersion(byte[] versionStr, int[] versionLen);

	/**
	 * 1.6 获取设备独占
	 * 
	 * @param handle
	 *          设备句柄
	 * @return 状态码
	 */
	int LockDev(long handle);

	/**
	 * 1.7 解除设备独占
	 * 
	 * @param handle
	 *          设备句柄
	 * @return 状态码
	 */
	int UnlockDev(long handle);

	/**
	 * 1.8 发送安全卡APDU指令
	 * 
	 * @param handle
	 *          设备句柄
	 * @param sendDataBuf
	 *          发送缓冲区
	 * @param sendLength
	 *          发送长度
	 * @param recvDataBuf
	 *          接收缓冲区
	 * @param recvLength
	 *          接收长度
	 * @return 状态码
	 */
	int Transmit(long handle, byte[] sendDataBuf, int sendLength,
			byte[] recvDataBuf, int[] recvLength);

	/**
	 * 1.9 获取安全卡信息
	 * 
	 * @param handle
	 *          设备句柄
	 * @param pDevInfo
	 *          设备信息
	 * @return 状态码
	 */
	int GetDevInfo(long handle, XDJA_DEVINFO pDevInfo);

	/**
	 * 1.10 激活安全卡
	 * 
	 * @param handle
	 *          设备句柄
	 * @param activateData
	 *          激活口令
	 * @param activateLen
	 *          口令长度
	 * @return 状态码
	 */
	int ActivateCard(long handle, byte[] activateData, int activateLen);

	/**
	 * 1.11 获取激活状态
	 * 
	 * @param handle
	 *          设备句柄
	 * @return 状态码
	 */
	int GetActivateState(long handle);

	/**
	 * 修改PIN
	 * 
	 * @param handle
	 *          设备句柄
	 * @param pinType
	 *          口令类型 1.User口令；2.Admin口令；3.KMC口令；4.RSA密钥认证口令
	 *          PIN卡支持User口令Admin口令 ， SSD卡支持Admin口令 ，AGS卡支持自定义类型
	 * @param oldPinData
	 *          原口令
	 * @param oldPinLen
	 *          原口令长度
	 * @param newPinData
	 *          新口令
	 * @param newPinLen
	 *          新口令长度
	 * @return 状态码
	 */
	int ChangePIN(long handle, int pinType, byte[] oldPinData, int oldPinLen,
			byte[] newPinData, int newPinLen);

	/**
	 * 获取PIN重试次数
	 * 
	 * @param handle
	 *          设备句柄
	 * @param pinType
	 *          口令类型
	 * @return 状态码
	 */
	int GetPinTryCount(long handle, int pinType);

	/**
	 * 校验PIN
	 * 
	 * @param handle
	 *          设备句柄
	 * @param pinType
	 *          1.User口令；2.Admin口令；3.KMC口令；4.RSA密钥认证口令
	 *          PIN卡支持User口令Admin口令 ， SSD卡支持Admin口令 
	 * @param pinData
	 *          口令
	 * @param pinLen
	 *          口令长度
	 * @return 状态码
	 */
	int VerifyPIN(long handle, int pinType, byte[] pinData, int pinLen);

	/**
	 * 重载（解锁）PIN
	 * 
	 * @param handle
	 *          设备句柄
	 * @param pinType
	 *          口令类型
	 * @param pukData
	 *          PUK数据
	 * @param pukLen
	 *          PUK长度
	 * @param newPinData
	 *          新口令
	 * @param newPinLen
	 *          新口令长度
	 * @return 状态码
	 */
	int ReloadPIN(long handle, int pinType, byte[] pukData, int pukLen,
			byte[] newPinData, int newPinLen);

	/**
	 * 3.1 创建文件
	 * 
	 * @param handle
	 *          设备句柄
	 * @param pFileInfo
	 *          文件信息
	 * @return 状态码
	 */
	int CreateFile(long handle, XDJA_FILE pFileInfo);

	/**
	 * 3.2 选择文件
	 * 
	 * @param handle
	 *          设备句柄
	 * @param fileID
	 *          文件ID
	 * @return 状态码
	 */
	int SelectFile(long handle, byte[] fileID);

	/**
	 * 3.3 删除文件
	 * 
	 * @param handle
	 *          设备句柄
	 * @param fileID
	 *          文件ID
	 * @return 状态码
	 */
	int DeleteFile(long handle, byte[] fileID);

	/**
	 * 3.4 读文件
	 * 
	 * @param handle
	 *          设备句柄
	 * @param fileID
	 *          文件ID
	 * @param offset
	 *          文件偏移
	 * @param length
	 *          读取长度
	 * @param dataBuffer
	 *          读出值
	 * @return 状态码
	 */
	int ReadFile(long handle, byte[] fileID, int offset, int length,
			byte[] dataBuffer);

	/**
	 * 3.5 写文件
	 * 
	 * @param handle
	 *          设备句柄
	 * @param fileID
	 *          文件ID
	 * @param offset
	 *          文件偏移
	 * @param length
	 *          写入长度
	 * @param dataBuffer
	 *          写入值
	 * @return 状态码
	 */
	int WriteFile(long handle, byte[] fileID, int offset, int length,
			byte[] dataBuffer);

	/**
	 * 读取证书文件
	 * 
	 * @param handle
	 *          设备句柄
	 * @param certID
	 *          证书id
	 * @param cert
	 *          证书内容
	 * @param certLen
	 *          证书长度
	 * @return 状态码
	 */
	int ReadCert(long handle, byte[] certID, byte[] cert, int[] certLen);

	/**
	 * 写入证书文件
	 * 
	 * @param handle
	 *          设备句柄
	 * @param certID
	 *          证书id
	 * @param cert
	 *          证书内容
	 * @param certLen
	 *          证书长度
	 * @return 状态码
	 */
	int WriteCert(long handle, byte[] certID, byte[] cert, int certLen);

	/**
	 * 读取sm2公钥
	 * 
	 * @param handle
	 *          设备句柄
	 * @param keyID
	 *          密钥id
	 * @param pubKey
	 *          公钥
	 * @return 状态码
	 */
	int ReadSm2PubKey(long handle, byte[] keyID, XDJA_SM2_PUBKEY pubKey);

	/**
	 * 5.1 获取随机数
	 * 
	 * @param handle
	 *          设备句柄
	 * @param randomLen
	 *          获取随机数长度
	 * @param randomBuf
	 *          随机数
	 * @return 状态码
	 */
	int GenRandom(long handle, int randomLen, byte[] randomBuf);

	/**
	 * 5.2 AES运算
	 * 
	 * @param handle
	 *          设备句柄
	 * @param keyData
	 *          密钥原文
	 * @param keyLen
	 *          密钥长度
	 * @param pIVData
	 *          向量数据
	 * @param ivLen
	 *          向量长度
	 * @param AlgMode
	 *          算法模式
	 * @param source
	 *          输入原文
	 * @param cipher
	 *          运算返回值
	 * @return 状态码
	 */
	int AESKEY(long handle, byte[] keyData, int keyLen, byte[] pIVData,
			int ivLen, int AlgMode, byte[] source, byte[] cipher);

	/**
	 * 5.3 SM1运算
	 * 
	 * @param handle
	 *          设备句柄
	 * @param InData
	 *          输入数据
	 * @param len
	 *          长度
	 * @param sm1KeyType
	 *          类型
	 * @param pIVData
	 *          向量数据
	 * @param ivLen
	 *          向量长度
	 * @param sm1KeyOut
	 *          输出运算结果
	 * @return 状态码
	 */
	int SM1(long handle, byte[] InData, int len, int sm1KeyType,
			byte[] pIVData, byte ivLen, byte[] sm1KeyOut);

	/**
	 * 5.4 SM1KEY
	 * 
	 * @param handle
	 *          设备句柄
	 * @param sm1KeyIn
	 *         输入密钥
	 * @param sm1KeyOut
	 *          输出密钥
	 * @param sm1KeyLen
	 *          密钥长度
	 * @param sm1KeyType
	 *          key类型
	 * @param pIVData
	 *          向量数据
	 * @param InData
	 *          输入数据
	 * @return 状态码
	 */
	int SM1KEY(long handle, byte[] sm1KeyIn, byte[] sm1KeyOut, int sm1KeyLen,
			int sm1KeyType, byte[] pIVData, byte[] InData);

	/**
	 * 5.5 SM4KEY
	 * 
	 * @param handle
	 *          设备句柄
	 * @param sm1KeyIn
	 *          输入密钥
	 * @param sm1KeyOut
	 *          输出密钥
	 * @param sm1KeyLen
	 *          密钥长度
	 * @param sm1KeyType
	 *          key类型
	 * @param pIVData
	 *          向量数据
	 * @param InData
	 *          输入数据
	 * @return 状态码
	 */
	int SM4KEY(long handle, byte[] sm1KeyIn, byte[] sm1KeyOut, int sm1KeyLen,
			int sm1KeyType, byte[] pIVData, byte[] InData);

	/**
	 * 6.1 生成密钥对
	 * 
	 * @param handle
	 *          设备句柄
	 * @param keyBits
	 *          密钥位数
	 * @param pubKeyID
	 *          公钥id
	 * @param priKeyID
	 *          私钥id
	 * @param pubKey
	 *          公钥
	 * @param priKey
	 *          私钥
	 * @return 状态码
	 */
	int GenRSAKeyPair(long handle, int keyBits, byte[] pubKeyID,
			byte[] priKeyID, XDJA_RSA_PUBKEY pubKey, XDJA_RSA_PRIKEY priKey);

	/**
	 * 6.2 RSA公钥运算 RSA公钥加密，填充方式为分组密码的填充方式
	 * paddingMode=0、3、4、5;加密的输出cipher长度为密钥模长，等于inLen；
	 * 当加密输入长度大于密钥模长时执行失败，返回错误码。
	 * 当解密输入及输出长度都为密钥长度。
	 * 
	 * @param handle
	 *          设备句柄
	 * @param paddingMode
	 *          填充方式:支持填充0(RSA_NO_PADDING), 3(RSA_PKCS1_ENCRYPT_PADDING),
	 *          4(RSA_PKCS1_DECRYPT_PADDING), 5(RSA_NO_PADDING_SM1)
	 * @param indata
	 *          输入原文
	 * @param pubKey
	 *          公钥
	 * @param inlen
	 *          长度
	 * @param output
	 *          公钥运算输出结果
	 * @param outlen
	 *          输出结果长度
	 * @return 状态码
	 */
	int RSAPubKeyCalc(long handle, byte[] paddingMode, XDJA_RSA_PUBKEY pubKey,
			byte[] indata, int inlen, byte[] output, int[] outlen);

	/**
	 * 6.3 RSA私钥运算 RSA私钥解密的输出明文长度为密钥模长，等于密钥的字节长度。
	 * RSA私钥加密，填充方式为补零填充方式，填充0之后，按照RSA公钥运算加密；如果直接按照RSA公钥运算加密，则会因为 无符号整数限制而失败。
	 * RSA运算参与运算数字m (0≤m≤n-1)，但需要注意RSA明文填充时，填充后数字为正整数。
	 * 
	 * @param handle
	 *          设备句柄
	 * @param inData
	 *          输入原文
	 * @param priKey
	 *          密钥
	 * @param inLen
	 *          长度
	 * @param output
	 *          输出结果
	 * @param outLen
	 *          输出结果长度
	 * @return 状态码
	 */
	int RSAPriKeyCalc(long handle, byte[] inData, byte[] priKey, int inLen,
			byte[] output, int[] outLen);

	/**
	 * 6.4 读取SM2签名ID
	 * 
	 * @param handle
	 *          设备句柄
	 * @param data
	 *          签名id
	 * @param length
	 *          ID长度
	 * @return 状态码
	 */
	int GetSM2Id(long handle, byte[] data, int[] length);

	/**
	 * 6.5 读取SM2参数
	 * 
	 * @param handle
	 *          设备句柄
	 * @param sm2Param
	 *          sm2参数/套件
	 * @return 状态码
	 */
	int GetSM2Param(long handle, XDJA_SM2_PARAM sm2Param);

	/**
	 * 6.6 生成密钥对
	 * 
	 * @param handle
	 *          设备句柄
	 * @param pubKeyID
	 *          公钥id
	 * @param priKeyID
	 *          私钥id
	 * @param pubKey
	 *          公钥
	 * @param priKey
	 *          私钥
	 * @return 状态码
	 */
	int GenSM2KeyPair(long handle, byte[] pubKeyID, byte[] priKeyID,
			XDJA_SM2_PUBKEY pubKey, XDJA_SM2_PRIKEY priKey);

	/**
	 * 6.7 SM2加密
	 * 
	 * @param handle
	 *          设备句柄
	 * @param sId
	 *          签名id
	 * @param pubKey
	 *          公钥
	 * @param indata
	 *          原文
	 * @param inlen
	 *          长度
	 * @param outdata
	 *          加密运算后返回值
	 * @param outlen
	 *          返回值长度
	 * @return 状态码
	 */
	int SM2Encrypt(long handle, byte[] sId, XDJA_SM2_PUBKEY pubKey,
			byte[] indata, int inlen, byte[] outdata, int[] outlen);

	/**
	 * Takes the same parameters as SM2Encrypt. The two differ only by name, so choosing one is the
	 * caller's decision and the compiler cannot catch a mix-up.
	 */
	int SM2EncryptGM(long handle, byte[] sId, XDJA_SM2_PUBKEY pubKey,
			byte[] indata, int inlen, byte[] outdata, int[] outlen);

	/**
	 * 6.8 SM2解密
	 * 
	 * @param handle
	 *          设备句柄
	 * @param priKeyID
	 *          私钥id
	 * @param indata
	 *          输入数据
	 * @param inlen
	 *          输入数据长度
	 * @param outdata
	 *          结果
	 * @param outlen
	 *          结果长度
	 * @return 状态码
	 */
	int SM2Decrypt(long handle, byte[] priKeyID, byte[] indata, int inlen,
			byte[] outdata, int[] outlen);

	/**
	 * Takes the same parameters as SM2Decrypt. Pair it with SM2EncryptGM rather than SM2Encrypt,
	 * since the names are the only difference the interface shows.
	 */
	int SM2DecryptGM(long handle, byte[] priKeyID, byte[] indata, int inlen,
			byte[] outdata, int[] outlen);

	/**
	 * 6.9 SM2签名
	 * 
	 * @param handle
	 *          设备句柄
	 * @param Z
	 *          签名信息
	 * @param indata
	 *          输入原文数据
	 * @param inLen
	 *          原文数据长度
	 * @param priKeyID
	 *          私钥id
	 * @param ulPetrId
	 *          安全网关参与计算
	 * @param out
	 *          返回值
	 * @param outlen
	 *          返回值长度
	 * @return 状态码
	 */
	int SM2Sign(long handle, byte[] Z, byte[] indata, int inLen,
			byte[] priKeyID, int ulPetrId, byte[] out, int[] outlen);

	/**
	 * 6.10 SM2签名验证
	 * 
	 * @param handle
	 *          设备句柄
	 * @param Z
	 *          签名信息
	 * @param ulPetrId
	 *          安全网关参与计算
	 * @param pubKey
	 *          公钥
	 * @param indata
	 *          原文数据
	 * @param inLen
	 *          原文数据长度
	 * @param oData
	 *          结果值
	 * @return 状态码
	 */
	int SM2SignVerify(long handle, byte[] Z, int ulPetrId,
			XDJA_SM2_PUBKEY pubKey, byte[] indata, int inLen, byte[] oData);

	/**
	 * 6.11 SM3 杂凑
	 * 
	 * @param handle
	 *          设备句柄
	 * @param InputData
	 *          输入原文数据
	 * @param len
	 *          长度
	 * @param hash
	 *          sm3摘要
	 * @return 状态码
	 */
	int SM3(long handle, byte[] InputData, int len, byte[] hash);

	/**
	 * 10.1 获取安全卡路径
	 * 
	 * @param handle
	 *          设备句柄
	 * @param rootPath
	 *          安全卡路径
	 * @param len
	 *          路径长度
	 * @return 状态码
	 */
	int GetTFMountPath(long handle, byte[] rootPath, int[] len);

	/**
	 * URL激活安全卡
	 * 
	 * @param handle
	 *          设备句柄
	 * @param codeUrl
	 *          激活码
	 * @return 状态码
	 */
	int ActivateCardByURL(long handle, String codeUrl);
}
