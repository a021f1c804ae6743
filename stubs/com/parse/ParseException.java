// Stand-in for the Parse client's ParseException: a failed find or cloud function call.
package com.parse;

public class ParseException extends Exception
{
	public ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
