/*
 * Checks how getErrorInfo turns a return code into "[code]:message" text, for raw codes, named
 * ErrorCode constants and codes it has no message for.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import com.ralvalor.safekeyjar.util.WriteLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorInfoTest {
    @Test
    public void errorInfoNamesCodesRetriesAndUnknownCodes() {
        XDJASafeTF tf = XDJASafeTF.getInstance();
        assertEquals("[-20]:文件不存在", tf.getErrorInfo(-20));
        assertEquals("[-10009]:参数错误", tf.getErrorInfo(ErrorCode.OUT_PARAM_LEN_ERROR));
        assertEquals("[3]:还有3次重试机会", tf.getErrorInfo(ErrorCode.XKR_PWD_3));
        // A code without its own message gets a default one with the code appended as eight hex
        // digits of its 32-bit two's complement: -17 becomes ffffffef and 10 becomes 0000000a.
        assertEquals("[-17]:默认错误[ffffffef]", tf.getErrorInfo(-17));
        assertEquals("[10]:默认错误[0000000a]", tf.getErrorInfo(10));
        // The operation log starts: a fresh start answers 0.
        assertEquals(0, WriteLog.getInstance().init(RuntimeEnvironment.getApplication()));
    }
}
