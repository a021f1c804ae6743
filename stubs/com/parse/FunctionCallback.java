// Stand-in for the Parse client's FunctionCallback: answers a ParseCloud function call.
package com.parse;

public abstract class FunctionCallback<T>
{
	public abstract void done(T result, ParseException e);
}
