/*
 * Holds one dispatch job (a pickup or a delivery) and turns it into display text, JSON and Parcel
 * data. Fields are filled in one of three ways: by Gson through the @SerializedName keys, by the
 * two positional constructors, or from a Parcel. The constructors upper-case and trim the primary
 * address fields, while setters store values as given. getETA and getETAColor work out a 0-100
 * progress value and a bar color from creationDate, expectedCompletionDate, pickupRequested and
 * the per-service-type minute thresholds; both only compute when getAlteredExpectedCompletionDate
 * is non-null. writeToParcel and readFromParcel share one fixed field order.
 */
package com.talleto.shiptrack.object_models;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.talleto.shiptrack.R;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.utilities.StringUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Parcelable so jobs can be passed between Android components. equals and hashCode look
 * only at carrierRef, so hash-based collections treat two jobs with the same carrier reference as
 * one entry.
 */
public class DispatchJob implements Parcelable {

	/**
	 * Codes compared with jobMode. getETAColor and tryParseServiceTypeColor test only for the
	 * pickup code, so any other value, including null, takes the delivery path.
	 */
	public static final String JOB_MODE_PICKUP = "PK";
	public static final String JOB_MODE_DELIVERY = "DL";
	
	/**
	 * Divisor that turns epoch milliseconds into whole minutes; the integer division truncates
	 * toward zero, so 119999 ms counts as one minute.
	 */
	private static final long ONE_MINUTE_IN_MILLIS = 60000;
	
	/**
	 * Joins address parts and, in getTimeString, the single-line open/close texts.
	 */
	private static final String STRING_COMPONENTS_SEPARATOR = ", ";
	/**
	 * Separator getTimeString uses when singleLine is false; getAddressStringMultiLine uses "\n"
	 * instead.
	 */
	private static final String STRING_COMPONENTS_MULTILINE_SEPARATOR = "\r\n";
	
	// Ratio used to calculate the percentage on the scale 0-100
	private static final long RATIO = 100;
	
	/**
	 * Android reads this static field to rebuild jobs from a Parcel. createFromParcel goes through
	 * the Parcel constructor, which runs the no-arg constructor first so that items exists before
	 * readFromParcel fills it.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DispatchJob createFromParcel(Parcel in) {
            return new DispatchJob(in);
        }

        public DispatchJob[] newArray(int size) {
            return new DispatchJob[size];
        }
    };
	
	/**
	 * Each annotation gives the JSON key Gson maps onto the field below. Renaming a Java field
	 * leaves the key unchanged; changing an annotation value changes which key is read.
	 */
	@SerializedName("Address1")
	private String address1;
	@SerializedName("Address2")
	private String address2;
	@SerializedName("Address3")
	private String address3;
	@SerializedName("CarrierRef")
	private String carrierRef;
	@SerializedName("City")
	private String city;
	@SerializedName("Comments")
	private String comments;
	@SerializedName("Company")
	private String company;
	@SerializedName("Country")
	private String country;
	@SerializedName("Email")
	private String email;
	@SerializedName("Description")
	private String jobDescription;
	@SerializedName("JobMode")
	private String jobMode;
	@SerializedName("JobStatus")
	private int jobStatus;
	@SerializedName("LastModifiedDatetime")
	private Date lastModifiedDatetime;
	@SerializedName("LastEditedDateTime")
	private Date lastEditedDatetime;
	@SerializedName("LastEditedBy")
	private String lastEditedBy;
	/**
	 * Has no annotation, so Gson uses the field name itself as the key; it is also carried through
	 * the Parcel as an int.
	 */
	private boolean loaded;
	@SerializedName("ParcelDescription")
	private String parcelDescription;
	@SerializedName("Phone")
	private String phone;
	@SerializedName("PickupRequested")
	private Date pickupRequested;
	@SerializedName("PostalZip")
	private String postalZip;
	@SerializedName("ProvState")
	private String provState;

	@SerializedName("PurchaseOrderNumber")
	private String purchaseOrderNo;
	@SerializedName("Reference_1")
	private String reference1;
	@SerializedName("Reference_2")
	private String reference2;
	@SerializedName("SalesOrderNo")
	private String salesOrderNo;
	@SerializedName("Scheduled")
	private Date scheduled;
	@SerializedName("SortOrder")
	private int sortOrder;
	/**
	 * Starts empty. The first full constructor also forces it to empty, the second takes it as an
	 * argument, and readFromParcel overwrites it with whatever the parcel holds, which may be
	 * null.
	 */
	private String groupName = "";
	
	@SerializedName("JobID")
	private int jobId;
	
	/**
	 * A color string for the service type, turned into an int by tryParseServiceTypeColor with
	 * Color.parseColor. Values that fail to parse fall back to the default color for the job mode.
	 */
	@SerializedName("ServiceTypeColor")
	private String serviceTypeColor;
	@SerializedName("ClientName")
	private String clientName;
	
	@SerializedName("Second_Company")
	private String secondaryCompany;
	@SerializedName("Second_Address1")
	private String secondaryAddress1;
	@SerializedName("Second_Address2")
	private String secondaryAddress2;
	@SerializedName("Second_Address3")
	private String secondaryAddress3;
	@SerializedName("Second_City")
	private String secondaryCity;
	@SerializedName("Second_ProvState")
	private String secondaryProvState;
	@SerializedName("Second_PostalZip")
	private String secondaryPostalCode;
	@SerializedName("Second_Country")
	private String secondaryCountry;
	@SerializedName("Second_Phone")
	private String secondaryPhone;
	@SerializedName("Second_Email")
	private String secondaryEmail;

	
	@SerializedName("ServiceTypeDescription")
	private String serviceTypeDescription;
	@SerializedName("ServiceTypeDescription_fr")
	private String serviceTypeDescriptionFr;
	
	// Expected Completion Date Calculation
	@SerializedName("CreationDate")
	private Date creationDate;
	/**
	 * The delivery reference point for getETAColor and the end point for getETA. Both read it
	 * through getAlteredExpectedCompletionDate, so it only counts while serviceTypeEnableETA is
	 * true.
	 */
	@SerializedName("ExpectedCompletionDate")
	private Date expectedCompletionDate;
	/**
	 * The four thresholds are minute counts compared against the elapsed minutes in getETAColor. A
	 * value of 0 turns that level off, so zero for both levels keeps the bar green.
	 */
	@SerializedName("ServiceTypePickupTresholdWarning")
	private int serviceTypePickupTresholdWarning;
	@SerializedName("ServiceTypePickupTresholdOverdue")
	private int serviceTypePickupTresholdOverdue;
	@SerializedName("ServiceTypeDeliveryTresholdWarning")
	private int serviceTypeDeliveryTresholdWarning;
	@SerializedName("ServiceTypeDeliveryTresholdOverdue")
	private int serviceTypeDeliveryTresholdOverdue;
	/**
	 * Master switch for every ETA output. When false, getAlteredExpectedCompletionDate returns
	 * null, getETA returns -1, getETAColor stays green and getExpectedCompletionDateInLocalTime
	 * returns empty.
	 */
	@SerializedName("ServiceTypeEnableETA")
	private boolean serviceTypeEnableETA;
	
