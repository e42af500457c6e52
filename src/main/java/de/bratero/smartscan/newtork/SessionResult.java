package de.bratero.smartscan.newtork;

import java.io.Serializable;

/**
 * Class for get the result, which was response from server
 * 
 */
public class SessionResult<T extends Serializable> implements Serializable{

	// ERRORCODES
	public static final int ERROR_NO = 0;
	/**
	 * The codes are distinct powers of two. The shown code compares them with equality only.
	 */
	public static final int ERROR_CONNECTION = 1;
	public static final int ERROR_JSON = 2;
	public static final int ERROR_HTTP = 4;
    public static final int ERROR_INTERN = 8;
    public static final int ERROR_RESULT_OVER_BROADCAST = 16;
	public static final int ERROR_INCOMPLETE_USER_DATA = 32;
	
	private int errorcode;
	private T result;
	
	/**
	 * construct the SessionResultobjekt
	 * 
	 * @param result
	 * @param errorcode
	 */
	public SessionResult(T result,int errorcode){
		// The result may be null, as it is for error results and broadcast markers.
		this.errorcode = errorcode;
		this.result = result;
	}
	/**
	 * get the errorcode
	 * 
	 * @return the errorcode
	 */
	public int getErrorcode(){
		return errorcode;
	}
	/**
	 * get the object
	 * 
	 * @return the object
	 */
	public T getResult(){
		return result;
	}
}
