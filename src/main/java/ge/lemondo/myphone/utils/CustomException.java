/*
 * Checked exception that carries an integer type code alongside its message. The constants are the
 * codes callers pass in, grouped into the ranges 0–6, 101–106, 201–205, 304–305 and 500–501.
 */
package ge.lemondo.myphone.utils;

public class CustomException extends Exception {

	public static final int EXCEPTION_0 = 0;
	public static final int EXCEPTION_1 = 1;
	public static final int EXCEPTION_2 = 2;
	public static final int EXCEPTION_3 = 3;
	public static final int EXCEPTION_4 = 4;
	public static final int EXCEPTION_5 = 5;
	public static final int EXCEPTION_6 = 6;
	
	public static final int EXCEPTION_101 = 101;
	public static final int EXCEPTION_102 = 102;
	public static final int EXCEPTION_103 = 103;
	public static final int EXCEPTION_104 = 104;
	public static final int EXCEPTION_105 = 105;
	public static final int EXCEPTION_106 = 106;
	
	public static final int EXCEPTION_201 = 201;
	public static final int EXCEPTION_202 = 202;
	public static final int EXCEPTION_203 = 203;
	public static final int EXCEPTION_204 = 204;
	public static final int EXCEPTION_205 = 205;		
	public static final int EXCEPTION_304 = 304;
	public static final int EXCEPTION_305 = 305;
	/**
	 * 500 and 501 sit apart from the numbered groups and serve IO failures and unknown errors.
	 */
	public static final int IO_EXCEPTION = 500;
	public static final int EXCEPTION_UNDEFINED = 501;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0, equal to EXCEPTION_0, when the no-argument constructor is used.
	 */
	private int exceptionType;

	public CustomException() {
	}

	public CustomException(String detailMessage, int type) {
		super(detailMessage);
		// The code is not checked against the constants, so any int is accepted.
		exceptionType = type;
	}

	public int getExceptionType() {
		return exceptionType;
	}
}
