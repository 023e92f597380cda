package com.pelravex.management.server.lib.mail;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * A MimeMessage built in one step from addresses, subject and body. A null address or address
 * array leaves that header out.
 */
public final class SimpleMessage extends MimeMessage {

   /**
    * Copies the headers and content of the source message.
    */
   public SimpleMessage(final MimeMessage source) throws MessagingException {

      super(source);

   }

   /**
    * Each single address is wrapped in a one-element array. A null address stays null, so its
    * header is skipped.
    */
   public SimpleMessage(final Session mailSession, final Address senderAddress, final Address toRecipientAddress,
                        final Address ccRecipientAddress, final Address bccRecipientAddress, final String subject, final String messageBody)
       throws MessagingException {

      this(
          mailSession, //  Mail session.
          null != senderAddress ? new Address[] {senderAddress} : null, //  Sender addresses.
          null != toRecipientAddress ? new Address[] {toRecipientAddress} : null, //  TO recipient addresses.
          null != ccRecipientAddress ? new Address[] {ccRecipientAddress} : null, //  CC recipient addresses.
          null != bccRecipientAddress ? new Address[] {bccRecipientAddress} : null, //  BCC recipient addresses.
          null, //  Reply-To recipient addresses.
          subject, //  Subject.
          messageBody //  Message body.
      );

   }

   public SimpleMessage(final Session mailSession, final Address senderAddress, final Address toRecipientAddress, final String subject, final String messageBody)
       throws MessagingException {

      this(
          mailSession, //  Mail session.
          null != senderAddress ? new Address[] {senderAddress} : null, //  Sender addresses.
          null != toRecipientAddress ? new Address[] {toRecipientAddress} : null, //  TO recipient addresses.
          null, //  CC recipient addresses.
          null, //  BCC recipient addresses.
          null, //  Reply-To recipient addresses.
          subject, //  Subject.
          messageBody //  Message body.
      );

   }

   public SimpleMessage(final Session mailSession, final Address senderAddress, final Address[] toRecipientAddresses, final Address[] replyToAddresses,
       final String subject, final String messageBody) throws MessagingException {

      this(
          mailSession, //  Mail session.
          null != senderAddress ? new Address[] {senderAddress} : null, //  Sender addresses.
          toRecipientAddresses, //  TO recipient addresses.
          null, //  CC recipient addresses.
          null, //  BCC recipient addresses.
          replyToAddresses, //  Reply-To recipient addresses.
          subject, //  Subject.
          messageBody //  Message body.
      );

   }

   public SimpleMessage(final Session mailSession, final Address senderAddress, final Address[] toRecipientAddresses, final String subject,
                        final String messageBody) throws MessagingException {

      this(
          mailSession, //  Mail session.
          null != senderAddress ? new Address[] {senderAddress} : null, //  Sender addresses.
          toRecipientAddresses, //  TO recipient addresses.
          null, //  CC recipient addresses.
          null, //  BCC recipient addresses.
          null, //  Reply-To recipient addresses.
          subject, //  Subject.
          messageBody //  Message body.
      );

   }

   /**
    * Every other constructor ends here. From and recipients are added to the new message, but
    * Reply-To is set, which replaces any earlier value.
    */
   public SimpleMessage(final Session mailSession, final Address[] senderAddresses, final Address[] toRecipientAddresses, final Address[] ccRecipientAddresses,
       final Address[] bccRecipientAddresses, final Address[] replyToAddresses, final String subject, final String messageBody) throws MessagingException {

      super(mailSession);

      // addFrom may take several addresses; the message then has more than one From address.
      if (null != senderAddresses) {

         addFrom(senderAddresses);

      }

      if (null != toRecipientAddresses) {

         addRecipients(
             Message.RecipientType.TO, //  TO.
             toRecipientAddresses //  TO recipient addresses.
         );

      }

      if (null != ccRecipientAddresses) {

         addRecipients(
             Message.RecipientType.CC, //  CC.
             ccRecipientAddresses //  CC recipient addresses.
         );

      }

      if (null != bccRecipientAddresses) {

         addRecipients(
             Message.RecipientType.BCC, //  BCC.
             bccRecipientAddresses //  BCC recipient addresses.
         );

      }

      if (null != replyToAddresses) {

         setReplyTo(replyToAddresses);

      }

      // A null subject removes the Subject header.
      setSubject(subject);

      // The body is stored as text/plain.
      setText(messageBody);

      // Updates derived headers such as Message-ID before the message leaves the constructor;
      // sending calls it again.
      saveChanges();

   }

   public SimpleMessage(final Session mailSession, final Address[] senderAddresses, final Address[] toRecipientAddresses, final String subject,
       final String messageBody) throws MessagingException {

      this(
          mailSession, //  Mail session.
          senderAddresses, //  Sender addresses.
          toRecipientAddresses, //  TO recipient addresses.
          null, //  CC recipient addresses.
          null, //  BCC recipient addresses.
          null, //  Reply-To recipient addresses.
          subject, //  Subject.
          messageBody //  Message body.
      );

   }

}