	// Default service type colors
	private static final int DEFAULT_SERVICE_TYPE_COLOR_PICKUP = 0xffE56D2B;	// Orange color
	/**
	 * ARGB ints with a full-alpha high byte. tryParseServiceTypeColor picks the pickup or delivery
	 * default when the service type color cannot be parsed.
	 */
	private static final int DEFAULT_SERVICE_TYPE_COLOR_DELIVERY = 0xff004080;	// Blue color
	
	// Colors for the ETA progress bar
	private static final int RED_PROGRESS_BAR = Color.rgb(217, 83, 79);
	/**
	 * Color.rgb builds opaque ARGB ints. getETAColor starts from green and moves up to yellow or
	 * red only when a threshold is exceeded.
	 */
	private static final int YELLOW_PROGRESS_BAR = Color.rgb(255, 160, 0);
	private static final int GREEN_PROGRESS_BAR = Color.rgb(44, 178, 44);
	
	/**
	 * Written and read as a typed list of DispatchJobItem. readFromParcel fills this existing list
	 * in place, so it has to be non-null at that point.
	 */
	@SerializedName("Items")
	private ArrayList<DispatchJobItem> items;
	
	@SerializedName("CreatedBy")
	private String createdBy;
	
	/**
	 * Ready and close times are kept as plain strings and printed as-is by getTimeString. A null
	 * or empty value shows the not_available resource instead.
	 */
	@SerializedName("Ready")
	private String readyTime;
	@SerializedName("CloseTime")
	private String closeTime;
	
	/**
	 * Constructor
	 */
	public DispatchJob() {
		super();
		// Creates the item list so that readFromParcel, reached through the Parcel constructor,
		// has a list to fill.
		items = new ArrayList<DispatchJobItem>();
	}
	
	/**
	 * Builds a job from positional values with groupName forced to empty. The primary address,
	 * city, country, postal and province fields are upper-cased and trimmed, and null becomes
	 * empty. Every other string, including the whole secondary address, is stored unchanged. This
	 * constructor does not assign items.
	 */
	public DispatchJob(
			int id, 
			String inAddress1, 
			String inAddress2, 
			String inAddress3, 
			String inCarrierRef, 
			String inCity, 
			String inComments, 
			String inCompany, 
			String inCountry, 
			String inEmail, 
			String inDescription, 
			String inJobMode,
			int inJobStatus,
			Date inLastModifiedDatetime,  
			boolean inLoaded, 
			String inParcelDescription, 
			String inPhone, 
			Date inPickupRequested,
			String inPostalZip,
			String inProvState,
			String inPurchaseOrderNo,
			String inReference1,
			String inReference2,
			String inSalesOrderNo,
			Date inScheduled,
			int inSortOrder,
			String inServiceTypeColor,
			String inClientName,
			String inSecondaryCompany,
			String inSecondaryAddress1,
			String inSecondaryAddress2,
			String inSecondaryAddress3,
			String inSecondaryCity,
			String inSecondaryProvState,
			String inSecondaryPostalCode,
			String inSecondaryCountry,
			String inSecondaryPhone,
			String inSecondaryEmail,
			String inServiceTypeDescription,
			String inServiceTypeDescriptionFr,
			Date inCreationDate,
			Date inExpectedCompletionDate,
			int inServiceTypePickupTresholdWarning,
			int inServiceTypePickupTresholdOverdue,
			int inServiceTypeDeliveryTresholdWarning,
			int inServiceTypeDeliveryTresholdOverdue,
			boolean inServiceTypeEnableETA, 
			String inReadyTime,
			String inCloseTime) {
		super();
		
		// Storing "" instead of null matters because getAddressStringMultiLine and
		// getFormattedAddress compare with "" only. A stored null would not count as absent there
		// and would be appended as "null".
		this.address1 			= inAddress1 != null ? inAddress1.toUpperCase().trim() : "";
		this.address2 			= inAddress2 != null ? inAddress2.toUpperCase().trim() : "";
		this.address3 			= inAddress3 != null ? inAddress3.toUpperCase().trim() : "";
		this.carrierRef 		= inCarrierRef;
		this.city 				= inCity != null ? inCity.toUpperCase().trim() : "";
		this.comments 			= inComments;
		this.company 			= inCompany;
		this.country 			= inCountry != null ? inCountry.toUpperCase().trim() : "";
		this.email 				= inEmail;
		this.jobDescription 	= inDescription;
		this.jobMode			= inJobMode;
		this.jobStatus			= inJobStatus;
		// A null becomes a fixed Date 100000 ms after the epoch, so the local-time formatter still
		// returns a date string for such jobs and the parcel carries a real value, not -1.
		this.lastModifiedDatetime = inLastModifiedDatetime != null ? inLastModifiedDatetime : new Date(100000);
		this.loaded 			= inLoaded;
		this.parcelDescription 	= inParcelDescription;
		this.phone 				= inPhone;
		this.pickupRequested   	= inPickupRequested;
		this.postalZip 			= inPostalZip != null ? inPostalZip.toUpperCase().trim() : "";
		this.provState 			= inProvState != null ? inProvState.toUpperCase().trim() : "";
		
		this.purchaseOrderNo 	= inPurchaseOrderNo;
		this.reference1 		= inReference1;
		this.reference2 		= inReference2;
		this.salesOrderNo 	 	= inSalesOrderNo;
		this.scheduled 		 	= inScheduled;
		this.sortOrder 		 	= inSortOrder;
		this.groupName			= "";
		
		this.jobId				= id;
		
		this.serviceTypeColor	= inServiceTypeColor;
		this.clientName			= inClientName;
		
		this.secondaryCompany	= inSecondaryCompany;
		this.secondaryAddress1	= inSecondaryAddress1;
		this.secondaryAddress2	= inSecondaryAddress2;
		this.secondaryAddress3	= inSecondaryAddress3;
		this.secondaryCity 		= inSecondaryCity;
		this.secondaryProvState	= inSecondaryProvState;
		this.secondaryPostalCode= inSecondaryPostalCode;
		this.secondaryCountry	= inSecondaryCountry;
		this.secondaryPhone		= inSecondaryPhone;
		this.secondaryEmail		= inSecondaryEmail;
		
		this.serviceTypeDescription	= inServiceTypeDescription;
		this.serviceTypeDescriptionFr = inServiceTypeDescriptionFr;

		this.creationDate 					= inCreationDate;
		this.expectedCompletionDate 		= inExpectedCompletionDate;
		this.serviceTypePickupTresholdWarning 	= inServiceTypePickupTresholdWarning;
		this.serviceTypePickupTresholdOverdue 	= inServiceTypePickupTresholdOverdue;
		this.serviceTypeDeliveryTresholdWarning 	= inServiceTypeDeliveryTresholdWarning;
		this.serviceTypeDeliveryTresholdOverdue 	= inServiceTypeDeliveryTresholdOverdue;
		this.serviceTypeEnableETA 			= inServiceTypeEnableETA;
		this.readyTime						= inReadyTime;
		this.closeTime						= inCloseTime;
	}
	
