/*
 * Defines the integer status codes used by the card wrapper and turns any code into a short
 * Chinese message with one switch in getErrorInfo. The value 0 means success. Values 1 to 9 count
 * the PIN retries left. Bare negatives from -1 to -98 are matched only as literals inside the
 * switch. The named negatives fall into three bands: -200, -1011 to -1100, and -10000 to -10026,
 * plus -99998 and -99999. Any code without its own case gets a generic text holding its hex value.
 */
package com.ralvalor.safekeyjar;

/**
 * Title 错误码
 */
public class ErrorCode {
	// 常规错误码
	public final static int XKR_PWD_1 = 1;  //口令错误还有1次重试机会
	public final static int XKR_PWD_2 = 2;  //口令错误还有2次重试机会
	public final static int XKR_PWD_3 = 3;  //口令错误还有3次重试机会
	public final static int XKR_PWD_4 = 4;  //口令错误还有4次重试机会
	public final static int XKR_PWD_5 = 5;  //口令错误还有5次重试机会
	public final static int XKR_PWD_6 = 6;  //口令错误还有6次重试机会
	public final static int XKR_PWD_7 = 7;  //口令错误还有7次重试机会
	public final static int XKR_PWD_8 = 8;  //口令错误还有8次重试机会
	public final static int XKR_PWD_9 = 9;  //口令错误还有9次重试机会
	/**
	 * -200 lies outside both the literal card range (-1 to -98) and the -1011 to -1100 band, so it
	 * cannot clash with either.
	 */
	public final static int XKR_CALL_REMOTE_INTERFACE = -200;  //调用远程接口失败

	public static final int XKR_PARSE_CERT_FAILD = -1011; //解析证书失败
	public static final int XKR_CERTLIST_FORMAT = -1012; //证书列表格式错误
	public static final int XKR_CIPHERDATA_OF_CARD = -1013; //密文数据不属于该安全卡
	public static final int XKR_CIPHERDATA_DISTORT = -1014; //密文数据被篡改
	public static final int XKR_CIPHERDATA_FORMAT = -1015; //密文数据格式错误
	public final static int XKR_NO_SAFEKEYSERVICE = -1100;  //未安装安全卡服务
	
	//开篇错误码
	public final static int CONTEXT_NULL = -10000;   //上下文为空
	public final static int INIT_ERROR = -10001;   //未初始化或初始化错误
	public final static int GET_PRI_KEYID_ERROR = -10002;   //获得私钥id错误
	public final static int GET_CERT_ORG_ERROR = -10003;   //获得证书机构错误
	public final static int GET_SAFE_CARD_SN_ERROR = -10004;   //获得安全卡序列号错误
	public final static int PARAM_ERROR= -10005;   //参数错误
	public final static int SIGN_DATA_ERROR = -10006;   //签名计算错误
	public final static int GEN_BUSINESS_KEY_ERROR= -10007;   //计算业务密钥错误
	public final static int PUB_KEY_CALCULATE_PARAM_ERROR= -10008;   //公钥计算参数错误
	public final static int OUT_PARAM_LEN_ERROR= -10009;   //输出参数缓冲区长度不够
	public final static int GET_SAFE_KEY_INFO_ERROR= -10010;   //获得安全卡信息失败
	public final static int ACTIVATE_SAFE_KEY_FAIL= -10011;   	//激活安全卡失败
	public final static int ACTIVATE_ERROR_BY_JSON_ENCODE= -10012;   	//激活安全卡失败 原因Json转换的时候出问题
	public final static int ACTIVATE_ERROR_BY_URL= -10013;   //激活安全卡失败 原因URL有问题
	public final static int ACTIVATE_ERROR_BY_SSL= -10014;   //激活安全卡失败 原因SSL证书有问题
	public final static int ACTIVATE_ERROR_BY_JSON_DECODE= -10015;   //激活安全卡失败 原因App端Json解析出问题
	public final static int ACTIVATE_URL_ERROR= -10016;   //激活安全卡请求地址有问题
	public final static int SAFE_KEY_SERVICE_DIE= -10017; //安全卡服务挂了
	public final static int ACTIVATE_ERROR_BY_SERVER= -10018; //服务器问题
	public final static int ACTIVATE_ERROR_BY_PARAMETER= -10019; //传递参数异常
	public final static int ACTIVATE_ERROR_BY_NO_PERMISSION= -10020; //无有效使用权
	public final static int ACTIVATE_ERROR_BY_KAKU= -10021; //卡库中没有该卡
	public final static int NO_THIS_OPERATE_IN_SERVER = -10022;//版本过老，服务器不支持该操作
    public final static int ACTIVATE_ERROR_BY_TIME = -10023; //无有效使用权 时间原因
    public final static int ACTIVATE_ERROR_BY_CONNECT_TIME_OUT = -10024; //连接服务超时
	public final static int ACTIVATE_ERROR_BY_NO_EX_FACTORY = -10025; //非法厂商客户端
    public final static int ACTIVATE_ERROR_BY_NO_AVAILABLE_LICENSE = -10026; //许可数量已经使用完毕
	// 错误的调用jar包
	public final static int ERROR_EXCEPTION_JAR = -99998;
	// 内部异常
	public final static int ERROR_EXCEPTION = -99999;

