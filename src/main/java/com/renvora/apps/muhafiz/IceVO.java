/*
 * Holds one contact's name, number, relation and email for the list upload; Gson writes each field
 * under its SerializedName key, ICE_NAME, ICE_NUMBER, RELATION and EMAIL_ADDRESS, whatever the
 * Java name.
 */
package com.renvora.apps.muhafiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IceVO implements Serializable {

    @SerializedName("ICE_NAME")
    public String iceName;
    @SerializedName("ICE_NUMBER")
    public String iceNumber;

    @SerializedName("RELATION")
    public String relation;

    @SerializedName("EMAIL_ADDRESS")
    public String emailAddress;


    public String getIceName() {
        return iceName;
    }

    public void setIceName(String iceName) {
        this.iceName = iceName;
    }

    public String getIceNumber() {
        return iceNumber;
    }

    /**
     * UpdateIceListTask calls this with the number stripped of plus signs before upload.
     */
    public void setIceNumber(String iceNumber) {
        this.iceNumber = iceNumber;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