	/**
	 * Same normalisation as the first full constructor, but it takes the group name from the
	 * caller and always starts with an empty item list. Items are added afterwards through
	 * getItems or setItems.
	 */
	public DispatchJob(
			int id, 
			String inAddress1, 
			String inAddress2, 
			String inAddress3, 
			String inCarrierRef, 
			String inCity, 
			String inComments, 
			String inCompany, 
			String inCountry, 
			String inEmail, 
			String inDescription, 
			String inJobMode,
			int inJobStatus,
			Date inLastModifiedDatetime,  
			boolean inLoaded, 
			String inParcelDescription, 
			String inPhone, 
			Date inPickupRequested,
			String inPostalZip,
			String inProvState,
			String inPurchaseOrderNo,
			String inReference1,
			String inReference2,
			String inSalesOrderNo,
			Date inScheduled,
			int inSortOrder,
			String inGroupName,
			String inServiceTypeColor,
			String inClientName,
			String inSecondaryCompany,
			String inSecondaryAddress1,
			String inSecondaryAddress2,
			String inSecondaryAddress3,
			String inSecondaryCity,
			String inSecondaryProvState,
			String inSecondaryPostalCode,
			String inSecondaryCountry,
			String inSecondaryPhone,
			String inSecondaryEmail,
			String inServiceTypeDescription,
			String inServiceTypeDescriptionFr,
			Date inCreationDate,
			Date inExpectedCompletionDate,
			int inServiceTypePickupTresholdWarning,
			int inServiceTypePickupTresholdOverdue,
			int inServiceTypeDeliveryTresholdWarning,
			int inServiceTypeDeliveryTresholdOverdue,
			boolean inServiceTypeEnableETA, 
			String inReadyTime,
			String inCloseTime) {
		super();
		
		this.address1 			= inAddress1 != null ? inAddress1.toUpperCase().trim() : "";
		this.address2 			= inAddress2 != null ? inAddress2.toUpperCase().trim() : "";
		this.address3 			= inAddress3 != null ? inAddress3.toUpperCase().trim() : "";
		this.carrierRef 		= inCarrierRef;
		this.city 				= inCity != null ? inCity.toUpperCase().trim() : "";
		this.comments 			= inComments;
		this.company 			= inCompany;
		this.country 			= inCountry != null ? inCountry.toUpperCase().trim() : "";
		this.email 				= inEmail;
		this.jobDescription 	= inDescription;
		this.jobMode			= inJobMode;
		this.jobStatus			= inJobStatus;
		this.lastModifiedDatetime = inLastModifiedDatetime != null ? inLastModifiedDatetime : new Date(100000);
		this.loaded 			= inLoaded;
		this.parcelDescription 	= inParcelDescription;
		this.phone 				= inPhone;
		this.pickupRequested   	= inPickupRequested;
		this.postalZip 			= inPostalZip != null ? inPostalZip.toUpperCase().trim() : "";
		this.provState 			= inProvState != null ? inProvState.toUpperCase().trim() : "";
		
		this.purchaseOrderNo 	= inPurchaseOrderNo;
		this.reference1 		= inReference1;
		this.reference2 		= inReference2;
		this.salesOrderNo 	 	= inSalesOrderNo;
		this.scheduled 		 	= inScheduled;
		this.sortOrder 		 	= inSortOrder;
		// Stored without any null check, so a null group name stays null here.
		this.groupName 		 	= inGroupName;
		
		this.jobId				= id;
		
		this.serviceTypeColor	= inServiceTypeColor;
		this.clientName			= inClientName;
		
		this.secondaryCompany	= inSecondaryCompany;
		this.secondaryAddress1	= inSecondaryAddress1;
		this.secondaryAddress2	= inSecondaryAddress2;
		this.secondaryAddress3	= inSecondaryAddress3;
		this.secondaryCity 		= inSecondaryCity;
		this.secondaryProvState	= inSecondaryProvState;
		this.secondaryPostalCode= inSecondaryPostalCode;
		this.secondaryCountry	= inSecondaryCountry;
		this.secondaryPhone		= inSecondaryPhone;
		this.secondaryEmail		= inSecondaryEmail;
		
		this.serviceTypeDescription	= inServiceTypeDescription;
		this.serviceTypeDescriptionFr = inServiceTypeDescriptionFr;

		this.creationDate = inCreationDate;
		this.expectedCompletionDate = inExpectedCompletionDate;
		this.serviceTypePickupTresholdWarning = inServiceTypePickupTresholdWarning;
		this.serviceTypePickupTresholdOverdue = inServiceTypePickupTresholdOverdue;
		this.serviceTypeDeliveryTresholdWarning = inServiceTypeDeliveryTresholdWarning;
		this.serviceTypeDeliveryTresholdOverdue = inServiceTypeDeliveryTresholdOverdue;
		this.serviceTypeEnableETA = inServiceTypeEnableETA;
		this.items				= new ArrayList<DispatchJobItem>();
		this.readyTime			= inReadyTime;
		this.closeTime			= inCloseTime;
	}
	
	/**
	 * this() must run first because it creates the items list. readFromParcel then reads fields in
	 * exactly the order writeToParcel wrote them.
	 */
	public DispatchJob(Parcel in) {
		this();
		readFromParcel(in);
	}
	
