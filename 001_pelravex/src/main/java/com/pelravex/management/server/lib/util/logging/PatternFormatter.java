/*
 * Formats java.util.logging records by filling a fixed array of nine values and passing it to one
 * MessageFormat built from the constructor's pattern. Pattern indexes are 0 for the record, 1 for
 * the thread ID, 2 for the logger name, 3 for the sequence number, 4 for the localized level name,
 * 5 for the date, 6 for the formatted message, 7 for the thrown exception and 8 for the line
 * separator. For example "{5} {4}: {6}{8}" prints date, level, message and a newline. The argument
 * array is reused by every format call.
 */
package com.pelravex.management.server.lib.util.logging;

import com.pelravex.management.server.lib.system.SystemUtil;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class PatternFormatter extends Formatter {
   /**
    * Slots 0 to 7 are overwritten on each format call, while slot 8 is set once in the
    * constructor.
    */
   private final Object[] m_arguments = new Object[9];
   private final MessageFormat m_messageFormat;
   /**
    * @param pattern
    * @exception IllegalArgumentException
    *  if the pattern is invalid.
    */
   public PatternFormatter(final String pattern) {
      m_messageFormat = new MessageFormat(pattern);
      m_arguments[8] = SystemUtil.LINE_SEPARATOR;
   }
   public String format(final LogRecord record) {
      final StringBuffer result = new StringBuffer();
      m_arguments[0] = record;
      m_arguments[1] = new Integer(record.getThreadID());
      m_arguments[2] = record.getLoggerName();
      m_arguments[3] = new Long(record.getSequenceNumber());
      m_arguments[4] = record.getLevel().getLocalizedName();
      m_arguments[5] = new Date(record.getMillis());
      // Formatter.formatMessage applies the record's resource bundle and parameters before the
      // text is placed in the pattern.
      m_arguments[6] = formatMessage(record);
      m_arguments[7] = record.getThrown();
      m_messageFormat.format(m_arguments, result, null);
      return result.toString();
   }
   /**
    * @param index
    * @param format
    * @see java.text.MessageFormat#setFormatByArgumentIndex
    */
   public void setFormatByArgumentIndex(final int index, final Format format) {
      m_messageFormat.setFormatByArgumentIndex(index, format);
   }
}
