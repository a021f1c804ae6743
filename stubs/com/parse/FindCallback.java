// Stand-in for the Parse client's FindCallback (old, non-generic API): answers a ParseQuery find.
package com.parse;

import java.util.List;

public abstract class FindCallback
{
	public abstract void done(List<ParseObject> objects, ParseException e);
}
