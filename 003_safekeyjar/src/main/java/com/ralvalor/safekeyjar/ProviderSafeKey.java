/*
 * Gives apps a device API for a secure card by forwarding each operation to a content provider at
 * mUri through ContentResolver.call, with arguments and results carried in Bundles and a status
 * int stored under "ret". makeSafeKey returns one shared instance, which opens the device on a
 * background thread and keeps the handle that device calls send. Most public operations follow the
 * same order: LockDev, select priFid, call the matching private ...Pri method, then UnlockDev in a
 * finally block. Most ...Pri methods first check judgeDevNum, resend once after isDevOffline
 * reopens the device, copy outputs into the caller's arrays, and turn exceptions into ErrorCode
 * values. Higher-level helpers add PIN checks, PKCS#1 v1.5 padding, container-to-file-id mapping,
 * certificate parsing and key derivation on top of these calls.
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
import com.ralvalor.safekeyjar.util.GetContext;
import com.ralvalor.safekeyjar.util.StringResult;
import com.ralvalor.safekeyjar.util.UrlToIpUtils;
import com.ralvalor.safekeyjar.util.WriteLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * 安全盾Provider接口类。该类定义了外部应用访问安全盾提供的服务的API。
 */
public class ProviderSafeKey implements ISafeKey{     
    public static final String TAG = "ProviderSafeKeyLog";                                // 日志标签
    public static final String AUTOHORITY= "com.ralvalor.safekeyservice.SafeKeyProvider";  // 安全盾服务端authority 
    /**
     * Every provider call in this class goes to this URI, and the method name passed to call picks
     * the operation.
     */
    public static final Uri mUri = Uri.parse("content://" + AUTOHORITY);
        
    private ContentResolver mContentResolver;        // 内容解析类句柄
    /**
     * Holds 0 until a device has been opened, and is written into the request bundle of each call
     * that addresses the device. A reopen through setHandle changes what later calls send.
     */
    private long handle = 0;                         // 设备句柄
    /**
     * Sent to EnumDev; 0 means the type is not yet known, in which case the init thread reads it
     * from the device and saves it.
     */
    private int devType = 0;                         // 设备类型
    private Context mContext = null;                 // androidAPI上下文
    
    private static final String configName = "SafeKeyJarConfig.xml";     // 配置文件的文件名字
    private static final String DEV_TYPE = "devType";                   // 设备类型在xml文件中的key    
    /**
     * volatile, so the unlocked first check in makeSafeKey never sees a partly built instance.
     */
    private static volatile ProviderSafeKey instance = null;  // 构造类单例  
 
    // 设备打开初始化标志
    private final int FLAG_init_not  = -1; 
    private final int FLAG_init_done = 1; 
    /**
     * Becomes FLAG_init_done once the opening thread has been started; initAgain sets it back to
     * FLAG_init_not so init starts another thread.
     */
    private int initFlag = FLAG_init_not;
    
    /**
     * Number of LockDev calls that reached the provider and are not yet matched by UnlockDev;
     * handleLockDevCount keeps it at 0 or above.
     */
    private int lockDevCount = 0; // 锁设备计数
    
    /**
     * 0 while no device is recorded as open and 1 after openDev succeeds; judgeDevNum reads it to
     * decide whether a reopen is needed before a device call.
     */
    private int mDevNum = 0;  // 设备数量 
    
    /**
     * 私钥访问 PIN内访问的EF文件 
     */
    private final byte[] priFid = new byte[]{0x3F,0x00}; 
    
    /**
     * 构造函数，实现对初始化变量的初始化和ProviderSafeKey的连接
     * @param context  API上下文
     */
    private ProviderSafeKey(Context context){   
        // The context is kept for preferences, the package name and re-initialisation. init only
        // starts the background open, so the constructor returns before any device is open.
        this.mContext = context;
        mContentResolver = mContext.getContentResolver();
        this.init(mContext);     
    }           

    /**  
     * 构造ProviderSafeKey实例化对象
     * @param context  api相关的上下文
     */
    public static ProviderSafeKey makeSafeKey(Context context){  
        // A null context falls back to GetContext.getSelfContext(); if that is null as well, no
        // instance is made and null is returned.
        if(context == null){
            context = GetContext.getSelfContext();
            if(context == null){
               return null;
            }   
        }
        
    	// Double-checked creation under the class lock: once an instance exists, later calls
    	// return it and their context is not used.
    	if(instance == null)	{	
    		synchronized	(ProviderSafeKey.class)	{
    		  	if(instance == null)	{	
    		  		instance	=	new ProviderSafeKey(context);		
    		  	}
    		}	
    	}
    	return instance;
    }
   
    
    @Override 
    public int init(final Context context){
        // This is double-checked under the class lock so that only one opening thread starts. The
        // flag is set as soon as the thread starts, not when the device is open. Calls made right
        // after construction may therefore find handle still 0 and fall back to judgeDevNum. The
        // thread opens under the same lock and only while no device is open, so the device is
        // opened once.
        if (initFlag == FLAG_init_not) {
            synchronized (ProviderSafeKey.class) {
                if (initFlag == FLAG_init_not) {
                   new Thread(new Runnable() { 
                       @Override
                       public void run() {
                           // The saved device type is loaded first, so the EnumDev inside openDev
                           // is called with it.
                           fetchConfig();
                           Log.v("testEnumLog", "init openDev");
                           int ret = 0;
                           synchronized (ProviderSafeKey.class) {
                               if (mDevNum == 0) {
                                   ret = openDev();
                               }
                           }
                           // Runs only after a successful open while the type is still unknown.
                           // The card type is read once from the device and saved, so later runs
                           // pass it to EnumDev without asking again.
                           if (ret == 0 && ProviderSafeKey.this.devType == 0) {
                               XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
                               GetDevInfo(devInfo);
                               ProviderSafeKey.this.devType = devInfo.cardtype;
                               writeConfig(devInfo.cardtype);
                           }
                       }
                   }).start(); 
                   initFlag = FLAG_init_done;
                }
            }
        }
        return 0; 
    }
    
    
    /**
     * 获取安全盾版本号
     * @return 获取成功返回版本字符串，失败返回null
     */
    public String getVersion(){
        // Reads into a 20-byte buffer. GetVersion returns an error instead of copying when the
        // version is longer; on any nonzero status null is returned, otherwise the bytes are
        // decoded with the platform default charset.
        String result = null;  
        int ret = 0;
        byte[] version = new byte[20];
        int[] ver_len = new int[2]; 
        ret = GetVersion(version, ver_len);
        if(ret == 0)
        {
            result = new String(version,0,ver_len[0]);
        }
        return result;
    }
    
    
        
    @Override
    public int detectSafeCard(){
	    // Returns only the status of a device-info read, which takes the device lock; the info
	    // itself is discarded.
	    XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
	    int result = GetDevInfo(devInfo);
	    return result;
    }
    
    @Override
    public String getSafeCardPath(){
    	// Gives an empty string when the device info cannot be read, when the mount-path query
    	// fails, or for any card type other than the two handled below.
    	int ret = 0;
    	String cardPath		=	"";
	    XDJA_DEVINFO  devInfo =	new XDJA_DEVINFO ();
	    ret	=	GetDevInfo(devInfo);
	    if(ret !=0)
	    {
	    	return cardPath;
	    }
	    switch(devInfo.cardtype){
	    case 512:{
	    	byte[] mountPath = new byte[128];
	    	int[] pathLen = new int[2];
	    	// For card type 512 the device is asked for its mount path. At most 128 bytes fit, and
	    	// pathLen[0] says how many are used.
	    	ret = GetTFMountPath(mountPath,pathLen); 
	    	if(ret==0)
	    	{
	    		cardPath = new String(mountPath, 0, pathLen[0]);
	    	}  
	    	break;
	    }
	    
	    case 531:{
	    	// Card type 531 uses this fixed block-device path without asking the device.
	    	cardPath="/dev/block/mmcblk1p1";
	    	break;
	    }
	    default:
	    	break;
	    }
    	return cardPath;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.ralvalor.safekeyjar.ISafeKey#selectApp(byte[])
     */
    @Deprecated
    public int selectApp(byte[] appid){
        // Goes through SelectFile, so under one device lock priFid is selected first and appid
        // right after it.
        return this.SelectFile(appid); 
    }
    
    @Override
    public int makeTFCosCmd(byte[] cosCmd){
        // Sends the raw command through Transmit and returns only its status; the response written
        // into dataOut and outLen is dropped. cosCmd must be non-null because its length is read.
        int ret = 0;
        byte[] dataOut = new byte[258];
		int[] outLen = new int[1];										
		ret = Transmit(cosCmd, cosCmd.length, dataOut, outLen);
		return ret;
    }
    
    
    /* (non-Javadoc)
     * @see com.ralvalor.safekeyjar.ISafeKey#aeskey(byte[], int, byte[], byte[], int, byte[])
     */
    @Deprecated
    public int aeskey(byte[] pDataIn, int inlen, byte[] pDataOut, byte[] key,
            int mode, byte[] iv){
        int ret = 0;
        // Reorders the arguments for AESKEY and takes the key length from key.length; a null iv is
        // replaced with 16 zero bytes inside AESKEYPri.
        ret=this.AESKEY(key, key.length, pDataIn, inlen, mode, pDataOut, iv);  
        return ret;
    }
        
    
    @Override
    public int genFactor(byte[] factor){
        int ret = 0;
        // A factor needs 16 bytes: 8 made locally by Arithmetic.genrateRandomByteArray and 8 from
        // the device. An array longer than 16 keeps its bytes from index 16 on.
        if (factor == null || factor.length < 16) {
            return ErrorCode.OUT_PARAM_LEN_ERROR;//传入的factor为空或者小于16时无法存放因子
        }
        byte[] fisrt = Arithmetic.genrateRandomByteArray(8);//生成8字节随机数
        byte[] second = new byte[8];

        // If the device random call fails, factor is left untouched and the device status is
        // returned.
        ret = this.GenRandom(8, second);
        if (0 == ret) {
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
    
    @Override
    public int getCertInfo(byte certType, int[] certCount, byte[] ctnIdsBuf){
        int ret = 0;
        byte[] fid = new byte[] { 0x00, 0x03 };  //容器信息EF文件
        byte[] containerInfo = new byte[50];     //用于读取容器信息          
        int flag = 0;                            //表示当前比特位是否有效，0表示未产生证书，1表示产生证书
        int i = 0;
        int certNum=0;
        
        // The container-info file is read as 50 bytes, which is ten 5-byte records. Bytes 0-1 of a
        // record hold the container id, and byte 4 holds flags: bit 0 marks a signing certificate
        // and bit 3 an encryption certificate.
        ret = ReadFile(fid, 0, 50, containerInfo);
        if(ret != 0)
        {
            return ret;                          //读取文件失败，直接返回错误码           
        }
               
        // Records are scanned in order. An all-zero id is skipped, and an 0xFFFF id ends the scan,
        // so no record after it is examined.
        for(i=0;i<50;i=i+5)
        {
            if (containerInfo[i]==0x00 && containerInfo[i+1]==0x00) 
            {
                continue;                           // 容器号为0x0000，这个值无效，继续判断下一个容器号
            }   
            if (containerInfo[i]==(byte)0xff && containerInfo[i+1]==(byte)0xff) 
            {
                break;                           // 容器号读到0xffff，表示到文件末尾，直接退出判断
            }
            
            // Each match writes its 2-byte container id at ctnIdsBuf[certNum*2], so the buffer
            // needs 2 bytes per match and at most 20. Example: the record 01 10 xx xx 09 has both
            // bits set, so it counts for type 0 and for type 1. A certType other than 0 or 1
            // counts nothing.
            if (certType == 0x00)                //输入证书类型为签名证书
            {
                flag = (containerInfo[i+4]) & 0x01;
            	if (flag == 0x01)
            	{
            	    ctnIdsBuf[certNum*2] = containerInfo[i];
            	    ctnIdsBuf[certNum*2+1] = containerInfo[i+1];
            	    try
                    {     
                	    System.arraycopy(ctnIdsBuf,certNum, containerInfo, i, 2);   
                	    System.arraycopy(containerInfo, i, ctnIdsBuf,certNum, 2);   
                    }
                    catch (Exception ex) {
                        ex.printStackTrace(); 
                    }   
                    certNum++;
            	}
            }
            else if (certType == 0x01)           //输入证书类型为加密证书
            {
            	flag = (containerInfo[i+4] >> 3) & 0x01;
            	if (flag == 0x01)   	   	 
            	{
                    try
                    {   
                	    System.arraycopy(containerInfo, i,ctnIdsBuf,certNum*2, 2); 
                    }
                    catch (Exception ex) {
                        ex.printStackTrace(); 
                    }
                    certNum++;
            	}
            }	
        }
        // certCount[0] gets the number of matches; the returned status is 0 whenever the file read
        // succeeded.
        certCount[0] = certNum;
        return ret;
    }
    
    @Override
    public int getPriKeyId(byte type, byte[] ctnId, byte[] idBuf){
        // The id is the container id's low byte plus an offset, with the high byte forced to 0x00:
        // type 0 adds 3 and any other type adds 6. Example: container 0x0010 gives 0x0013 or
        // 0x0016. The byte addition wraps, so 0xFE + 3 gives 0x01.
        if(type == 0){
            idBuf[0] = (byte)0x00;
            idBuf[1] = (byte)(ctnId[1] + 3);
        }else{
            idBuf[0] = (byte)0x00;
            idBuf[1] = (byte)(ctnId[1] + 6);
        } 
        return 0;
    }
      
    
    @Override
    public int createFile(String pin, int pinKeyRole,XDJA_FILE fileattr){
		int ret	=	0;
		try
		{
			// The PIN-gated operations share this order under one device lock: lock, select
			// priFid, verify the PIN, then act. The finally block calls UnlockDev on every return
			// path, including the early ones.
			ret = LockDev();
			SelectFilePri(priFid);
			
			if(ret != 0)
			{
				return ret;  
			}
			
			// A nonzero PIN result is returned before the file is created.
			ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret != 0)
			{
				return ret;  
			}
	
			ret =  CreateFilePri(fileattr);
		}finally{
			UnlockDev();	   
		}
		return  ret;
    }
    
    @Override
    public int genRSAKey(String pin, int pinKeyRole, byte[] pubkeyid, byte[] prikeyid){
    	int ret;
    	// The key size is fixed at 1024 bits. The two key objects filled by the device call are
    	// local and dropped, so the caller gets only the status; the files named by pubkeyid and
    	// prikeyid are what the device is given.
    	int bits = 1024;
    	
    	try {
			ret = LockDev();
			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;  
			}
			XDJA_RSA_PUBKEY  pubkey = new XDJA_RSA_PUBKEY();
			XDJA_RSA_PRIKEY  prikey = new XDJA_RSA_PRIKEY();
			ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret != 0)	{
				return ret;
			}
			ret = GenRSAKeyPairPri(bits, pubkeyid, prikeyid,pubkey,prikey);
    	} finally {
    		UnlockDev();
    	}
    	
    	return ret;
    }
    
