/*
 * Sends plain-text mail through one JavaMail Session built at construction from a host name and an
 * optional Authenticator. Each sendMessage overload builds a SimpleMessage on that session from
 * the given sender, recipients, subject and body. It then hands the message to the private send,
 * which delivers it with Transport.send. The session's properties also back getMailHost and
 * getProperties.
 */
package com.pelravex.management.server.lib.mail;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public final class SimpleMailClient {

   private final Session m_session;

   private final String MAIL_HOST_KEY = "mail.host";
   private final String MAIL_SMTP_AUTH_KEY = "mail.smtp.auth";

   public SimpleMailClient(final String mailHost) {

      this(
          mailHost, //  Mail host.
          null //  Authenticator.
      );

   }

   public SimpleMailClient(final String mailHost, final Authenticator authenticator) {

      final Properties mailProperties = new Properties();
      // A null authenticator selects a session without credentials and sets mail.smtp.auth to
      // false. Any non-null one turns SMTP authentication on and is registered with the session,
      // so the session can ask it for credentials.
      final boolean useAuthenticator = null != authenticator;

      // A null mailHost makes setProperty throw NullPointerException, since Properties rejects
      // null values.
      mailProperties.setProperty(MAIL_HOST_KEY, mailHost);
      mailProperties.setProperty(MAIL_SMTP_AUTH_KEY, Boolean.toString(useAuthenticator));

      m_session = useAuthenticator ? Session.getInstance(mailProperties, authenticator) : Session.getInstance(mailProperties);

   }

   public String getMailHost() {

      // Read back from the session's properties, so it reports the host given at construction.
      return m_session.getProperty(MAIL_HOST_KEY);

   }

   public Properties getProperties() {

      return m_session.getProperties();

   }

   public void sendMessage(final Address senderAddress, final Address[] toRecipientAddresses, final Address[] replyToAddresses, final String subject,
       final String messageBody) throws MessagingException {

      final MimeMessage message = new SimpleMessage(
          m_session, //  Mail session.
          senderAddress, //  Sender address.
          toRecipientAddresses, //  TO recipient addresses.
          replyToAddresses, //  Reply TO addresses.
          subject, //  Subject.
          messageBody //  Message body.
      );

      send(message);

   }

   public void sendMessage(final Address senderAddress, final Address[] toRecipientAddresses, final String subject, final String messageBody)
       throws MessagingException {

      final MimeMessage message = new SimpleMessage(
          m_session, //  Mail session.
          senderAddress, //  Sender address.
          toRecipientAddresses, //  TO recipient addresses.
          subject, //  Subject.
          messageBody //  Message body.
      );

      send(message);

   }

   private void send(final Message message) throws MessagingException {

      //  Send message.
      Transport.send(message);

   }

}
