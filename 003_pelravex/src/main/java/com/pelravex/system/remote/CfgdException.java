/*
 * Carries a remote protocol error code together with OS-level error details, an error class, a
 * fatal flag and any additional text. The first constructor builds the exception message from
 * these values through getMessage, picking among the protocol, OS and additional texts by error
 * code and request opcode. The second constructor wraps an existing instance under a new message
 * and copies every detail field from it, so its getters answer the same as the cause's.
 */
package com.pelravex.system.remote;

public class CfgdException extends Exception {
	/**
	 * Protocol error codes, passed in as protErr; getMessage treats some of them specially when it
	 * builds the message text.
	 */
	public static final int CFGD_ERROR_SUCCESS = 0;
	public static final int CFGD_ERROR_ERROR = 1;
	public static final int CFGD_ERROR_HELLO_ERROR = 2;
	public static final int CFGD_ERROR_NOT_CONNECTED = 3;
	public static final int CFGD_ERROR_LOGIN_CRED = 4;
	public static final int CFGD_ERROR_2_MANY_LOGONS = 5;
	public static final int CFGD_ERROR_NO_POSITION = 6;
	public static final int CFGD_ERROR_BAD_OPCODE = 7;
	public static final int CFGD_ERROR_NO_SUCH_OBJID = 8;
	public static final int CFGD_ERROR_OPEN_IOCTL_DEV = 9;
	public static final int CFGD_ERROR_IOCTL = 10;
	public static final int CFGD_ERROR_NO_SUCH_FILE = 11;
	public static final int CFGD_ERROR_FILE_IS_OPEN = 12;
	public static final int CFGD_ERROR_FILEOPEN = 13;
	public static final int CFGD_ERROR_BAD_PARAMS = 14;
	public static final int CFGD_ERROR_OUT_OF_RESOURCES = 15;
	public static final int CFGD_ERROR_FILEIO = 16;
	public static final int CFGD_ERROR_DRVR_UPDFAILED = 17;
	public static final int CFGD_ERROR_SYSCALL = 18;
	public static final int CFGD_ERROR_BUILD_LOG = 19;
	public static final int CFGD_ERROR_FLASH_NOADAP = 20;
	public static final int CFGD_ERROR_FLASH_NOTVALID = 21;
	public static final int CFGD_ERROR_FLASH_BADARCH = 22;
	public static final int CFGD_ERROR_FLASH_UNSUPVER = 23;
	public static final int CFGD_ERROR_FLASH_UNEXTRINFO = 24;

	public static final int CFGD_ERROR_FLASH_BADOS = 25;
	public static final int CFGD_ERROR_FLASH_NOFS = 26;
	public static final int CFGD_ERROR_FLASH_NOFSRD = 27;
	public static final int CFGD_ERROR_FLASH_NOFM = 28;
	public static final int CFGD_ERROR_FLASH_NOFMRD = 29;
	public static final int CFGD_ERROR_FLASH_NOFSFM = 30;
	public static final int CFGD_ERROR_FLASH_CHECKSUM = 31;
	public static final int CFGD_ERROR_FLASH_FSSCRIPT = 32;
	public static final int CFGD_ERROR_FLASH_IMGSIZE = 33;
	public static final int CFGD_ERROR_REBOOT_ERROR = 34;
	public static final int CFGD_ERROR_REBOOT_ABORT = 35;
	public static final int CFGD_ERROR_REBOOT_NONPEND = 36;
	public static final int CFGD_ERROR_REBOOT_PEND = 37;
	public static final int CFGD_ERROR_DIR = 38;
	public static final int CFGD_ERROR_DRVR_ZIP = 39;
	public static final int CFGD_ERROR_DRVR_EXECSETUP = 40;
	public static final int CFGD_ERROR_DRVR_CANTGETVER = 41;
	public static final int CFGD_ERROR_DRVR_BADVER = 42;
	public static final int CFGD_ERROR_NO_DEVICE = 43;
	public static final int CFGD_ERROR_FILEPOS = 44;
	public static final int CFGD_ERROR_NOHEALTH = 45;
	public static final int CFGD_ERROR_XML = 46;
	public static final int CFGD_ERROR_EMAIL = 47;
	public static final int CFGD_ERROR_FILE_OPEN_LIMIT = 48;
	public static final int CFGD_ERROR_NOPRIV_OP = 49;
	public static final int CFGD_ERROR_IOCTL_UNSUPPORT = 50;
	public static final int CFGD_ERROR_FLASH_ERROR = 51;
	public static final int CFGD_ERROR_CMD_TIMEOUT = 52;
	public static final int CFGD_ERROR_ZIP = 53;
	public static final int CFGD_ERROR_NOMPD = 54;
	public static final int CFGD_ERROR_BAD_SIGNATURE = 55;
	public static final int CFGD_ERROR_NODEV_PATH = 56;
	public static final int CFGD_ERROR_LOGIN_PERM = 57;
	public static final int CFGD_ERROR_DIAG_PACKAGE = 58;
	public static final int CFGD_ERROR_DIAG_EXEC = 59;
	public static final int CFGD_ERROR_SNMP_TEST_FAILED = 60;
	public static final int CFGD_ERROR_SNMP_CFG_FAILED = 61;
	public static final int CFGD_ERROR_SNMP_INIT_FAILED = 62;
	public static final int CFGD_ERROR_SNMP_TL_IN_USE = 63;
	public static final int CFGD_ERROR_SERVICE_PAUSED = 64;
	public static final int CFGD_ERROR_FILE_NOENT = 65;
	public static final int CFGD_ERROR_NO_SNMP = 66;
	public static final int CFGD_ERROR_SNMP_CFG_INVALID = 67;
	
