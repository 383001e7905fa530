// Stand-in (replacement) for the IAIK crypto library's ASN.1 structures (iaik.asn1.structures): called
// members only, over the JDK and this project's iaik.asn1 stand-in.
package iaik.asn1.structures;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import iaik.asn1.ASN1Object;
import iaik.asn1.UTCTime;

/**
 * A point in time (UTCTime form).
 */
public class ChoiceOfTime {

  private final Date date;

  /** The current time. */
  public ChoiceOfTime() {
    this(new Date());
  }

  public ChoiceOfTime(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return date;
  }

  /**
   * Always gives UTCTime, so a date in 2050 is written with year 50 and read back as 1950; the
   * IAIK class uses GeneralizedTime from 2050 on.
   */
  public ASN1Object toASN1Object() {
    SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return new UTCTime(f.format(date));
  }
}
