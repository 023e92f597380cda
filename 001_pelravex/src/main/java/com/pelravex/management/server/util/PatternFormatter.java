/*
 * Formats log records with a MessageFormat pattern given at construction, so the pattern alone
 * picks which record fields appear and in what order; setFormatByArgumentIndex overrides how one
 * argument is rendered.
 */
package com.pelravex.management.server.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class PatternFormatter extends Formatter
{
	/******************************
    *       Private Data         *
   *********************************/
	private final MessageFormat m_messageFormat;

   /******************************
    *            API             *
   *********************************/
   public PatternFormatter(String pattern)
   { m_messageFormat = new MessageFormat(pattern); }

	@Override
   public String format(LogRecord record)
   {
		final StringBuffer buffer = new StringBuffer();
      // Pattern indices follow this order: {0} source class, {1} method, {2} logger, {3} sequence
      // number, {4} level name, {5} time as a Date, {6} localized message, {7} thrown exception,
      // {8} line separator.
      final Object[] arguments =
         new Object[] {
            record.getSourceClassName(), record.getSourceMethodName(),
            record.getLoggerName(), new Long(record.getSequenceNumber()),
            record.getLevel().getLocalizedName(), new Date(record.getMillis()),
            formatMessage(record), record.getThrown(),
            SystemUtil.LINE_SEPARATOR
         };

		m_messageFormat.format(arguments, buffer, null);
		return buffer.toString();
	}

	public void setFormatByArgumentIndex(int argumentIndex, Format format)
	{ m_messageFormat.setFormatByArgumentIndex(argumentIndex, format); }
}
