/*
 * Holds one scan record (job, barcodes, status, position, signature, delivery address, photos,
 * item lists and four reference slots), passes it between Android components as a Parcelable, and
 * exports it as an org.json object through toJSON. Item payloads live in three JSON arrays.
 * ItemsParams is rebuilt by setBatchItems or setContainerItems and then patched by
 * setAdditionalBarcodeToAllBatchItems. ItemsToAdd grows through addItemToAdd. ValueAddedServices
 * is set whole. writeToParcel and readFromParcel must keep the same field order, because a parcel
 * holds values by position only.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.talleto.shiptrack.managers.STLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanData implements Parcelable {

   /**
    * Defaults to 0 until setJobId runs; it is the first value in both the parcel and the JSON.
    */
   private int JobId;
   private String carrier = "";
   /**
    * Has a getter but no setter, so callers fill the returned list in place; readFromParcel
    * replaces it with a newly created list.
    */
   private ArrayList<String> ItemBarcodes = new ArrayList<>();
   private String recordedOn = "";
   private String barcode = "";
   private String statusid = "";
   private String type = "";
   /**
    * Position starts as the text "0.0" for both coordinates and stays a String, so toJSON and the
    * parcel pass it through unchanged.
    */
   private String lat = DEFAULT_LATITUDE;
   private String lon = DEFAULT_LONGITUDE;
   private String signature = "";
   private String signedBy = "";
   private String delCompanyName = "";
   private String delAddress = "";
   private String delCity = "";
   private String delProvince = "";
   private String delPostal = "";
   private String delCountry = "";
   private String item = "";
   private ArrayList<String> items =new ArrayList<>();
   private ArrayList<String> photos = new ArrayList<>();
   private String image = "";
   private ArrayList<String> itemExceptionId = new ArrayList<>();
   private String comments = "";
   private String PostPoneDate = "";
   /**
    * ValueAddedServices and ItemsParams are Gson arrays, while ItemsToAdd is an org.json array;
    * toJSON and the parcel methods convert each one through its JSON text.
    */
   private JsonArray ValueAddedServices = new JsonArray();
   private String containerBarcode = "";
   private JsonArray ItemsParams = new JsonArray();
   /**
    * Stays null until setAdditionalBarcodeToAllBatchItems runs; after that it is only exposed by
    * its getter and carried through the parcel, never put into toJSON.
    */
   private String lastUsedShipmentWideAdditionalBarcode=null;
   private JSONArray ItemsToAdd = new JSONArray();
   /**
    * The reference slots start as null rather than empty; toJSON turns null into "", while the
    * parcel keeps null.
    */
   private String reference = null;
   private String reference2=null;
   private String reference3 = null;
   private String reference4 = null;
   private String stopID = "";

    public static final String DEFAULT_LATITUDE = "0.0";
    public static final String DEFAULT_LONGITUDE = "0.0";

    public ScanData()
   {}

   public ScanData(Parcel in)
   {
      readFromParcel(in);
   }


   public int getJobId() {
      return JobId;
   }

   public void setJobId(int jobId) {
      JobId = jobId;
   }

   public String getCarrier() {
      return carrier;
   }

   public void setCarrier(String carrier) {
      this.carrier = carrier;
   }

   /**
    * Returns the live list, so entries a caller adds appear in the next toJSON or parcel write.
    */
   public ArrayList<String> getItemBarcodes() {
      return ItemBarcodes;
   }

   public String getRecordedOn() {
      return recordedOn;
   }

   public void setRecordedOn(String recordedOn) {
      this.recordedOn = recordedOn;
   }

   public String getBarcode() {
      return barcode;
   }

   public void setBarcode(String barcode) {
      this.barcode = barcode;
   }

   public String getStatusid() {
      return statusid;
   }

   public void setStatusid(String statusid) {
      this.statusid = statusid;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getLat() {
      return lat;
   }

   public void setLat(String lat) {
      this.lat = lat;
   }

   public String getLon() {
      return lon;
   }

   public void setLon(String lon) {
      this.lon = lon;
   }

   public String getSignature() {
      return signature;
   }

   public void setSignature(String signature) {
      this.signature = signature;
   }

   public String getSignedBy() {
      return signedBy;
   }

   public void setSignedBy(String signedBy) {
      this.signedBy = signedBy;
   }

   public String getDelCompanyName() {
      return delCompanyName;
   }

   public void setDelCompanyName(String delCompanyName) {
      this.delCompanyName = delCompanyName;
   }

   public String getDelAddress() {
      return delAddress;
   }

   public void setDelAddress(String delAddress) {
      this.delAddress = delAddress;
   }

   public String getDelCity() {
      return delCity;
   }

   public void setDelCity(String delCity) {
      this.delCity = delCity;
   }

   public String getDelProvince() {
      return delProvince;
   }

   public void setDelProvince(String delProvince) {
      this.delProvince = delProvince;
   }

   public String getDelPostal() {
      return delPostal;
   }

   public void setDelPostal(String delPostal) {
      this.delPostal = delPostal;
   }

   public String getDelCountry() {
      return delCountry;
   }

   public void setDelCountry(String delCountry) {
      this.delCountry = delCountry;
   }


   public String getItem() {
      return item;
   }

   public void setItem(String item) {
      this.item = item;
   }

   public ArrayList<String> getItems() {
      return items;
   }

   public void setItems(ArrayList<String> items) {
      this.items = items;
   }

   public ArrayList<String> getPhotos() {
      return photos;
   }

   public void setPhotos(ArrayList<String> photos) {
      this.photos = photos;
   }

   public String getImage() {
      return image;
   }

   public void setImage(String image) {
      this.image = image;
   }

   public ArrayList<String> getItemExceptionId() {
      return itemExceptionId;
   }

   public void setItemExceptionId(ArrayList<String> itemExceptionId) {
      this.itemExceptionId = itemExceptionId;
   }

   public String getComments() {
      return comments;
   }

   public void setComments(String comments) {
      this.comments = comments;
   }

   public String getPostPoneDate() {
      return PostPoneDate;
   }

   public void setPostPoneDate(String postPoneDate) {
      PostPoneDate = postPoneDate;
   }

   public JsonArray getValueAddedServices() {
      return ValueAddedServices;
   }

   public void setValueAddedServices(JsonArray valueAddedServices) {
      ValueAddedServices = valueAddedServices;
   }

   public String getContainerBarcode() {
      return containerBarcode;
   }

   public void setContainerBarcode(String containerBarcode) {
      this.containerBarcode = containerBarcode;
   }

   public JsonArray getItemsParams() {
      return ItemsParams;
   }

   public void setItemsParams(JsonArray itemsParams) {
      ItemsParams = itemsParams;
   }

   public String getLastUsedShipmentWideAdditionalBarcode() {
      return lastUsedShipmentWideAdditionalBarcode;
   }

   public JSONArray getItemsToAdd() {
      return ItemsToAdd;
   }

   /**
    * Appends one entry per call with no duplicate check, so passing the same item twice yields two
    * entries. Barcode comes from getItemNo and ItemNo from getJobItemNo. Weight and the three
    * dimensions are fixed at 0.0 with unit codes "K" and "C".
    */
   public void addItemToAdd(BatchShipmentItem batchItem){

      JSONObject json = new JSONObject();

      try {
         json.put("Barcode", batchItem.getItemNo());
         json.put("ItemNo", batchItem.getJobItemNo());
         json.put("WGT", 0.00);
         json.put("UOMW", "K");
         json.put("H",0.00);
         json.put("W",0.00);
         json.put("L",0.00);
         json.put("UOML","C");
         // Putting null makes org.json drop the key, so the entry ends up with no Description
         // field at all.
         json.put("Description",null);

         ItemsToAdd.put(json);
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   public String getReference() {
      return reference;
   }

   /**
    * The reference setters are private and are reached only through setReferenceNumber.
    */
   private void setReference(String reference) {
      this.reference = reference;
   }

   public String getReference2() {
      return reference2;
   }

   private void setReference2(String reference2) {
      this.reference2 = reference2;
   }

   public String getReference3() {
      return reference3;
   }

   private void setReference3(String reference3) {
      this.reference3 = reference3;
   }

   public String getReference4() {
      return reference4;
   }

   private void setReference4(String reference4) {
      this.reference4 = reference4;
   }

   /**
    * Routes the value by slot number 1 to 4. For example, ("R-77", 2) sets reference2. Any other
    * number, such as 0 or 5, matches no case and changes nothing.
    */
   public void setReferenceNumber(String reference, int referenceNumber){
      switch (referenceNumber){
         case 1:
            setReference(reference);
            break;
         case 2:
            setReference2(reference);
            break;
         case 3:
            setReference3(reference);
            break;
         case 4:
            setReference4(reference);
            break;
      }
   }

   public String getStopID() {
      return stopID;
   }

   public void setStopID(String stopID) {
      this.stopID = stopID;
   }

   /**
    * Builds a new object on each call. A null list becomes "" instead of an array, so a reader of
    * "items" may see either an array or an empty string. The Gson arrays are turned into org.json
    * arrays by reparsing their toString text.
    */
   public JSONObject toJSON()
   {
      JSONObject json = new JSONObject();
      try {
         json.put("JobId",JobId);
         json.put("carrier",carrier);
         json.put("ItemBarcodes", ItemBarcodes!=null?new JSONArray(ItemBarcodes):"");
         json.put("recordedOn",recordedOn);
         json.put("barcode",barcode);
         json.put("statusid",statusid);
         json.put("type",type);
         json.put("lat", lat);
         json.put("lon",lon);
         json.put("signature",signature);
         json.put("signedBy",signedBy);
         json.put("delAddress",delAddress);
         json.put("delCity",delCity);
         json.put("delProvince",delProvince);
         json.put("delPostal",delPostal);
         json.put("delCountry",delCountry);
         json.put("delCompanyName",delCompanyName);
         json.put("item",item);
         json.put("items", items!=null?new JSONArray(items):"");
         json.put("photos", photos!=null?new JSONArray(photos):"");
         json.put("image",image);
         json.put("itemExceptionId", itemExceptionId!=null?new JSONArray(itemExceptionId):"");
         json.put("comments",comments);
         json.put("PostPoneDate",PostPoneDate);
         json.put("ValueAddedServices", (ValueAddedServices != null)?new JSONArray(ValueAddedServices.toString()):"");
         json.put("containerBarcode",containerBarcode);
         json.put("ItemsParams",ItemsParams!=null?new JSONArray(ItemsParams.toString()):"");
         json.put("ItemsToAdd",ItemsToAdd);
         json.put("reference",reference==null?"":reference);
         json.put("reference2",reference2==null?"":reference2);
         json.put("reference3",reference3==null?"":reference3);
         json.put("reference4",reference4==null?"":reference4);
         json.put("stopID", stopID!=null?stopID:"");
      } catch (JSONException e) {
         STLogger.getInstance().logProcess(ScanData.class,"toJSON",e.toString());
         STLogger.getInstance().logToConsole("SCANDATA","JSON Parse Error "+e.toString());
      }
      return json;

   }

   /**
    * Replaces ItemsParams with one entry per item whose getItemScanned is true, in list order. An
    * empty list, or one with no scanned items, gives an empty array. Because the array is rebuilt,
    * any barcode applied earlier by setAdditionalBarcodeToAllBatchItems is gone and must be
    * applied again.
    */
   public void setBatchItems(ArrayList<BatchShipmentItem> batchShipmentItems)
   {
      ItemsParams = new JsonArray();

      for (BatchShipmentItem item :batchShipmentItems)
      {
         if(item.getItemScanned()) {

            // Each entry carries Barcode, AdditionalBarcode and empty ShipmentsCOD and
            // ShipmentOptions arrays.
            JsonObject itemObject = new JsonObject();
            JsonArray ShipmentsCOD = new JsonArray();
            JsonArray ShipmentOptions = new JsonArray();

            itemObject.addProperty("Barcode", item.getItemNo());

            itemObject.addProperty("AdditionalBarcode", item.getAdditionalBarcode());

            itemObject.add("ShipmentsCOD", ShipmentsCOD);
            itemObject.add("ShipmentOptions", ShipmentOptions);

            ItemsParams.add(itemObject);

         }
      }
   }

   /**
    * Builds the same entry shape as setBatchItems, but takes every item regardless of its scanned
    * flag. It also sets that flag to true on the caller's objects, so the passed list is modified.
    */
   public void setContainerItems(ArrayList<BatchShipmentItem> batchShipmentItems){
      ItemsParams = new JsonArray();

      for (BatchShipmentItem item :batchShipmentItems) {

         item.setItemScanned(true);
         JsonObject itemObject = new JsonObject();
         JsonArray ShipmentsCOD = new JsonArray();
         JsonArray ShipmentOptions = new JsonArray();

         itemObject.addProperty("Barcode", item.getItemNo());
         itemObject.addProperty("AdditionalBarcode",item.getAdditionalBarcode());

         itemObject.add("ShipmentsCOD", ShipmentsCOD);
         itemObject.add("ShipmentOptions", ShipmentOptions);

         ItemsParams.add(itemObject);
      }
   }

   /**
    * Overwrites AdditionalBarcode only on the entries already in ItemsParams, so call it after
    * setBatchItems or setContainerItems. If ItemsParams is empty, only
    * lastUsedShipmentWideAdditionalBarcode is recorded.
    */
   public void setAdditionalBarcodeToAllBatchItems(String additionalBarcode){
      lastUsedShipmentWideAdditionalBarcode= additionalBarcode;

      for (JsonElement part : ItemsParams){
         // The cast relies on every element being an object, which holds for the entries built by
         // setBatchItems and setContainerItems.
         JsonObject obj = (JsonObject) part;

         obj.remove("AdditionalBarcode");
         obj.addProperty("AdditionalBarcode", additionalBarcode);

      }

   }


   /**
    * Returns true only when company, address, postal code, city and province are all non-empty and
    * signedBy is null or empty. For example, all five filled with signedBy "" gives true; the same
    * with signedBy "J. Doe" gives false; an empty city gives false whatever the signer.
    */
   public boolean isOnlyMissingSignatoryToCompleteDelivery(){
      if(delAddress==null || delAddress.isEmpty())
         return false;
      if(delCompanyName==null || delCompanyName.isEmpty())
         return false;
      if(delPostal==null || delPostal.isEmpty())
         return false;
      if(delCity==null || delCity.isEmpty())
         return false;
      if(delProvince==null || delProvince.isEmpty())
         return false;
      if(signedBy!=null && !signedBy.isEmpty()) //already signed, so nothing is missing
         return false;
      //EVERY other information is present
      return true;
   }
   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {

      // This sequence must match readFromParcel step for step; a new field needs its write and its
      // read at the same position in both.
      dest.writeInt(JobId);
      dest.writeString(carrier);
      // A null list is written as a marker that createStringArrayList reads back as null.
      dest.writeStringList(ItemBarcodes);
      dest.writeString(recordedOn);
      dest.writeString(barcode);
      dest.writeString(statusid);
      dest.writeString(type);
      dest.writeString(lat);
      dest.writeString(lon);
      dest.writeString(signature);
      dest.writeString(signedBy);
      dest.writeString(delCompanyName);
      dest.writeString(delAddress);
      dest.writeString(delCity);
      dest.writeString(delProvince);
      dest.writeString(delPostal);
      dest.writeString(delCountry);

      dest.writeString(item);
      dest.writeStringList(items);
      dest.writeStringList(photos);
      dest.writeString(image);

      dest.writeStringList(itemExceptionId);
      dest.writeString(comments);
      dest.writeString(PostPoneDate);

      // The Gson arrays are written as JSON text and parsed back by JsonParser in readFromParcel.
      dest.writeString(ValueAddedServices.toString());

      dest.writeString(containerBarcode);

      dest.writeString(ItemsParams.toString());

      dest.writeString(lastUsedShipmentWideAdditionalBarcode);

      // ItemsToAdd is written as its JSON text and rebuilt with the JSONArray constructor on read.
      dest.writeString(ItemsToAdd instanceof JSONArray ? JSONArrayInstrumentation.toString(ItemsToAdd) : ItemsToAdd.toString());

      dest.writeString(reference);
      dest.writeString(reference2);
      dest.writeString(reference3);
      dest.writeString(reference4);
      dest.writeString(stopID);

   }

   private void readFromParcel(Parcel in)
   {
      JobId = in.readInt();
      carrier = in.readString();
      ItemBarcodes = in.createStringArrayList();
      recordedOn = in.readString();
      barcode = in.readString();
      statusid = in.readString();
      type = in.readString();
      lat = in.readString();
      lon = in.readString();
      signature = in.readString();
      signedBy = in.readString();
      delCompanyName = in.readString();
      delAddress = in.readString();
      delCity = in.readString();
      delProvince = in.readString();
      delPostal = in.readString();
      delCountry = in.readString();
      item = in.readString();
      items = in.createStringArrayList();
      photos = in.createStringArrayList();
      image = in.readString();
      itemExceptionId =in.createStringArrayList();
      comments = in.readString();
      PostPoneDate = in.readString();
      // Rebuilds the Gson array from the text written by writeToParcel, so this is a new instance,
      // not the sender's array.
      ValueAddedServices = new JsonParser().parse(in.readString()).getAsJsonArray();
      containerBarcode = in.readString();
      ItemsParams = new JsonParser().parse(in.readString()).getAsJsonArray();
      lastUsedShipmentWideAdditionalBarcode = in.readString();
      try {
         // Parse failure falls back to an empty array. The string has already been consumed, so
         // the reference fields read afterwards stay aligned.
         ItemsToAdd = new JSONArray(in.readString());
      } catch (JSONException e) {
         ItemsToAdd = new JSONArray();
         e.printStackTrace();
      }
      reference = in.readString();
      reference2 = in.readString();
      reference3 = in.readString();
      reference4 = in.readString();
      stopID = in.readString();

   }

   /**
    * Android calls this to rebuild ScanData objects and arrays from a parcel; it delegates to the
    * Parcel constructor.
    */
   public static final Creator CREATOR = new Creator() {
      @Override
      public ScanData createFromParcel(Parcel in) {
         return new ScanData(in);
      }

      @Override
      public ScanData[] newArray(int size) {
         return new ScanData[size];
      }
   };
}
