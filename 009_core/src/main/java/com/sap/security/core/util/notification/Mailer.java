/*
 * Runs a thread that polls an EmailPool and sends each mail it takes. The message is built with
 * JavaMail: From, To, optional CC, a UTF-8 subject and one text/plain UTF-8 part, sent with the
 * SMTP host set to this mailer's host. On SendFailedException the mail goes back to the pool with
 * one more attempt until MAX_ATTEMPTS. Other send errors and message-building errors drop the
 * mail, and any other Throwable ends the thread. The thread sleeps SLEEP ms only when the pool
 * hands out nothing.
 */
package com.sap.security.core.util.notification;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mailer extends Thread{
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/notification/Mailer.java#6 $ from $DateTime: 2013/05/20 15:28:29 $ ($Change: 27142 $)";
	private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
	private EmailPool fifo = null;
	private String host = null;
	/**
	 * Requeue happens while attempts is below 5, so a mail can be tried up to six times: attempts
	 * 0 to 4 fail and are requeued, and the failure at 5 drops it.
	 */
	private final int MAX_ATTEMPTS = 5;
	/**
	 * The pause between polls, 10 000 ms, used only when no mail was taken.
	 */
	private final int SLEEP = 10000;

	public Mailer(EmailPool fifo) {
		// host stays null with this constructor.
		this.fifo = fifo;
	}

	public Mailer(EmailPool fifo,String host) {
		this.fifo = fifo;
		this.host = host;
	}

	public EmailPool getEmailPool() {
		return fifo;
	}

	public String getHost() {
		return host;
	}


	/**
	 * Sends the email.
	 */
	private void sendMessage(Message msg) throws MessagingException, UnknownHostException
	{
      trace.entering("sendMessage");

      msg.setSentDate(new Date());

	  Address[] adr = msg.getAllRecipients();
	  String recipients = "";

	  // With no recipients it returns without sending or throwing, so send treats the mail as
	  // done.
	  if (null == adr || adr.length == 0)
	  {
		  trace.errorT("sendMessage","Unexpected error. adr array is null or empty list.");
          trace.exiting("sendMessage");
          return;
	  }

	  for(int i=0; i< adr.length;i++ )
	  {
		recipients += adr[i].toString();
	  }

      trace.infoT("sendMessage","Attempting to send email \"" + msg.getSubject() + "\" to " + recipients);
	  // Transport.send uses the session the message was built with, which carries this mailer's
	  // host.
	  Transport.send(msg);
      trace.infoT("sendMessage","email \"" + msg.getSubject() + "\" successfully sent to " + recipients + " on " + msg.getSentDate().toString());

      trace.exiting("sendMessage");
   }

	/**
	 * Builds the MIME message for the email and sends it via this mailer's host.
	 */
	private void send(Email email) throws NotificationException
	{
    trace.entering("send entered");

    // This is the JVM-wide property set; the host key is written just before Session.getInstance
    // reads it.
    Properties props = System.getProperties();
    props.put("mail.smtp.host", host);

    Session session = Session.getInstance(props);
		MimeMessage msg = new MimeMessage(session);

    try {
      try {
        // Any failure parsing the From address becomes a NotificationException, and run then drops
        // the mail.
        msg.setFrom(new InternetAddress(email.getFrom()));
      } catch (Exception ex)
      {
        trace.debugT("send",ex);
        throw new NotificationException("Problem setting FROM address"+ ex.getMessage());
      }

      String[] to = email.getTo();
      if (null == to || to.length==0)
      {
        throw new NotificationException("TO: fields is empty, cannot send email to nowhere!");
      }
			// The To array is joined with commas so one parse handles all of it, for example
			// {"a@x","b@y"} becomes "a@x,b@y".
			StringBuffer toList = new StringBuffer(to[0]);
			for(int i = 1; i < to.length; i++){
				toList.append("," + to[i]);
			}
      // The one-argument parse is strict; a bad address throws AddressException, a
      // MessagingException caught below.
      InternetAddress[] toAddresses = InternetAddress.parse(toList.toString());
      if (null == toAddresses || toAddresses.length==0)
      {
        trace.errorT("send","Unexpected error. toAddress is null or empty list after InternetAddress.parse. To list: "+toList );
        throw new NotificationException("TO: fields are empty after parsing email adresses, cannot send email to nowhere!");
      }
			msg.setRecipients(Message.RecipientType.TO, toAddresses);

      String[] cc = email.getCC();
      StringBuffer ccList = null;
      // CC is optional: a null or empty array leaves ccList null and no CC header is set.
      if (null != cc && cc.length !=0 )
      {
        ccList = new StringBuffer(cc[0]);
        for(int i = 1; i < cc.length; i++){
				ccList.append("," + cc[i]);
			}
      }

			if(null != ccList)
			{
				InternetAddress[] ccAddresses = InternetAddress.parse( ccList.toString() );
				msg.setRecipients(Message.RecipientType.CC, ccAddresses );
      }

      String subject = email.getSubject();
      msg.setSubject( subject, "UTF-8"  );

      MimeBodyPart[] parts = new MimeBodyPart[1];
      MimeBodyPart mbp = new MimeBodyPart();
      mbp.setContent( email.getText(), "text/plain;charset=\"UTF-8\"" );
      parts[0] = mbp;

      Multipart mp = new MimeMultipart();
			for (int i = 0; i < parts.length; i++)
					mp.addBodyPart(parts[i]);
			msg.setContent(mp);

		} catch (MessagingException e) {
      trace.warningT("send",e);
      trace.warningT("send","problem occurred while constructing email message: " + e.getMessage() );
			throw new NotificationException("problem occurred while constructing email message: " + e.getMessage());

		}


		try {
			sendMessage( msg );
		} catch (SendFailedException failede)
    {
      trace.warningT("send",failede);
      trace.warningT("send","SendFailedException while sending email: " + ((MessagingException)failede).getMessage() + " back to queue");
			if(email.getAttempts() < MAX_ATTEMPTS)
      {
				email.incAttempts();
				// Re-adding resets the put time, so the pool holds the mail back for IDLE_TIME
				// before any mailer gets it again.
				fifo.add(email);
      }
			else
      {
        trace.warningT("send","MAX_ATTEMPTS reached while sending: " + email.getDescription() + "  not returning to queue");
      }
		} catch (MessagingException me)
    {
		    trace.warningT("send",me);
        trace.warningT("send","MessagingException while sending email: " + me.getMessage() + " back to queue");

    } catch ( UnknownHostException uhe)
    {
        trace.warningT("send",uhe);
        trace.warningT("send","UnknownHost while sending email: " + uhe.getMessage() + " back to queue");
    }

		trace.exiting("send");
   }

	/** Run "forever" looking for mails to send		  */
	public void run() {
		Email email;
		// The loop has no exit; only an unexpected Throwable ends the thread.
		while(true) {
			if((email = fifo.remove()) != null) {
          trace.infoT("run","Mailer " + getHost() + " took an email from the pool");
					try {
						send(email);
						// continue skips the sleep, so the next mail is polled at once.
						continue;
					} catch(NotificationException ne) {
                        trace.warningT("run", ne );
                        trace.warningT("Mailer:run", ne.getMessage() + ". Email will be deleted without sending");
                        continue;
                    }
						catch (Throwable e)
					{
						trace.errorT("run", "Unexpected exception thrown: " + e.getMessage(), e);
						// Rethrowing ends this thread; nothing removes the mailer from the pool's
						// list.
						throw new RuntimeException("Mailer.run. Unexpected exception while mail sending: " + e.getMessage());
					}
			}

			try {
        // Reached only when remove returned null, meaning the pool was empty or its head was held
        // back.
        Thread.sleep(SLEEP);
        } catch (InterruptedException ie)
      {
        // An interrupt only cuts the sleep short; the loop keeps polling.
        trace.debugT("run", ie );
      }
		}
	}

}
