/*
 * Holds the settings of one scan code, with fields mapped to JSON keys through Gson annotations,
 * and passes them between Android components as a Parcelable. writeToParcel and readFromParcel
 * walk one fixed field order, so they must be changed together. Up to four reference-number
 * prompts are stored as parallel sets of fields and reached through dispatch methods keyed by ids
 * 1 to 4, with getNextReferenceNumberId stepping through the enabled ones. The class also picks
 * the proof-of-delivery screen that follows the current activity, from its own flags, the device
 * orientation, the signatory position setting and the adult-signature items held by
 * STBatchShipmentManager.
 */
package com.talleto.shiptrack.object_models;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.talleto.shiptrack.STDelivery;
import com.talleto.shiptrack.STNameCapture;
import com.talleto.shiptrack.STScanSignature;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class STScanCode implements Parcelable {

  /**
   * Values for the signatory position. getSignatoryCapturePosition falls back to
   * SCREEN_POSITION_BEFORE, and the screen routing matches it with equals. Only the exact text
   * "BEFORE" counts as the before case; "AFTER" and any other non-empty text take the other path.
   */
  public static String SCREEN_POSITION_AFTER = "AFTER";
  public static String SCREEN_POSITION_BEFORE = "BEFORE";

  /**
   * The save-field number that isBilledToAccountNumberSaveField tests for.
   */
  private static final int BILLED_TO_ACCOUNT_NUMBER_SAVE_FIELD = 5;

  private boolean Scheduler;
  private String Code;
  private String ScanCategoryID;
  private boolean SignatureRequired;
  private boolean CompleteDelivery;
  private String Name_fr;
  private ArrayList<STScanCodeComment> Comments;
  private String Name;
  private String ID;
  private boolean PromptForComments;
  private boolean ScanAdditionalBarcode;
  private ArrayList<STScanCodeVAS> ValueAddedServices;
  private boolean PromptForValueAddedServices;
  private boolean CODEnabled;
  private boolean PreFillCustomerDetails;
  private boolean ApplicableToUnscanned;
  private String BarcodeValidationRegex;
  private ArrayList<CODType> CODTypes;
  /**
   * A boxed Boolean, so it can be null when built by the full constructor or left unset. Parceling
   * writes null and false alike as 0, so after a round trip it reads back as a non-null false.
   */
  private Boolean ForceCapturingManifestPhotos;
  private int MinimumManifestPhotos;
  private Boolean ForceEnteringItemNoDesc;
  private String ScanAdditionalBarcode_Desc;
  private String ScanAdditionalBarcode_Desc_fr;
  private String ScanAdditionalBarcode_Regex;
  private String MandatoryComments_Regex;
  private boolean DisplayNearestRetailLocations;
  private boolean SelectRetailLocation;
  private boolean ApplyItemOptions;
  /**
   * Each SerializedName fixes the JSON key Gson reads and writes, whatever the Java field is
   * called. For example, signatoryCapturePosition is filled from "SignatoryNamePosition" and
   * UngroupContainerOptionOnly from "Container_UngroupContainerOptionOnly".
   */
  @SerializedName("ApplicableToItems")
  private boolean applicableToItems;
  @SerializedName("ApplicableToItems_ScannedItems")
  private boolean applicableToItemsScannedItems;
  @SerializedName("ApplicableToItems_RemoveItems")
  private boolean applicableToItemsRemoveItems;
  @SerializedName("AskForContainer")
  private boolean askForContainer;
  @SerializedName("SignatoryNamePosition")
  private String signatoryCapturePosition;
  @SerializedName("Container_UngroupContainerOptionOnly")
  private boolean UngroupContainerOptionOnly;
  @SerializedName("AdultSignatureRequired")
  private boolean adultSignatureRequired;
  @SerializedName("AssignReferenceNumber")
  private boolean assignReferenceNumber;
  @SerializedName("AssignReferenceNumber_Desc")
  private String assignReferenceNumberDesc;
  @SerializedName("AssignReferenceNumber_Desc_fr")
  private String assignReferenceNumberDescFr;
  @SerializedName("AssignReferenceNumber_Regex")
  private String assignReferenceNumberRegex;
  /**
   * The save field for reference-number set 1, returned by getReferenceNumberSaveField(1). As an
   * int it stays 0 when nothing assigns it.
   */
  @SerializedName("AssignReferenceNumber_Field")
  private int assignReferenceNumberSaveField;
  /**
   * Preset choices for reference-number set 1, returned by getPresetReferenceNumbersArray(1). Sets
   * 2 to 4 below repeat the same six-field pattern with their own keys.
   */
  @SerializedName("AssignReferenceNumber_Presets")
  private ArrayList<PresetReferenceNumber> presetReferenceNumbers;
  @SerializedName("AssignReferenceNumber2")
  private boolean assignReferenceNumber2;
  @SerializedName("AssignReferenceNumber2_Desc")
  private String assignReferenceNumber2Desc;
  @SerializedName("AssignReferenceNumber2_Desc_fr")
  private String assignReferenceNumber2DescFr;
  @SerializedName("AssignReferenceNumber2_Regex")
  private String assignReferenceNumber2Regex;
  @SerializedName("AssignReferenceNumber2_Field")
  private int assignReferenceNumber2SaveField;
  @SerializedName("AssignReferenceNumber2_Presets")
  private ArrayList<PresetReferenceNumber> presetReferenceNumbers2;
  @SerializedName("AssignReferenceNumber3")
  private boolean assignReferenceNumber3;
  @SerializedName("AssignReferenceNumber3_Desc")
  private String assignReferenceNumber3Desc;
  @SerializedName("AssignReferenceNumber3_Desc_fr")
  private String assignReferenceNumber3DescFr;
  @SerializedName("AssignReferenceNumber3_Regex")
  private String assignReferenceNumber3Regex;
  @SerializedName("AssignReferenceNumber3_Field")
  private int assignReferenceNumber3SaveField;
  @SerializedName("AssignReferenceNumber3_Presets")
  private ArrayList<PresetReferenceNumber> presetReferenceNumbers3;
  @SerializedName("AssignReferenceNumber4")
  private boolean assignReferenceNumber4;
  @SerializedName("AssignReferenceNumber4_Desc")
  private String assignReferenceNumber4Desc;
  @SerializedName("AssignReferenceNumber4_Desc_fr")
  private String assignReferenceNumber4DescFr;
  @SerializedName("AssignReferenceNumber4_Regex")
  private String assignReferenceNumber4Regex;
  @SerializedName("AssignReferenceNumber4_Field")
  private int assignReferenceNumber4SaveField;
  @SerializedName("AssignReferenceNumber4_Presets")
  private ArrayList<PresetReferenceNumber> presetReferenceNumbers4;

  //Constructor
  public STScanCode() {
    // Every list starts empty because readFromParcel fills existing lists through
    // Parcel.readTypedList rather than creating them. The Parcel constructor runs this constructor
    // first for that reason.
    super();
    Comments = new ArrayList<>();
    ValueAddedServices = new ArrayList<>();
    CODTypes = new ArrayList<>();
    presetReferenceNumbers = new ArrayList<>();
    presetReferenceNumbers2 = new ArrayList<>();
    presetReferenceNumbers3 = new ArrayList<>();
    presetReferenceNumbers4 = new ArrayList<>();
  }

  /**
   * Assigns only the listed settings. Every other field keeps its Java default (false, 0 or null),
   * including ScanAdditionalBarcode, ApplyItemOptions, the item and container flags and all four
   * reference-number sets.
   */
  public STScanCode(
          boolean scheduler,
          String code,
          String scanCategoryID,
          boolean signatureRequired,
          boolean completeDelivery,
          String name_fr,
          ArrayList<STScanCodeComment> comments,
          String name,
          String id,
          boolean promptForComments,
          ArrayList<STScanCodeVAS> valueAddedServices,
          boolean promptForValueAddedServices,
          boolean CODEnabled,
          boolean preFillCustomerDetails,
          boolean applicableToUnscanned,
          ArrayList<CODType> codTypes,
          String barcodeValidationRegex,
          Boolean forceCapturingManifestPhotos,
          int minimumManifestPhotos,
          Boolean forceEnteringItemNoDesc,
          String scanAdditionalBarcode_Desc,
          String scanAdditionalBarcode_Desc_fr,
          String scanAdditionalBarcode_Regex,
          String mandatoryComments_Regex,
          boolean displayNearestRetailLocations,
          boolean selectRetailLocation) {

    Scheduler = scheduler;
    Code = code;
    ScanCategoryID = scanCategoryID;
    SignatureRequired = signatureRequired;
    CompleteDelivery = completeDelivery;
    Name_fr = name_fr;
    // Sorts the caller's list in place by comment text, using String.compareTo. The order is
    // therefore case-sensitive and lexicographic: "Zone" sorts before "apple", and "10" before
    // "9".
    Collections.sort(comments, new Comparator<STScanCodeComment>() {
      @Override
      public int compare(STScanCodeComment lhs, STScanCodeComment rhs) {
        return lhs.getComments().compareTo(rhs.getComments());
      }
    });
    // When the list is non-empty, the caller's sorted list object itself becomes the stored list,
    // so later changes to it show here. When it is empty, a fresh empty list is stored instead.
    // codTypes follows the same rule below.
    Comments = comments.size() > 0 ? comments : new ArrayList<STScanCodeComment>();
    Name = name;
    ID = id;
    PromptForComments = promptForComments;
    // Stored exactly as passed, without the empty-list substitution used for comments and COD
    // types.
    ValueAddedServices = valueAddedServices;
    PromptForValueAddedServices = promptForValueAddedServices;
    this.CODEnabled = CODEnabled;
    PreFillCustomerDetails = preFillCustomerDetails;
    ApplicableToUnscanned = applicableToUnscanned;
    BarcodeValidationRegex = barcodeValidationRegex;
    CODTypes = codTypes.size() > 0 ? codTypes : new ArrayList<CODType>();
    ForceCapturingManifestPhotos = forceCapturingManifestPhotos;
    MinimumManifestPhotos = minimumManifestPhotos;
    ForceEnteringItemNoDesc = forceEnteringItemNoDesc;
    ScanAdditionalBarcode_Regex = scanAdditionalBarcode_Regex;
    ScanAdditionalBarcode_Desc = scanAdditionalBarcode_Desc;
    ScanAdditionalBarcode_Desc_fr = scanAdditionalBarcode_Desc_fr;
    MandatoryComments_Regex = mandatoryComments_Regex;
    DisplayNearestRetailLocations = displayNearestRetailLocations;
    SelectRetailLocation = selectRetailLocation;
  }

  @Override
  public int describeContents() {
    // 0 tells the Parcelable contract that the parcel holds no special objects such as file
    // descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    // Writes the fields in the exact order readFromParcel reads them; inserting, removing or
    // reordering a write without the matching read shifts every later value. Booleans travel as 1
    // or 0 ints, and lists go through writeTypedList.
    dest.writeInt(Scheduler ? 1 : 0);
    dest.writeString(Code);
    dest.writeString(ScanCategoryID);
    dest.writeInt(SignatureRequired ? 1 : 0);
    dest.writeInt(CompleteDelivery ? 1 : 0);
    dest.writeString(Name_fr);
    dest.writeTypedList(Comments);
    dest.writeString(Name);
    dest.writeString(ID);
    dest.writeInt(PromptForComments ? 1 : 0);
    dest.writeInt(ScanAdditionalBarcode ? 1 : 0);
    dest.writeTypedList(ValueAddedServices);
    dest.writeInt(PromptForValueAddedServices ? 1 : 0);
    dest.writeInt(CODEnabled ? 1 : 0);
    dest.writeInt(PreFillCustomerDetails ? 1 : 0);
    dest.writeInt(ApplicableToUnscanned ? 1 : 0);
    dest.writeTypedList(CODTypes);
    dest.writeString(BarcodeValidationRegex);
    dest.writeInt(MinimumManifestPhotos);
    // Boolean.TRUE.equals maps both null and false to 0, so the boxed flags never reach the parcel
    // as null.
    dest.writeInt(Boolean.TRUE.equals(ForceCapturingManifestPhotos) ? 1 : 0);
    dest.writeInt(Boolean.TRUE.equals(ForceEnteringItemNoDesc) ? 1 : 0);
    dest.writeString(ScanAdditionalBarcode_Desc);
    dest.writeString(ScanAdditionalBarcode_Desc_fr);
    dest.writeString(ScanAdditionalBarcode_Regex);
    dest.writeString(MandatoryComments_Regex);
    dest.writeInt(DisplayNearestRetailLocations ? 1 : 0);
    dest.writeInt(SelectRetailLocation ? 1 : 0);
    dest.writeInt(ApplyItemOptions ? 1 : 0);
    dest.writeInt(applicableToItems ? 1 : 0);
    dest.writeInt(applicableToItemsScannedItems ? 1 : 0);
    dest.writeInt(applicableToItemsRemoveItems ? 1 : 0);
    dest.writeInt(askForContainer ? 1 : 0);
    // Written through the getter, so a null or empty position arrives in the copy as "BEFORE"
    // rather than as null.
    dest.writeString(getSignatoryCapturePosition());
    dest.writeInt(UngroupContainerOptionOnly ? 1 : 0);
    dest.writeInt(adultSignatureRequired ? 1 : 0);
    dest.writeInt(assignReferenceNumber ? 1 : 0);
    dest.writeString(assignReferenceNumberDesc);
    dest.writeString(assignReferenceNumberDescFr);
    dest.writeString(assignReferenceNumberRegex);
    dest.writeInt(assignReferenceNumberSaveField);
    dest.writeTypedList(presetReferenceNumbers);
    dest.writeInt(assignReferenceNumber2 ? 1 : 0);
    dest.writeString(assignReferenceNumber2Desc);
    dest.writeString(assignReferenceNumber2DescFr);
    dest.writeString(assignReferenceNumber2Regex);
    dest.writeInt(assignReferenceNumber2SaveField);
    dest.writeTypedList(presetReferenceNumbers2);
    dest.writeInt(assignReferenceNumber3 ? 1 : 0);
    dest.writeString(assignReferenceNumber3Desc);
    dest.writeString(assignReferenceNumber3DescFr);
    dest.writeString(assignReferenceNumber3Regex);
    dest.writeInt(assignReferenceNumber3SaveField);
    dest.writeTypedList(presetReferenceNumbers3);
    dest.writeInt(assignReferenceNumber4 ? 1 : 0);
    dest.writeString(assignReferenceNumber4Desc);
    dest.writeString(assignReferenceNumber4DescFr);
    dest.writeString(assignReferenceNumber4Regex);
    dest.writeInt(assignReferenceNumber4SaveField);
    dest.writeTypedList(presetReferenceNumbers4);
  }

  private void readFromParcel(Parcel in) {
    // Reads in the same order writeToParcel wrote. Any non-zero int becomes true; the later lines
    // use the shorter != 0 form with the same result.
    Scheduler = (in.readInt() == 0) ? false : true;
    Code = in.readString();
    ScanCategoryID = in.readString();
    SignatureRequired = (in.readInt() == 0) ? false : true;
    CompleteDelivery = (in.readInt() == 0) ? false : true;
    Name_fr = in.readString();
    // Fills the Comments list that the default constructor created. The same holds for the other
    // typed lists read below.
    in.readTypedList(Comments, STScanCodeComment.CREATOR);
    Name = in.readString();
    ID = in.readString();
    PromptForComments = (in.readInt() == 0) ? false : true;
    ScanAdditionalBarcode = (in.readInt() == 0) ? false : true;
    in.readTypedList(ValueAddedServices, STScanCodeVAS.CREATOR);
    PromptForValueAddedServices = (in.readInt() == 0) ? false : true;
    CODEnabled = (in.readInt() == 0) ? false : true;
    PreFillCustomerDetails = (in.readInt() == 0) ? false : true;
    ApplicableToUnscanned = (in.readInt() == 0) ? false : true;
    in.readTypedList(CODTypes, CODType.CREATOR);
    BarcodeValidationRegex = in.readString();
    MinimumManifestPhotos = in.readInt();
    // The boxed flags come back as non-null Boolean values, because the int is boxed after the
    // comparison.
    ForceCapturingManifestPhotos = (in.readInt() == 0) ? false : true;
    ForceEnteringItemNoDesc = (in.readInt() == 0) ? false : true;
    ScanAdditionalBarcode_Desc = in.readString();
    ScanAdditionalBarcode_Desc_fr = in.readString();
    ScanAdditionalBarcode_Regex = in.readString();
    MandatoryComments_Regex = in.readString();
    DisplayNearestRetailLocations = (in.readInt() == 0) ? false : true;
    SelectRetailLocation = (in.readInt() == 0) ? false : true;
    ApplyItemOptions = (in.readInt() == 0) ? false : true;
    applicableToItems = in.readInt() != 0;
    applicableToItemsScannedItems = in.readInt() != 0;
    applicableToItemsRemoveItems = in.readInt() != 0;
    askForContainer = in.readInt() != 0;
    signatoryCapturePosition = in.readString();
    UngroupContainerOptionOnly = in.readInt() != 0;
    adultSignatureRequired = in.readInt() != 0;
    assignReferenceNumber = in.readInt() != 0;
    assignReferenceNumberDesc = in.readString();
    assignReferenceNumberDescFr = in.readString();
    assignReferenceNumberRegex = in.readString();
    assignReferenceNumberSaveField = in.readInt();
    in.readTypedList(presetReferenceNumbers, PresetReferenceNumber.CREATOR);
    assignReferenceNumber2 = in.readInt() != 0;
    assignReferenceNumber2Desc = in.readString();
    assignReferenceNumber2DescFr = in.readString();
    assignReferenceNumber2Regex = in.readString();
    assignReferenceNumber2SaveField = in.readInt();
    in.readTypedList(presetReferenceNumbers2, PresetReferenceNumber.CREATOR);
    assignReferenceNumber3 = in.readInt() != 0;
    assignReferenceNumber3Desc = in.readString();
    assignReferenceNumber3DescFr = in.readString();
    assignReferenceNumber3Regex = in.readString();
    assignReferenceNumber3SaveField = in.readInt();
    in.readTypedList(presetReferenceNumbers3, PresetReferenceNumber.CREATOR);
    assignReferenceNumber4 = in.readInt() != 0;
    assignReferenceNumber4Desc = in.readString();
    assignReferenceNumber4DescFr = in.readString();
    assignReferenceNumber4Regex = in.readString();
    assignReferenceNumber4SaveField = in.readInt();
    in.readTypedList(presetReferenceNumbers4, PresetReferenceNumber.CREATOR);
  }

  /**
   * Chains to the default constructor so the lists exist before readFromParcel fills them.
   */
  public STScanCode(Parcel source) {
    this();
    readFromParcel(source);
  }

  /**
   * Used by Android to rebuild instances from a Parcel. createFromParcel goes through the Parcel
   * constructor, and newArray gives a typed array of the requested size with null entries.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

    @Override
    public STScanCode createFromParcel(Parcel in) {
      return new STScanCode(in);
    }

    @Override
    public STScanCode[] newArray(int size) {
      return new STScanCode[size];
    }
  };

  public String getScanAdditionalBarcode_Regex() {
    return ScanAdditionalBarcode_Regex;
  }

  public void setScanAdditionalBarcode_Regex(String aScanAdditionalBarcode_Regex) {
    ScanAdditionalBarcode_Regex = aScanAdditionalBarcode_Regex;
  }

  public boolean isScheduler() {
    return Scheduler;
  }

  public void setScheduler(boolean aScheduler) {
    Scheduler = aScheduler;
  }

  public String getCode() {
    return Code;
  }

  public void setCode(String aCode) {
    Code = aCode;
  }

  public String getScanCategoryID() {
    return ScanCategoryID;
  }

  public void setScanCategoryID(String aScanCategoryID) {
    ScanCategoryID = aScanCategoryID;
  }

  public boolean isSignatureRequired() {
    return SignatureRequired;
  }

  public void setSignatureRequired(boolean aSignatureRequired) {
    SignatureRequired = aSignatureRequired;
  }

  public boolean isCompleteDelivery() {
    return CompleteDelivery;
  }

  public void setCompleteDelivery(boolean aCompleteDelivery) {
    CompleteDelivery = aCompleteDelivery;
  }

  public String getName_fr() {
    return Name_fr;
  }

  public void setName_fr(String aName_fr) {
    Name_fr = aName_fr;
  }

  public ArrayList<STScanCodeComment> getComments() {
    return Comments;
  }

  public void setComments(ArrayList<STScanCodeComment> aComments) {
    Comments = aComments;
  }

  public String getName() {
    return Name;
  }

  public void setName(String aName) {
    Name = aName;
  }

  public String getID() {
    return ID;
  }

  public void setID(String aID) {
    ID = aID;
  }

  public boolean isCODEnabled() {
    return CODEnabled;
  }

  public void setCODEnabled(boolean cODEnabled) {
    CODEnabled = cODEnabled;
  }

  /**
   * Reads and writes the PreFillCustomerDetails field, which Gson fills and the parcel carries
   * under that name.
   */
  public boolean isGetJobAddressEnabled() {
    return PreFillCustomerDetails;
  }

  public void setGetJobAddressEnabled(boolean getJobAddressEnabled) {
    PreFillCustomerDetails = getJobAddressEnabled;
  }

  public boolean isApplicableToUnscanned() {
    return ApplicableToUnscanned;
  }

  public void setApplicableToUnscanned(boolean applicableToUnscanned) {
    ApplicableToUnscanned = applicableToUnscanned;
  }

  public String getBarcodeValidationRegex() {
    return BarcodeValidationRegex;
  }

  public void setBarcodeValidationRegex(String aBarcodeValidationRegex) {
    BarcodeValidationRegex = aBarcodeValidationRegex;
  }

  public boolean isPromptForComments() {
    return PromptForComments;
  }

  public void setPromptForComments(boolean promptForComments) {
    PromptForComments = promptForComments;
  }

  public boolean isScanAdditionalBarcode() {
    return ScanAdditionalBarcode;
  }

  public void setScanAdditionalBarcode(boolean scanAdditionalBarcode) {
    ScanAdditionalBarcode = scanAdditionalBarcode;
  }

  public ArrayList<CODType> getCODTypes() {
    return CODTypes;
  }

  public void setCODTypes(ArrayList<CODType> aCODTypes) {
    CODTypes = aCODTypes;
  }

  public ArrayList<STScanCodeVAS> getValueAddedServices() {
    return ValueAddedServices;
  }

  public void setValueAddedServices(ArrayList<STScanCodeVAS> aValueAddedServices) {
    ValueAddedServices = aValueAddedServices;
  }

  public boolean isPromptForValueAddedServices() {
    return PromptForValueAddedServices;
  }

  public void setPromptForValueAddedServices(boolean aPromptForValueAddedServices) {
    PromptForValueAddedServices = aPromptForValueAddedServices;
  }

  /**
   * Returns an array parallel to ValueAddedServices, where index i holds the description of
   * service i. An empty list gives an empty array. getVASStrings_fr below does the same with the
   * French descriptions.
   */
  public String[] getVASStrings() {
    String[] stringsArray = new String[ValueAddedServices.size()];
    for (int i = 0; i < ValueAddedServices.size(); i++) {
      stringsArray[i] = ValueAddedServices.get(i).getDescription();
    }
    return stringsArray;
  }

  public String[] getVASStrings_fr() {
    String[] stringsArray = new String[ValueAddedServices.size()];
    for (int i = 0; i < ValueAddedServices.size(); i++) {
      stringsArray[i] = ValueAddedServices.get(i).getDescription_fr();
    }
    return stringsArray;
  }

  public Boolean getForceCapturingManifestPhotos() {
    return ForceCapturingManifestPhotos;
  }

  public void setForceCapturingManifestPhotos(Boolean forceCapturingManifestPhotos) {
    ForceCapturingManifestPhotos = forceCapturingManifestPhotos;
  }

  public int getMinimumManifestPhotos() {
    return MinimumManifestPhotos;
  }

  public void setMinimumManifestPhotos(int minimumManifestPhotos) {
    MinimumManifestPhotos = minimumManifestPhotos;
  }

  public Boolean getForceEnteringItemNoDesc() {
    return ForceEnteringItemNoDesc;
  }

  public void setForceEnteringItemNoDesc(Boolean value) {
    ForceEnteringItemNoDesc = value;
  }

  public String getScanAdditionalBarcode_Desc() {
    return ScanAdditionalBarcode_Desc;
  }


  public void setScanAdditionalBarcode_Desc(String value) {
    ScanAdditionalBarcode_Desc = value;
  }

  public String getScanAdditionalBarcode_Desc_fr() {
    return ScanAdditionalBarcode_Desc_fr;
  }


  public void setScanAdditionalBarcode_Desc_fr(String value) {
    ScanAdditionalBarcode_Desc_fr = value;
  }

  public String getMandatoryComments_Regex() {
    return MandatoryComments_Regex;
  }

  public void setMandatoryComments_Regex(String value) {
    MandatoryComments_Regex = value;
  }

  public boolean isDisplayNearestRetailLocations() {
    return DisplayNearestRetailLocations;
  }

  public boolean isSelectRetailLocation() {
    return SelectRetailLocation;
  }

  public boolean isApplyItemOptions() {
    return ApplyItemOptions;
  }


  public boolean isApplicableToItems() {
    return applicableToItems;
  }

  public void setApplicableToItems(boolean applicableToItems) {
    this.applicableToItems = applicableToItems;
  }

  public boolean isApplicableToItemsScannedItems() {
    return applicableToItemsScannedItems;
  }

  public void setApplicableToItemsScannedItems(boolean applicableToItemsScannedItems) {
    this.applicableToItemsScannedItems = applicableToItemsScannedItems;
  }

  public boolean isApplicableToItemsRemoveItems() {
    return applicableToItemsRemoveItems;
  }

  public void setApplicableToItemsRemoveItems(boolean applicableToItemsRemoveItems) {
    this.applicableToItemsRemoveItems = applicableToItemsRemoveItems;
  }

  public boolean isAskForContainer() {
    return askForContainer;
  }

  public void setAskForContainer(boolean askForContainer) {
    this.askForContainer = askForContainer;
  }

  /**
   * Substitutes SCREEN_POSITION_BEFORE when the stored value is null or empty, as judged by
   * StringUtilities.isNullOrEmptyString. Both writeToParcel and the screen routing go through this
   * method.
   */
  public String getSignatoryCapturePosition() {
    if (StringUtilities.isNullOrEmptyString(signatoryCapturePosition, true)) {
      return SCREEN_POSITION_BEFORE;
    }

    return signatoryCapturePosition;
  }

  public boolean isUngroupContainerOptionOnly() {
    return UngroupContainerOptionOnly;
  }

  public void setUngroupContainerOptionOnly(boolean ungroupContainerOptionOnly) {
    UngroupContainerOptionOnly = ungroupContainerOptionOnly;
  }

  public boolean isAdultSignatureRequired() {
    return adultSignatureRequired;
  }

  public void setAdultSignatureRequired(boolean adultSignatureRequired) {
    this.adultSignatureRequired = adultSignatureRequired;
  }

  /**
   * This getter and the other private ones for the four reference-number sets are reached only
   * through the id-based dispatch methods further down.
   */
  private boolean isAssignReferenceNumber() {
    return assignReferenceNumber;
  }

  public void setAssignReferenceNumber(boolean assignReferenceNumber) {
    this.assignReferenceNumber = assignReferenceNumber;
  }

  private String getAssignReferenceNumberDesc() {
    return assignReferenceNumberDesc;
  }

  public void setAssignReferenceNumberDesc(String assignReferenceNumberDesc) {
    this.assignReferenceNumberDesc = assignReferenceNumberDesc;
  }

  private String getAssignReferenceNumberDescFr() {
    return assignReferenceNumberDescFr;
  }

  public void setAssignReferenceNumberDescFr(String assignReferenceNumberDescFr) {
    this.assignReferenceNumberDescFr = assignReferenceNumberDescFr;
  }

  private String getAssignReferenceNumberRegex() {
    return assignReferenceNumberRegex;
  }

  public void setAssignReferenceNumberRegex(String assignReferenceNumberRegex) {
    this.assignReferenceNumberRegex = assignReferenceNumberRegex;
  }

  private int getAssignReferenceNumberSaveField() {
    return assignReferenceNumberSaveField;
  }

  public void setAssignReferenceNumberSaveField(int assignReferenceNumberSaveField) {
    this.assignReferenceNumberSaveField = assignReferenceNumberSaveField;
  }

  private ArrayList<PresetReferenceNumber> getPresetReferenceNumbers() {
    return presetReferenceNumbers;
  }

  public void setPresetReferenceNumbers(ArrayList<PresetReferenceNumber> presetReferenceNumbers) {
    this.presetReferenceNumbers = presetReferenceNumbers;
  }

  private boolean isAssignReferenceNumber2() {
    return assignReferenceNumber2;
  }

  public void setAssignReferenceNumber2(boolean assignReferenceNumber2) {
    this.assignReferenceNumber2 = assignReferenceNumber2;
  }

  private String getAssignReferenceNumber2Desc() {
    return assignReferenceNumber2Desc;
  }

  public void setAssignReferenceNumber2Desc(String assignReferenceNumber2Desc) {
    this.assignReferenceNumber2Desc = assignReferenceNumber2Desc;
  }

  private String getAssignReferenceNumber2DescFr() {
    return assignReferenceNumber2DescFr;
  }

  public void setAssignReferenceNumber2DescFr(String assignReferenceNumber2DescFr) {
    this.assignReferenceNumber2DescFr = assignReferenceNumber2DescFr;
  }

  private String getAssignReferenceNumber2Regex() {
    return assignReferenceNumber2Regex;
  }

  public void setAssignReferenceNumber2Regex(String assignReferenceNumber2Regex) {
    this.assignReferenceNumber2Regex = assignReferenceNumber2Regex;
  }

  private int getAssignReferenceNumber2SaveField() {
    return assignReferenceNumber2SaveField;
  }

  public void setAssignReferenceNumber2SaveField(int assignReferenceNumber2SaveField) {
    this.assignReferenceNumber2SaveField = assignReferenceNumber2SaveField;
  }

  private ArrayList<PresetReferenceNumber> getPresetReferenceNumbers2() {
    return presetReferenceNumbers2;
  }

  public void setPresetReferenceNumbers2(ArrayList<PresetReferenceNumber> presetReferenceNumbers2) {
    this.presetReferenceNumbers2 = presetReferenceNumbers2;
  }

  private boolean isAssignReferenceNumber3() {
    return assignReferenceNumber3;
  }

  public void setAssignReferenceNumber3(boolean assignReferenceNumber3) {
    this.assignReferenceNumber3 = assignReferenceNumber3;
  }

  private String getAssignReferenceNumber3Desc() {
    return assignReferenceNumber3Desc;
  }

  public void setAssignReferenceNumber3Desc(String assignReferenceNumber3Desc) {
    this.assignReferenceNumber3Desc = assignReferenceNumber3Desc;
  }

  private String getAssignReferenceNumber3DescFr() {
    return assignReferenceNumber3DescFr;
  }

  public void setAssignReferenceNumber3DescFr(String assignReferenceNumber3DescFr) {
    this.assignReferenceNumber3DescFr = assignReferenceNumber3DescFr;
  }

  private String getAssignReferenceNumber3Regex() {
    return assignReferenceNumber3Regex;
  }

  public void setAssignReferenceNumber3Regex(String assignReferenceNumber3Regex) {
    this.assignReferenceNumber3Regex = assignReferenceNumber3Regex;
  }

  private int getAssignReferenceNumber3SaveField() {
    return assignReferenceNumber3SaveField;
  }

  public void setAssignReferenceNumber3SaveField(int assignReferenceNumber3SaveField) {
    this.assignReferenceNumber3SaveField = assignReferenceNumber3SaveField;
  }

  private ArrayList<PresetReferenceNumber> getPresetReferenceNumbers3() {
    return presetReferenceNumbers3;
  }

  public void setPresetReferenceNumbers3(ArrayList<PresetReferenceNumber> presetReferenceNumbers3) {
    this.presetReferenceNumbers3 = presetReferenceNumbers3;
  }

  private boolean isAssignReferenceNumber4() {
    return assignReferenceNumber4;
  }

  public void setAssignReferenceNumber4(boolean assignReferenceNumber4) {
    this.assignReferenceNumber4 = assignReferenceNumber4;
  }

  private String getAssignReferenceNumber4Desc() {
    return assignReferenceNumber4Desc;
  }

  public void setAssignReferenceNumber4Desc(String assignReferenceNumber4Desc) {
    this.assignReferenceNumber4Desc = assignReferenceNumber4Desc;
  }

  private String getAssignReferenceNumber4DescFr() {
    return assignReferenceNumber4DescFr;
  }

  public void setAssignReferenceNumber4DescFr(String assignReferenceNumber4DescFr) {
    this.assignReferenceNumber4DescFr = assignReferenceNumber4DescFr;
  }

  private String getAssignReferenceNumber4Regex() {
    return assignReferenceNumber4Regex;
  }

  public void setAssignReferenceNumber4Regex(String assignReferenceNumber4Regex) {
    this.assignReferenceNumber4Regex = assignReferenceNumber4Regex;
  }

  private int getAssignReferenceNumber4SaveField() {
    return assignReferenceNumber4SaveField;
  }

  public void setAssignReferenceNumber4SaveField(int assignReferenceNumber4SaveField) {
    this.assignReferenceNumber4SaveField = assignReferenceNumber4SaveField;
  }

  private ArrayList<PresetReferenceNumber> getPresetReferenceNumbers4() {
    return presetReferenceNumbers4;
  }

  public void setPresetReferenceNumbers4(ArrayList<PresetReferenceNumber> presetReferenceNumbers4) {
    this.presetReferenceNumbers4 = presetReferenceNumbers4;
  }

  /**
   * Returns the next enabled reference-number set after currentId, or -1 when none follows. The
   * cases deliberately have no break, so a disabled set falls through to check the next one.
   * Example: with currentId 0, set 1 disabled and set 2 enabled, case 0 fails, case 1 is tested
   * and 2 is returned. Starting at 0 with only set 4 enabled returns 4 after three fall-throughs.
   */
  public int getNextReferenceNumberId(int currentId) {
    switch (currentId) {
      // -1 is the end marker, so feeding a previous result back in keeps returning -1.
      case -1:
        return -1;
      case 0:
        if (isAssignReferenceNumber()) {
          return 1;
        }
      case 1:
        if (isAssignReferenceNumber2()) {
          return 2;
        }
      case 2:
        if (isAssignReferenceNumber3()) {
          return 3;
        }
      case 3:
        if (isAssignReferenceNumber4()) {
          return 4;
        }
      // Reached for currentId 4, for any unknown id, and when no later set is enabled.
      default:
        return -1;
    }
  }

  /**
   * Maps reference-number ids 1 to 4 to that set's validation regex, and gives null for any other
   * id or when the set has no regex.
   */
  public String getReferenceNumberRegex(int int_RefNumberId) {
    switch (int_RefNumberId) {
      case 1:
        return getAssignReferenceNumberRegex();
      case 2:
        return getAssignReferenceNumber2Regex();
      case 3:
        return getAssignReferenceNumber3Regex();
      case 4:
        return getAssignReferenceNumber4Regex();
      default:
        return null;
    }
  }

  /**
   * Picks the English description when isEnglish is true and the French one otherwise, with no
   * fallback between them. Example: id 2 with isEnglish false returns
   * assignReferenceNumber2DescFr, even when that value is null.
   */
  public String getReferenceNumberDescription(int int_RefNumberId, boolean isEnglish) {
    switch (int_RefNumberId) {
      case 1:
        return isEnglish ? getAssignReferenceNumberDesc() : getAssignReferenceNumberDescFr();
      case 2:
        return isEnglish ? getAssignReferenceNumber2Desc() : getAssignReferenceNumber2DescFr();
      case 3:
        return isEnglish ? getAssignReferenceNumber3Desc() : getAssignReferenceNumber3DescFr();
      case 4:
        return isEnglish ? getAssignReferenceNumber4Desc() : getAssignReferenceNumber4DescFr();
      default:
        return null;
    }
  }

  /**
   * Returns -1 for an unknown id. This keeps it distinct from 0, the value a known set has when
   * its save field was never assigned.
   */
  public int getReferenceNumberSaveField(int int_RefNumberId) {
    switch (int_RefNumberId) {
      case 1:
        return getAssignReferenceNumberSaveField();
      case 2:
        return getAssignReferenceNumber2SaveField();
      case 3:
        return getAssignReferenceNumber3SaveField();
      case 4:
        return getAssignReferenceNumber4SaveField();
      default:
        return -1;
    }
  }

  /**
   * For an unknown id this returns a new empty list on every call, so anything added to that
   * result is not kept on this object.
   */
  public ArrayList<PresetReferenceNumber> getPresetReferenceNumbersArray(int int_RefNumberId) {
    switch (int_RefNumberId) {
      case 1:
        return getPresetReferenceNumbers();
      case 2:
        return getPresetReferenceNumbers2();
      case 3:
        return getPresetReferenceNumbers3();
      case 4:
        return getPresetReferenceNumbers4();
      default:
        return new ArrayList<>();
    }
  }

  /**
   * Works out the settings for the current screen and passes them to the routing method below. It
   * returns null when currentActivity is null. The capture screen is STDelivery for complete
   * deliveries and STNameCapture otherwise.
   */
  public Class<?> getNextProofOfDeliveryCaptureActivityClassFromActivity(Activity currentActivity, boolean isPortrait, boolean showSignature) {
    if (currentActivity != null) {
      Class activityClass = currentActivity.getClass();

      Class captureClass = isCompleteDelivery() ? STDelivery.class : STNameCapture.class;
      // Portrait mode forces a signature requirement even when the scan code does not ask for one.
      boolean requiresSignature = isSignatureRequired() || isPortrait;

      if (!requiresSignature) {
        // Used only when no signature is required yet. The signature becomes required when the
        // batch manager holds at least one ASR item and this scan code requires an adult
        // signature. Example: two ASR items with adultSignatureRequired true gives true; zero
        // items gives false.
        requiresSignature = (STBatchShipmentManager.getInstance().getASRItems().size() < 1 || !isAdultSignatureRequired()) ? false : true;
      }

      // A capture step happens for a complete delivery or whenever a signature is required. When
      // neither holds, the routing returns null.
      boolean requiresCapture = isCompleteDelivery() || requiresSignature;
      boolean showSignatureFirst = getSignatoryCapturePosition().equals(SCREEN_POSITION_BEFORE);
      boolean isCaptureActivity = activityClass.equals(STDelivery.class) || activityClass.equals(STNameCapture.class);
      // In portrait mode the signature activity counts as the current signature step only when
      // showSignature is true. Otherwise it is treated as being on neither screen, which routes it
      // to the first step again.
      boolean isSignActivity = activityClass.equals(STScanSignature.class) && (!isPortrait || showSignature);

      return getNextProofOfDeliveryCaptureActivityClassFromCurrentActivity(captureClass, STScanSignature.class, requiresSignature, requiresCapture, isCaptureActivity, isSignActivity, showSignatureFirst);
    }

    return null;
  }

  /**
   * Routes between the two screens. With the position at "BEFORE", the flow is capture screen
   * first, then the signature screen when one is required, and null after the signature. With any
   * other position, the signature screen comes first when required, then the capture screen, and
   * null after the capture screen.
   */
  private Class<?> getNextProofOfDeliveryCaptureActivityClassFromCurrentActivity(Class<?> captureActivity, Class<?> signatureActivity, boolean requiresSignature, boolean requiresCapture, boolean isCaptureActivity, boolean isSignActivity, boolean showSignatureFirst) {
    // without a capture requirement no next screen is returned
    if (requiresCapture) {

      // if it's currently on the capture screen
      if (isCaptureActivity) {
        // does it need to go onto the signature screen next
        if (showSignatureFirst && requiresSignature) {
          return signatureActivity;
        }

        // if it's on the signature screen
      } else if (isSignActivity) {
        // if the capture screen is to be shown next
        if (!showSignatureFirst) {
          return captureActivity;
        }

        // if it's on neither
      } else {
        // if the capture screen is to be shown first
        if (showSignatureFirst) {
          return captureActivity;
        } else if (requiresSignature) {
          return signatureActivity;
        }
      }
    }

    return null;
  }

  /**
   * Static, so callers can test a value from getReferenceNumberSaveField without an instance. It
   * returns true only for an exact match with BILLED_TO_ACCOUNT_NUMBER_SAVE_FIELD.
   */
  public static boolean isBilledToAccountNumberSaveField(int saveField) {
    return saveField == BILLED_TO_ACCOUNT_NUMBER_SAVE_FIELD;
  }

}
