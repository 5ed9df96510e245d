/*
 * Plain holder of one country's calling code, ISO code and name, of the kind
 * Constants.COUNTRY_DETAILS_VO keeps for number handling.
 */
package com.renvora.apps.muhafiz;

/**
 * One entry of the country_codes array ("phoneCode,ISO code,name").
 */
public class CountryDetailsVO {

    /**
     * The calling code as text, taken from the entry's first field.
     */
    private String countryPhoneCode;

    private String countryCode;

    private String countryName;


    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
