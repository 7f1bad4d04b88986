package com.ralvalor.SafeKey;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

/** The service's binder: one method for each IJniApi call, in SafeKeyUseBinder's order of arguments. */
interface IJniApiBinder {
    int GetVersion(out byte[] version, out int[] verLen);
    int EnumDev(int devType, out int[] devNum);
    int OpenDev(int index, out long[] hHandle);
    int OpenDevByNameEx(in byte[] packagePath, out long[] hHandle);
    int CloseDev(long handle);
    int LockDev(long handle);
    int UnlockDev(long handle);
    int Transmit(long handle, in byte[] cmd, int cmdLen, out byte[] dataOut, out int[] outLen);
    int GetDevInfo(long handle, out XDJA_DEVINFO devInfo);
    int ActivateCard(long handle, in byte[] param, int paramLen);
    int ActivateCardByURL(long handle, String url);
    int GetActivateState(long handle);
    int ChangePIN(long handle, int pinRole, in byte[] oldPin, int oldLen, in byte[] newPin, int newLen);
    int GetPinTryCount(long handle, int pinRole);
    int VerifyPIN(long handle, int pinRole, in byte[] pin, int pinLen);
    int ReloadPIN(long handle, int pinRole, in byte[] key, int keyLen, in byte[] newPin, int newLen);
    int SelectFile(long handle, in byte[] fid);
    int DeleteFile(long handle, in byte[] fid);
    int CreateFile(long handle, in XDJA_FILE file);
    int ReadFile(long handle, in byte[] fid, int readPos, int readLen, out byte[] dataOut);
    int WriteFile(long handle, in byte[] fid, int writePos, int writeLen, in byte[] dataIn);
    int ReadCert(long handle, in byte[] fid, out byte[] certBuf, out int[] certLen);
    int WriteCert(long handle, in byte[] fid, in byte[] certBuf, int certLen);
    int ReadSm2PubKey(long handle, in byte[] fid, out XDJA_SM2_PUBKEY pubKey);
    int GenRandom(long handle, int len, out byte[] random);
    int AESKEY(long handle, in byte[] tmpKey, int keyLen, in byte[] dataIn, int dataLen, int flag, out byte[] dataOut, inout byte[] IV);
    int SM1(long handle, in byte[] dataIn, int inLen, int flag, out byte[] dataOut, byte kID, inout byte[] IV);
    int SM1KEY(long handle, in byte[] tmpKey, in byte[] datain, int inLen, int flag, out byte[] dataOut, inout byte[] IV);
    int SM4KEY(long handle, in byte[] tmpKey, in byte[] dataIn, int inLen, int flag, out byte[] dataOut, inout byte[] IV);
    int GenRSAKeyPair(long handle, int bits, in byte[] pubfid, in byte[] prifid, out XDJA_RSA_PUBKEY pubkey, out XDJA_RSA_PRIKEY prikey);
    int RSAPubKeyCalc(long handle, in byte[] fid, in XDJA_RSA_PUBKEY pubkey, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int RSAPriKeyCalc(long handle, in byte[] fid, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM3(long handle, in byte[] dataIn, int inLen, out byte[] dataOut);
    int GetSM2Id(long handle, out byte[] sm2Id, out int[] outLen);
    int GetSM2Param(long handle, out XDJA_SM2_PARAM param);
    int GenSM2KeyPair(long handle, in byte[] pubfid, in byte[] prifid, out XDJA_SM2_PUBKEY pubkey, out XDJA_SM2_PRIKEY prikey);
    int SM2Encrypt(long handle, in byte[] pubfid, in XDJA_SM2_PUBKEY pubkey, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2EncryptGM(long handle, in byte[] pubfid, in XDJA_SM2_PUBKEY pubkey, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2Decrypt(long handle, in byte[] prifid, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2DecryptGM(long handle, in byte[] prifid, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2Sign(long handle, in byte[] pubfid, in byte[] prifid, int dataType, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2SignVerify(long handle, in byte[] pubfid, int dataType, in XDJA_SM2_PUBKEY pubkey, in byte[] dataIn, int inLen, in byte[] signatureData);
    int GetTFMountPath(long handle, out byte[] mountPath, out int[] pathLen);
}
