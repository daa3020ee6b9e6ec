package com.obvelor.util;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through an SMTP host, optionally with authentication. Recipient tables map each
 * address to its display name (a name equal to the address, or empty, is left out).
 */
public class JavaMail
{
   private final String host;
   private final int port;
   private final String user;
   private final String password;
   private String type = "text/plain";

   public JavaMail(String host)
   {
      this(host, 25);
   }

   public JavaMail(String host, int port)
   {
      this.host = host;
      this.port = port;
      this.user = null;
      this.password = null;
   }

   /**
    * An authenticated SMTP connection.
    *
    * @param port the SMTP port as text; 25 when empty or not a number
    */
   public JavaMail(String host, String user, String password, String port)
   {
      this.host = host;
      this.port = StrUtil.safeIntValue(port, 25);
      this.user = user;
      this.password = password;
   }

   /**
    * The MIME type of the message body, for instance "text/html; charset=utf-8".
    */
   public void setType(String type)
   {
      this.type = StrUtil.isEmpty(type) ? "text/plain" : type;
   }

   /**
    * Sends to one recipient.
    */
   public void sendMessage(String toAddr, String toName, String from, String replyTo, String subject, String body) throws MessagingException
   {
      Hashtable<String, String> to = new Hashtable<String, String>();
      // Hashtable rejects null keys and values, so toAddr must not be null; the name goes through
      // safeString before it is stored.
      to.put(toAddr, StrUtil.safeString(toName));
      sendMessage(to, null, null, from, replyTo, subject, body, null);
   }

   /**
    * Sends to every address in the table.
    */
   public void sendMessage(Hashtable to, String from, String replyTo, String subject, String body) throws MessagingException
   {
      sendMessage(to, null, null, from, replyTo, subject, body, null);
   }

   /**
    * Sends with copies and files attached.
    *
    * @param to address to display name; required
    * @param cc address to display name; may be null
    * @param bcc address to display name; may be null
    * @param attachments file names to attach; may be null
    */
   public void sendMessage(Hashtable to, Hashtable cc, Hashtable bcc, String from, String replyTo, String subject, String body,
         String[] attachments) throws MessagingException
   {
      Session session = makeSession();
      MimeMessage msg = new MimeMessage(session);
      if (!StrUtil.isEmpty(from))
         msg.setFrom(new InternetAddress(from));
      if (!StrUtil.isEmpty(replyTo))
         msg.setReplyTo(new Address[] {new InternetAddress(replyTo)});
      // TO is required: toAddresses throws MessagingException for a null or empty table. CC and
      // BCC are skipped when empty.
      msg.setRecipients(Message.RecipientType.TO, toAddresses(to));
      if (cc != null && !cc.isEmpty())
         msg.setRecipients(Message.RecipientType.CC, toAddresses(cc));
      if (bcc != null && !bcc.isEmpty())
         msg.setRecipients(Message.RecipientType.BCC, toAddresses(bcc));
      // Encoded as UTF-8 so non-ASCII subjects survive in the header.
      msg.setSubject(StrUtil.safeString(subject), "UTF-8");
      msg.setSentDate(new Date());

      if (attachments == null || attachments.length == 0)
      {
         msg.setContent(StrUtil.safeString(body), type);
      }
      else
      {
         // With attachments the body becomes the first part of a multipart, followed by one part
         // per file, named by the last part of its path.
         Multipart mp = new MimeMultipart();
         MimeBodyPart text = new MimeBodyPart();
         text.setContent(StrUtil.safeString(body), type);
         mp.addBodyPart(text);
         for (String fileName : attachments)
         {
            File f = new File(fileName);
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new FileDataSource(f)));
            part.setFileName(f.getName());
            mp.addBodyPart(part);
         }
         msg.setContent(mp);
      }
      // Transport.send calls saveChanges itself, but sendMessage on a Transport instance does not,
      // so the headers are updated here for the authenticated path.
      msg.saveChanges();

      if (user != null)
      {
         Transport t = session.getTransport("smtp");
         try
         {
            // Host, port and credentials are given explicitly; the finally block closes the
            // connection even when sending fails.
            t.connect(host, port, user, password);
            t.sendMessage(msg, msg.getAllRecipients());
         }
         finally
         {
            t.close();
         }
      }
      else
      {
         // An unauthenticated send takes host and port from the session properties.
         Transport.send(msg);
      }
   }

   private Session makeSession()
   {
      Properties props = new Properties();
      props.put("mail.smtp.host", host);
      props.put("mail.smtp.port", String.valueOf(port));
      if (user != null)
      {
         // STARTTLS is enabled only together with authentication.
         props.put("mail.smtp.auth", "true");
         props.put("mail.smtp.starttls.enable", "true");
         // getInstance, not getDefaultInstance, gives each send its own session, so the settings
         // of different JavaMail objects don't mix.
         return Session.getInstance(props, new javax.mail.Authenticator()
         {
            protected PasswordAuthentication getPasswordAuthentication()
            {
               return new PasswordAuthentication(user, password);
            }
         });
      }
      return Session.getInstance(props);
   }

   private static Address[] toAddresses(Hashtable table) throws MessagingException
   {
      if (table == null || table.isEmpty())
         throw new MessagingException("No recipients");
      Address[] out = new Address[table.size()];
      int i = 0;
      // Recipients come in Hashtable order, not the order they were put in.
      for (Iterator it = table.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry e = (Map.Entry) it.next();
         String addr = String.valueOf(e.getKey()).trim();
         String name = e.getValue() == null ? "" : String.valueOf(e.getValue()).trim();
         // A malformed address throws AddressException, a MessagingException, which fails the
         // whole send.
         InternetAddress ia = new InternetAddress(addr);
         if (name.length() > 0 && !name.equals(addr))
         {
            try
            {
               // UTF-8 so non-ASCII display names are encoded; when that fails, the bare address
               // is kept.
               ia.setPersonal(name, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException uee)
            {
               // keep the bare address
            }
         }
         out[i++] = ia;
      }
      return out;
   }
}
