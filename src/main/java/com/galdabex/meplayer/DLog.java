/*
 * Static logging calls whose bodies do nothing, plus a helper that formats a message with the
 * file, method and line number of a frame on the calling thread's stack.
 */
package com.galdabex.meplayer;

public class DLog {
	 static final String TAG = "APPLOG";
	 
	public static final void v( String message )
	{
	}
	
	public static final void d( String message )
	{
	}
	
	public static final void i( String message )
	{
	}
	
	public static final void w( String message )
	{
	}

	public static final void e( String message )
	{
	}

	
	public static String buildLogMsg(String message) {
		// The fixed index 4 picks a frame a set number of levels above this call, so which method
		// it names depends on how deeply buildLogMsg is called; the output looks like
		// "[Foo::bar::12]hello".
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		String fileName = ste.getFileName();

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(fileName.replace(".java", ""));
		sb.append("::");
		sb.append(ste.getMethodName());
		sb.append("::");
		sb.append(ste.getLineNumber());
		sb.append("]");
		sb.append(message);

		return sb.toString();
	}
}
