/*
 * Holds one contact record as six strings: id, name, number, relation, email address and a
 * tracking flag. The constructor sets all six in that order, and each field has a plain getter and
 * setter, with nothing validated or converted.
 */
package com.renvora.apps.muhafiz;

public class TrackerICEVO
{
	private String ICE_ID;
	private String ICE_NAME;
	private String ICE_NUMBER;
	private String RELATION;
	private String EMAIL_ADDRESS;
	/**
	 * Held as a String rather than a boolean, so its value is whatever text the caller supplied,
	 * null included.
	 */
	private String IS_TRACKING;
	
	public TrackerICEVO(String  trackICEId, String trackICEName,String trackICENumber, String trackICERelation, String trackICEEmailAddress, String trackICEIsTracking )
	{
		this.ICE_ID = trackICEId;
		this.ICE_NAME = trackICEName;
		this.ICE_NUMBER = trackICENumber;
		this.RELATION = trackICERelation;
		this.EMAIL_ADDRESS = trackICEEmailAddress;
		this.IS_TRACKING = trackICEIsTracking;
	}

	public String getICE_NAME() {
		return ICE_NAME;
	}

	public void setICE_NAME(String value) {
		this.ICE_NAME = value;
	}

	public String getICE_NUMBER() {
		return ICE_NUMBER;
	}

	public void setICE_NUMBER(String value) {
		this.ICE_NUMBER = value;
	}

	public String getRELATION() {
		return RELATION;
	}

	public void setRELATION(String value) {
		this.RELATION = value;
	}

	public String getEMAIL_ADDRESS() {
		return EMAIL_ADDRESS;
	}

	public void setEMAIL_ADDRESS(String value) {
		this.EMAIL_ADDRESS = value;
	}
	
	public String getIS_TRACKING() {
		return IS_TRACKING;
	}

	public void setIS_TRACKING(String value) {
		this.IS_TRACKING = value;
	}
	
	public String getICE_ID() {
		return ICE_ID;
	}

	public void setICE_ID(String value) {
		this.ICE_ID = value;
	}

	
}
