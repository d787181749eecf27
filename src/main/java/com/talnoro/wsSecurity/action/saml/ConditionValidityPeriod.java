/*
 * Holds a SAML condition's validity window in one of two modes: relative offsets in seconds, or
 * absolute instants. It moves that window to and from a JDOM element and a Config. Each of the
 * pairs toXML/fromXML and saveState/restoreState writes and reads the mode, plus only the pair of
 * values that belongs to that mode, so the other pair is neither written nor read. Absolute dates
 * always go through a UTC SimpleDateFormat created inside the method, so text written by one
 * method parses in the other whatever the default time zone is.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

public class ConditionValidityPeriod {
	
	/**
	 * The Z is a quoted literal, not a zone pattern, so each formatter using this pattern sets UTC
	 * itself, or the text would be read in the default zone.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	private Date  notBefore = null;
	
	private Date notOnOrAfter = null;
	
	/**
	 * True makes numSecondsBefore/numSecondsAfter meaningful, false makes notBefore/notOnOrAfter
	 * meaningful; the unused pair keeps its values but is ignored by serialisation.
	 */
	private boolean useRelativeValues;
	
	/**
	 * Boxed so that an unset offset (null) can be told apart from an offset of zero.
	 */
	private Integer numSecondsBefore;
	
	private Integer numSecondsAfter;


	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public void setNotOnOrAfter(Date notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	/**
	 * Returns -1 when no offset is set; any set value, including 0, is returned as is.
	 */
	public int getNumSecondsAfter() {
		return numSecondsAfter == null ? -1 : numSecondsAfter;
	}

	public void setNumSecondsAfter(int numSecondsAfter) {
		this.numSecondsAfter = numSecondsAfter;
	}

	public int getNumSecondsBefore() {
		return numSecondsBefore == null ? -1 : numSecondsBefore;
	}

	public void setNumSecondsBefore(int numSecondsBefore) {
		this.numSecondsBefore = numSecondsBefore;
	}

	public boolean isUseRelativeValues() {
		return useRelativeValues;
	}

	public void setUseRelativeValues(boolean useRelativeValues) {
		this.useRelativeValues = useRelativeValues;
	}
	
	public static final String XML_ELEMENT_NAME = "ConditionValidityPeriod";
	
	public Element toXML() {
		Element e = new Element(XML_ELEMENT_NAME);
		// The flag is written in both modes so that fromXML knows whether to read before and after
		// as integers or as dates.
		e.setAttribute("relativeValues", String.valueOf(useRelativeValues));
		
		if (useRelativeValues) {
			if (numSecondsBefore != null) {
				// Example: 300 seconds before and 600 after give before="300" after="600"; a null
				// offset leaves its attribute out.
				e.setAttribute("before", String.valueOf(numSecondsBefore));
			}
			if (numSecondsAfter != null) {
				e.setAttribute("after", String.valueOf(numSecondsAfter));
			}	
		} else {
			// SimpleDateFormat is not thread-safe, so a local instance per call keeps it from
			// being shared between threads.
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
	        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
			if (notBefore != null) {
				e.setAttribute("before", formatter.format(notBefore));
			}
			if (notOnOrAfter != null) {
				e.setAttribute("after", formatter.format(notOnOrAfter));
			}
		}
        
        return e;
	}
	
	public static ConditionValidityPeriod fromXML(Element e) {
		if (!e.getName().equals(XML_ELEMENT_NAME)) {
			throw new IllegalArgumentException("Element name does not match: " + 
			                                   e.getName());
		}
		
		ConditionValidityPeriod cvp = new ConditionValidityPeriod();
		
		// A missing or unrecognised relativeValues attribute parses as false, so such an element
		// is read in absolute mode.
		cvp.setUseRelativeValues(Boolean.parseBoolean(e.getAttributeValue("relativeValues")));
		
		String before = e.getAttributeValue("before");
		String after = e.getAttributeValue("after");
		
		if (cvp.isUseRelativeValues()) {
			if (before != null) {
				// A non-integer value throws NumberFormatException, which is not caught here.
				cvp.numSecondsBefore = Integer.parseInt(before);
			}
			
			if (after != null) {
				cvp.numSecondsAfter = Integer.parseInt(after);
			}
		} else {

			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
	        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	        // Any failure while parsing either date surfaces as an IllegalArgumentException.
	        try {
	        	if (before != null) {
	        		cvp.notBefore = formatter.parse(before);
	        	}

	        	if (after != null) {
	        		cvp.notOnOrAfter = formatter.parse(after);
	        	}

	        } catch (Exception e1) {
	        	throw new IllegalArgumentException("Invalid date format"); //$NON-NLS-1$
	        }
		}
        return cvp;
	}
	
	private static final String TYPE = "type";
    private static final String RELATIVE = "relative";
    private static final String NUM_SECONDS_BEFORE = "secs_before";
    private static final String NUM_SECONDS_AFTER = "secs_after";
    private static final String ABSOLUTE = "absolute";
    private static final String NOT_BEFORE_DATE = "not_before_date";
    private static final String NOT_AFTER_DATE = "not_after_date";
	
	public void restoreState(Config config) {
		// With no type key nothing changes, and an unrecognised type likewise leaves every field
		// as it was.
		String type = config.getString(TYPE, null);
		
		if (type == null) {
			return;
		}
		
		if (type.equals(RELATIVE)) {
			setUseRelativeValues(true);
			// 0 is the fallback passed for missing keys, so a restored relative period has both
			// offsets set rather than null.
			setNumSecondsBefore(config.getInt(NUM_SECONDS_BEFORE, 0));
			setNumSecondsAfter(config.getInt(NUM_SECONDS_AFTER, 0));
		} else if (type.equals(ABSOLUTE)) {
			setUseRelativeValues(false);
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
	        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
	        // Unlike fromXML, a bad date here is logged at FINE and swallowed; notBefore may
	        // already be set if only the after value fails.
	        try {

	        String before = config.getString(NOT_BEFORE_DATE, null);
	        String after = config.getString(NOT_AFTER_DATE, null);
	        
			if (before != null) {
				setNotBefore(formatter.parse(before));
			}
			if (after != null) {
				setNotOnOrAfter(formatter.parse(after));
			}
	        } catch (Exception ex) {
	        	Logger.getLogger(ConditionValidityPeriod.class.getName()).log(Level.FINE, "Invalid date format in Condition Valitity Period.", ex);
	        }
		}

	}
	
	
	public void saveState(Config config) {
		
		// The type written here is the discriminator restoreState reads to decide which keys to
		// load.
		config.set(TYPE, isUseRelativeValues() ? RELATIVE : ABSOLUTE);

		if (isUseRelativeValues()) {
			
			config.set(TYPE, RELATIVE);

			// Unset offsets are skipped, so restoreState later falls back to 0 for them.
			if (numSecondsBefore != null) {
				config.set(NUM_SECONDS_BEFORE, getNumSecondsBefore());
			}
			if (numSecondsAfter != null) {
				config.set(NUM_SECONDS_AFTER, getNumSecondsAfter());
			}	
		} else {
			config.set(TYPE, ABSOLUTE);
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
	        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
			if (getNotBefore() != null) {
				// Dates are written in the same UTC format that restoreState parses.
				config.set(NOT_BEFORE_DATE, formatter.format(getNotBefore()));
			}
			if (getNotOnOrAfter() != null) {
				config.set(NOT_AFTER_DATE, formatter.format(getNotOnOrAfter()));
			}
		}
        
	}
	
	
}