    @Override
    public int calculateKey(String pin, int pinKeyRole, byte[] factor, byte[] key){
    	int i;
        int ret = 0;
        byte[] factor1 = new byte[16];
        byte[] factor2 = new byte[16];
        int key_len = 0;
        
        // Only a null key is rejected. Its length, not the 32-byte size of the input buffer, is
        // sent to SM1Pri as the input length.
        if(key == null)
        {
            return ErrorCode.OUT_PARAM_LEN_ERROR;
            
        }
        
        key_len = key.length;
        byte[] sha1dofactor2 = null;
        byte[] sm1InBuf = new byte[32];
        byte[] ivMac = new byte[16];
        
        // factor1 is factor with its 8-byte halves swapped, so factor2 = factor XOR factor1 has
        // two equal halves, each byte being factor[i] ^ factor[i+8]. Example: a factor of 00 01
        // ... 0F gives a factor2 of sixteen 0x08 bytes. factor must have at least 16 bytes.
        System.arraycopy( factor, 8, factor1, 0, 8);
        System.arraycopy( factor, 0, factor1, 8, 8);
        
        for (i = 0; i < 16; i++)
        {
            factor2[i] = (byte) (factor[i] ^ factor1[i]);
            // ivMac becomes 01 02 ... 10 and is the IV sent with SM1Pri below.
            ivMac[i] = (byte) (i + 1);
        }
        
        // The 32-byte SM1 input is filled with 0x06, and then the 20-byte SHA-1 of factor2 is
        // written over its first 20 bytes, so bytes 20-31 stay 0x06.
        java.util.Arrays.fill(sm1InBuf, (byte) 6);
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            sha1dofactor2 = md.digest(factor2);
        } catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }  
           
        System.arraycopy(sha1dofactor2, 0, sm1InBuf, 0, sha1dofactor2.length);
  
		try {
			ret = LockDev();
			SelectFilePri(priFid);
			if(ret != 0) {
				return ret;  
			}
			
			ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret != 0)	{
				return ret;
			}
			// SM1Pri gets the whole 32-byte buffer with inLen set to key.length, flag 1, key id
			// 0x07 and ivMac; its output is written into key.
			ret = SM1Pri(sm1InBuf, key_len, 1, key, (byte)(0x07), ivMac);
		} finally {
			UnlockDev();
		}
    	
    	return ret;
    }
    
    @Override
    public int safeCardVerify(String pin, int pinKeyRole){
        int ret = 0; 
	    // VerifyPIN takes its own device lock and selects priFid before the check.
	    ret = VerifyPIN(pinKeyRole, pin.getBytes(), pin.length());
	    return ret;
    }
    
    @Override
    public int changeSafeCardPin(String oldPin, String newPin, int pinKeyRole){

        // ChangePIN locks, selects priFid and resends once if the first status is one of the
        // offline codes.
        return ChangePIN(pinKeyRole, oldPin.getBytes(), oldPin.length(),
                newPin.getBytes(), newPin.length());
    }
    
    @Override
    public StringResult getSafeCardID(){
    	int ret 			=	0;
	    XDJA_DEVINFO devInfo =	new XDJA_DEVINFO ();
        String cardId ="";
        ret	=	GetDevInfo(devInfo);
        if(ret==0)
        {
            // The first 32 bytes of the card id become the string, decoded with the default
            // charset. On failure the string is empty and the status is carried in the result.
            cardId = new String(devInfo.cardid,0,32);
        }
        StringResult result = new StringResult(ret,cardId);
        return result;
    }
    
    @Override
    public ByteArrayResult getCardID(){
    	int ret = 0;
	    XDJA_DEVINFO devInfo =	new XDJA_DEVINFO ();
        ret = GetDevInfo(devInfo);
        // The 32 bytes are copied whatever the status, so on failure they come from the unfilled
        // device-info object; callers must check the code before using them.
        byte[] cardId = new byte[32];
        System.arraycopy(devInfo.cardid,0,cardId,0,32);
        ByteArrayResult result = new ByteArrayResult(ret,cardId); 
        return result; 
    }
    
    @Override
    public int getCertId(byte certType, byte[] ctnId, byte[] idBuf){
        if(certType == 0){
            idBuf[0] = (byte)0x00;
            idBuf[1] = (byte)(ctnId[1] + 1);
        }else{
            idBuf[0] = (byte)0x00;
            idBuf[1] = (byte)(ctnId[1] + 4);
        } 
        return 0;
    }
    
    @Override
    public int getPubKeyId(byte certType, byte[] ctnId, byte[] idBuf){
        if(certType == 0){
            idBuf[0] = (byte)0x00;
            idBuf[1] = (byte)(ctnId[1] + 2);
        }else{
            idBuf[0] = (byte)0x00;
            idBuf[1] = (byte)(ctnId[1] + 5);
        } 
        return 0;
    }
    
    @Override
    public StringResult getCertOrg(byte[] certId){
    	StringResult result	=	null;
    	int ret				=	0;
    	byte[] certBuf 		= 	new byte[2048];		//证书数据的缓冲区
        int[] certLen 		= 	new int[2];			//证书长度
    	// Reads up to 2048 bytes of certificate. A longer certificate fails in ReadCertPri with
    	// OUT_PARAM_LEN_ERROR, and that status comes back with an empty string.
    	ret = getSafeCardCert(certId, certBuf, certLen);
    	//如果证书读取不成功，则直接返回错误码，不在执行以后的操作
    	if(ret!=0)
    	{
    		result = new StringResult(ret,"");
    		return result;
    	} 
    	 //将证书字节数组转为证书类
    	X509Certificate x509Cert = Arithmetic.getX509Certificate(certBuf, certLen[0]);
    	if(x509Cert!=null)
    	{
    	 	// Example: an issuer printed as CN=Test,O=Example Org,C=CN puts start at the E and end
    	 	// at the comma that follows, so the result is Example Org.
    	 	X500Principal x500 = x509Cert.getIssuerX500Principal();
    	 	String orgName		=	x500.getName(); 
            int start	=	orgName.indexOf("O=")+2;
            int end		=	orgName.indexOf(",", start);
            if(end==-1)
            {
            	end = orgName.length();
            }
            if(start==1)
            {
            	end = start;
            }
            // The organisation is the text after the first "O=" in the issuer name, up to the next
            // comma or the end of the name. Without an "O=" it is empty.
            String org = orgName.substring(start, end);
            
            //把组织名写回证书缓冲区，长度改为组织名的长度
            System.arraycopy(org.getBytes(), 0, certBuf,0,org.getBytes().length);
            certLen[0]	= org.getBytes().length;
            String certOrgName= new String(certBuf,0,certLen[0]);
            result = new StringResult(ret,certOrgName); 
            return result; 
    	} 
    	// Reached when Arithmetic.getX509Certificate gives null for the bytes read.
    	result = new StringResult(ErrorCode.GET_CERT_ORG_ERROR,"");
    	return result;
    }
    
    @Override
    public StringResult getSafeCardCertification(int containNo, int certType){
       	int ret 		=	0;
    	byte[] certId;
    	// Caller type 1 (signing) maps to file kind 2 and type 2 (encryption) maps to 5.
    	// convertToFid then yields the certificate file. Any other value returns -10005 without
    	// touching the device.
    	if(certType==1)
    	{
    		certType = 2;
    	}
    	else if(certType==2)
    	{
    		certType = 5;
    	}
    	else
    	{
    		//直接返回错误码
    		return new StringResult(ErrorCode.PARAM_ERROR,"");
    	}
    	// convertToFid turns the container number and file kind into the 2-byte id that is read
    	// below.
    	certId = Arithmetic.convertToFid(containNo,certType);
    	StringResult result  = null;
    	byte[] certBuf 		= 	new byte[2048];		//证书数据的缓冲区
        int[] certLen 		= 	new int[2];			//证书长度
    	ret = getSafeCardCert(certId, certBuf, certLen);
    	//如果证书读取不成功，则直接返回错误码，不在执行以后的操作
    	if(ret!=0)
    	{
    		result = new StringResult(ret,"");
    	}
    	else
    	{  
            String stringCertContent = "";  
    		// Only the first certLen[0] bytes are Base64-encoded; the status in the result is 0
    		// here.
    		stringCertContent = Base64.encodeBytes(certBuf,0,certLen[0], 8);
            result = new StringResult(ret,stringCertContent);
    	} 
        return result; 
    }     

    @Override
    public ByteArrayResult getSafeCardBinaryCertification(int containNo,
            int certType) {
        byte[] certId;
        // Uses the same mapping as getSafeCardCertification, 1 to 2 and 2 to 5. Any other value
        // returns PARAM_ERROR with an empty array before the device is touched.
        if(certType==1)
        {
            certType = 2;
        }
        else if(certType==2)
        {
            certType = 5;
        }
        else
        {
            //直接返回错误码
            return new ByteArrayResult(ErrorCode.PARAM_ERROR,"".getBytes());
        }
        certId = Arithmetic.convertToFid(containNo,certType);  
        return getSafeCardBinaryCertification(certId); 
    }  
    
    @Override
    public ByteArrayResult getSafeCardBinaryCertification(byte[] certId) {
        int ret         =   0;
        ByteArrayResult result  = null;
        // This path reads into a 4096-byte buffer, while the string variants use 2048. A longer
        // certificate makes ReadCertPri return -10009.
        byte[] certBuf      =   new byte[4096];     //证书数据的缓冲区
        int[] certLen       =   new int[2];         //证书长度
        ret = getSafeCardCert(certId, certBuf, certLen);
        //如果证书读取不成功，则直接返回错误码，不在执行以后的操作
        if(ret!=0)
        {
            // On failure the data is null, unlike the empty array returned by the mapping
            // overload.
            result = new ByteArrayResult(ret,null);
        }
        else
        {  
            // The result is trimmed to exactly certLen[0] bytes.
            byte[] certContent =new byte[certLen[0]];
            System.arraycopy(certBuf, 0,certContent, 0,certLen[0]);
            result = new ByteArrayResult(ret,certContent);
        } 
        return result; 
    }
      
    @Override
    public StringResult getSafeCardSn(int containNo, int certType){
       	int ret 		=	0;
    	byte[] certId;
    	if(certType==1)
    	{
    		certType = 2;
    	}
    	else if(certType==2)
    	{
    		certType = 5;
    	}
    	else
    	{
    		//直接返回错误码
    		return new StringResult(ErrorCode.PARAM_ERROR,"");
    	}
    	certId = Arithmetic.convertToFid(containNo,certType);
    	StringResult result  = null;
    	byte[] certBuf 		= 	new byte[2048];		//证书数据的缓冲区
        int[] certLen 		= 	new int[2];			//证书长度
    	ret = getSafeCardCert(certId, certBuf, certLen);
    	//如果证书读取不成功，则直接返回错误码，不在执行以后的操作
    	if(ret!=0)
    	{
    		result = new StringResult(ret,"");
    		return result;
    	} 
    	 //将证书字节数组转为证书类，取出证书序列号
    	X509Certificate x509Cert = Arithmetic.getX509Certificate(certBuf, certLen[0]);
    	if(x509Cert!=null)
    	{
            // BigInteger.toByteArray gives the two's-complement form, so a serial with its top bit
            // set gains a leading 0x00. Example: serial 0x80 yields 00 80 and the string 0080.
            byte[] certSn  = x509Cert.getSerialNumber().toByteArray();

            //把序列号写回证书缓冲区，长度改为序列号的长度
            System.arraycopy(certSn, 0, certBuf,0,certSn.length);
            certLen[0]	= certSn.length; 
            String stringCertSn = ""; 
            //将每个字节以16进制字符的形式输出
            for(int i=0;i<certLen[0];i++)
            {
                // %02x prints each byte as two lowercase hex digits, bytes above 0x7F included, so
                // the string is twice certLen[0] characters long.
                stringCertSn = stringCertSn + String.format("%02x", certBuf[i]);
            }      
            result = new StringResult(ret,stringCertSn); 
    		return result;
    	} 
    	// Reached when Arithmetic.getX509Certificate gives null for the bytes read.
    	result = new StringResult(ErrorCode.GET_SAFE_CARD_SN_ERROR,""); 
    	return result;
    } 
    
    
    /**
     * 读取数字证书
     * @param certId 证书文件ID
     * @param certBuf 证书数据输出缓冲区
     * @param certLen 证书长度输出
     * @return 成功返回0，失败返回错误码
     */
    private int getSafeCardCert(byte[] certId, byte[] certBuf, int[] certLen){
       	int ret 		=	0;
    	//省略以上入参各项判断，由调用函数负责      	
    	ret	=	ReadCert(certId,certBuf,certLen);
    	return ret;
    }


    @Override
    public ByteArrayResult genBusinessKey(String pin,int pinKeyRole){
    	int ret 				=	0; 
    	byte[] resultByte		=	new byte[16];
    	// The card id is copied to the start of a 33-byte buffer; bytes past the id stay zero, and
    	// the MD5 digest covers all 33.
    	byte[] cardId =new byte[33];
    	byte[] hashValue =new byte[16];

		try 
		{
			ret =LockDev();
			SelectFilePri(priFid);
			if(ret != 0) 
			{
				return new ByteArrayResult(ret,null);
			}
			
			// 取得卡ID
			XDJA_DEVINFO devInfo = new XDJA_DEVINFO();      
			// The card id is read under the same lock before the PIN is checked, so a failed
			// device-info read returns without any PIN attempt.
			ret = GetDevInfoPri(devInfo);
			if (ret != 0)
			{
				return new ByteArrayResult(ret,null);
			}	 
			System.arraycopy(devInfo.cardid, 0, cardId, 0, devInfo.cardid.length);
			
			// 对卡ID进行MD5哈希
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
				// The 16-byte MD5 digest of the buffer becomes the SM1 input.
				hashValue   =  md.digest(cardId);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return new ByteArrayResult(ErrorCode.GEN_BUSINESS_KEY_ERROR,null);
			}
			
			// After a successful PIN check, SM1Pri runs with flag 1 and key id 7 on the 16-byte
			// digest. Its null IV is replaced with 16 zero bytes, and the output goes into
			// resultByte.
			ret=VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret != 0) 
			{
				return new ByteArrayResult(ret,null);
			}			
			//调用SM1指令取得密钥
			ret	=	SM1Pri	 (hashValue, hashValue.length, 1, resultByte, (byte) 7, null);
		} finally
		{ 
			UnlockDev();
		}
    	// resultByte is returned even when SM1Pri fails, with the nonzero status beside it. The
    	// earlier failures return null data instead.
    	return new ByteArrayResult(ret,resultByte);
    }
    
    @Override
    public byte[] encryptData(byte[] plainText, byte[] encryptKey,int businessType){
    	// Pads to a multiple of 16 with at least one byte added: padLen filler bytes plus one
    	// final byte, all holding padLen, so the last byte tells decryptData how much to strip.
    	// Example: 10 bytes give (10+1)%16 = 11, so padLen is 5, the total is 16 and bytes 10-15
    	// are 0x05. 15 bytes give padLen 0 and one 0x00. 16 bytes give padLen 15 and a 32-byte
    	// total.
    	int padLen = (plainText.length+1)%16;
    	if(padLen>0)
    		padLen = 16 - padLen;
    	int len = plainText.length + 1 + padLen;
        byte[] tempPlainText = new byte[len];//填充数据前将字节位数补全成16的整数倍
        byte[] encryptText = new byte[len];
        // The whole array is filled first and the plaintext is copied over its front, so only the
        // tail keeps the pad value.
        Arrays.fill(tempPlainText, (byte) padLen);// 填充数据
        System.arraycopy(plainText, 0, tempPlainText, 0, plainText.length);
        //调用SM4加密
        int ret = SM4KEY(encryptKey,tempPlainText,tempPlainText.length,1,encryptText,null);
        if(ret !=0)
        {
        	return null;
        }
        return encryptText;
    }

    @Override
    public byte[] decryptData(byte[] cipherText, byte[] decryptKey,int businessType){
    	// Flag 0 with a null IV mirrors encryptData; the output buffer has the same length as the
    	// ciphertext.
    	byte[] plainText = new byte[cipherText.length];
        int nres = SM4KEY(decryptKey,cipherText, cipherText.length, 0, plainText, null);  
        if (nres != 0)  
        {              
        	return null;  
        }  
        // The last byte is read as a signed Java byte, so values 0x80-0xFF are negative and fail
        // the range check below.
        int padValue = plainText[plainText.length-1];//获取填充字节位数 
        //利用解密数据末尾补位的数值，可以判断是否解密成功，当前解密成功该值应为0-15
        if(padValue>15||padValue<0)
        {
        	return null;
        }
        // Example: a 16-byte result ending in 0x05 keeps 16 - 1 - 5 = 10 bytes.
        int len  = plainText.length-1-padValue; //去掉补齐的字节，保留实际数据
        byte[] realPlainText = new byte[len];
        System.arraycopy(plainText, 0, realPlainText, 0, len);
        return realPlainText;
    }

    @Deprecated
    public int SM3Hash(byte[] pdatain, byte[] pdataout){
        int ret = 0;
        // Hashes all of pdatain through SM3, which takes the device lock. pdataout must be at
        // least as long as the digest the provider returns, or OUT_PARAM_LEN_ERROR comes back.
        ret = this.SM3(pdatain, pdatain.length, pdataout);
        return ret;
    }
    
    @Override
    public int readFile(String pin, int pinKeyRole, byte[] fileId, int readPos, int readLen, byte[] fileContent){
    	int ret 				=	0; 
		try 
		{
			ret =LockDev();
			SelectFilePri(priFid);
			if(ret != 0) 
			{
				return ret;
			}
			
			ret	=	VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret != 0) 
			{
				return ret;
			}
			// Reads readLen bytes from readPos of fileId after the PIN check; fileContent needs
			// room for at least readLen bytes.
			ret	=	ReadFilePri(fileId, readPos, readLen, fileContent);
		} finally
		{ 
			UnlockDev();
		}
		return ret ;
    }

    @Override
    public int writeFile(String pin, int pinKeyRole, byte[] fileId, int writePos, int writeLen, byte[] fileContent){
     	int ret 				=	0; 
		try 
		{
			ret =LockDev();
			SelectFilePri(priFid);
			if(ret != 0) 
			{
				return ret;
			}
			
			ret	=	VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret != 0) 
			{
				return ret;
			}
			// Writes writeLen bytes from fileContent at writePos after the PIN check. WriteFilePri
			// resends once after a reopen when the first status is one of the offline codes.
			ret	=	WriteFilePri(fileId, writePos, writeLen, fileContent);
		} finally
		{ 
			UnlockDev();
		}
		return ret;
    }

    @Override
    public int SM1(String pin, int pinKeyRole, byte[] buffer, int length,byte[] resultBuffer, byte keyId, byte[] vectors){
		int ret =ErrorCode.ERROR_EXCEPTION;  
		try 
		{
			ret =LockDev();
			SelectFilePri(priFid);
			if(ret != 0) 
			{
				return ret;
			}
			ret	=	VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret != 0) 
			{
				return ret;
			}
			// Runs SM1Pri after the PIN check in the same lock, with the buffer's full length as
			// its input length.
			ret	=	SM1Pri(buffer, buffer.length, length, resultBuffer, keyId, vectors);
		} finally
		{ 
			UnlockDev();
		}
    	return ret;  
    }
    
    //公钥运算：用于验证签名，加密  
    @Override
    public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo, int certType){
    	
    	byte[] pubkeyId = new byte[2]; 
    	// For public-key operations the mapping is 1 -> 3 and 2 -> 6. Anything else returns
    	// -10008.
    	if(certType==1)
    	{
    		certType = 3;
    	}
    	else if(certType==2)
    	{
    		certType = 6;
    	}
    	else
    	{
    		//直接返回错误码
    		return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
    	}
    	
    	// convertToFid picks the public-key file from the container number and kind; the overload
    	// below does the work.
    	pubkeyId = Arithmetic.convertToFid(containNo,certType);
    	
        return PubKeyCalculate(pDataIn, pDataOut, outLen, pubkeyId); 
    }
    
    @Override
    public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] pubkeyId){
    	// Blocks are 128 bytes, one 1024-bit RSA block, and shorter input is padded up to that
    	// size.
    	byte[] tempDataIn = new byte[128];
    	byte[] tempDataOut = new byte[128];
    	int[]  tempOutLen= new int[1];
    	int ret = -1;
    	
    	//对输入数组做pkcs#1 v1.5填充
    	int inLen = 0;
    	int padLen = 0;
    	
    	inLen = pDataIn.length;  
 
    	// Input of 128 bytes or more goes to the device unchanged, with no padding added.
    	if(inLen<128)
    	{
    		// The padded block is 2 header bytes, padLen random bytes, one zero and the data: 2 +
    		// padLen + 1 + inLen = 128. Example: 100 bytes of input give padLen 25, random bytes
    		// at 2-26, the zero at 27 and the data at 28-127.
    		padLen = 125-inLen;  //数据需要先填充
    		// 126 or 127 bytes leave no room for the header and the separator.
    		if(padLen < 0)
    		{
    			return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
    		}
            //pkcs1 v1.5填充：0x00 0x02，随机非零填充字节，0x00，然后是原始数据
    	    tempDataIn[0] = 0x00;  
    	    tempDataIn[1] = 0x02; 
            SecureRandom secureRandom = new SecureRandom();
            for(int i=2;i<2+padLen;i++)
            {
            	// nextInt(255) gives 0-254, so each filler byte is 1-255 and never the zero that
            	// ends the padding.
            	tempDataIn[i]=(byte)(secureRandom.nextInt(255) + 1);
            }
            tempDataIn[2+padLen] = 0x00;
            
            //将原始数据放到填充之后
        	System.arraycopy(pDataIn, 0, tempDataIn, 3+padLen, inLen);

    		ret = RSAPubKeyCalc(pubkeyId, null, tempDataIn, 128, tempDataOut, tempOutLen); 
    	}
    	else ret = RSAPubKeyCalc(pubkeyId, null, pDataIn, pDataIn.length, tempDataOut, tempOutLen); 
    	
    	if(ret != 0)
    	{
    		return ret;
    	}
  
    	//验证密文是否为填充的密文
        boolean pkcs1padding = false;
        // A 128-byte result that starts 00 01 is stripped up to and including the first zero from
        // index 2. Example: 00 01, then 105 bytes of FF, then 00 and a 20-byte digest puts the
        // zero at index 107, so 128 - 108 = 20 bytes are returned.
        if (tempOutLen[0] == 128 && tempDataOut[0] == 0x00 && (tempDataOut[1] == 0x01)) 
        {
        	int i = 0;
            for (i = 2; i < 128; i++) 
            {  
            	if(tempDataOut[i] == 0x00){  
            		pkcs1padding = true;
            		break;  
                }
            }
            
            //去掉填充，取出原始数据
    		if(128 != i)
    		{	
    			outLen[0] = tempOutLen[0]-(i+1);
            	System.arraycopy(tempDataOut, i+1, pDataOut, 0, outLen[0]);
    		}
         }
          
        // Any other result, or a 00 01 block with no zero after the header, is copied whole;
        // pDataOut must hold tempOutLen[0] bytes.
        if(!pkcs1padding)
        {
            outLen[0] = tempOutLen[0];       
        	System.arraycopy(tempDataOut, 0, pDataOut, 0, outLen[0]);
        }    
    	
        return ret;
    }
    
    
    
    //私钥运算：用于签名与解密  
    @Override
    public int PriKeyCalculate(String pin, int pinKeyRole, byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo, int certType){
    	byte[] prikeyId = new byte[2];  
    	// For private-key operations the mapping is 1 -> 4 and 2 -> 7. Anything else returns
    	// -10008.
    	if(certType==1)
    	{
    		certType = 4;
    	}
    	else if(certType==2)
    	{
    		certType = 7;
    	}
    	else
    	{
    		//直接返回错误码
    		return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
    	}
    	
    	// Picks the private-key file; PIN handling and padding are done in the overload below.
    	prikeyId = Arithmetic.convertToFid(containNo,certType);
 
        return PriKeyCalculate(pin, pinKeyRole, pDataIn, pDataOut, outLen, prikeyId); 
    }
    
    @Override
    public int PriKeyCalculate(String pin, int pinKeyRole, byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] prikeyId){
    	// Records whether the PIN has been checked in this call, so it is checked at most once.
    	boolean pinVerify = false;
    	int ret = -1;
    	int padLen = 0;
    	int inLen = 0;
    	
    	byte[] tempDataIn = new byte[128];
    	byte[] tempDataOut = new byte[128];
    	int[] tempOutLen = new int[1];

    	try 
		{
			ret =LockDev();
			SelectFilePri(priFid);
			if(ret != 0) 
			{
				return ret;
			}	
			
			// The key operation is tried before any PIN check. If it fails, the PIN is verified,
			// and on success the loop runs the operation once more. A second failure ends the loop
			// with that status, and a failed PIN check ends it with the PIN status. So there are
			// at most two key operations and one PIN check, all under one lock.
			do
			{
		    	inLen = pDataIn.length;
		    	if(inLen < 128)
		    	{
		    		// Same layout as the public-key padding but with block type 01 and 0xFF
		    		// filler. Example: 100 bytes of input give 00 01, 25 bytes of FF at 2-26, 00
		    		// at 27 and the data at 28-127.
		    		padLen = 125-inLen;  //数据需要先填充
		    		if(padLen < 0)
		    		{
		    			return ErrorCode.PUB_KEY_CALCULATE_PARAM_ERROR;
		    		}
		    		
		            //pkcs1 v1.5填充：0x00 0x01，0xFF填充字节，0x00，然后是原始数据
		    	    tempDataIn[0] = 0x00;  
		    	    tempDataIn[1] = 0x01; 
		            for(int i=2;i<2+padLen;i++)
		            {
		            	tempDataIn[i] = (byte)0xFF;
		            }
		            tempDataIn[2+padLen] = 0x00;
		            
		            //将原始数据放到填充之后
		        	System.arraycopy(pDataIn, 0, tempDataIn, 3+padLen, inLen); 
		            
			    	ret = RSAPriKeyCalcPri(prikeyId, tempDataIn, tempDataIn.length, tempDataOut, tempOutLen); 
		    	}
		    	else  ret = RSAPriKeyCalcPri(prikeyId, pDataIn, pDataIn.length, tempDataOut, tempOutLen);
		    	
		    	//验证成功或者已经校验过pin
		    	if(ret == 0 || pinVerify){
		    		break;
		    	}
		    	//如果校验不成功，且没有校验过pin，校验pin
		    	else{
		    		pinVerify = true;
		    		ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
		    	}
			}while(ret==0);	
		} finally
		{ 
			UnlockDev();
		}
      
    	if(ret != 0)
    	{
    		return ret;
    	}
    	
    	//验证密文是否为填充的密文
        boolean pkcs1padding = false;
        // A 128-byte result that starts 00 02 is stripped up to and including its first zero from
        // index 2. Example: a zero at index 117 leaves 128 - 118 = 10 bytes. With no such zero the
        // result is copied whole.
        if (tempOutLen[0] == 128 && tempDataOut[0] == 0x00 && (tempDataOut[1] == 0x02)) 
        {
        	int i = 0;
            for (i = 2; i < 128; i++) 
            {
            	if(tempDataOut[i] == 0x00)
            	{
            		break;
                } 
            }
            
            //去掉填充，取出原始数据
    		if(128 != i)
    		{	
    			pkcs1padding = true;
    			outLen[0] = tempOutLen[0]-(i+1);
            	System.arraycopy(tempDataOut, i+1, pDataOut, 0, outLen[0]);
    		}
         }
          
        if(!pkcs1padding)
        {
            outLen[0] = tempOutLen[0];
        	System.arraycopy(tempDataOut, 0, pDataOut, 0, outLen[0]);
        }    
    	
        return ret;
        
    }
   
    @Override
    public void freeResource(){
    }

    @Override
    public int CloseDev(){
        // Closes the stored handle. CloseDev(long) may first try to open a device through
        // judgeDevNum when none is recorded.
        return CloseDev(handle);
    }

    /**
     * Needs no device lock and sends no handle, so it works before openDev has run.
     */
    public int GetVersion(byte[] verion, int[] ver_len){
        try
        {
            // If the provider is unreachable, call returns null and getInt throws
            // NullPointerException. That path re-initialises and returns -10017.
            Bundle result =  mContentResolver.call(mUri,"GetVersion",null, null);
            int ret =result.getInt("ret");
            if(ret==0)
            {
                byte[] v = result.getByteArray("version");
                int[]  len = result.getIntArray("ver_len");
                try
                {	
                	// Only ver_len[0] bytes are copied. A version longer than the caller's buffer
                	// throws, which is reported as -10009.
                	System.arraycopy(v,0,verion,0,len[0]);
                	System.arraycopy(len,0,ver_len,0,1);
                }
                catch (Exception ex) {
                	ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
               }        
            } 
            return ret;
        }catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }

    
    /**
     * Asks the provider how many devices of devType exist and puts the count in devNum[0]. It has
     * no NullPointerException branch, so an unreachable provider gives ERROR_EXCEPTION_JAR and no
     * re-initialisation.
     */
    public int EnumDev(int devType, int[] devNum){
        try
        {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putInt("devType", devType);
            Bundle result = mContentResolver.call(mUri,"EnumDev",null, bundle);
            ret =result.getInt("ret");
            if(ret==0)
            {
                int[] devNumTmp = result.getIntArray("devNum");
                try
                {	
                	// Output arrays must hold at least one element. A missing or short array
                	// becomes -10009.
                	System.arraycopy(devNumTmp,0,devNum,0,1);
                }
                catch (Exception ex) {
                	ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
               }                			
            } 
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    
    /**
     * Opens the device at index and puts its handle in hHandle[0]; openDev uses index 0 and stores
     * the handle through setHandle.
     */
    public int OpenDev(int index, long[] hHandle){
        try
        {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putInt("index", index);
            Bundle result = mContentResolver.call(mUri,"OpenDev",null, bundle);
            ret =result.getInt("ret");
            if(ret==0)
            {
                long[] hHandleTmp = result.getLongArray("hHandle");
                try
                {	
                	System.arraycopy(hHandleTmp,0,hHandle,0,1);
                }
                catch (Exception ex) {
                	ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
               }                  
            } 
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    

    /**
     * Opens a device named by the package-name bytes; openDev uses it when enumeration fails on
     * KitKat or later. The handle comes back in hHandle[0], as with OpenDev.
     */
    public int OpenDevByNameEx(byte[] packagePath, long[] hHandle){
        try
        {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putByteArray("packagePath", packagePath);
            Bundle result = mContentResolver.call(mUri,"OpenDevByNameEx",null, bundle);
            ret =result.getInt("ret");
            if(ret==0)
            {
                long[] hHandleTmp = result.getLongArray("hHandle");
                try
                {	
                	System.arraycopy(hHandleTmp,0,hHandle,0,1);
                }
                catch (Exception ex) {
                	ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
               }                   
            } 
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }

    
    /**
     * -97 is the code this class returns when judgeDevNum finds no device even after a reopen, and
     * when enumeration finds no device.
     */
    public int CloseDev(long handle){
    	if(!judgeDevNum()){
    		return -97;
    	}
        try
        {
            int ret = 0;	
            Bundle bundle = new Bundle();	
            bundle.putLong("handle", handle);	
            Bundle result = mContentResolver.call(mUri,"CloseDev",null, bundle);	
            ret =result.getInt("ret");	
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }       
    }	

    
    /**
     * lockDevCount goes up as soon as the provider call returns, before its status is read, so
     * every lock request that reached the provider is counted whatever its status.
     */
    public int LockDev(){
    	if(!judgeDevNum()){
    		return -97;
    	}

    	int ret = 0; 
        try
        {
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            Bundle result = mContentResolver.call(mUri,"LockDev",null, bundle);
            handleLockDevCount(1);
            ret =result.getInt("ret");
            return ret;
        } catch (Exception e) {  
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }  
    }
    
    /**
     * Called from finally blocks even after LockDev returned early; handleLockDevCount keeps the
     * count from going below 0.
     */
    public int UnlockDev(){
    	if(!judgeDevNum()){
    		return -97;
    	}

    	int ret = 0;
        try
        {
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            Bundle result = mContentResolver.call(mUri,"UnlockDev",null, bundle);
            handleLockDevCount(-1);
            ret =result.getInt("ret");
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    public int Transmit(byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen){
    	try{
    		// Sends a raw command under the device lock. Unlike most device calls, TransmitPri
    		// does not resend after an offline status.
    		LockDev();
    		int ret = TransmitPri(cmd, cmdLen, dataOut, outLen);
    		return ret;
    	} finally{
    		UnlockDev();
    	}
    }
    
    private int TransmitPri(byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen){
        if(!judgeDevNum()){
    		return -97;
    	}

    	try
    	{
    		int ret = 0;
    		Bundle bundle = new Bundle();
    		bundle.putLong("handle", handle);
    		bundle.putByteArray("cmd", cmd);
    		bundle.putInt("cmdLen", cmdLen);
    		// dataOut and outLen are sent with the command, and the provider's versions are copied
    		// back: outLen[0] first, then the whole returned dataOut, so the caller's dataOut must
    		// be at least that long.
    		bundle.putByteArray("dataOut", dataOut);
    		bundle.putIntArray("outLen", outLen);
    		Bundle result = mContentResolver.call(mUri,"Transmit",null, bundle);
    		ret =result.getInt("ret");
    		byte[] dataOutTmp = result.getByteArray("dataOut");
    		int[] outLenTmp = result.getIntArray("outLen");           
    		try
    		{  
    			System.arraycopy(outLenTmp,0,outLen,0,1);
    			System.arraycopy(dataOutTmp,0,dataOut,0,dataOutTmp.length);
    		}
    		catch (Exception ex) {
    			ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
    		}   
    		return ret;
    	}catch (NullPointerException e) {
    		e.printStackTrace();
    		initAgain();
    		return ErrorCode.SAFE_KEY_SERVICE_DIE;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return ErrorCode.ERROR_EXCEPTION_JAR; 
    	}
    }
    
    
    @Override
    public int GetDevInfo(XDJA_DEVINFO devInfo){  
    	try{
			int ret = LockDev();
			// Only -97 from LockDev stops here; any other lock status goes on to the read, and the
			// read's own status is returned.
			if(ret == -97){
				return ret;
			}

			ret = GetDevInfoPri(devInfo);
			return ret;
		}finally{
			UnlockDev();
		}
    }
    
    private int GetDevInfoPri(XDJA_DEVINFO devInfo){
        if(!judgeDevNum()){
    		return -97;
    	}

        int ret = 0;
        try
        {
            // A null devInfo is replaced with a local object, so the status is still reported but
            // the info never reaches the caller.
            if(devInfo == null) devInfo = new XDJA_DEVINFO(); 		
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result =  mContentResolver.call(mUri,"GetDevInfo",null, bundle);
			ret =result.getInt("ret");

			//设备是否能用，如果不能用，修复设备
			if(isDevOffline(ret)){
				// isDevOffline may have reopened the device and changed handle, so the new handle
				// is written into the bundle before the single resend. The resend's status is
				// final.
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GetDevInfo", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0){
				byte[] cardidTmp = result.getByteArray("cardid");
				byte[] cosverTmp = result.getByteArray("cosver");
				int cardtypeTmp = result.getInt("cardtype");
				int reserverTmp = result.getInt("reserve");
				// The returned cardid and cosver arrays are copied at their full lengths, so
				// devInfo's arrays must be at least that long.
				System.arraycopy(cardidTmp,0,devInfo.cardid,0,cardidTmp.length);
				System.arraycopy(cosverTmp,0,devInfo.cosver,0,cosverTmp.length);
				devInfo.cardtype = cardtypeTmp;
				devInfo.reserve = reserverTmp;
			}   
			return ret;
        }catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            // Any other exception, such as a copy into a too-short array, gives
            // ERROR_EXCEPTION_JAR.
            Log.v("TAG", "GetDevInfo error: "+ e.toString() );
            ret = ErrorCode.ERROR_EXCEPTION_JAR; 
        }
        return ret;
    }
   

    @Override
    public int ActivateCard(byte[] param,int paramLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}

			// Activation runs under the lock without selecting priFid first.
			return ActivateCardPri(param,paramLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int ActivateCardPri(byte[] param,int paramLen){  
      	if(!judgeDevNum()){
    		return -97;
    	}
        
        try
        {
        	
			int ret = 0;
			if(ret != 0)
			{
				return ret;
			}

			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("param", param);
			bundle.putInt("paramLen", paramLen);
			// param and paramLen are passed through as given, and the provider's status is
			// returned with no resend after an offline status.
			Bundle result = mContentResolver.call(mUri,"ActivateCard",null, bundle);
			ret =result.getInt("ret");
			return ret;
        }catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
       
    
    public int ActivateCardByURL(String url){
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}

			return ActivateCardByURLPri(url);
		}finally{
			UnlockDev();
		}
    }
    
    private int ActivateCardByURLPri(String url){
      	if(!judgeDevNum()){
    		return -97;
    	}
      	
      	// 将URL中的域名转换为IP
      	String realIp	=	UrlToIpUtils.getIpUrlFromRealmInUrl(url);
		// The URL host is resolved to an IP before sending. An empty result means the URL could
		// not be used, and -10016 is returned.
		if("".equals(realIp)){
			return ErrorCode.ACTIVATE_URL_ERROR;//错误的URL
		}
		else{
			// The string sent from here on is the one UrlToIpUtils produced, not the caller's URL.
			url	=	realIp;
		}
 
        try
        {
			int ret = 0;
			if(ret != 0)
			{
				return ret;
			}

			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putString("url", url); 
			// There is no resend after an offline status here either.
			Bundle result = mContentResolver.call(mUri,"ActivateCardByURL",null, bundle);
			ret =result.getInt("ret");
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    
    @Override
    public int GetActivateState(){
    	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}

			// The provider's status is the whole answer; no other output is read.
			return GetActivateStatePri();
		}finally{
			UnlockDev();
		}
    }
    
    private int GetActivateStatePri(){  
      	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri,"GetActivateState",null, bundle);
			ret =result.getInt("ret");
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }

     
    @Override
    public int ChangePIN(int pinRole,byte[] oldPin,int oldLen,byte[] newPin,int newLen){
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return ChangePINPri(pinRole,oldPin,oldLen,newPin,newLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int ChangePINPri(int pinRole,byte[] oldPin,int oldLen,byte[] newPin,int newLen){
      	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			bundle.putByteArray("oldPin", oldPin);
			bundle.putInt("oldLen", oldLen);
			bundle.putByteArray("newPin", newPin);
			bundle.putInt("newLen", newLen);
			Bundle result = mContentResolver.call(mUri,"ChangePIN", null, bundle);
			ret =result.getInt("ret");
			// The same single resend after a reopen as in GetDevInfoPri.
			if(isDevOffline(ret)){

				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"ChangePIN", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    
    @Override
    public int GetPinTryCount(int pinRole){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			// Returns the provider's "ret" directly; no other field of the result is read.
			return GetPinTryCountPri(pinRole);
		}finally{
			UnlockDev();
		}
    }
    
    private int GetPinTryCountPri(int pinRole){  
      	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			Bundle result = mContentResolver.call(mUri,"GetPinTryCount",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GetPinTryCount", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
		} catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
			e.printStackTrace();
			return ErrorCode.ERROR_EXCEPTION_JAR; 
		}
    }
 
    @Override
    public int VerifyPIN(int pinRole,byte[] pin,int pinLen){  
	  	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return VerifyPINPri(pinRole, pin, pinLen);
		}finally{
			UnlockDev();
		}
    } 
    
    private int VerifyPINPri(int pinRole,byte[] pin,int pinLen){  
      	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			bundle.putByteArray("pin", pin);
			bundle.putInt("pinLen", pinLen);
			// The PIN bytes and pinLen go to the provider as given, and the resend after a reopen
			// sends them again.
			Bundle result = mContentResolver.call(mUri,"VerifyPIN",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"VerifyPIN", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
  
    @Override
    public int ReloadPIN(int pinRole, byte[] key, int keyLen, byte[] newPin, int newLen){
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			// Sends key, keyLen, newPin and newLen for pinRole after priFid has been selected.
			return ReloadPINPri(pinRole, key, keyLen, newPin, newLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int ReloadPINPri(int pinRole, byte[] key, int keyLen, byte[] newPin, int newLen){
      	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
			int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("pinRole", pinRole);
			bundle.putByteArray("key", key);
			bundle.putInt("keyLen", keyLen);
			bundle.putByteArray("newPin", newPin);
			bundle.putInt("newLen", newLen); 
			Bundle result = mContentResolver.call(mUri,"ReloadPIN",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"ReloadPIN", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
  
    /* (non-Javadoc)
     * @see com.ralvalor.safekeyjar.ISafeKey#SelectFile(byte[])
     */
    @Override
    public int SelectFile(byte[] fid){  
    	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			// priFid is selected first, so fid is always selected right after it; only the second
			// select's status is returned.
			SelectFilePri(priFid);
			return SelectFilePri(fid);
		}finally{
			UnlockDev();
		}
    }
    
    private int SelectFilePri(byte[] fid){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri,"SelectFile",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SelectFile", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int DeleteFile(byte[] fid){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			// Deletion also starts with priFid selected.
			return DeleteFilePri(fid);
		}finally{
			UnlockDev();
		}
    }
    
    private int DeleteFilePri(byte[] fid){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri,"DeleteFile",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"DeleteFile", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int CreateFile(XDJA_FILE file){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return CreateFilePri(file);
		}finally{
			UnlockDev();
		}
    }
    
    private int CreateFilePri(XDJA_FILE file){  
    	if(!judgeDevNum()){
    		return -97;
    	}

    	try
		{
			// A null file is rejected with -9 before any provider call; the attributes are sent as
			// a Parcelable.
			if(file==null) return -9;//非法参数
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putParcelable("file", file);
			int ret = 0;
			Bundle result = mContentResolver.call(mUri,"CreateFile",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"CreateFile", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
		} catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
			e.printStackTrace();
			return ErrorCode.ERROR_EXCEPTION_JAR;
		}
    }

    @Override
    public int ReadFile(byte[] fid, int pos, int len, byte[] dataOut){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return ReadFilePri(fid, pos, len, dataOut);
		}finally{
			UnlockDev();
		}
    }
    
    private int ReadFilePri(byte[] fid, int pos, int len, byte[] dataOut){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putInt("readPos", pos);
			bundle.putInt("readLen", len);
			Bundle result = mContentResolver.call(mUri,"ReadFile",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"ReadFile", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				byte[] dataOutTmp = result.getByteArray("dataOut");
				try
				{	
					// Exactly len bytes are copied into dataOut, so it must hold at least len
					// bytes or -10009 is returned.
					System.arraycopy(dataOutTmp,0,dataOut,0,len);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int WriteFile(byte[] fid, int pos, int len, byte[] data){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return WriteFilePri(fid, pos, len, data);
		}finally{
			UnlockDev();
		}
    }
    
    private int WriteFilePri(byte[] fid, int pos, int len, byte[] data){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putInt("writePos", pos);
			bundle.putInt("writeLen", len);
			// The data goes under the key dataIn, with writePos and writeLen saying where and how
			// much.
			bundle.putByteArray("dataIn", data);
			Bundle result = mContentResolver.call(mUri,"WriteFile",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"WriteFile", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override   
    public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return ReadCertPri(fid, certBuf, certLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int ReadCertPri(byte[] fid, byte[] certBuf, int[] certLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri,"ReadCert",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"ReadCert", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				byte[] certBufTmp = result.getByteArray("certBuf");
				int[] certLenTmp = result.getIntArray("certLen");
			    try
				{	
					// The length is copied first, then that many certificate bytes. A buffer
					// smaller than the certificate gives -10009.
					System.arraycopy(certLenTmp,0,certLen,0,1);
				    System.arraycopy(certBufTmp,0,certBuf,0,certLenTmp[0]); 
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int WriteCert(byte[] fid, byte[] certBuf, int certLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return WriteCertPri(fid, certBuf, certLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int WriteCertPri(byte[] fid, byte[] certBuf, int certLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			// certBuf is sent whole, with certLen beside it.
			bundle.putByteArray("certBuf", certBuf);
			bundle.putInt("certLen", certLen);
			Bundle result = mContentResolver.call(mUri,"WriteCert",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"WriteCert", null, bundle);
				ret =result.getInt("ret");
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int ReadSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pubKey){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return ReadSm2PubKeyPri(fid, pubKey);
		}finally{
			UnlockDev();
		}
    }
    
    private int ReadSm2PubKeyPri(byte[] fid, XDJA_SM2_PUBKEY pubKey){    
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			Bundle result = mContentResolver.call(mUri,"ReadSm2PubKey",null, bundle);
			// The result bundle needs this class loader before getParcelable can rebuild the
			// public-key object, and it is set again on the resent result.
			result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"ReadSm2PubKey", null, bundle);
				result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				XDJA_SM2_PUBKEY pubKeyTmp = result.getParcelable("pubKey");
				// Exactly 32 bytes of x and y are copied, so both the returned and the caller's
				// arrays must be at least that long.
				System.arraycopy(pubKeyTmp.x,0,pubKey.x,0,32);
				System.arraycopy(pubKeyTmp.y,0,pubKey.y,0,32);	
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
   
    @Override
    public int GenRandom(int len, byte[] random){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			// Random bytes are read under the lock without a priFid select.
			return GenRandomPri(len, random);
		}finally{
			UnlockDev();
		}
    }

    private int GenRandomPri(int len, byte[] random){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("len", len);
			Bundle result = mContentResolver.call(mUri,"GenRandom",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GenRandom", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				byte[] randomTmp = result.getByteArray("random");
				try
				{	
					// Every returned byte is copied, so random must hold all of them or
					// OUT_PARAM_LEN_ERROR comes back.
					System.arraycopy(randomTmp,0,random,0,randomTmp.length);	
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
   
    @Override
    public int AESKEY(byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen,int flag, byte[] dataOut, byte[] IV){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			return AESKEYPri(tmpKey, keyLen, dataIn, dataLen, flag, dataOut, IV);
		}finally{
			UnlockDev();
		}
    }
   
    private int AESKEYPri(byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen,int flag, byte[] dataOut, byte[] IV){
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);	
			bundle.putByteArray("tmpKey", tmpKey);
			bundle.putInt("keyLen", keyLen);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("dataLen", dataLen);
			bundle.putInt("flag", flag);
			//矫正为16字节
			if(IV == null){
				IV = new byte[16];			
			}
			// When IV was null it is now a local zero array, so an IV returned by the provider
			// goes only into that array and the caller sees none.
			bundle.putByteArray("IV", IV);
			
			Bundle result = mContentResolver.call(mUri,"AESKEY",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"AESKEY", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");	
			    // A null dataOut is replaced with a local array; the status is still returned but
			    // the output is not.
			    if(dataOut==null){
			    	dataOut =  new byte[dataOutTmp.length];
			    }
				try
				{	
					System.arraycopy(dataOutTmp,0,dataOut,0,dataOutTmp.length); 
					// The IV is copied back only for flag 16 or 17.
					if((flag==16) || (flag==17) || (flag==16)){
						byte[] ivTmp = result.getByteArray("IV");
						System.arraycopy(ivTmp,0,IV,0,ivTmp.length);
					}
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 		 
			}	    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    
    @Override
    public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return SM1Pri(dataIn, inLen, flag, dataOut, kID, IV);
		}finally{
			UnlockDev();
		}
    }
    
    private int SM1Pri(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			bundle.putInt("flag",flag);
			// kID is sent as one byte. As in AESKEYPri, a null IV becomes 16 zero bytes, a null
			// dataOut becomes a local array, and the IV is copied back only for flag 16 or 17.
			bundle.putByte("kID",kID);	
			//矫正为16字节
			if(IV == null){
				IV = new byte[16];
			}
			bundle.putByteArray("IV", IV);
			
			Bundle result = mContentResolver.call(mUri,"SM1",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM1",null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");	
			    if(dataOut==null){
			    	dataOut =  new byte[dataOutTmp.length];
			    }
			    try
				{
					System.arraycopy(dataOutTmp,0,dataOut,0,dataOutTmp.length);   
					if((flag==16) || (flag==17) || (flag==16)){
					   byte[] ivTmp = result.getByteArray("IV");
					   System.arraycopy(ivTmp,0,IV,0,ivTmp.length);
					}
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    
    @Override
    public int SM1KEY(byte[] tmpKey, byte[] datain, int inLen, int flag, byte[] dataOut, byte[] IV){  
        // Goes straight to SM1KEYPri without LockDev or a priFid select.
        return SM1KEYPri(tmpKey, datain, inLen, flag, dataOut, IV);
    }
   
    private int SM1KEYPri(byte[] tmpKey, byte[] datain, int inLen, int flag, byte[] dataOut, byte[] IV){
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("tmpKey", tmpKey);
			bundle.putByteArray("datain", datain);
			bundle.putInt("inLen", inLen);
			bundle.putInt("flag", flag);
			//矫正为16字节
			if(IV == null){
				IV = new byte[16];		
			}
			bundle.putByteArray("IV", IV); 
			
			Bundle result = mContentResolver.call(mUri,"SM1KEY",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM1KEY",null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");		
				try
				{	
				    // dataOut must be non-null and long enough for the whole returned output; a
				    // null or short one gives OUT_PARAM_LEN_ERROR.
				    System.arraycopy(dataOutTmp,0,dataOut,0,dataOutTmp.length);   
					if((flag==16) || (flag==17) || (flag==16)){
						byte[] ivTmp = result.getByteArray("IV");
						System.arraycopy(ivTmp,0,IV,0,ivTmp.length);//IV矫正为16字节
					}
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }

    @Override
    public int SM4KEY(byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			// Used by encryptData and decryptData; it takes the lock but makes no priFid select.
			return SM4KEYPri(tmpKey, dataIn, inLen, flag, dataOut, IV);
		}finally{
			UnlockDev();
		}
    }
    
    private int SM4KEYPri(byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV){ 
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("tmpKey", tmpKey);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			bundle.putInt("flag", flag);
			//矫正为16字节
			if(IV == null){
				IV = new byte[16];
			}
			// The IV is sent under the lowercase key iv, while a returned IV is read from IV.
			bundle.putByteArray("iv", IV);
			
			Bundle result = mContentResolver.call(mUri,"SM4KEY",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM4KEY",null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");	
				try
				{	
				    System.arraycopy(dataOutTmp,0,dataOut,0,dataOutTmp.length); 
					if((flag==16) || (flag==17) || (flag==16)){
						byte[] ivTmp = result.getByteArray("IV");
						System.arraycopy(ivTmp,0,IV,0,ivTmp.length);
					}
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				}
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    } 

    @Override
    public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid,XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return GenRSAKeyPairPri(bits, pubfid, prifid, pubkey, prikey);
		}finally{
			UnlockDev();
		}
    }

    private int GenRSAKeyPairPri(int bits, byte[] pubfid, byte[] prifid,XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("bits", bits);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putByteArray("prifid", prifid);
			Bundle result = mContentResolver.call(mUri,"GenRSAKeyPair",null, bundle);
			// The class loader is set before pubkey is read and set again before prikey is read.
			result.setClassLoader(XDJA_RSA_PUBKEY.class.getClassLoader());
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GenRSAKeyPair", null, bundle);
				result.setClassLoader(XDJA_RSA_PUBKEY.class.getClassLoader());
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				XDJA_RSA_PUBKEY pubkeyTmp = result.getParcelable("pubkey");
				pubkey.bits = pubkeyTmp.bits;
				// The modulus and the private parts are copied at the lengths the provider
				// returns, so the caller's key objects need arrays at least that long.
				System.arraycopy(pubkeyTmp.m,0,pubkey.m,0,pubkeyTmp.m.length);
				pubkey.e = pubkeyTmp.e;
                result.setClassLoader(XDJA_RSA_PRIKEY.class.getClassLoader());
				XDJA_RSA_PRIKEY prikeyTmp = result.getParcelable("prikey");
			    prikey.bits	=	prikeyTmp.bits;
				System.arraycopy(prikeyTmp.p,0,prikey.p,0,prikeyTmp.p.length);
				System.arraycopy(prikeyTmp.q,0,prikey.q,0,prikeyTmp.q.length);
				System.arraycopy(prikeyTmp.dp,0,prikey.dp,0,prikeyTmp.dp.length);
				System.arraycopy(prikeyTmp.dq,0,prikey.dq,0,prikeyTmp.dq.length);
				System.arraycopy(prikeyTmp.ce,0,prikey.ce,0,prikeyTmp.ce.length);
			}
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int RSAPubKeyCalc(byte[] fid, XDJA_RSA_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return RSAPubKeyCalcPri(fid, pubkey, dataIn, inLen, dataOut, outLen);
		}finally{
			UnlockDev();
		}
    }

   private int RSAPubKeyCalcPri(byte[] fid, XDJA_RSA_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			// PubKeyCalculate passes null here and names the key only by fid.
			bundle.putParcelable("pubkey", pubkey);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);	
			Bundle result = mContentResolver.call(mUri,"RSAPubKeyCalc",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"RSAPubKeyCalc", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
					// outLen[0] is copied first and then that many bytes, so dataOut must hold
					// outLen[0] bytes; PubKeyCalculate supplies 128.
					System.arraycopy(outLenTmp,0,outLen,0,1);
			        System.arraycopy(dataOutTmp,0,dataOut,0,outLenTmp[0]);	
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 			
			}    	    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}
    
    @Override
    public int RSAPriKeyCalc(byte[] fid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return RSAPriKeyCalcPri(fid, dataIn, inLen, dataOut, outLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int RSAPriKeyCalcPri(byte[] fid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("fid", fid);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri,"RSAPriKeyCalc",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"RSAPriKeyCalc", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
					// Same length rule as RSAPubKeyCalcPri; PriKeyCalculate supplies a 128-byte
					// buffer.
					System.arraycopy(outLenTmp,0,outLen,0,1);
				    System.arraycopy(dataOutTmp,0,dataOut,0,outLenTmp[0]);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int SM3(byte[] dataIn, int inLen, byte[] dataOut){  
      	try{
    		int ret = LockDev();
    		if(ret == -97){
    			return ret;
    		}
    		// Hashing runs under the lock without a priFid select.
    		return SM3Pri(dataIn, inLen, dataOut);
    	}finally{
    		UnlockDev();
    	}
    }

    private int SM3Pri(byte[] dataIn, int inLen, byte[] dataOut){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri,"SM3",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM3", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
			    // A short or null output cannot hold the digest.
			    if(dataOut==null || dataOut.length<dataOutTmp.length){
            		return ErrorCode.OUT_PARAM_LEN_ERROR;
            	}
				try
				{	
				    System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int GetSM2Id(byte[] sm2Id, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return GetSM2IdPri(sm2Id, outLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int GetSM2IdPri(byte[] sm2Id, int[] outLen){  
        // Null outputs are rejected with -10009 before the device is checked.
        if(sm2Id==null|| outLen==null)	return ErrorCode.OUT_PARAM_LEN_ERROR;
        if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri,"GetSM2Id", null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GetSM2Id", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				byte[] sm2IdTmp = result.getByteArray("sm2Id");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
				    // The whole returned id and length arrays are copied, so sm2Id and outLen must
				    // be at least as long as them.
				    System.arraycopy(sm2IdTmp,0,sm2Id,0,sm2IdTmp.length);
					System.arraycopy(outLenTmp,0,outLen,0,outLenTmp.length);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }

    
    @Override
    public int GetSM2Param(XDJA_SM2_PARAM param){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			return GetSM2ParamPri(param);
		}finally{
			UnlockDev();
		}
    }

    private int GetSM2ParamPri(XDJA_SM2_PARAM param){  
    	// A null parameter holder returns -10005 before any device access.
    	if(param==null) return ErrorCode.PARAM_ERROR;
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			Bundle result = mContentResolver.call(mUri,"GetSM2Param",null, bundle);
			result.setClassLoader(XDJA_SM2_PARAM.class.getClassLoader());
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GetSM2Param", null, bundle);
				result.setClassLoader(XDJA_SM2_PARAM.class.getClassLoader());
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				XDJA_SM2_PARAM paramTmp = result.getParcelable("param");
				// A success result without a param object leaves param untouched and still returns
				// 0.
				if(paramTmp!=null){
		            System.arraycopy(paramTmp.a, 0, param.a,0,paramTmp.a.length);
		            System.arraycopy(paramTmp.b, 0, param.b,0,paramTmp.b.length);
		            System.arraycopy(paramTmp.n, 0, param.n,0,paramTmp.n.length);
		            System.arraycopy(paramTmp.p, 0, param.p,0,paramTmp.p.length);
		            System.arraycopy(paramTmp.x, 0, param.x,0,paramTmp.x.length);
		            System.arraycopy(paramTmp.y, 0, param.y,0,paramTmp.y.length);
				}
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return GenSM2KeyPairPri(pubfid, prifid, pubkey, prikey);
		}finally{
			UnlockDev();
		}
    }

    private int GenSM2KeyPairPri(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putByteArray("prifid", prifid);
			Bundle result = mContentResolver.call(mUri,"GenSM2KeyPair",null, bundle);
			result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GenSM2KeyPair", null, bundle);
				result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				XDJA_SM2_PUBKEY pubkeyTmp = result.getParcelable("pubkey");
				// x, y and d are copied as exactly 32 bytes each; the loader is switched before
				// prikey is read.
				System.arraycopy(pubkeyTmp.x,0,pubkey.x,0,32);
				System.arraycopy(pubkeyTmp.y,0,pubkey.y,0,32);			
			    result.setClassLoader(XDJA_SM2_PRIKEY.class.getClassLoader());
			    XDJA_SM2_PRIKEY prikeyTmp = result.getParcelable("prikey");
			    System.arraycopy(prikeyTmp.d,0,prikey.d,0,32);
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
    }
    
    @Override
    public int SM2Encrypt(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return SM2EncryptPri(pubfid, pubkey, dataIn, inLen, dataOut, outLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int SM2EncryptPri(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			// pubkey may be null; SM2EncryptMethod passes null and names the key by pubfid alone.
			bundle.putParcelable("pubkey", pubkey);	
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen",inLen);
			Bundle result = mContentResolver.call(mUri,"SM2Encrypt", null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM2Encrypt", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
				    System.arraycopy(outLenTmp,0,outLen,0,1);
				    System.arraycopy(dataOutTmp,0,dataOut,0,outLenTmp[0]);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    	    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}
	
	
	@Override
    public int SM2EncryptGM(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return SM2EncryptGMPri(pubfid, pubkey, dataIn, inLen, dataOut, outLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int SM2EncryptGMPri(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putParcelable("pubkey", pubkey); 	
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen",inLen); 
			// Same request as SM2EncryptPri, sent under the provider method SM2EncryptGM.
			Bundle result = mContentResolver.call(mUri,"SM2EncryptGM", null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM2EncryptGM", null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
					System.arraycopy(outLenTmp,0,outLen,0,1);
				    System.arraycopy(dataOutTmp,0,dataOut,0,outLenTmp[0]);	
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 			
			}    	    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}


    @Override
    public int SM2Decrypt(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return SM2DecryptPri(prifid, dataIn, inLen, dataOut, outLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int SM2DecryptPri(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("prifid", prifid);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			Bundle result = mContentResolver.call(mUri,"SM2Decrypt",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM2Decrypt",null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
					System.arraycopy(outLenTmp,0,outLen,0,1);
				    // outLen[0] is set first, and dataOut must then hold that many bytes or
				    // OUT_PARAM_LEN_ERROR is returned.
				    System.arraycopy(dataOutTmp,0,dataOut,0,outLenTmp[0]);	
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    	    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}


    @Override
    public int SM2DecryptGM(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return SM2DecryptGMPri(prifid, dataIn, inLen, dataOut, outLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int SM2DecryptGMPri(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("prifid", prifid);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen);
			// Same request and length rule as SM2DecryptPri, sent under the provider method
			// SM2DecryptGM.
			Bundle result = mContentResolver.call(mUri,"SM2DecryptGM",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM2DecryptGM",null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
					System.arraycopy(outLenTmp,0,outLen,0,1);  
				    System.arraycopy(dataOutTmp,0,dataOut,0,outLenTmp[0]);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}
    

    @Override
    public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return SM2SignPri(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
		}finally{
			UnlockDev();
		}
    }
    
    private int SM2SignPri(byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putByteArray("pubfid", pubfid);
			bundle.putByteArray("prifid", prifid);
			bundle.putInt("dataType", dataType);
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen); 
			Bundle result = mContentResolver.call(mUri,"SM2Sign",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM2Sign",null, bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
			    byte[] dataOutTmp = result.getByteArray("dataOut");
				int[] outLenTmp = result.getIntArray("outLen");
				try
				{	
					// The signature length is copied first, then that many signature bytes.
					System.arraycopy(outLenTmp,0,outLen,0,1);  
				    System.arraycopy(dataOutTmp,0,dataOut,0,outLenTmp[0]);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 			
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}
    

    @Override
    public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] signatureData){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			SelectFilePri(priFid);
			return SM2SignVerifyPri(pubfid, dataType, pubkey, dataIn, inLen, signatureData);
		}finally{
			UnlockDev();
		}
    }

    private int SM2SignVerifyPri(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] signatureData){  
    	if(!judgeDevNum()){
    		return -97;
    	}

        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);
			bundle.putInt("dataType", dataType);
			bundle.putByteArray("pubfid", pubfid);  
			bundle.putParcelable("pubkey", pubkey);      	
			bundle.putByteArray("dataIn", dataIn);
			bundle.putInt("inLen", inLen); 
			// The status is the only output of a verification.
			bundle.putByteArray("signatureData",signatureData);
			Bundle result = mContentResolver.call(mUri,"SM2SignVerify",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"SM2SignVerify",null, bundle);
				ret =result.getInt("ret");
			}     		   
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}
	
	 @Override
    public int GetTFMountPath(byte[] mountPath, int[] pathLen){  
      	try{
			int ret = LockDev();
			if(ret == -97){
				return ret;
			}
			return GetTFMountPathPri(mountPath, pathLen);
		}finally{
			UnlockDev();
		}
    }

    private int GetTFMountPathPri(byte[] mountPath, int[] pathLen){  
    	if(!judgeDevNum()){
    		return -97;
    	}
        try
        {
    		int ret = 0;
			Bundle bundle = new Bundle();
			bundle.putLong("handle", handle);		
			Bundle result = mContentResolver.call(mUri,"GetTFMountPath",null, bundle);
			ret =result.getInt("ret");
			if(isDevOffline(ret)){
				bundle.putLong("handle", handle);
				result =  mContentResolver.call(mUri,"GetTFMountPath", null,bundle);
				ret =result.getInt("ret");
			}
			if(ret==0)
			{
				byte[] mountPathTmp = result.getByteArray("mountPath");
				int[] pathLenTmp = result.getIntArray("pathLen");
				try
				{	
	  				// pathLen[0] is set before the path bytes are copied; getSafeCardPath passes a
	  				// 128-byte buffer.
	  				System.arraycopy(pathLenTmp,0,pathLen,0,1); 	
					System.arraycopy(mountPathTmp,0,mountPath,0,pathLenTmp[0]);
				}
				catch (Exception ex) {
					ret	=	ErrorCode.OUT_PARAM_LEN_ERROR;
				} 			
			}    
			return ret;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	initAgain();
        	return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR; 
        }
	}
    
    // 判断错误码是否表示设备离线，是则重新打开设备，重开成功返回true
    private  boolean isDevOffline(int errcode){
    	// Only these nine statuses count as offline. Any other status gives false, so the caller
    	// keeps its first result.
    	if(errcode != -0x0001 && errcode != -0x0002 && errcode != -0x0003 && errcode != -0x0004 
    		&& errcode != -0x000B && errcode != -0x000C && errcode != -0x0012 && errcode != -0x001D
    		&& errcode != -0x001E){	
    		return false;
    	}
    
    	// On a listed status the device is reopened. True means the open succeeded and a nonzero
    	// handle is stored, and the caller then resends once. A failed reopen gives false, so the
    	// caller returns the original offline status.
    	Log.v("testEnumLog", "isDevOffline errcode = "+errcode);

    	if(lockDevCount > 0){
    		while(lockDevCount <= 0){
    			UnlockDev();
    		}
    	}
    	 
    	// 重新打开设备，失败返回false
    	if(reopenDev() != 0)
    		return false;
    	if(handle == 0) 
    		return false;
    
    	return true;
    }
    
    // 打开设备，成功返回0，失败返回错误码
    private int openDev(){
    	long[] devHandle = new long[1];
    	int ret = -1;
    	int[] devNum = new int[2];
    	
    	// devType is 0 unless fetchConfig found a saved type or init stored one.
    	ret = EnumDev(devType, devNum);
    	
        if(ret != 0)
		{
			// When enumeration fails, KitKat and later try opening by this app's package name;
			// getExternalFilesDir(null) creates the app's external files directory first if it is
			// missing. Below KitKat the enumeration status is returned.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				mContext.getExternalFilesDir(null);
				ret = OpenDevByNameEx(mContext.getPackageName().getBytes(), devHandle);
			}
		}else if(devNum[0] <= 0){
			// Enumeration succeeded but found no device, which gives the same -97 that judgeDevNum
			// callers return.
			ret = -97;
			mDevNum = 0;
		}
    	else
    	{
    		mDevNum = 1;
            // The first device, at index 0, is opened.
            ret = OpenDev(0, devHandle);
    	}
        
        // A successful open from either branch stores the handle and marks a device as present.
        if(ret == 0){
        	setHandle(devHandle[0]);
        	mDevNum = 1;
        }
        
        return ret;
    }
    
    private int reopenDev() {
    	int ret = 0; 
    	Log.v("testEnumLog", "reopenDev");
    	// Runs the full open sequence again for isDevOffline and judgeDevNum, and writes the
    	// status to WriteLog.
    	ret = openDev();
    	WriteLog.getInstance().writeLog("reOpenDev ret = "+ret);
    	return ret;
    }
    
    private void setHandle(long h){
    	synchronized (ProviderSafeKey.class) {
			handle = h;
		}
    }
    
    private void fetchConfig(){
    	SharedPreferences preferences = mContext.getSharedPreferences(ProviderSafeKey.configName, Context.MODE_PRIVATE);
    	// -1 marks a missing entry and becomes 0, the unknown type.
    	int devTypeTmp = preferences.getInt(DEV_TYPE, -1);
    	if(devTypeTmp == -1){
    		devType = 0;
    	}
    	else {
    		devType = devTypeTmp;
    	}
    } 
    
    private void writeConfig(int type){
    	SharedPreferences preferences = mContext.getSharedPreferences(ProviderSafeKey.configName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt(DEV_TYPE, type);
    	// commit writes synchronously, so the type is stored before the init thread ends.
    	editor.commit();	
    }
    
    private boolean judgeDevNum(){
    	// Fast path without the lock when a device is recorded. Otherwise the count is checked
    	// again under the class lock so only one thread reopens, and the answer is whether a
    	// device is recorded after reopenDev. Because each ...Pri method starts here, a call made
    	// before the init thread finishes can open the device on the caller's thread.
    	if(mDevNum == 0){
    		synchronized (ProviderSafeKey.class) {
    			if(mDevNum != 0){
    				return true;
    			}
    			reopenDev();
    			if(mDevNum == 0){
    				return false;
    			} else{
    				return true;
    			}
			}
    	}

    	return true;
    }
		
	@Override
    public int SM2Sign(int pinKeyRole, String pin, int containNo,
            int certType, int dataType, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen) {
		byte[] pubfid = new byte[2];
    	byte[] prifid = new byte[2];  
    	if(certType==1)
    	{
    		certType = 2;
    	}
    	else if(certType==2)
    	{
    		certType = 5;
    	} 
    	else
    	{
    		//直接返回错误码
    		return ErrorCode.PARAM_ERROR;
    	}
    	// The container number and kind 2 or 5 give the certificate id; the public-key file is the
    	// next id and the private-key file the one after. Example: if convertToFid returns 00 12,
    	// pubfid is 00 13 and prifid is 00 14.
    	byte[] certId = Arithmetic.convertToFid(containNo,certType);
    	pubfid[0] = (byte)0x00; 
        pubfid[1] = (byte)(certId[1] + 1);
        prifid[0] = (byte)0x00; 
        prifid[1] = (byte)(certId[1] + 2);
 
        int ret = 0; 
		try 
		{
			ret =LockDev();
			SelectFilePri(priFid);

			// The PIN is verified inside the same lock before signing, and a nonzero PIN status is
			// returned without signing.
			ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret==0)
			{
			    ret = SM2SignPri(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
			}	
		} finally
		{ 
			UnlockDev();
		}
        return ret;
    }
	
	
	@Override
    public int SM2Encrypt(int pinKeyRole, String pin, int containNo,
            int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		// The method name passed along picks which provider call SM2EncryptMethod makes.
		return this.SM2EncryptMethod(pinKeyRole, pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2Encrypt");	
    }
	
	
	@Override
    public int SM2EncryptGM(int pinKeyRole, String pin, int containNo,
            int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return this.SM2EncryptMethod(pinKeyRole, pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2EncryptGM");	
		
    }
	
	
	@Override
    public int SM2Decrypt(int pinKeyRole, String pin, int containNo,
            int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return this.SM2DecryptMethod(pinKeyRole, pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2Decrypt");	
    }
	
	
	@Override
    public int SM2DecryptGM(int pinKeyRole, String pin, int containNo,
            int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return this.SM2DecryptMethod(pinKeyRole, pin, containNo, certType, dataIn, inLen, dataOut, outLen, "SM2DecryptGM");	
    }
	
	
	@Override
    public int SM2SignVerify(int pinKeyRole, String pin,
            int containNo, int certType, int dataType, byte[] dataIn, int inLen, byte[] signatureData) {
		byte[] pubfid = new byte[2];
    	if(certType==1)
    	{
    		certType = 2;
    	}
    	else if(certType==2)
    	{
    		certType = 5;
    	} 
    	else
    	{
    		//直接返回错误码
    		return ErrorCode.PARAM_ERROR;
    	}
        byte[] certId = Arithmetic.convertToFid(containNo,certType);
    	pubfid[0] = (byte)0x00; 
        pubfid[1] = (byte)(certId[1] + 1);
        
        int ret = 0;
        try 
		{
			ret =LockDev();
			SelectFilePri(priFid);

			ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret==0)
			{
			    // Verification uses pubfid with a null key object, after the PIN has been checked
			    // in the same lock.
			    ret = SM2SignVerifyPri(pubfid, dataType, null, dataIn, inLen, signatureData);
	
			}		
		} finally
		{ 
			UnlockDev();
		}	
		return ret;
    }
	
	private int SM2EncryptMethod(int pinKeyRole, String pin, int containNo,
            int certType, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen, String method) {
    	byte[] pubfid = new byte[2];
    	if(certType==1)
    	{
    		certType = 2;
    	}
    	else if(certType==2)
    	{
    		certType = 5;
    	}
    	else
    	{
    		//直接返回错误码
    		return ErrorCode.PARAM_ERROR;
    	}
    	byte[] certId = Arithmetic.convertToFid(containNo,certType);
    	pubfid[0] = (byte)0x00; 
        // The public-key file is the certificate id plus one, as in SM2Sign.
        pubfid[1] = (byte)(certId[1] + 1); 
        int ret = 0;
        
		try 
		{
			ret =LockDev();
			SelectFilePri(priFid);

			ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret==0)
			{
				// method must be SM2Encrypt or SM2EncryptGM for anything to be sent.
				if (method.equals("SM2Encrypt"))
				{
					ret = SM2EncryptPri(pubfid, null, dataIn, inLen, dataOut, outLen);
				} 
				else if (method.equals("SM2EncryptGM"))
				{
					ret = SM2EncryptGMPri(pubfid, null, dataIn, inLen, dataOut, outLen);
				}
			}		
		} finally
		{ 
			UnlockDev();
		}	
		return ret;
    }	
	
	private int SM2DecryptMethod(int pinKeyRole, String pin, int containNo,
            int certType, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen, String method) {
    	byte[] prifid = new byte[2];  
    	if(certType==1)
    	{
    		certType = 2;
    	}
    	else if(certType==2)
    	{
    		certType = 5;
    	} 
    	else
    	{
    		//直接返回错误码
    		return ErrorCode.PARAM_ERROR;
    	}
    	byte[] certId = Arithmetic.convertToFid(containNo,certType);
        prifid[0] = (byte)0x00; 
        // The private-key file is the certificate id plus two, as in SM2Sign.
        prifid[1] = (byte)(certId[1] + 2); 
        int ret = 0;
        
		try 
		{
			ret =LockDev();
			SelectFilePri(priFid);

			ret = VerifyPINPri(pinKeyRole, pin.getBytes(), pin.length());
			if(ret==0)
			{
				if (method.equals("SM2Decrypt"))
				{
					ret = SM2DecryptPri(prifid, dataIn, inLen, dataOut, outLen);
				} 
				else if (method.equals("SM2DecryptGM"))
				{
					ret = SM2DecryptGMPri(prifid, dataIn, inLen, dataOut, outLen);
				}
			}		
		} finally
		{ 
			UnlockDev();
		}	
		return ret;
    }	
	

	/**
	 * Called after a NullPointerException from a provider call. Under the class lock it takes a
	 * fresh ContentResolver and clears the init flag, so init starts another opening thread; that
	 * thread opens only while mDevNum is 0, which this method does not change.
	 */
	private int initAgain(){
		int ret = 0;
		synchronized (ProviderSafeKey.class) {
			mContentResolver = mContext.getContentResolver();
			initFlag = FLAG_init_not;
			ret = init(mContext);
		}		
		return ret;
	}

	private void handleLockDevCount(int i) {
		synchronized(ProviderSafeKey.class){
			lockDevCount += i;
			// The floor stops an extra UnlockDev, such as one in a finally block after a LockDev
			// that threw, from driving the count below 0.
			if(lockDevCount < 0){
				lockDevCount = 0;
			}
		}
	}
}
