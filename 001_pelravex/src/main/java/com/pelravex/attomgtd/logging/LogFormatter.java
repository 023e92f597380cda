package com.pelravex.attomgtd.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * This class provides an implementation of {@link java.util.logging.Formatter Formatter} that formats
 * {@link java.util.logging.LogRecord LogRecords} with {@link java.text.MessageFormat MessageFormat} patterns, for
 * example {@link #FORMAT_STRING} or {@link #FORMAT_STRING_EX}:
 * 
 * <pre>
 *               <code>
 *            {0} {1} {2} {10}{3}
 * 
 *         Where: {0} is the logging level
 *                {1} is the date the log record was produced
 *                {2} is the message to be written to the log
 *                {10} is the line separator
 *                {3} is the stack trace of the exception attached to the record
 * </code>
 * </pre>
 */
class LogFormatter extends Formatter
{
  private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

  public static final String FORMAT_STRING = "{0} {1} {2} {10}";

  public static final String FORMAT_STRING_EX = "{0} {1} {2} {10}{3}";

  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * These constants are argument positions in the MessageFormat patterns. Each is one more than
   * the previous one, from 0 to 11, so reordering them changes what existing patterns print.
   */
  public static final int LEVEL_INDEX = 0;

  public static final int DATE_INDEX = LEVEL_INDEX + 1;

  public static final int MSG_INDEX = DATE_INDEX + 1;

  public static final int TRACE_INDEX = MSG_INDEX + 1;

  public static final int LOGNAME_INDEX = TRACE_INDEX + 1;

  public static final int RSCBDLE_INDEX = LOGNAME_INDEX + 1;

  public static final int SEQNUM_INDEX = RSCBDLE_INDEX + 1;

  public static final int SRCMTHD_INDEX = SEQNUM_INDEX + 1;

  public static final int SRCCLS_INDEX = SRCMTHD_INDEX + 1;

  public static final int THRDID_INDEX = SRCCLS_INDEX + 1;

  public static final int LINESEP_INDEX = THRDID_INDEX + 1;

  public static final int UNIQUENAME_INDEX = LINESEP_INDEX + 1;

  /**
   * One array is reused for every record. fillArgumentArray overwrites all 12 slots before each
   * format.
   */
  private Object[] arguments;

  private final MessageFormat formatter;

  private MessageFormat stackTraceFormatter;

  private final boolean printStackTraces;

  /**
   * Constructs a new LogFormatter using the supplied formatString to format log messages. If printStackTraces is true,
   * then records carrying a Throwable are formatted according to the stackTraceFmtString, otherwise, stack traces are
   * only printed where formatString references them.
   * <p/>
   * The following table describes the indices available for use in formatString and stackTraceFmtString.
   * 
   * <pre>
   *       ----------------------------------------
   *        Argument      Description
   *       ----------------------------------------
   *            0         The level of the message, such as INFO or SEVERE
   *            1         The formatted date and time at which the logging event was fired
   *            2         The msg string for the localized and/or parameterized LogRecord message 
   *            3         The Throwable provided on the LogRecord in stack trace format
   *            4         The name of the logger that produced the log message
   *            5         The name of the resource bundle
   *            6         The sequence number for this log record
   *            7         The name of the method that the log call originated from
   *            8         The name of the class that the log call originated from
   *            9         The ID of the thread that the log call originated from
   *            10        The platform-dependent line separator
   *            11        A readable name for the logger type writing to the log
   *</pre>
   * 
   * @param formatString
   *          the format string
   * @param printStackTraces
   *          whether or not stack traces should be printed
   * @param stackTraceFmtString
   *          the format of exception output used if printStackTraces is true
   * @throws IllegalArgumentException
   *           if the stackTraceFmtString is {@code null} or the empty string while the printStackTraces is true, throws
   *           the same exception if the formatString is {@code null} or the empty string
   */
  public LogFormatter(final String formatString, final boolean printStackTraces,
                      final String stackTraceFmtString)
  {
    if (formatString == null || "".equals(formatString))
    {
      throw new IllegalArgumentException("The format string cannot be null or the empty string");
    }

    // Sized as UNIQUENAME_INDEX + 1, so every index from 0 to 11 has a slot.
    this.arguments = new Object[12];
    this.formatter = new MessageFormat(formatString);

    this.printStackTraces = printStackTraces;
    if (this.printStackTraces)
    {
      if (stackTraceFmtString == null || "".equals(stackTraceFmtString))
      {
        throw new IllegalArgumentException("The format string cannot be null or the empty string");
      }
      // This formatter is created only when printStackTraces is true. format reads it only under
      // the same flag.
      this.stackTraceFormatter = new MessageFormat(stackTraceFmtString);
    }
  }

  /**
   * Formats a {@link java.util.logging.LogRecord LogRecord} according to the format strings passed in the constructor.
   * 
   * @param record
   *          the logging event to be formatted
   * 
   * @return the formatted {@code record}
   */
  @Override
  public String format(final LogRecord record)
  {
    if (record == null)
    {
      // A null record gives empty output instead of an exception.
      return "";
    }
    fillArgumentArray(record);
    // TRACE_INDEX is the empty string exactly when the record has no Throwable. Only records that
    // carry one use the stack trace pattern.
    if (printStackTraces && !"".equals(arguments[TRACE_INDEX]))
    {
      return stackTraceFormatter.format(arguments);
    }
    return formatter.format(arguments);
  }

  /**
   * Fills the arguments array with the records parameters
   * 
   * @param record
   *          the record whose parameters are used
   */
  private final void fillArgumentArray(final LogRecord record)
  {
    // Pads the level to seven upper-case characters
    arguments[LogFormatter.LEVEL_INDEX] = String.format("%-7S", record.getLevel().toString());
    // The long millis value is boxed. DateFormat.format accepts a Number and treats it as
    // milliseconds.
    arguments[LogFormatter.DATE_INDEX] = DATE_FORMATTER.format(record.getMillis());
    // Formatter.formatMessage applies any resource bundle localization and the record's
    // parameters.
    arguments[LogFormatter.MSG_INDEX] = formatMessage(record);
    final String loggerName = record.getLoggerName();
    arguments[LogFormatter.TRACE_INDEX] = getStackTrace(record.getThrown());
    arguments[LogFormatter.LOGNAME_INDEX] = loggerName;
    arguments[LogFormatter.RSCBDLE_INDEX] = record.getResourceBundleName();
    // Numbers without a format type are formatted with the locale's grouping, so 12345 may appear
    // as "12,345".
    arguments[LogFormatter.SEQNUM_INDEX] = record.getSequenceNumber();
    arguments[LogFormatter.SRCMTHD_INDEX] = record.getSourceMethodName();
    arguments[LogFormatter.SRCCLS_INDEX] = record.getSourceClassName();
    arguments[LogFormatter.THRDID_INDEX] = record.getThreadID();
    arguments[LogFormatter.LINESEP_INDEX] = LINE_SEPARATOR;
    // This slot is reset for each record so that a logger matching no type prints "" rather than
    // the name left from the previous record.
    arguments[LogFormatter.UNIQUENAME_INDEX] = "";

    if (loggerName != null)
    {
      // The first LoggerType that matches supplies the name, and the return stops the search.
      for (final AttoLogManager.LoggerType lt : AttoLogManager.LoggerType.values())
      {
        if (lt.isLoggerType(loggerName))
        {
          arguments[LogFormatter.UNIQUENAME_INDEX] = lt.getReadableName(loggerName);
          return;
        }
      }
    }
  }

  /**
   * Prints the stack trace of a {@link java.lang.Throwable Throwable} into a string.
   * 
   * @param thrown
   *          the throwable to be printed, may be {@code null}
   * 
   * @return the stack trace of {@code thrown}, or the empty string if it is {@code null}
   */
  private final String getStackTrace(final Throwable thrown)
  {
    if (thrown == null)
    {
      return "";
    }

    final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
    final PrintWriter writer = new PrintWriter(baos);
    thrown.printStackTrace(writer);
    // The writer buffers its output, so without this flush the byte stream could be missing the
    // end of the trace.
    writer.flush();
    return baos.toString();
  }
}