	/**
	 * Returns the color that will be used to fill the ETA progress bar based on
	 * the jobs progress and the predefined time tresholds.
	 * @return - the color in the integer format
	 */
	public int getETAColor() {
		// Green is the result whenever ETA is disabled, the expected date is null, or neither
		// threshold is exceeded.
		int etaColor = GREEN_PROGRESS_BAR;
		
		// we should only calculate the etacolor if the eta has a valid Altered
		// Expected Completion Date
		if (getAlteredExpectedCompletionDate() != null) {
			
			long warningTreshold;
			long overdueTreshold;
			long remainingTime;
			
			// Despite its name, remainingTime holds minutes elapsed since a reference date:
			// positive after it, negative before it. For pickups the reference is pickupRequested,
			// which must be non-null here. For deliveries it is expectedCompletionDate, already
			// known to be non-null from the gate above.
			if (JOB_MODE_PICKUP.equals(getJobMode())) {
				warningTreshold = getServiceTypePickupTresholdWarning();
				overdueTreshold = getServiceTypePickupTresholdOverdue();
				remainingTime = 
						(new Date().getTime() - 
								getPickupRequested().getTime()) / ONE_MINUTE_IN_MILLIS; 				
			} else {
				warningTreshold = getServiceTypeDeliveryTresholdWarning();
				overdueTreshold = getServiceTypeDeliveryTresholdOverdue();
				remainingTime = 
						(new Date().getTime() - 
								getExpectedCompletionDate().getTime()) / ONE_MINUTE_IN_MILLIS;
			}
			
			// Overdue is checked first so red wins over yellow, and both tests are strict. With
			// warning 30 and overdue 60: 30 elapsed minutes stays green, 45 gives yellow, and 61
			// gives red.
			if (overdueTreshold != 0 && remainingTime > overdueTreshold) {
				etaColor = RED_PROGRESS_BAR;
			} else if (warningTreshold != 0 && remainingTime > warningTreshold) {
				etaColor = YELLOW_PROGRESS_BAR;
			} 
		}
		
		return etaColor;
	}
	
	/**
	 * Gets the ETA percentage based upon the predefined scale.
	 * @return - the calculated ETA in the range 0-100
	 */
	public int getETA() {
		// -1 is the "no ETA" result, returned when ETA is disabled or the expected date is null.
		int eta = -1;
		
		// we should only calculate the eta if we have a valid Altered
		// Expected Completion Date
		if (getAlteredExpectedCompletionDate() != null) {
			
			// Both dates are cut to whole epoch minutes before comparing. creationDate must be
			// non-null once the expected date passes the gate.
			long expectedCompletionDate = getAlteredExpectedCompletionDate().getTime()
					/ ONE_MINUTE_IN_MILLIS;
			long creationDate 			= getCreationDate().getTime() / ONE_MINUTE_IN_MILLIS;
			
			// An expected completion earlier than creation is shown as complete (100) without
			// measuring elapsed time.
			if (expectedCompletionDate < creationDate) {
				eta = 100;
			}
			else {
				// Eg. 11.11.2015 15:00:00 - 11.11.2015 10:00:00 = 5 hrs * 60 = 300
				long currentExpectedCompletion = expectedCompletionDate - creationDate;
				
				// Elapsed minutes since creation, based on the device clock.
				long minutesPassed = (new Date().getTime() / ONE_MINUTE_IN_MILLIS) 
						- creationDate;
				
				// The branch order also covers a zero span. When creation and expected completion
				// fall in the same minute, the result is 0 before creation and 100 after it, so
				// the division below never sees a zero divisor.
				if (minutesPassed <= 0) {
					eta = 0;
				} else if (minutesPassed >= currentExpectedCompletion)  {
					eta = 100;
				} else {
					// Multiplying by RATIO before dividing keeps integer precision. With a
					// 300-minute span and 150 minutes passed, the result is 100*150/300 = 50,
					// whereas dividing first would give 0.
					eta = (int)((RATIO * minutesPassed) / currentExpectedCompletion);
				}
			}
		}
		
		return eta;
	}
	
	public String getAddress1() {
		return address1;
	}
	
	public void setAddress1(String inAddress1) {
		address1 = inAddress1;
	}
	
	public String getAddress2() {
		return address2;
	}
	
	public void setAddress2(String inAddress2) {
		address2 = inAddress2;
	}
	
	public String getAddress3() {
		return address3;
	}
	
	public void setAddress3(String inAddress3) {
		address3 = inAddress3;
	}
	
	public String getCarrierRef() {
		return carrierRef;
	}
	
	public void setCarrierRef(String inCarrierRef) {
		carrierRef = inCarrierRef;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String inCity) {
		city = inCity;
	}
	
	public String getComments() {
		return comments;
	}
	
	public void setComments(String inComments) {
		comments = inComments;
	}
	
	public String getCompany() {
		return company;
	}
	
	public void setCompany(String inCompany) {
		company = inCompany;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String inCountry) {
		country = inCountry;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String inEmail) {
		email = inEmail;
	}
	
	public String getJobDescription() {
		return jobDescription;
	}
	
	public void setJobDescription(String inDescription) {
		jobDescription = inDescription;
	}
	
	public String getJobMode() {
		return jobMode;
	}
	
	public void setJobMode(String inJobMode) {
		jobMode = inJobMode;
	}
	
	public int getJobStatus() {
		return jobStatus;
	}
	
	public void setJobStatus(int inJobStatus) {
		jobStatus = inJobStatus;
	}
	
	public int getJobId() {
		return jobId;
	}
	
	public void setJobId(int jobId) {
		this.jobId = jobId;
	}
	
	public Date getLastModifiedDatetime() {
		return lastModifiedDatetime;
	}
	
	/**
	 * Uses the device's default time zone and locale (for the month name). Returns empty for null.
	 */
	public String getLastModifiedDatetimeInLocal() {
		if (lastModifiedDatetime != null) {
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
			return outputFormat.format(lastModifiedDatetime);
		}
		else {
			return "";
		}
	}
	
	public void setLastModifiedDatetime(Date inLastModifiedDatetime) {
		lastModifiedDatetime = inLastModifiedDatetime;
	}
	
	public Date getLastEditedDatetime() {
		return lastEditedDatetime;
	}
	
	public void setLastEditedDatetime(Date lastEditedDatetime) {
		this.lastEditedDatetime = lastEditedDatetime;
	}
	
	/**
	 * Same pattern and zone handling as the last-modified formatter; empty when no edit time is
	 * set.
	 */
	public String getLastEditedDatetimeInLocal() {
		if (lastEditedDatetime != null) {
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
			return outputFormat.format(lastEditedDatetime);
		}
		else {
			return "";
		}
	}
	
	public String getLastEditedBy() {
		return lastEditedBy;
	}
	
	public void setLastEditedBy(String lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean inLoaded) {
		loaded = inLoaded;
	}
	
	public String getParcelDescription() {
		return parcelDescription;
	}
	
