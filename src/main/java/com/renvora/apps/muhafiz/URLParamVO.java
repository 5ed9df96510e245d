package com.renvora.apps.muhafiz;

/**
 * One form field of a web service post: HTTPPostHandler sends paramKey=paramValue.
 */
public class URLParamVO {

    /**
     * The field name, e.g. API_CALL_TYPE, whose value is then e.g. REG_USR.
     */
    private String paramKey;

    private String paramValue;


    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
