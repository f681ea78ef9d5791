/*
 * Unchecked exception for flash content in an unsupported format, built with no detail, a message
 * or a cause.
 */
package com.melrarex.flashlogger;

/**
 * Flash has an unsupported format
 */
public class FlashFormatException extends RuntimeException 
{
    public FlashFormatException()
    {
    }
    
    public FlashFormatException(String message)
    {
        super(message);
    }
        
    public FlashFormatException(Throwable cause)
    {
        super(cause);
    }
}