	public void setParcelDescription(String inParcelDescription) {
		parcelDescription = inParcelDescription;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String inPhone) {
		phone = inPhone;
	}
	
	public Date getPickupRequested() {
		return pickupRequested;
	}
	
	public void setPickupRequested(Date inPickupRequested) {
		pickupRequested = inPickupRequested;
	}


	/**
	 * Formatted in the device's default zone, unlike getScheduledInLocalTime, which pins GMT.
	 */
	public String getPickupRequestedInLocalTime() {
		if (pickupRequested != null) {

			SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

			return outputFormat.format(pickupRequested);
		}
		else {
			return "";
		}
	}
	
	public String getPostalZip() {
		return postalZip;
	}
	
	public void setPostalZip(String inPostalZip) {
		postalZip = inPostalZip;
	}
	
	public String getProvState() {
		return provState;
	}
	
	public void setProvState(String inProvState) {
		provState = inProvState;
	}
	
	public String getPurchaseOrderNo() {
		return purchaseOrderNo;
	}
	
	public void setPurchaseOrderNo(String inPurchaseOrderNo) {
		purchaseOrderNo = inPurchaseOrderNo;
	}
	
	public String getReference1() {
		return reference1;
	}
	
	public void setReference1(String inReference1) {
		reference1 = inReference1;
	}
	
	public String getReference2() {
		return reference2;
	}
	
	public void setReference2(String inReference2) {
		reference2 = inReference2;
	}
	
	public String getSalesOrderNo() {
		return salesOrderNo;
	}
	
	public void setSalesOrderNo(String inSalesOrderNo) {
		salesOrderNo = inSalesOrderNo;
	}
	
	public Date getScheduled() {
		return scheduled;
	}
	
	public void setScheduled(Date inScheduled) {
		scheduled = inScheduled;
	}
	
	/**
	 * The formatter is fixed to GMT, so the scheduled time prints as its UTC wall-clock value
	 * whatever the device zone is. A null date gives empty.
	 */
	public String getScheduledInLocalTime() {
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
		outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		if (getScheduled() != null) {
			return outputFormat.format(getScheduled());
		}

		return "";
	}

	public int getSortOrder() {
		return sortOrder;
	}
	
	public void setSortOrder(int inSortOrder) {
		sortOrder = inSortOrder;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String inGroupName) {
		groupName = inGroupName;
	}
	
	public String getServiceTypeColor() {
		return serviceTypeColor;
	}
	
	public void setServiceTypeColor(String serviceTypeColor) {
		this.serviceTypeColor = serviceTypeColor;
	}

	public String getClientName() {
		return clientName;
	}
	
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	public String getSecondaryCompany() {
		return secondaryCompany;
	}
	
	public void setSecondaryCompany(String secondaryCompany) {
		this.secondaryCompany = secondaryCompany;
	}
	
	public String getSecondaryAddress1() {
		return secondaryAddress1;
	}
	
	public void setSecondaryAddress1(String secondaryAddress1) {
		this.secondaryAddress1 = secondaryAddress1;
	}
	
	public String getSecondaryAddress2() {
		return secondaryAddress2;
	}
	
	public void setSecondaryAddress2(String secondaryAddress2) {
		this.secondaryAddress2 = secondaryAddress2;
	}
	
	public String getSecondaryAddress3() {
		return secondaryAddress3;
	}
	
	public void setSecondaryAddress3(String secondaryAddress3) {
		this.secondaryAddress3 = secondaryAddress3;
	}
	
	public String getSecondaryCity() {
		return secondaryCity;
	}

	public void setSecondaryCity(String secondaryCity) {
		this.secondaryCity = secondaryCity;
	}

	public String getSecondaryProvState() {
		return secondaryProvState;
	}

	public void setSecondaryProvState(String secondaryProvState) {
		this.secondaryProvState = secondaryProvState;
	}

	public String getSecondaryPostalCode() {
		return secondaryPostalCode;
	}

	public void setSecondaryPostalCode(String secondaryPostalCode) {
		this.secondaryPostalCode = secondaryPostalCode;
	}

	public String getSecondaryCountry() {
		return secondaryCountry;
	}

	public void setSecondaryCountry(String secondaryCountry) {
		this.secondaryCountry = secondaryCountry;
	}

	public String getSecondaryPhone() {
		return secondaryPhone;
	}

	public void setSecondaryPhone(String secondaryPhone) {
		this.secondaryPhone = secondaryPhone;
	}

	public String getSecondaryEmail() {
		return secondaryEmail;
	}

	public void setSecondaryEmail(String secondaryEmail) {
		this.secondaryEmail = secondaryEmail;
	}

	public String getServiceTypeDescription() {
		return serviceTypeDescription;
	}

	public void setServiceTypeDescription(String serviceTypeDescription) {
		this.serviceTypeDescription = serviceTypeDescription;
	}

	public String getServiceTypeDescriptionFr() {
		return serviceTypeDescriptionFr;
	}
	
	public void setServiceTypeDescriptionFr(String serviceTypeDescriptionFr) {
		this.serviceTypeDescriptionFr = serviceTypeDescriptionFr;
	}

	public Date getCreationDate() {
		return creationDate;
	}
	
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	
	public Date getExpectedCompletionDate() {
		return expectedCompletionDate;
	}
	
	public void setExpectedCompletionDate(Date expectedCompletionDate) {
		this.expectedCompletionDate = expectedCompletionDate;
	}
	
	/**
	 * Gate for every ETA calculation: it returns expectedCompletionDate only while
	 * serviceTypeEnableETA is true, and null otherwise.
	 */
	public Date getAlteredExpectedCompletionDate() {
		Date date = null;
		
		if (isServiceTypeEnableETA()) {
			date = expectedCompletionDate;
		}
		
		return date;
	}

	/**
	 * Empty unless ETA is enabled and a date is present; the date is formatted in the device's
	 * default zone.
	 */
	public String getExpectedCompletionDateInLocalTime() {
		String dateTime = "";

		if (isServiceTypeEnableETA() && expectedCompletionDate != null)  {

			SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

			dateTime = outputFormat.format(expectedCompletionDate);

		}

		return dateTime;
	}

	public int getServiceTypePickupTresholdWarning() {
		return serviceTypePickupTresholdWarning;
	}

	public void setServiceTypePickupTresholdWarning(
			int serviceTypePickupTresholdWarning) {
		this.serviceTypePickupTresholdWarning = serviceTypePickupTresholdWarning;
	}

	public int getServiceTypePickupTresholdOverdue() {
		return serviceTypePickupTresholdOverdue;
	}

