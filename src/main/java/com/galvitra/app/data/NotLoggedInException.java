package com.galvitra.app.data;

/**
 * custom exception class for the logging in of the user
 * simply to let the app know if he is logged, or not, in
 */
public class NotLoggedInException extends Exception {
	/**
	 * Keep this value fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -8255376934483739499L;
	
	//Paramaterless constructor
	public NotLoggedInException(){}
	
	//Constructor that accepts a message
	public NotLoggedInException(String message){super(message);}
	
	//Constructor that accepts a Throwable
	public NotLoggedInException(Throwable cause){super(cause);}
	
	//Constructor that accepts a message and a Throwable
	public NotLoggedInException(String message, Throwable cause){super(message, cause);}
}