	/**
	 * 获取错误信息
	 * @param code
	 *          错误码
	 * @return  错误信息
	 */
	public final static String getErrorInfo(int code) {
		// Every branch of the switch, default included, assigns this variable, so the starting
		// value is never what gets returned.
		String errorInfo = "";
		// Stacked case labels share one message. The three parameter codes map to one text, the
		// five computation codes to another, and both exception codes to a third. A caller cannot
		// tell these codes apart from the text alone and should keep the numeric code when it
		// needs the detail.
		switch (code) {
			case ERROR_EXCEPTION:
			case ERROR_EXCEPTION_JAR:
				errorInfo = "调用异常";
				break;
			case OUT_PARAM_LEN_ERROR:
			case PUB_KEY_CALCULATE_PARAM_ERROR:
			case PARAM_ERROR:
				errorInfo = "参数错误";
				break;
			case GEN_BUSINESS_KEY_ERROR:
			case SIGN_DATA_ERROR:
			case GET_SAFE_CARD_SN_ERROR:
			case GET_CERT_ORG_ERROR:
			case GET_PRI_KEYID_ERROR:
				errorInfo = "计算错误";
				break;
			case INIT_ERROR:
				errorInfo = "未初始化,或初始化错误";
				break;
			case CONTEXT_NULL:
				errorInfo = "上下文为空";
				break;
			case XKR_NO_SAFEKEYSERVICE:
				errorInfo = "未安装卡库APK";
				break;
			case XKR_CIPHERDATA_FORMAT:
				errorInfo = "密文数据格式错误";
				break;
			case XKR_CIPHERDATA_DISTORT:
				errorInfo = "密文数据被篡改";
				break;
			case XKR_CIPHERDATA_OF_CARD:
				errorInfo = "密文数据不属于该安全卡";
				break;
			case XKR_CERTLIST_FORMAT:
				errorInfo = "证书列表格式错误";
				break;
			case XKR_PARSE_CERT_FAILD:
				errorInfo = "解析证书失败";
				break;
			case XKR_CALL_REMOTE_INTERFACE:
				errorInfo = "调用远程接口失败";
				break;
			// These literal codes have no named constants. -17, -96 and everything from -52 to -94
			// have no case, so they reach default.
			case -98:
				errorInfo = "暂不支持";
				break;
			case -97:
				errorInfo = "未插入安全卡";
				break;
			case -95:
				errorInfo = "内存申请失败";
				break;
			case -51:
				errorInfo = "获取盘符/挂载路径失败";
				break;
			case -50:
				errorInfo = "签名验证失败";
				break;
			case -49:
				errorInfo = "证书内容错误";
				break;
			case -48:
				errorInfo = "事务锁超时";
				break;
			case -47:
				errorInfo = "创建事务锁失败";
				break;
			case -46:
				errorInfo = "RSA密钥未找到";
				break;
			case -45:
				errorInfo = "外部认证失败";
				break;
			case -44:
				errorInfo = "安全报文数据对象不正确";
				break;
			case -43:
				errorInfo = "DGI不支持";
				break;
			case -42:
				errorInfo = "文件偏移地址超出，即未找到数据";
				break;
			case -41:
				errorInfo = "解密失败";
				break;
			case -40:
				errorInfo = "使用条件不满足";
				break;
			case -39:
				errorInfo = "用户签名确认取消";
				break;
			case -38:
				errorInfo = "等待用户签名确认";
				break;
			case -37:
				errorInfo = "返回私钥内容格式不对";
				break;
			case -36:
				errorInfo = "RSA 公钥运算失败";
				break;
			case -35:
				errorInfo = "HASH运算失败";
				break;
			case -34:
				errorInfo = "返回公钥内容格式不对";
				break;
			case -33:
				errorInfo = "密钥类型不对";
				break;
			case -32:
				errorInfo = "密钥不存在";
				break;
			case -31:
				errorInfo = "密钥文件不存在";
				break;
			case -30:
				errorInfo = "MAC错误";
				break;
			case -29:
				errorInfo = "数据无效";
				break;
			case -28:
				errorInfo = "命令不存在";
				break;
			case -27:
				errorInfo = "Le错误";
				break;
			case -26:
				errorInfo = "卡锁定";
				break;
			case -25:
				errorInfo = "错误的状态";
				break;
			case -24:
				errorInfo = "文件内容错误";
				break;
			case -23:
				errorInfo = "文件已存在";
				break;
			case -22:
				errorInfo = "未取随机数";
				break;
			case -21:
				errorInfo = "文件无足够空间";
				break;
			case -20:
				errorInfo = "文件不存在";
				break;
			case -19:
				errorInfo = "应用锁定";
				break;
			case -18:
				errorInfo = "数据域参数错误";
				break;

			case -16:
				errorInfo = "密钥被锁死";
				break;
			case -15:
				errorInfo = "权限不够";
				break;
			case -14:
				errorInfo = "命令与文件结构不相容";
				break;
			case -13:
				errorInfo = "命令与线路保护不适应";
				break;
			case -12:
				errorInfo = "COS指令参数错误";
				break;
			case -11:
				errorInfo = "EEPROM写入错误";
				break;
			case -10:
				errorInfo = "口令错误";
				break;
			case -9:
				errorInfo = "接口参数错误";
				break;
			case -8:
				errorInfo = "指定的数据接收缓冲区大小不合适";
				break;
			case -7:
				errorInfo = "输入数据的长度不合适";
				break;
			case -6:
				errorInfo = "指定的角色不存在";
				break;
			case -5:
				errorInfo = "卡重置失败";
				break;
			case -4:
				errorInfo = "返回数据错误";
				break;
			case -3:
				errorInfo = "返回数据之长度错误";
				break;
			case -2:
				errorInfo = "通过卡接口收发数据失败";
				break;
			case -1:
				errorInfo = "指定的句柄不存在";
				break;
			// 0 is the only code reported as success. A positive code from 1 to 9 is not a
			// success; it means a PIN retry count.
			case 0:
				errorInfo = "成功";
				break;
			case XKR_PWD_1:
			case XKR_PWD_2:
			case XKR_PWD_3:
			case XKR_PWD_4:
			case XKR_PWD_5:
			case XKR_PWD_6:
			case XKR_PWD_7:
			case XKR_PWD_8:
			case XKR_PWD_9:
				// For 3 the text reads as three retries remaining. Only 1 to 9 reach here.
				errorInfo = "还有" + code + "次重试机会";
				break;
			default:
				// "%08x" formats a negative int as its 32-bit two's complement. For example, -17
				// becomes "ffffffef" and -10011 (ACTIVATE_SAFE_KEY_FAIL) becomes "ffffd8e5". A
				// positive code above 9, such as 10, comes out zero-padded as "0000000a".
				errorInfo = "默认错误[" + String.format("%08x", code) + "]";
				break;
		}
		// The method never throws and never returns null for any int input, so callers can show
		// the text without checking it first.
		return errorInfo;
	}
}
