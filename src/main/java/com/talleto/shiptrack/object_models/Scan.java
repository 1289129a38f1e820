/*
 * Holds one recorded scan with a carrier reference, a JSON payload kept as text, a date, a sync
 * flag and a type. toJSON builds a JSON object from those fields, and getItemsParams parses the
 * payload text to pull out its ItemsParams array, logging parse failures through STLogger.
 */
package com.talleto.shiptrack.object_models;

import com.talleto.shiptrack.managers.STLogger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scan {
    private int id;
    private String carrierRef;
    /**
     * Expected to hold JSON object text; getItemsParams parses it again on each call.
     */
    private String data;
    private Date date;
    private boolean synced;
    private String type;

    public Scan() {

    }

    public Scan(int id, String carrierRef, String data, Date date,boolean synced, String type){
        super();

        this.id         = id;
        this.carrierRef = carrierRef;
        this.data       = data;
        this.date       = date;
        this.synced     = synced;
        this.type       = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCarrierRef() {
        return carrierRef;
    }

    public void setCarrierRef(String carrierRef) {
        this.carrierRef = carrierRef;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The id is left out. Android's JSONObject.put removes the key when given null, so a null
     * carrierRef, data or type leaves that key absent. The date is written with Date.toString
     * rather than as a numeric timestamp.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("carrierRef", this.carrierRef);
            jsonObject.put("data", this.data);
            jsonObject.put("date", this.date.toString());
            jsonObject.put("synced", this.synced);
            jsonObject.put("type", this.type);
        }catch(JSONException e){
            STLogger.getInstance().logWebServiceCall("SCAN", e.toString());
            STLogger.getInstance().logToConsole("SCAN", "JSON Parse Error " + e.toString());
        }

        return jsonObject;
    }

    /**
     * On success returns the ItemsParams array parsed from data. When data is not valid JSON or
     * has no ItemsParams array, the error is logged both as a web service call and to the console,
     * and an empty array is returned.
     */
    public JSONArray getItemsParams() {
        JSONArray itemParams = new JSONArray();
        try {
            JSONObject scanObject = new JSONObject(this.getData());
            itemParams = scanObject.getJSONArray("ItemsParams");
        } catch (JSONException e) {
            STLogger.getInstance().logWebServiceCall("SCAN", e.toString());
            STLogger.getInstance().logToConsole("SCAN", "JSON Parse Error " + e.toString());
        }
        return itemParams;
    }
}
