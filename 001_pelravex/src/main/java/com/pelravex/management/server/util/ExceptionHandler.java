package com.pelravex.management.server.util;

import java.util.HashSet;
import java.util.Set;

/** The ExceptionHandler class is used to capture exceptions for later processing.
 *  The ExceptionHandler is used to store the exceptions using a try-catch and handle methods.
 */
public final class ExceptionHandler<T extends Throwable>
{
   /******************************  Private Constants  *********************************/
   private static final String SEPARATOR = ": ";

   /******************************
    *       Private Data         *
   *********************************/
   private final boolean m_enabled;
   /**
    * A HashSet stores an instance that is handled twice only once, and its iteration order, and so
    * the message order, is not fixed.
    */
   private final Set<T> m_exceptions = new HashSet<>();

   /******************************
    *            API             *
   *********************************/
   /** Constructs an enabled ExceptionHandler. */
   public ExceptionHandler()
   { this(true); }

   /**Constructs the an ExceptionHandler.
    * @param enabled true if enabled.
    */
   public ExceptionHandler(boolean enabled)
   { m_enabled = enabled; }

   /** Returns the exception count for this ExceptionHandler.
    * @return the exception count for this ExceptionHandler.
    */
   public int getExceptionCount()
   { return m_exceptions.size(); }

   /** Returns a string consisting of all of the exception messages for this ExceptionHandler.
    * @return a string consisting of all of the exception messages for this ExceptionHandler.
    */
   public String getExceptionMessages()
   {
      // Returns null, not an empty string, when nothing was handled.
      if(m_exceptions.size() <= 0)
         return null;

      final StringBuilder messages = new StringBuilder();
      for(T exception : m_exceptions)
      {
         messages.append(exception.getClass().getSimpleName());
         messages.append('(');
         messages.append(exception.getLocalizedMessage());
         messages.append(')');
         // Every entry, including the last, ends with the separator, e.g. "IOException(msg): ".
         messages.append(SEPARATOR);
      }
      return messages.toString(); 
   }

   /** Adds exception to this exception handler.
    * @param exception the exception to add.
    * @throws T if this handler is disabled.
    */
   public void handle(T exception)
      throws T
	{
      // A disabled handler rethrows at once and stores nothing.
      if(m_enabled)
         m_exceptions.add(exception);
		 else
         throw exception;
	}

   /** Prints the exceptions to the System error stream. */
   public void printExceptions()
   {
      for(T exception : m_exceptions)
      { exception.printStackTrace(); }
   }
}