	/**
	 * Origin of the osErr value; only EXEC is tested here, where getMessage shows osErr as an exit
	 * code.
	 */
	public enum ErrorClass
	{
		NONE,
		WIN32,
		LIBC,
		VDA,
		HW,
		DRIVER,
		FMAPI,
		FSAPI,
		PAM,
		IOKIT,
		EXEC,
		UNKNOWN
	};
	
	private final int protocolErr;
	
	private final long osErr;
	
	private final ErrorClass clazz;
	
	private final String protMsg;
	
	private final String osMsg;
	
	private final String additionalMessage;
	
	private final boolean fatal;
	
	/**
	 * The message is computed from the arguments before any field is set, because the superclass
	 * call must come first; opCode only affects that message and is not stored.
	 */
	CfgdException(int protErr, String protMsg, ErrorClass clazz, long osErr, 
			          String osMsg, boolean fatal, String additionalMessage, int opCode)
	{
		super(getMessage(protErr, protMsg, clazz, osErr, osMsg, additionalMessage, opCode));
		this.protocolErr = protErr;
		this.protMsg = protMsg;
		this.clazz = clazz;
		this.osErr = osErr;
		this.osMsg = osMsg;
		this.fatal = fatal;
		this.additionalMessage = additionalMessage;
	}
	
	/**
	 * The cause is dereferenced right away, so it must not be null; the new message replaces the
	 * cause's, while all detail fields are copied from it.
	 */
	CfgdException(String message, CfgdException cause)
	{
		super(message);
		super.initCause(cause);
		
		this.protocolErr = cause.getProtocolError();
		this.protMsg = cause.getProtocolMsg();
		this.clazz = cause.getErrorClass();
		this.osErr = cause.getOsError();
		this.osMsg = cause.getOsMsg();
		this.fatal = cause.isFatalError();
		this.additionalMessage = cause.getAdditionalMessage();
	}
	
	public int getProtocolError() {
		return this.protocolErr;
	}
	
	public String getProtocolMsg() {
		return this.protMsg;
	}
	
	public ErrorClass getErrorClass() {
		return this.clazz;
	}
	
	public long getOsError() {
		return this.osErr;
	}
	
	public String getOsMsg() {
		return this.osMsg;
	}
	
	public String getAdditionalMessage() {
		return this.additionalMessage;
	}
	
	/** True if the error is fatal.
	 * 
	 * @return True if the error is fatal.
	 */
	public boolean isFatalError() {
		return this.fatal;
	}
	
	
	/**
	 * Returns the exception message. A per-opcode rule runs first, then per-error rules, and
	 * finally a default that joins the protocol and OS texts.
	 */
	private static String getMessage(int protErr, String protocol, ErrorClass clazz, long osErr, String os, String extra, int opCode)
	{
		/* For this opcode the additional message takes precedence over the
		 * protocol message, and the OS message is appended in parentheses.
		 */
		if (opCode == CfgdHeader.CFGD_OPCODE_SNMP_GET_MIBS) {
			// Runs before the switch, so for this opcode it overrides every per-error rule; for
			// example, extra "timeout" with os "refused" gives "timeout (refused)".
			String msg = protocol;
			if (extra != null) {
				msg = extra;
			}
			
			if (os != null) {
				msg = msg + " (" + os + ')';
			}
			
			return msg;
		}
		
		// Some of these have a specific message.
		switch (protErr)
		{
		// Login failures show only the OS text when there is one, e.g. os "bad password" gives
		// "bad password".
		case CFGD_ERROR_LOGIN_CRED:
		case CFGD_ERROR_LOGIN_PERM:
			if (os != null) {
				return os;
			}
			break;
			
		case CFGD_ERROR_2_MANY_LOGONS:
			if (extra != null) {
				return extra;
			}
			break;
			
		// Returns the OS text unconditionally and never reaches the default join, so the message
		// is whatever os holds.
		case CFGD_ERROR_DRVR_UPDFAILED:
			return os;
			
		// Reboot state codes prefer the protocol text alone; when it is null they break to the
		// default, which then also returns null unless os is set.
		case CFGD_ERROR_REBOOT_NONPEND:
		case CFGD_ERROR_REBOOT_PEND:
			if (protocol != null) {
				return protocol;
			}
			break;
			
		case CFGD_ERROR_DIAG_PACKAGE:
		case CFGD_ERROR_DIAG_EXEC:
			// Only for EXEC errors is osErr treated as a process exit code, e.g. protocol "Diag
			// failed" with osErr 3 gives "Diag failed (exit code: 3)".
			if (clazz == ErrorClass.EXEC) {
				return protocol + " (exit code: " + osErr + ")"; 
			}
			break;
			
		// These SNMP codes prefer the additional text; without it they fall to the default join.
		case CFGD_ERROR_SNMP_TEST_FAILED:
		case CFGD_ERROR_SNMP_CFG_INVALID:
			if (extra != null) {
				return extra;
			}
			break;
		}
		
		// The default is to return the concat of both.
		if (os != null) {
			return protocol + ": " + os;
		}
		
		return protocol;
	}
}
