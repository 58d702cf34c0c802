// Stand-in for the gateway library's MSISDN formatting (not available), over libphonenumber.
package com.caltarex.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneNumberFormat {

  /**
   * Gives the E.164 form ("+" and digits) of a number, read as a national number of the country
   * with the given 2-letter code unless it is already international; null when it is no number.
   */
  public static String toInternational(String localCountryCode, String number) {
    if (number == null)
      return null;
    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    try {
      return util.format(util.parse(number, localCountryCode), PhoneNumberUtil.PhoneNumberFormat.E164);
    } catch (NumberParseException e) {
      return null;
    }
  }
}
