package com.pelravex.management.server.util;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * This class provides an easy way of creating {@link javax.mail.internet.MimeMessage}s and populating them
 * correctly with header, subject, and text content information.
 */
public final class SimpleMessage
    extends MimeMessage
{
    /**
     * Creates an instances of {@code SimpleMessage} based-off of another {@link javax.mail.internet.MimeMessage}.
     * 
     * @param source The {@code MimeMessage} to base the new instance off of.
     * 
     * @throws MessagingException if the {@code MimeMessage} cannot be created.
     */
    public SimpleMessage(MimeMessage source)
        throws MessagingException
    {
        // The copy constructor copies the source message's headers and content and does not call
        // saveChanges, so the copy keeps the headers the source already had.
        super(source);
    }

    /**
     * Creates an instance of {@code SimpleMessage} based-off of the specified information.
     * 
     * @param mailSession The {@link javax.mail.Session} this message belongs to.
     * @param senderAddress The {@code Address} of the sender of the message, can be null if no sender address is to be specified.
     * @param toRecipientAddress The {@code Address} of the recipient of the message, can be null if no receiver address is to be specified.
     * @param ccRecipientAddress The {@code Address} of a carbon copy (CC) recipient, can be null if no carbon copy (CC) address is to be specified.
     * @param bccRecipientAddress The {@code Address} of a blind carbon copy (BCC) recipient, can be null if no blind carbon copy (BCC) address is to be specified.
     * @param subject The subject line of the email.
     * @param messageBody The textual content of the email.
     */
    public SimpleMessage(Session mailSession,
                         Address senderAddress,
                         Address toRecipientAddress,
                         Address ccRecipientAddress,
                         Address bccRecipientAddress,
                         String subject,
                         String messageBody)
        throws MessagingException
    {
        // Each single address is wrapped in a one-element array. A null address stays null, so the
        // master constructor writes no header for it. No Reply-To is set.
        this(mailSession,
             (null != senderAddress ? new Address[] { senderAddress } : null),
             (null != toRecipientAddress ? new Address[] { toRecipientAddress } : null),
             (null != ccRecipientAddress ? new Address[] { ccRecipientAddress } : null),
             (null != bccRecipientAddress ? new Address[] { bccRecipientAddress } : null),
             null,
             subject,
             messageBody);
    }

    /**
     * Creates an instance of {@code SimpleMessage} based-off of the specified information.
     * 
     * @param mailSession The {@link javax.mail.Session} this message belongs to.
     * @param senderAddress The {@code Address} of the sender, can be null if no sender address is to be specified.
     * @param toRecipientAddress The {@code Address} of the recipient, can be null if no receiver address is to be specified.
     * @param subject The subject line of the email.
     * @param messageBody The textual content of the email.
     */
    public SimpleMessage(Session mailSession,
                         Address senderAddress,
                         Address toRecipientAddress,
                         String subject,
                         String messageBody)
        throws MessagingException
    {
        // Only From and To are filled here; Cc, Bcc and Reply-To stay absent.
        this(mailSession,
             (null != senderAddress ? new Address[] { senderAddress } : null),
             (null != toRecipientAddress ? new Address[] { toRecipientAddress } : null),
             null,
             null,
             null,
             subject,
             messageBody);
    }

    /**
     * Creates an instance of {@code SimpleMessage} based-off of the specified information.
     * 
     * @param mailSession The {@link javax.mail.Session} this message belongs to.
     * @param senderAddress The {@code Address} of the sender, can be null if no sender address is to be specified.
     * @param toRecipientAddresses The list of {@code Address}s to be collected into the To: header of the email.
     * @param replyToAddresses The list of {@code Address}s to which this message should be replied toward when reply is chosen. 
     * @param subject The subject line of the email.
     * @param messageBody The textual content of the email.
     */
    public SimpleMessage(Session mailSession,
                         Address senderAddress,
                         Address[] toRecipientAddresses,
                         Address[] replyToAddresses,
                         String subject,
                         String messageBody)
        throws MessagingException
    {
        // The To and Reply-To arrays are passed on as given and only the sender is wrapped. Cc and
        // Bcc are left out.
        this(mailSession,
             (null != senderAddress ? new Address[] { senderAddress } : null),
             toRecipientAddresses,
             null,
             null,
             replyToAddresses,
             subject,
             messageBody);
    }

    /**
     * Creates an instance of {@code SimpleMessage} based-off of the specified information.
     * 
     * @param mailSession The {@link javax.mail.Session} this message belongs to.
     * @param senderAddress The {@code Address} of the sender, can be null if no sender address is to be specified.
     * @param toRecipientAddresses The list of {@code Address}s to be collected into the To: header of the email.
     * @param subject The subject line of the email.
     * @param messageBody The textual content of the email.
     */
    public SimpleMessage(Session mailSession,
                         Address senderAddress,
                         Address[] toRecipientAddresses,
                         String subject,
                         String messageBody)
        throws MessagingException
    {
        // Same as the Reply-To overload with replyToAddresses null, so JavaMail's getReplyTo falls
        // back to the From addresses.
        this(mailSession,
             (null != senderAddress ? new Address[] { senderAddress } : null),
             toRecipientAddresses,
             null,
             null,
             null,
             subject,
             messageBody);
    }

    /**
     * Creates an instance of {@code SimpleMessage} based-off of the specified information.
     * 
     * @param mailSession The {@link javax.mail.Session} this message belongs to.
     * @param senderAddresses The list of {@code Address}s to be collected into the From: header of the email, can be null if no sender addresses are to be specified.
     * @param toRecipientAddresses The list of {@code Address}s to be collected into the To: header of the email.
     * @param ccRecipientAddresses The list of {@code Address}s to be collected into the Cc: header of the email, can be null if no carbon copy (CC) addresses are to be specified.
     * @param bccRecipientAddresses The list of {@code Address}s to be collected into the Bcc: header of the email, can be null if no blind carbon copy (BCC) addresses are to be specified.
     * @param replyToAddresses The list of {@code Address}s to which this message should be replied toward when reply is chosen. 
     * @param subject The subject line of the email.
     * @param messageBody The textual content of the email.
     */
    public SimpleMessage(Session mailSession,
                         Address[] senderAddresses,
                         Address[] toRecipientAddresses,
                         Address[] ccRecipientAddresses,
                         Address[] bccRecipientAddresses,
                         Address[] replyToAddresses,
                         String subject,
                         String messageBody)
        throws MessagingException
    {
        // All other building constructors end here. Addresses, subject and body are set first and
        // saveChanges runs last, so the headers it derives, such as Message-ID and MIME-Version,
        // describe the finished message.
        super(mailSession);

        // Each array is checked on its own, and null means that header is not written at all.
        // addFrom appends, so on this fresh message From ends up holding exactly senderAddresses.
        if (null != senderAddresses)
            addFrom(senderAddresses);

        if (null != toRecipientAddresses)
            addRecipients(Message.RecipientType.TO, toRecipientAddresses);

        if (null != ccRecipientAddresses)
            addRecipients(Message.RecipientType.CC, ccRecipientAddresses);

        // Bcc addresses are added through the same recipient call as To and Cc; only the recipient
        // type differs.
        if (null != bccRecipientAddresses)
            addRecipients(Message.RecipientType.BCC, bccRecipientAddresses);

        // setReplyTo replaces any Reply-To value. Left unset, JavaMail's getReplyTo answers with
        // the From addresses.
        if (null != replyToAddresses)
            setReplyTo(replyToAddresses);

        /*
         *  set the message subject
         */
        setSubject(subject);

        /*
         *  set the message's text content
         */
        setText(messageBody);

        /*
         *  commit changes to the message
         */
        saveChanges();
    }

    /**
     * Creates an instance of {@code SimpleMessage} based-off of the specified information.
     * 
     * @param mailSession The {@link javax.mail.Session} this message belongs to.
     * @param senderAddresses The list of {@code Address}s to be collected into the From: header of the email, can be null if no sender addresses are to be specified.
     * @param toRecipientAddresses The list of {@code Address}s to be collected into the To: header of the email.
     * @param subject The subject line of the email.
     * @param messageBody The textual content of the email.
     */
    public SimpleMessage(Session mailSession,
                         Address[] senderAddresses,
                         Address[] toRecipientAddresses,
                         String subject,
                         String messageBody)
        throws MessagingException
    {
        // Array form without Cc, Bcc and Reply-To. Unlike the single-address forms,
        // senderAddresses may put several entries in From.
        this(mailSession,
             senderAddresses,
             toRecipientAddresses,
             null,
             null,
             null,
             subject,
             messageBody); 
    }
}
