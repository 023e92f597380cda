package com.pelravex.management.server.util;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/** The SimpleMailClient class is used to send simple messages.
 *  A mail host and an optional authenticator are all that is required to
 *    send message.  The SimpleMailClient encapsulates the Session and the Transport to send
 *    messages. 
 *  @see Session
 *  @see Transport
 */
public final class SimpleMailClient
{
	/******************************
    *       Private Data         *
   *********************************/
	private final Session m_session;

	/******************************  Private Constants  *********************************/
	private final String MAIL_HOST_KEY = "mail.host";
	private final String MAIL_SMTP_AUTH_KEY = "mail.smtp.auth";

   /******************************
    *            API             *
   *********************************/
  	/**
	 * Constructs a SimpleMailClient without an Authenticator.
	 * @param mailHost the mail host used to send messages.
	 */
   public SimpleMailClient(String mailHost)
   {
		this(mailHost, null);
	}

	/**
	 * Constructs a SimpleMailClient using the given Authenticator.
	 * @param mailHost the mail host used to send messages.
	 * @param authenticator the optional password authenticator to send messages.
	 */
	public SimpleMailClient(String mailHost, Authenticator authenticator)
   {
		// Session.getInstance builds a new Session rather than the shared default, so clients with
		// different hosts or credentials stay separate.
		Properties mailProperties = new Properties();
		boolean useAuthenticator = (null != authenticator);
		// mailHost must not be null, because Properties rejects null values with
		// NullPointerException.
		mailProperties.setProperty(MAIL_HOST_KEY, mailHost);
		// SMTP authentication is requested exactly when an authenticator is given.
		mailProperties.setProperty(MAIL_SMTP_AUTH_KEY, Boolean.toString(useAuthenticator));
		m_session = useAuthenticator
			? Session.getInstance(mailProperties, authenticator)
			: Session.getInstance(mailProperties);
	}

	/**
	 * Returns the mail host used to send email messages.
	 * @return the mail host used to send email messages.
	 */
	public String getMailHost()
	{
       // Reads back the host set in the constructor.
       return m_session.getProperty(MAIL_HOST_KEY);
   }

	/**
	 * Returns the properties used to send email messages.
	 * @return the properties used to send email messages.
	 */
	public Properties getProperties()
	{ return m_session.getProperties(); }

	/**
	 * Sends an single email message using the given parameters.
	 * @param senderAddress the sender's address of the email message.
    * @param toRecipientAddresses the list of recipients whom the email message is sent.
	 * @param replyToAddresses the list of addresses which are used to reply to the email
    *           message.
	 * @param subject the subject line of the email message.
	 * @param messageBody the message of the email message.
	 * @throws MessagingException if creating or sending the email message fails.
	 */
	public void sendMessage(Address senderAddress, Address[] toRecipientAddresses,
		Address[] replyToAddresses, String subject, String messageBody)
		throws MessagingException
	{
		// Same as the shorter overload, plus the reply-to addresses.
		MimeMessage message = new SimpleMessage(m_session, senderAddress, toRecipientAddresses,
			replyToAddresses, subject, messageBody);
		send(message);
   }

	/**
	 * Sends an single email message using the given parameters.
	 * @param senderAddress the sender's address of the email message.
    * @param toRecipientAddresses the list of recipients whom the email message is sent.
	 * @param subject the subject line of the email message.
	 * @param messageBody the message of the email message.
	 * @throws MessagingException if creating or sending the email message fails.
	 */
	public void sendMessage(Address senderAddress, Address[] toRecipientAddresses, String subject, String messageBody)
		throws MessagingException
	{
		MimeMessage message = new SimpleMessage(m_session, senderAddress, toRecipientAddresses, subject,
			messageBody);
		send(message);
	}

	/**
	 * Transport.send saves the message changes and connects to the host for every message. Any
	 * failure surfaces as MessagingException.
	 */
	private void send(Message message)
		throws MessagingException
	{ Transport.send(message); }
}
