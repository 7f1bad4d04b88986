/*
 * STAND-IN: the security card that the separate service app com.ralvalor.safekeyservice holds.
 * That app and its card are a host program and a device that this build cannot have, so this
 * class simulates one card in memory and does the real work on its input. It is the binder that
 * the stand-in provider hands out, and the provider's Bundle route calls the same methods.
 *
 * SM1's algorithm is not public: this stand-in computes SM1 (SM1 and SM1KEY) with SM4 instead.
 */
package com.ralvalor.safekeyservice;

import com.ralvalor.SafeKey.IJniApiBinder;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one card's state in memory: two PIN roles, files keyed by a two-byte id, generated RSA and
 * SM2 keys, open handles and a lock count. It answers each interface method with an int code,
 * where 0 means success. Nearly every call first rejects, with -1, a handle that OpenDev did not
 * return or that has since been closed, so OpenDev must come first. Creating files or
 * certificates, generating keys, using private keys and running SM1 need a verified PIN in some
 * role. Reads, writes and deletes need the role in the file's mask, where 0 means none. Outputs go
 * through reply, which gives -8 when the caller's buffer is too short.
 */
public class SimulatedCard extends IJniApiBinder.Stub {
    /** PIN roles the card has: 1 user, 2 admin. Every role starts with PIN "111111" and PUK "12345678". */
    public static final String DEFAULT_PIN = "111111";
    public static final String DEFAULT_PUK = "12345678";
    public static final int MAX_TRIES = 6;
    public static final int CARD_TYPE = 512;
    /** The standard default SM2 user id. */
    static final byte[] SM2_DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    static final int MF = 0x3F00;
    static final int CONTAINER_TABLE = 0x0003;
    static final int SM1_KEY_ID = 7;

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE);
    private static final Provider BC = new BouncyCastleProvider();

    private static class Pin {
        byte[] pin = DEFAULT_PIN.getBytes(StandardCharsets.US_ASCII);
        byte[] puk = DEFAULT_PUK.getBytes(StandardCharsets.US_ASCII);
        int tries = MAX_TRIES;
        boolean verified;
    }

    private static class CardFile {
        byte[] data;
        int readmask, writemask, deletemask;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Pin> pins = new HashMap<>();
    private final Map<Integer, CardFile> files = new HashMap<>();
    private final Map<Integer, Object> keys = new HashMap<>();
    private final Map<Integer, byte[]> internalKeys = new HashMap<>();
    private final Set<Long> handles = new HashSet<>();
    private final String cardId;
    private long nextHandle;
    private long lockOwner;
    private int lockCount;
    private boolean activated;

    public SimulatedCard() {
        pins.put(1, new Pin());
        pins.put(2, new Pin());
        cardId = String.format("%032X", new BigInteger(1, randomBytes(16)));
        nextHandle = 0x1000 + random.nextInt(0x1000);
        internalKeys.put(SM1_KEY_ID, randomBytes(16));
        CardFile table = new CardFile();
        table.data = new byte[50];
        table.writemask = 1;
        files.put(CONTAINER_TABLE, table);
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static int fid(byte[] fid) {
        return ((fid[0] & 0xFF) << 8) | (fid[1] & 0xFF);
    }

    private boolean roleVerified(int role) {
        Pin p = pins.get(role);
        return role == 0 || (p != null && p.verified);
    }

    private boolean anyVerified() {
        for (Pin p : pins.values()) {
            if (p.verified) return true;
        }
        return false;
    }

    /** Copies data into out with its length in len[0]; -8 when out is too short. */
    private static int reply(byte[] data, byte[] out, int[] len) {
        if (out == null || out.length < data.length) return -8;
        System.arraycopy(data, 0, out, 0, data.length);
        if (len != null) len[0] = data.length;
        return 0;
    }

    // ---- device ----

    @Override
    public synchronized int GetVersion(byte[] version, int[] verLen) {
        return reply("SimCOS 1.0".getBytes(StandardCharsets.US_ASCII), version, verLen);
    }

    @Override
    public synchronized int EnumDev(int devType, int[] devNum) {
        devNum[0] = (devType == 0 || devType == CARD_TYPE) ? 1 : 0;
        return 0;
    }

    @Override
    public synchronized int OpenDev(int index, long[] hHandle) {
        if (index != 0) return -1;
        hHandle[0] = ++nextHandle;
        handles.add(hHandle[0]);
        return 0;
    }

    @Override
    public int OpenDevByNameEx(byte[] packagePath, long[] hHandle) {
        return OpenDev(0, hHandle);
    }

    @Override
    public synchronized int CloseDev(long handle) {
        if (!handles.remove(handle)) return -1;
        if (lockOwner == handle) lockCount = 0;
        return 0;
    }

    @Override
    public synchronized int LockDev(long handle) {
        if (!handles.contains(handle)) return -1;
        if (lockCount > 0 && lockOwner != handle) return -48;
        lockOwner = handle;
        lockCount++;
        return 0;
    }

    @Override
    public synchronized int UnlockDev(long handle) {
        if (!handles.contains(handle)) return -1;
        if (lockOwner == handle && lockCount > 0) lockCount--;
        return 0;
    }

    @Override
    public synchronized int Transmit(long handle, byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) {
        if (!handles.contains(handle)) return -1;
        byte[] answer;
        if (cmdLen >= 5 && cmd[0] == 0x00 && cmd[1] == (byte) 0x84) { // GET CHALLENGE, Le in byte 4
            int n = cmd[4] & 0xFF;
            answer = Arrays.copyOf(randomBytes(n), n + 2);
            answer[n] = (byte) 0x90;
        } else {
            answer = new byte[] {0x6D, 0x00};
        }
        return reply(answer, dataOut, outLen);
    }

    @Override
    public synchronized int GetDevInfo(long handle, XDJA_DEVINFO devInfo) {
        if (!handles.contains(handle)) return -1;
        System.arraycopy(cardId.getBytes(StandardCharsets.US_ASCII), 0, devInfo.cardid, 0, 32);
        byte[] cos = "SimCOS-SM 1.0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(cos, 0, devInfo.cosver, 0, cos.length);
        devInfo.cardtype = CARD_TYPE;
        devInfo.reserve = 0;
        return 0;
    }

    @Override
    public synchronized int GetTFMountPath(long handle, byte[] mountPath, int[] pathLen) {
        if (!handles.contains(handle)) return -1;
        return reply(("/storage/" + cardId.substring(0, 8)).getBytes(StandardCharsets.US_ASCII), mountPath, pathLen);
    }

    // ---- activation: 0 activated, 1 not yet; ActivateCardByURL answers 1 when done, 8 for a bad URL ----

    @Override
    public synchronized int ActivateCard(long handle, byte[] param, int paramLen) {
        if (!handles.contains(handle)) return -1;
        if (param == null || paramLen <= 0 || paramLen > param.length) return -9;
        activated = true;
        return 0;
    }

    @Override
    public synchronized int ActivateCardByURL(long handle, String url) {
        if (!handles.contains(handle)) return -1;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (uri.getScheme() == null || !uri.getScheme().startsWith("http") || host == null
                    || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                return 8;
            }
        } catch (Exception e) {
            return 8;
        }
        activated = true;
        return 1;
    }

    @Override
    public synchronized int GetActivateState(long handle) {
        if (!handles.contains(handle)) return -1;
        return activated ? 0 : 1;
    }

    // ---- PINs ----

    /** Checks a PIN: 0 when right, the tries left (1..9) when wrong, -10 on the last try, -16 once locked. */
    private int check(Pin p, byte[] pin, int pinLen) {
        if (p.tries == 0) return -16;
        if (pin != null && pinLen == p.pin.length && pinLen <= pin.length
                && Arrays.equals(Arrays.copyOf(pin, pinLen), p.pin)) {
            p.tries = MAX_TRIES;
            p.verified = true;
            return 0;
        }
        p.verified = false;
        p.tries--;
        return p.tries > 0 ? p.tries : -10;
    }

    @Override
    public synchronized int VerifyPIN(long handle, int pinRole, byte[] pin, int pinLen) {
        if (!handles.contains(handle)) return -1;
        Pin p = pins.get(pinRole);
        return p == null ? -6 : check(p, pin, pinLen);
    }

    @Override
    public synchronized int ChangePIN(long handle, int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
        int ret = VerifyPIN(handle, pinRole, oldPin, oldLen);
        if (ret != 0) return ret;
        if (newPin == null || newLen <= 0 || newLen > newPin.length) return -9;
        pins.get(pinRole).pin = Arrays.copyOf(newPin, newLen);
        return 0;
    }

    @Override
    public synchronized int GetPinTryCount(long handle, int pinRole) {
        if (!handles.contains(handle)) return -1;
        Pin p = pins.get(pinRole);
        return p == null ? -6 : p.tries;
    }

    @Override
    public synchronized int ReloadPIN(long handle, int pinRole, byte[] key, int keyLen, byte[] newPin, int newLen) {
        if (!handles.contains(handle)) return -1;
        Pin p = pins.get(pinRole);
        if (p == null) return -6;
        if (key == null || keyLen != p.puk.length || keyLen > key.length
                || !Arrays.equals(Arrays.copyOf(key, keyLen), p.puk)) {
            return -10;
        }
        if (newPin == null || newLen <= 0 || newLen > newPin.length) return -9;
        p.pin = Arrays.copyOf(newPin, newLen);
        p.tries = MAX_TRIES;
        p.verified = false;
        return 0;
    }

    // ---- files under 3F00 ----

    @Override
    public synchronized int SelectFile(long handle, byte[] fid) {
        if (!handles.contains(handle)) return -1;
        int id = fid(fid);
        return (id == MF || files.containsKey(id)) ? 0 : -20;
    }

    @Override
    public synchronized int CreateFile(long handle, XDJA_FILE file) {
        if (!handles.contains(handle)) return -1;
        if (file.length <= 0) return -9;
        if (!anyVerified()) return -15;
        int id = fid(file.fid);
        if (id == MF || files.containsKey(id) || keys.containsKey(id)) return -23;
        CardFile f = new CardFile();
        f.data = new byte[file.length];
        f.readmask = file.readmask;
        f.writemask = file.writemask;
        f.deletemask = file.deletemask;
        files.put(id, f);
        return 0;
    }

    @Override
    public synchronized int DeleteFile(long handle, byte[] fid) {
        if (!handles.contains(handle)) return -1;
        int id = fid(fid);
        CardFile f = files.get(id);
        if (f == null) return keys.remove(id) != null ? 0 : -20;
        if (!roleVerified(f.deletemask)) return -15;
        files.remove(id);
        return 0;
    }

    @Override
    public synchronized int ReadFile(long handle, byte[] fid, int readPos, int readLen, byte[] dataOut) {
        if (!handles.contains(handle)) return -1;
        CardFile f = files.get(fid(fid));
        if (f == null) return -20;
        if (!roleVerified(f.readmask)) return -15;
        if (readPos < 0 || readLen < 0 || readPos + readLen > f.data.length) return -42;
        if (dataOut == null || dataOut.length < readLen) return -8;
        System.arraycopy(f.data, readPos, dataOut, 0, readLen);
        return 0;
    }

    @Override
    public synchronized int WriteFile(long handle, byte[] fid, int writePos, int writeLen, byte[] dataIn) {
        if (!handles.contains(handle)) return -1;
        CardFile f = files.get(fid(fid));
        if (f == null) return -20;
        if (!roleVerified(f.writemask)) return -15;
        if (writePos < 0 || writeLen < 0 || writePos + writeLen > f.data.length) return -42;
        if (dataIn == null || dataIn.length < writeLen) return -7;
        System.arraycopy(dataIn, 0, f.data, writePos, writeLen);
        return 0;
    }

    @Override
    public synchronized int WriteCert(long handle, byte[] fid, byte[] certBuf, int certLen) {
        if (!handles.contains(handle)) return -1;
        if (certBuf == null || certLen <= 0 || certLen > certBuf.length) return -7;
        if (!anyVerified()) return -15;
        CardFile f = new CardFile();
        f.data = Arrays.copyOf(certBuf, certLen);
        files.put(fid(fid), f);
        return 0;
    }

    @Override
    public synchronized int ReadCert(long handle, byte[] fid, byte[] certBuf, int[] certLen) {
        if (!handles.contains(handle)) return -1;
        CardFile f = files.get(fid(fid));
        if (f == null) return -20;
        if (!roleVerified(f.readmask)) return -15;
        return reply(f.data, certBuf, certLen);
    }

    @Override
    public synchronized int GenRandom(long handle, int len, byte[] random) {
        if (!handles.contains(handle)) return -1;
        if (len <= 0) return -9;
        return reply(randomBytes(len), random, null);
    }

    // ---- symmetric: flag 1 / 0 ECB encrypt / decrypt, 0x11 / 0x10 CBC with the IV ----

    /** Runs the JCA cipher alg over len bytes of in; in CBC the IV moves on to the last cipher block. */
    private static int symmetric(String alg, Provider provider, byte[] key, byte[] in, int len, int flag,
            byte[] out, byte[] iv) {
        if (key == null || in == null || len <= 0 || len > in.length || len % 16 != 0) return -7;
        if (out == null || out.length < len) return -8;
        boolean cbc = (flag & 0x10) != 0;
        boolean encrypt = (flag & 0x01) != 0;
        if ((flag & ~0x11) != 0 || (cbc && (iv == null || iv.length < 16))) return -9;
        try {
            String transform = alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding");
            Cipher c = provider == null ? Cipher.getInstance(transform) : Cipher.getInstance(transform, provider);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            SecretKeySpec k = new SecretKeySpec(key, alg);
            if (cbc) c.init(mode, k, new IvParameterSpec(iv, 0, 16));
            else c.init(mode, k);
            byte[] result = c.doFinal(in, 0, len);
            if (cbc) System.arraycopy(encrypt ? result : in, len - 16, iv, 0, 16);
            System.arraycopy(result, 0, out, 0, len);
            return 0;
        } catch (Exception e) {
            return -7;
        }
    }

    @Override
    public synchronized int AESKEY(long handle, byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] IV) {
        if (!handles.contains(handle)) return -1;
        if (tmpKey == null || keyLen > tmpKey.length || (keyLen != 16 && keyLen != 24 && keyLen != 32)) return -7;
        return symmetric("AES", null, Arrays.copyOf(tmpKey, keyLen), dataIn, dataLen, flag, dataOut, IV);
    }

    @Override
    public synchronized int SM4KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        if (!handles.contains(handle)) return -1;
        if (tmpKey == null || tmpKey.length < 16) return -7;
        return symmetric("SM4", BC, Arrays.copyOf(tmpKey, 16), dataIn, inLen, flag, dataOut, IV);
    }

    @Override
    public int SM1KEY(long handle, byte[] tmpKey, byte[] datain, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return SM4KEY(handle, tmpKey, datain, inLen, flag, dataOut, IV);
    }

    @Override
    public synchronized int SM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        if (!handles.contains(handle)) return -1;
        byte[] key = internalKeys.get((int) kID);
        if (key == null) return -32;
        if (!anyVerified()) return -15;
        return symmetric("SM4", BC, key, dataIn, inLen, flag, dataOut, IV);
    }

    // ---- RSA, 1024 bits, raw; the library pads ----

    private static byte[] unsigned(BigInteger v, int len) {
        return BigIntegers.asUnsignedByteArray(len, v);
    }

    @Override
    public synchronized int GenRSAKeyPair(long handle, int bits, byte[] pubfid, byte[] prifid,
            XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
        if (!handles.contains(handle)) return -1;
        if (bits != 1024) return -9;
        if (!anyVerified()) return -15;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits, random);
            java.security.KeyPair kp = g.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
            RSAPrivateCrtKey pri = (RSAPrivateCrtKey) kp.getPrivate();
            keys.put(fid(pubfid), pub);
            keys.put(fid(prifid), pri);
            pubkey.bits = bits;
            pubkey.m = unsigned(pub.getModulus(), 128);
            pubkey.e = pub.getPublicExponent().intValue();
            prikey.bits = bits;
            prikey.p = unsigned(pri.getPrimeP(), 64);
            prikey.q = unsigned(pri.getPrimeQ(), 64);
            prikey.dp = unsigned(pri.getPrimeExponentP(), 64);
            prikey.dq = unsigned(pri.getPrimeExponentQ(), 64);
            prikey.ce = unsigned(pri.getCrtCoefficient(), 64);
            return 0;
        } catch (Exception e) {
            return -11;
        }
    }

    private static int rsa(BigInteger n, BigInteger exp, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (dataIn == null || inLen != 128 || inLen > dataIn.length) return -7;
        BigInteger m = new BigInteger(1, Arrays.copyOf(dataIn, inLen));
        if (m.compareTo(n) >= 0) return -36;
        return reply(unsigned(m.modPow(exp, n), 128), dataOut, outLen);
    }

    @Override
    public synchronized int RSAPubKeyCalc(long handle, byte[] fid, XDJA_RSA_PUBKEY pubkey, byte[] dataIn, int inLen,
            byte[] dataOut, int[] outLen) {
        if (!handles.contains(handle)) return -1;
        if (pubkey != null) {
            return rsa(new BigInteger(1, pubkey.m), BigInteger.valueOf(pubkey.e), dataIn, inLen, dataOut, outLen);
        }
        Object key = keys.get(fid(fid));
        if (!(key instanceof RSAPublicKey)) return -46;
        RSAPublicKey pub = (RSAPublicKey) key;
        return rsa(pub.getModulus(), pub.getPublicExponent(), dataIn, inLen, dataOut, outLen);
    }

    @Override
    public synchronized int RSAPriKeyCalc(long handle, byte[] fid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!handles.contains(handle)) return -1;
        Object key = keys.get(fid(fid));
        if (!(key instanceof RSAPrivateCrtKey)) return -46;
        if (!anyVerified()) return -15;
        RSAPrivateCrtKey pri = (RSAPrivateCrtKey) key;
        return rsa(pri.getModulus(), pri.getPrivateExponent(), dataIn, inLen, dataOut, outLen);
    }

    // ---- SM2 and SM3 ----

    @Override
    public synchronized int GetSM2Id(long handle, byte[] sm2Id, int[] outLen) {
        if (!handles.contains(handle)) return -1;
        return reply(SM2_DEFAULT_ID, sm2Id, outLen);
    }

    @Override
    public synchronized int GetSM2Param(long handle, XDJA_SM2_PARAM param) {
        if (!handles.contains(handle)) return -1;
        param.a = unsigned(SM2_CURVE.getCurve().getA().toBigInteger(), 32);
        param.b = unsigned(SM2_CURVE.getCurve().getB().toBigInteger(), 32);
        param.n = unsigned(SM2_CURVE.getN(), 32);
        param.p = unsigned(SM2_CURVE.getCurve().getField().getCharacteristic(), 32);
        param.x = unsigned(SM2_CURVE.getG().getAffineXCoord().toBigInteger(), 32);
        param.y = unsigned(SM2_CURVE.getG().getAffineYCoord().toBigInteger(), 32);
        return 0;
    }

    @Override
    public synchronized int GenSM2KeyPair(long handle, byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey,
            XDJA_SM2_PRIKEY prikey) {
        if (!handles.contains(handle)) return -1;
        if (!anyVerified()) return -15;
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(SM2_DOMAIN, random));
        AsymmetricCipherKeyPair kp = g.generateKeyPair();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) kp.getPublic();
        ECPrivateKeyParameters pri = (ECPrivateKeyParameters) kp.getPrivate();
        keys.put(fid(pubfid), pub);
        keys.put(fid(prifid), pri);
        pubkey.x = pub.getQ().getAffineXCoord().getEncoded();
        pubkey.y = pub.getQ().getAffineYCoord().getEncoded();
        prikey.d = unsigned(pri.getD(), 32);
        return 0;
    }

    @Override
    public synchronized int ReadSm2PubKey(long handle, byte[] fid, XDJA_SM2_PUBKEY pubKey) {
        if (!handles.contains(handle)) return -1;
        Object key = keys.get(fid(fid));
        if (!(key instanceof ECPublicKeyParameters)) return -31;
        ECPublicKeyParameters pub = (ECPublicKeyParameters) key;
        pubKey.x = pub.getQ().getAffineXCoord().getEncoded();
        pubKey.y = pub.getQ().getAffineYCoord().getEncoded();
        return 0;
    }

    /** The key passed in, or else the one stored at fid; null when there is none. */
    private ECPublicKeyParameters sm2PublicKey(byte[] fid, XDJA_SM2_PUBKEY pubkey) {
        if (pubkey != null) {
            return new ECPublicKeyParameters(SM2_CURVE.getCurve().createPoint(
                    new BigInteger(1, pubkey.x), new BigInteger(1, pubkey.y)), SM2_DOMAIN);
        }
        Object key = keys.get(fid(fid));
        return key instanceof ECPublicKeyParameters ? (ECPublicKeyParameters) key : null;
    }

    /** Encrypts with the plain layout C1C2C3, or the GM/T 0009 layout C1C3C2 when gm is set. */
    private synchronized int sm2Encrypt(long handle, byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
            byte[] dataOut, int[] outLen, boolean gm) {
        if (!handles.contains(handle)) return -1;
        if (dataIn == null || inLen <= 0 || inLen > dataIn.length) return -7;
        try {
            ECPublicKeyParameters pub = sm2PublicKey(pubfid, pubkey);
            if (pub == null) return -31;
            SM2Engine engine = new SM2Engine(gm ? SM2Engine.Mode.C1C3C2 : SM2Engine.Mode.C1C2C3);
            engine.init(true, new ParametersWithRandom(pub, random));
            return reply(engine.processBlock(dataIn, 0, inLen), dataOut, outLen);
        } catch (Exception e) {
            return -34;
        }
    }

    private synchronized int sm2Decrypt(long handle, byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen, boolean gm) {
        if (!handles.contains(handle)) return -1;
        Object key = keys.get(fid(prifid));
        if (!(key instanceof ECPrivateKeyParameters)) return -31;
        if (!anyVerified()) return -15;
        if (dataIn == null || inLen <= 0 || inLen > dataIn.length) return -7;
        try {
            SM2Engine engine = new SM2Engine(gm ? SM2Engine.Mode.C1C3C2 : SM2Engine.Mode.C1C2C3);
            engine.init(false, (ECPrivateKeyParameters) key);
            return reply(engine.processBlock(dataIn, 0, inLen), dataOut, outLen);
        } catch (Exception e) {
            return -41;
        }
    }

    @Override
    public int SM2Encrypt(long handle, byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
            byte[] dataOut, int[] outLen) {
        return sm2Encrypt(handle, pubfid, pubkey, dataIn, inLen, dataOut, outLen, false);
    }

    @Override
    public int SM2EncryptGM(long handle, byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
            byte[] dataOut, int[] outLen) {
        return sm2Encrypt(handle, pubfid, pubkey, dataIn, inLen, dataOut, outLen, true);
    }

    @Override
    public int SM2Decrypt(long handle, byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return sm2Decrypt(handle, prifid, dataIn, inLen, dataOut, outLen, false);
    }

    @Override
    public int SM2DecryptGM(long handle, byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return sm2Decrypt(handle, prifid, dataIn, inLen, dataOut, outLen, true);
    }

    /** Signs the data with the default user id; the signature is r || s, 64 bytes. */
    @Override
    public synchronized int SM2Sign(long handle, byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen,
            byte[] dataOut, int[] outLen) {
        if (!handles.contains(handle)) return -1;
        Object key = keys.get(fid(prifid));
        if (!(key instanceof ECPrivateKeyParameters)) return -31;
        if (!anyVerified()) return -15;
        if (dataIn == null || inLen < 0 || inLen > dataIn.length) return -7;
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
            signer.init(true, new ParametersWithID(new ParametersWithRandom((ECPrivateKeyParameters) key, random), SM2_DEFAULT_ID));
            signer.update(dataIn, 0, inLen);
            return reply(signer.generateSignature(), dataOut, outLen);
        } catch (Exception e) {
            return -40;
        }
    }

    @Override
    public synchronized int SM2SignVerify(long handle, byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey,
            byte[] dataIn, int inLen, byte[] signatureData) {
        if (!handles.contains(handle)) return -1;
        if (dataIn == null || inLen < 0 || inLen > dataIn.length || signatureData == null) return -7;
        try {
            ECPublicKeyParameters pub = sm2PublicKey(pubfid, pubkey);
            if (pub == null) return -31;
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
            signer.init(false, new ParametersWithID(pub, SM2_DEFAULT_ID));
            signer.update(dataIn, 0, inLen);
            return signer.verifySignature(Arrays.copyOf(signatureData, 64)) ? 0 : -50;
        } catch (Exception e) {
            return -50;
        }
    }

    @Override
    public synchronized int SM3(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
        if (!handles.contains(handle)) return -1;
        if (dataIn == null || inLen < 0 || inLen > dataIn.length) return -7;
        SM3Digest digest = new SM3Digest();
        digest.update(dataIn, 0, inLen);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return reply(hash, dataOut, null);
    }
}
