/*
 * Holds a duration string such as PT1H2M3S, splits it into hours, minutes and seconds, and formats
 * those as clock-style text.
 */
package youtube.api;

public class Duration {
  String value;

  int hours;
  int minutes;
  int seconds;

  public Duration(Duration other) {
    value = other.value;
    hours = other.hours;
    minutes = other.minutes;
    seconds = other.seconds;
  }

  public Duration(String value) {
    this.value = value;
    parse();
  }

  /**
   * Digits collect in buf until H, M or S stores them in that unit; any other character clears
   * buf, so P1DT2H keeps only hours=2. An empty string leaves all units zero, and a unit letter
   * with no digits before it throws NumberFormatException.
   */
  private void parse() {
    int len = value.length();

    String buf = "";
    for (int i=0; i<len; ++i) {
      String chr = String.valueOf(value.charAt(i));
      switch (chr) {
        case "0":
        case "1":
        case "2":
        case "3":
        case "4":
        case "5":
        case "6":
        case "7":
        case "8":
        case "9":
          buf += chr;
          break;
        case "H":
          hours = Integer.valueOf(buf);
          buf = "";
          break;
        case "M":
          minutes = Integer.valueOf(buf);
          buf = "";
          break;
        case "S":
          seconds = Integer.valueOf(buf);
          buf = "";
          break;
        default:
          buf = "";
      }
    }
  }

  public String getValue() {
    return value;
  }

  /**
   * Example: PT1H2M5S gives 1:02:05 and PT45S gives 0:45; minutes are zero-padded only when hours
   * are shown.
   */
  public String format() {
    String text;
    if (hours != 0) {
      text = Integer.toString(hours) + ":";

      if (minutes <= 9) {
        text += "0";
      }

      text += Integer.toString(minutes) + ":";

      if (seconds <= 9) {
        text += "0";
      }

      text += Integer.toString(seconds);
    } else {
      text = Integer.toString(minutes) + ":";

      if (seconds <= 9) {
        text += "0";
      }

      text += Integer.toString(seconds);
    }

    return text;
  }

  @Override
  public String toString() {
    return value;
  }
}
