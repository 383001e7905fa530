/*
 * Holds outgoing Email objects in a first-in, first-out queue that Mailer threads drain, one
 * thread per configured mail host. The single instance is made by the first successful getInstance
 * call. Its constructor reads the host property, splits it on ";" and ",", and starts a Mailer for
 * each host. add stamps and appends a mail; remove takes the head, but holds a retried mail back
 * until IDLE_TIME has passed since it was last added.
 */
package com.sap.security.core.util.notification;

import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class EmailPool {
  private ArrayList mailers = new ArrayList();
  private LinkedList mails = new LinkedList();
  private static int currentMailer = -1;
  private static EmailPool _instance = null;
  /**
   * This is 60 000 ms, one minute.
   */
  private static final long IDLE_TIME = 60 * 1000L;
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/notification/EmailPool.java#2 $ from $DateTime: 2009/12/07 14:28:13 $ ($Change: 24900 $)";
  private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);


  public static boolean isEmailServiceEnabled() {
    String hostNames = getMailHost();
    // A property of only whitespace counts as unset.
    if (hostNames == null || hostNames.trim().length() == 0) {
      trace.infoT("isEmailServiceEnabled", "No mail hosts defined in properties");
      return false;
    } else {
        trace.infoT("isEmailServiceEnabled","Mailhost is: " + hostNames);
      return true;
    }
  }

  public static String getMailHost() {
    return UMFactory.getProperties().get("ume.notification.mail_host");
  }

  protected EmailPool() throws NotificationException {
    if (!isEmailServiceEnabled()) {
      throw new NotificationException("No mail hosts defined in properties");
    }

    // "hostA; hostB,hostC" gives three mailers with trimmed hosts. StringTokenizer skips empty
    // tokens, so "a;;b" gives two.
    StringTokenizer t = new StringTokenizer( getMailHost(), ";,", false);
			while(t.hasMoreElements())
			{
				addMailer( new Mailer(this,((String)t.nextElement()).trim() ));
			}
  }

  public static EmailPool getInstance() throws NotificationException {
    if (null == _instance) {
    // If the constructor throws, _instance stays null and the next call tries again.
    _instance = new EmailPool();
    }
    return _instance;
  }

   public void addMailer(Mailer mailer) {
    mailers.add(mailer);
    // The thread starts at once and begins polling this pool.
    mailer.start();
  }

  public void removeMailer(Mailer mailer) {
    mailers.remove(mailer);
    mailer.interrupt();
  }

  public int size() {
    if (mails != null)
      return mails.size();
    else
      return 0;
  }

  public synchronized void add(Email e) {
    e.setLastPutTimeNow();
    mails.addLast(e);
      // Requires getTo() to hold at least one address, since the trace reads element 0.
      trace.infoT("add","added email for " + e.getTo()[0].toUpperCase() + " to the pool");
  }

  public synchronized Email remove() {
    if (mails.size() > 0) {
      Email e = (Email) mails.removeFirst();
      // The time since the mail was last added, in milliseconds.
      long diff = Calendar.getInstance().getTime().getTime() - e.getLastPutTime();
      // retried mails are only handed out again after the idle time has passed
      if (e.getAttempts() == 0 || (e.getAttempts() > 0 && diff > IDLE_TIME)) {
        return e;
      } else {
        // The mail goes back to the tail with its put time unchanged, and the caller gets null
        // even if ready mails wait behind it. For example, a mail with one attempt added 30 s ago
        // is held back, and at 61 s it is returned.
        mails.addLast(e);
        return null;
      }

    } else {
      return null;
    }
  }

}
