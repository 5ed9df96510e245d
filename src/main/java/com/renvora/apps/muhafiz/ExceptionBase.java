/*
 * Defines a checked exception type and static helpers that write errors to the Android log with
 * the prefix "Mohafiz Error: ". Of the constructors, only the one that takes just a cause logs
 * anything when it is created.
 */
package com.renvora.apps.muhafiz;

import android.util.Log;

public class ExceptionBase extends Exception {
	private static final String ERROR_START = "\n************************* Error Starts\n";
	private static final String ERROR_ENDS = "\n************************* Error Ends\n";

    public ExceptionBase(){
    }
    public ExceptionBase(String message){
        super(message);
    }
    public ExceptionBase(String message, Throwable cause){
        super(message,cause);
    }
    /**
     * Logs the cause's message as soon as the exception is built. cause must be non-null; a null
     * message is logged as the text "null".
     */
    public ExceptionBase(Throwable cause){
        super(cause);
        Log.e("ExceptionBase", String.valueOf(cause.getMessage()));
    }
    
    public static void writeLog(String TAG, Exception ex)
    {
 
    	
            // The stack trace goes to standard error, and only the message goes to the log under
            // TAG.
            ex.printStackTrace();
            Log.e(TAG, "Mohafiz Error: " + ex.getMessage());
       
    }
    
    
    public static void writeLog(String TAG, String errorMessage)
    {
 
        	
              Log.e(TAG, "Mohafiz Error: " + errorMessage);
       
    }
    
    
    public static void writeLog(String errorMessage)
    {
        	 
               // Logs with an empty tag.
               Log.e("", "Mohafiz Error: " + errorMessage);
       
    }
    
     
}
