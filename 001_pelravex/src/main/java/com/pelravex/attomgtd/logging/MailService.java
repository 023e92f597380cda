package com.pelravex.attomgtd.logging;

import com.pelravex.management.server.rmi.NotificationConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The MailService sends logging messages to the configured email addresses. It is capable of supporting SMTP servers and SSL/TLS based
 * servers using username password authentication.
 */
class MailService
{
  private static final String MAIL_HOST_KEY = "mail.host";

  private static final String MAIL_PORT_KEY = "mail.smtp.port";

  private static final String MAIL_AUTH_KEY = "mail.smtp.auth";

  private static final String MAIL_TRANSPORT_KEY = "mail.transport.protocol";

  private static final String MAIL_TRANSPORT = "smtp";

  private static final String MAIL_SOCKETFACTORY_KEY = "mail.smtp.socketFactory.class";

  private static final String MAIL_FALLBACK_KEY = "mail.smtp.socketFactory.fallback";

  private static final String MAIL_SOCKETFACTORY_PORT_KEY = "mail.smtp.socketFactory.port";

  private static final String MAIL_STARTTLS_KEY = "mail.smtp.starttls.enable";

  private static final String SSLTLS_FACTORY = "javax.net.ssl.SSLSocketFactory";

  private final Session mailSession;

  /**
   * The mail session is built once in the constructor, and every sendMessage reuses it.
   */
  private final NotificationConfig.Email configuration;

  /**
   * Constructs a MailService instance based on the configuration parameters set inside of config.
   * 
   * @param config
   *          a validated email configuration
   */
  public MailService(final NotificationConfig.Email config)
  {
    this.configuration = config;

    final Properties props = new Properties();
    props.setProperty(MAIL_TRANSPORT_KEY, MAIL_TRANSPORT);
    props.setProperty(MAIL_HOST_KEY, config.getServerAddress());
    props.setProperty(MAIL_PORT_KEY, Integer.toString(config.getEmailPort()));

    final String username = config.getUserName();
    final char[] pwd = config.getUserPassword();
    Authenticator auth = null;
    // Authentication is used only when both the username and the password are non-empty.
    if (!"".equals(username) && pwd != null && pwd.length > 0)
    {
      auth = new SimpleAuthenticator(username, new String(pwd));
    }
    // mail.smtp.auth is true exactly when credentials exist, which keeps it in step with the
    // authenticator passed to the session.
    props.setProperty(MAIL_AUTH_KEY, Boolean.toString(auth != null));

    // With SSL, the connection uses an SSL socket on the configured port and does not fall back to
    // a plain socket. STARTTLS is also enabled.
    if (config.getSslEnabled())
    {
      props.setProperty(MAIL_SOCKETFACTORY_KEY, SSLTLS_FACTORY);
      props.setProperty(MAIL_FALLBACK_KEY, Boolean.toString(false));
      props.setProperty(MAIL_SOCKETFACTORY_PORT_KEY, Integer.toString(config.getEmailPort()));
      props.setProperty(MAIL_STARTTLS_KEY, Boolean.toString(true));
    }
    if (auth != null)
    {
      mailSession = Session.getInstance(props, new SimpleAuthenticator(username, new String(pwd)));
    }
    else
    {
      mailSession = Session.getInstance(props);
    }
  }

  /**
   * Sends a {@link MimeMessage MimeMessage} to {@code address} with the message subject {@code subject} and the message body {@code body}
   * 
   * @param address
   *          the mail address to send the message
   * @param subject
   *          the message subject
   * @param body
   *          the message body
   * @throws MessagingException
   *           if the message cannot be sent for any reason
   */
  public void sendMessage(final String address, final String subject, final String body) throws MessagingException
  {
    // This holds the configured sender address. If none is set, the local host name is used, and
    // "Unknown Host" if that name cannot be resolved.
    String hostName = configuration.getSenderAddress();
    if (hostName == null || "".equals(hostName))
    {
      try
      {
        hostName = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException uhe)
      {
        hostName = "Unknown Host";
      }
    }
    final InternetAddress addrFrom = new InternetAddress(hostName, false);
    // The address may be a comma-separated list, and each entry becomes a separate TO recipient.
    // Strict parsing throws AddressException on a malformed entry.
    final InternetAddress[] addrsTo = InternetAddress.parse(address, true);
    final MimeMessage msg = new MimeMessage(mailSession);
    msg.addFrom(new Address[]
    { addrFrom });
    for (final InternetAddress addrTo : addrsTo)
    {
      msg.addRecipient(Message.RecipientType.TO, addrTo);
    }
    msg.setSubject(subject);
    msg.setText(body);
    // Any send failure is thrown to the caller as a MessagingException.
    Transport.send(msg);
  }
}
