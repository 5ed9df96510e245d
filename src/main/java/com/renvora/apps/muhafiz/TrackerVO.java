/*
 * Pairs a number with a consent status. The constructor takes the status first, and getStatus and
 * setStatus use the CONSENT field.
 */
package com.renvora.apps.muhafiz;

public class TrackerVO
{
	private String CONSENT;
	private String NUMBER;
	
	public TrackerVO(String status, String number)
	{
		this.NUMBER = number;
		this.CONSENT = status;
	}

	public String getStatus() {
		return CONSENT;
	}
	public void setStatus(String value) {
		this.CONSENT = value;
	}
	public String getNumber() {
		return NUMBER;
	}
	public void setNumber(String value) {
		this.NUMBER = value;
	}
	
}