	public void setServiceTypePickupTresholdOverdue(
			int serviceTypePickupTresholdOverdue) {
		this.serviceTypePickupTresholdOverdue = serviceTypePickupTresholdOverdue;
	}

	public int getServiceTypeDeliveryTresholdWarning() {
		return serviceTypeDeliveryTresholdWarning;
	}

	public void setServiceTypeDeliveryTresholdWarning(
			int serviceTypeDeliveryTresholdWarning) {
		this.serviceTypeDeliveryTresholdWarning = serviceTypeDeliveryTresholdWarning;
	}

	public int getServiceTypeDeliveryTresholdOverdue() {
		return serviceTypeDeliveryTresholdOverdue;
	}

	public void setServiceTypeDeliveryTresholdOverdue(
			int serviceTypeDeliveryTresholdOverdue) {
		this.serviceTypeDeliveryTresholdOverdue = serviceTypeDeliveryTresholdOverdue;
	}

	public boolean isServiceTypeEnableETA() {
		return serviceTypeEnableETA;
	}

	public void setServiceTypeEnableETA(boolean serviceTypeEnableETA) {
		this.serviceTypeEnableETA = serviceTypeEnableETA;
	}

	/**
	 * Returns the live list, so changes made through it show up in barcode text and in the parcel
	 * output.
	 */
	public ArrayList<DispatchJobItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<DispatchJobItem> items) {
		this.items = items;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String CreatedBy) {
		this.createdBy = CreatedBy;
	}
	
	public String getReadyTime() {
		return readyTime;
	}

	public void setReadyTime(String readyTime) {
		this.readyTime = readyTime;
	}
	
	/**
	 * Falls back to the localized not_available text for a null or empty ready time; getTimeString
	 * builds on this.
	 */
	private String getReadyTimeString(Context context) {
		String readyTimeToPrint;
		
		if (readyTime != null && !"".equals(readyTime))
			readyTimeToPrint = getReadyTime();
		else 
			readyTimeToPrint = context.getString(R.string.not_available);
		
		return readyTimeToPrint;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}
	
	/**
	 * Mirrors getReadyTimeString for the close time.
	 */
	private String getCloseTimeString(Context context) {
		String closeTimeToPrint;
		
		if (closeTime != null && !"".equals(closeTime))
			closeTimeToPrint = getCloseTime();
		else 
			closeTimeToPrint = context.getString(R.string.not_available);
		
		return closeTimeToPrint;
	}

	/**
	 * Two jobs are equal when their CarrierRef values are equal
	 * (or both are null).
	 */
	@Override
	public boolean equals(Object value) {
		// Two jobs whose carrierRef are both null compare equal; any non-job object, or null, is
		// unequal.
		if (value != null && value instanceof DispatchJob) {
			DispatchJob anotherJob = (DispatchJob) value;
			
			if (carrierRef == null) {
				return anotherJob.carrierRef == null ? true : false;
				
			} else 
				return carrierRef.equals(anotherJob.carrierRef);
			
		} else 
			return false;
	}

	/**
	 * Hashes the same field equals compares, using 0 for a null carrierRef, so equal jobs always
	 * share a hash.
	 */
	@Override
	public int hashCode() {
		return carrierRef == null ? 0 : carrierRef.hashCode();
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("address1", address1);
			json.put("address2", address2);
			json.put("address3", address3);
			json.put("carrierRef", carrierRef);
			json.put("city", city);
			json.put("comments", comments);
			json.put("company", company);
			json.put("country", country);
			json.put("email", email);
			json.put("jobDescription", jobDescription);
			json.put("jobMode", jobMode);
			json.put("jobStatus", jobStatus);
			json.put("lastModifiedDatetime", lastModifiedDatetime != null ? 
					lastModifiedDatetime.toString() : "");
			json.put("lastEditedDatetime", lastEditedDatetime != null ?
					lastEditedDatetime.toString() : "");
			json.put("lastEditedBy", lastEditedBy);
			json.put("loaded", loaded);
			json.put("parcelDescription", parcelDescription);
			json.put("phone", phone);
			json.put("pickupRequested", pickupRequested != null ? 
					pickupRequested.toString() : "");
			json.put("postalZip", postalZip);
			json.put("provState", provState);
			
			json.put("purchaseOrderNo", purchaseOrderNo);
			json.put("reference1", reference1);
			json.put("reference2", reference2);
			json.put("salesOrderNo", salesOrderNo);
			json.put("scheduled", scheduled != null ? scheduled.toString() : "");
			json.put("sortOrder", sortOrder);
			
			json.put("groupName", groupName);
			json.put("jobId", jobId);
			
		} catch (JSONException e) {
			// On a JSONException the error is logged to both STLogger channels, and the object is
			// returned holding whatever keys were put before the failure.
			STLogger.getInstance().logWebServiceCall("DISPATCHJOB", e.toString());
			STLogger.getInstance().logToConsole("DISPATCHJOB", "JSON Parse Error " + 
					e.toString());
		}
		
		
		return json;
	}
	
	/**
	 * Returns 0 because no file descriptors are written to the parcel.
	 */
	@Override
    public int describeContents() {
        return 0;
    }

	/**
	 * The write order is the contract with readFromParcel: any field added or moved here must be
	 * read at the same position there, or every later value is misread. Dates are stored as epoch
	 * millis with -1 for null, and booleans as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(address3);
		dest.writeString(carrierRef);
		dest.writeString(city);
		dest.writeString(comments);
		dest.writeString(company);
		dest.writeString(country);
		dest.writeString(email);
		dest.writeString(jobDescription);
		dest.writeString(jobMode);
		dest.writeInt(jobStatus);
		
		// readFromParcel keeps only values greater than -1, so a null, or any negative millis
		// value, comes back as null.
		if (lastModifiedDatetime != null)
			dest.writeLong(lastModifiedDatetime.getTime());
		else
			dest.writeLong(-1);
		
		if (lastEditedDatetime != null)
			dest.writeLong(lastEditedDatetime.getTime());
		else
			dest.writeLong(-1);
		
		dest.writeString(lastEditedBy);
		dest.writeInt(loaded ? 1 : 0);
		dest.writeString(parcelDescription);
		dest.writeString(phone);
		
		if (pickupRequested != null)
			dest.writeLong(pickupRequested.getTime());
		else
			dest.writeLong(-1);

		dest.writeString(postalZip);
		dest.writeString(provState);
		dest.writeString(purchaseOrderNo);
		dest.writeString(reference1);
		dest.writeString(reference2);
		dest.writeString(salesOrderNo);
		
		if (scheduled != null)
			dest.writeLong(scheduled.getTime());
		else
			dest.writeLong(-1);

		dest.writeInt(sortOrder);
		
		dest.writeString(groupName);
		
		dest.writeInt(jobId);
		// Items sit in the middle of the stream, after jobId; readFromParcel reads them at the
		// same point using DispatchJobItem.CREATOR.
		dest.writeTypedList(items);
		
		dest.writeString(serviceTypeColor);
		dest.writeString(clientName);
		
		dest.writeString(secondaryCompany);
		dest.writeString(secondaryAddress1);
		dest.writeString(secondaryAddress2);
		dest.writeString(secondaryAddress3);
		dest.writeString(secondaryCity);
		dest.writeString(secondaryProvState);
		dest.writeString(secondaryPostalCode);
		dest.writeString(secondaryCountry);
		dest.writeString(secondaryPhone);
		dest.writeString(secondaryEmail);
		
		dest.writeString(serviceTypeDescription);
		dest.writeString(serviceTypeDescriptionFr);
		
		dest.writeInt(serviceTypePickupTresholdWarning);
		dest.writeInt(serviceTypePickupTresholdOverdue);
		dest.writeInt(serviceTypeDeliveryTresholdWarning);
		dest.writeInt(serviceTypeDeliveryTresholdOverdue);
		dest.writeInt(serviceTypeEnableETA ? 1 : 0);
		
		if (creationDate != null)
			dest.writeLong(creationDate.getTime());
		else
			dest.writeLong(-1);

		if (expectedCompletionDate != null)
			dest.writeLong(expectedCompletionDate.getTime());
		else
			dest.writeLong(-1);
		
		// The creator and the two time strings are the last entries, read last by readFromParcel.
		dest.writeString(createdBy);
		
		dest.writeString(readyTime);
		dest.writeString(closeTime);
	}
	
	/**
	 * Reads each value at the position writeToParcel put it. Date slots at -1 or below become
	 * null, and ints become booleans by comparing with 0.
	 */
	private void readFromParcel(Parcel in){
		address1 = in.readString();
		address2 = in.readString();
		address3 = in.readString();
		carrierRef = in.readString();
		city = in.readString();
		comments = in.readString();
		company = in.readString();
		country = in.readString();
		email = in.readString();
		jobDescription = in.readString();
		jobMode = in.readString();
		jobStatus = in.readInt();
		long tempLastModifiedDatetime = in.readLong();
		if (tempLastModifiedDatetime > -1)
			lastModifiedDatetime = new Date(tempLastModifiedDatetime);
		else
			lastModifiedDatetime = null;
		long tempLastEditedDatetime = in.readLong();
		if (tempLastEditedDatetime > -1)
			lastEditedDatetime = new Date(tempLastEditedDatetime);
		else
			lastEditedDatetime = null;
		lastEditedBy = in.readString();
		// Any non-zero int means true, matching the 1/0 written by writeToParcel.
		loaded = in.readInt() != 0;
		parcelDescription = in.readString();
		phone = in.readString();
		
		long tempPickupRequested = in.readLong();
		if (tempPickupRequested > -1)
			pickupRequested = new Date(tempPickupRequested);
		else
			pickupRequested = null;
		
		postalZip = in.readString();
		provState = in.readString();
		purchaseOrderNo = in.readString();
		reference1 = in.readString();
		reference2 = in.readString();
		salesOrderNo = in.readString();
		

		long tempScheduled = in.readLong();
		if (tempScheduled > -1)
			scheduled = new Date(tempScheduled);
		else
			scheduled = null;

		sortOrder = in.readInt();
		groupName = in.readString();
		jobId = in.readInt();
		// Fills the list that this() created; reading into a null list would fail.
		in.readTypedList(items, DispatchJobItem.CREATOR);

		serviceTypeColor = in.readString();
		clientName = in.readString();
		
		secondaryCompany = in.readString();
		secondaryAddress1 = in.readString();
		secondaryAddress2 = in.readString();
		secondaryAddress3 = in.readString();
		secondaryCity = in.readString();
		secondaryProvState = in.readString();
		secondaryPostalCode = in.readString();
		secondaryCountry = in.readString();
		secondaryPhone = in.readString();
		secondaryEmail = in.readString();
		
		serviceTypeDescription = in.readString();
		serviceTypeDescriptionFr = in.readString();
		
		serviceTypePickupTresholdWarning = in.readInt();
		serviceTypePickupTresholdOverdue = in.readInt();
		serviceTypeDeliveryTresholdWarning = in.readInt();
		serviceTypeDeliveryTresholdOverdue = in.readInt();
		serviceTypeEnableETA = in.readInt() == 0 ? false : true;
		
		long tempCreationDate = in.readLong();
		if (tempCreationDate > -1)
			creationDate = new Date(tempCreationDate);
		else
			creationDate = null;
		
		long tempExpectedCompletionDate = in.readLong();
		if (tempExpectedCompletionDate > -1)
			expectedCompletionDate = new Date(tempExpectedCompletionDate);
		else
			expectedCompletionDate = null;
		
		createdBy = in.readString();
		
		readyTime = in.readString();
		closeTime = in.readString();
	}
	
	/**
	 * Returns empty when address1 is null or empty. Otherwise the street lines are joined with
	 * spaces, then city, province, postal code and country each follow ", " even if empty. For
	 * example, "1 MAIN ST", city "TOWN", province "ON", empty postal code and country "CA" give "1
	 * MAIN ST, TOWN, ON, , CA".
	 */
	public String getAddressString() {

		StringBuilder stringBuilder = new StringBuilder();

		if (address1 != null && !address1.isEmpty()) {

			stringBuilder.append(address1);

			if (address2 != null && !address2.isEmpty())  {
				stringBuilder.append(" ");
				stringBuilder.append(address2);
			}

			if (address3 != null && !address3.isEmpty()) {
				stringBuilder.append(" ");
				stringBuilder.append(address3);
			}

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(city);

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(provState);

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(postalZip);

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(country);
		}

		return stringBuilder.toString();
	}

	/**
	 * Same layout as getAddressString but built from the secondary fields. Constructors store
	 * these unnormalised, so their case is kept as given, and a null city, province, postal code
	 * or country is appended as "null".
	 */
	public String getSecondaryAddressString() {

		StringBuilder stringBuilder = new StringBuilder();

		if (secondaryAddress1 != null && !secondaryAddress1.isEmpty()) {

			stringBuilder.append(secondaryAddress1);

			if (secondaryAddress2 != null && !secondaryAddress2.isEmpty())  {
				stringBuilder.append(" ");
				stringBuilder.append(secondaryAddress2);
			}
			
			if (secondaryAddress3 != null && !secondaryAddress3.isEmpty()) {
				stringBuilder.append(" ");
				stringBuilder.append(secondaryAddress3);
			}

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(secondaryCity);

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(secondaryProvState);

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(secondaryPostalCode);

			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(secondaryCountry);
		}

		return stringBuilder.toString();
	}

	/*
    Get address as string for multi-line TextView

    Display in multi lines

    Address 1
    Address 2 (if available)
    Address 3 (if available)
    City, Prov/State
    Postal/Zip, Country
     */

	public String getAddressStringMultiLine() {

		// Only "" counts as absent here, while getAddressString also checks for null. Constructors
		// store "" for null addresses, so jobs built through them behave alike. Parts are joined
		// with "\n", not the CRLF constant.
		StringBuilder stringBuilder = new StringBuilder();

		if (!"".equals(address1)) {

			stringBuilder.append(address1);

			if (!"".equals(address2))  {
				stringBuilder.append("\n");
				stringBuilder.append(address2);
			}

			if (!"".equals(address3)) {
				stringBuilder.append("\n");
				stringBuilder.append(address3);
			}

			stringBuilder.append("\n");
			stringBuilder.append(city);
			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(provState);

			stringBuilder.append("\n");

			stringBuilder.append(postalZip);
			stringBuilder.append(STRING_COMPONENTS_SEPARATOR);
			stringBuilder.append(country);
		}

		return stringBuilder.toString();
	}

	/**
	 * Same as getAddressString except postal code comes before province, and the presence tests
	 * compare only with "", as in the multi-line variant.
	 */
	public String getFormattedAddress() {

		StringBuilder builder = new StringBuilder();

		if (!"".equals(address1)) {

			builder.append(address1);

			if (!"".equals(address2))  {
				builder.append(" ");
				builder.append(address2);
			}

			if (!"".equals(address3)) {
				builder.append(" ");
				builder.append(address3);
			}

			builder.append(STRING_COMPONENTS_SEPARATOR);
			builder.append(city);

			builder.append(STRING_COMPONENTS_SEPARATOR);
			builder.append(postalZip);

			builder.append(STRING_COMPONENTS_SEPARATOR);
			builder.append(provState);

			builder.append(STRING_COMPONENTS_SEPARATOR);
			builder.append(country);
		}

		return builder.toString();
	}
	
	/**
	 * One barcode per line, using the system line separator. Checking the index against size() - 1
	 * keeps a separator off the last barcode.
	 */
	public String getBarcodesMultiLine() {
		StringBuilder barcodesBuilder = new StringBuilder();
		
		for (DispatchJobItem item: items) {
			barcodesBuilder.append(item.getBarcode());
			
			if (items.indexOf(item) != items.size() - 1)
				barcodesBuilder.append(System.getProperty("line.separator"));
		}
		
		return barcodesBuilder.toString();
	}
	
	/**
	 * Works on the list passed in, which hides the items field. Each item becomes a barcode line
	 * followed by a count-and-weight line, and items are separated by a blank line. With item
	 * number 1 of 2, weight 5 and unit KG, the second line is "1/2     5KG".
	 */
	public String getBarcodesPieceWeightMultiLine(ArrayList<DispatchJobItem> items) {
		StringBuilder barcodesBuilder = new StringBuilder();
		
		for (DispatchJobItem item: items) {
			
			String pieceWeightLine = getPieceCount(item, items) + getWeight(item);
			
			barcodesBuilder.append(item.getBarcode());
			barcodesBuilder.append(System.getProperty("line.separator"));
			barcodesBuilder.append(pieceWeightLine);

			if (items.indexOf(item) != items.size() - 1)  {
				barcodesBuilder.append(System.getProperty("line.separator"));
				barcodesBuilder.append(System.getProperty("line.separator"));
			}
		}
		
		return barcodesBuilder.toString();
	}
	
	private String getPieceCount(DispatchJobItem item, 
			ArrayList<DispatchJobItem> items) {
		
		// The total is the size of the list passed in, and five trailing spaces separate the count
		// from the weight.
		return item.getItemNo() + "/" + items.size() + "     ";
	}
	
	private String getWeight(DispatchJobItem item) {
		// Weight and unit are concatenated with no space between them.
		return item.getWgt() + item.getUomw();
	}
	
	/**
	 * Builds "open" and "close" texts from format resources and joins them through StringUtilities
	 * using ", " for one line or CRLF for several. The first result is passed back in as the
	 * prefix for the second call.
	 */
	public String getTimeString(Context context, boolean singleLine) {
		StringBuilder builder = new StringBuilder();

		try {
			String readyTimeString = 
					context.getString(R.string.open_time_x, getReadyTimeString(context));
			
			String readyAndCloseTimesString = StringUtilities.appendStringWithSeparator(
					builder, readyTimeString, "" , getStringComponentsSeparator(singleLine));
			
			String closeTimeString =  
					context.getString(R.string.close_time_x, getCloseTimeString(context));
			
			StringUtilities.appendStringWithSeparator(builder, closeTimeString, 
					readyAndCloseTimesString , getStringComponentsSeparator(singleLine));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return builder.toString();
	}
	
	/**
	 * Tries to parse the service type color to integer, if not possible uses the
	 * default based upon the job mode.
	 * @return - the parsed service type color or default color based upon the
	 * job mode, in integer format.
	 */
	public int tryParseServiceTypeColor() {
		// Color.parseColor rejects anything it cannot read. Catching Exception also covers a null
		// color string, so every failure falls back to orange for pickups and blue for all other
		// modes.
		int serviceTypeColor;
		
		try {
			serviceTypeColor = Color.parseColor(this.serviceTypeColor);
		} catch (Exception e) {
			serviceTypeColor = 
				DispatchJob.JOB_MODE_PICKUP.equals(getJobMode()) ? 
						DEFAULT_SERVICE_TYPE_COLOR_PICKUP : DEFAULT_SERVICE_TYPE_COLOR_DELIVERY;
		}
		
		return serviceTypeColor;
	}
	
	/**
	 * Returns the proper composed from components string separator depending 
	 * whether it is required to return it as a single line or as a multiple 
	 * line String.
	 * @param singleLine - True for single, False for multi line String Components
	 * Separator
	 * @return The String Components Separator.
	 */
	private String getStringComponentsSeparator(boolean singleLine) {
		// Chooses between the single-line and CRLF separators; getTimeString is the only caller
		// shown.
		return singleLine ? STRING_COMPONENTS_SEPARATOR : 
			STRING_COMPONENTS_MULTILINE_SEPARATOR;
	}
}
