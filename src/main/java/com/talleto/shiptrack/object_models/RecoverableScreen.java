/*
 * Holds a screen's id, a priority and a mutable JSON object of named options, and moves them
 * through an Android Parcel. Options are set as a whole from JSON text, or put one at a time
 * through typed putOption overloads that return the same instance for chaining, and are read back
 * with matching typed getters. The parcel format is id, then the options as JSON text, then
 * priority, so writeToParcel and the Parcel constructor must keep that order. Priority is compared
 * through isOfHigherPriorityThan.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoverableScreen implements Parcelable {

    private int id;
    /**
     * The shown constructors never leave this null: a malformed options string falls back to an
     * empty object instead.
     */
    private JSONObject options;
    private int priority;

    public RecoverableScreen() {
        this.options = new JSONObject();
    }

    /**
     * Parses the options text; if it is not a valid JSON object, the stack trace is printed and
     * the screen starts with no options. Priority is left at 0.
     */
    public RecoverableScreen(int id, String options) {
        this.id             = id;
        try {
            this.setOptions(options);
        } catch (JSONException e) {
            e.printStackTrace();
            this.options        = new JSONObject();
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them. An options string that fails to parse
     * becomes an empty object, and the priority int is still read next, so the parcel position
     * stays aligned.
     */
    protected RecoverableScreen(Parcel in) {
        this.id         = in.readInt();
        try {
            this.setOptions(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
            this.options    = new JSONObject();
        }
        this.priority   = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOptions() {
        // Serializes the options to JSON text, going through JSONObjectInstrumentation when the
        // field holds a JSONObject; this text is what writeToParcel stores.
        return (options instanceof JSONObject) ? JSONObjectInstrumentation.toString(options) : options.toString();
    }

    /**
     * Replaces the whole options object rather than merging into it. On invalid text the exception
     * propagates before the assignment, so the previous options remain.
     */
    public void setOptions(String options) throws JSONException {
        this.options = new JSONObject(options);
    }

    /**
     * Returns the removed value, or null when the name had no mapping.
     */
    public Object removeOption(String name) {
        return this.options.remove(name);
    }

    /**
     * Each putOption overload overwrites any existing value under the same name and returns this,
     * so calls can be chained, e.g. putOption("a", 1).putOption("b", true).
     */
    public RecoverableScreen putOption(String name, boolean value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    /**
     * The typed getters throw JSONException when the name is missing or its value cannot be
     * coerced to the requested type.
     */
    public boolean getBooleanOption(String name) throws JSONException {
        return this.options.getBoolean(name);
    }

    public RecoverableScreen putOption(String name, int value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    public int getIntegerOption(String name) throws JSONException {
        return this.options.getInt(name);
    }

    /**
     * org.json rejects NaN and infinite doubles with a JSONException.
     */
    public RecoverableScreen putOption(String name, double value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    public double getDoubleOption(String name) throws JSONException {
        return this.options.getDouble(name);
    }

    public RecoverableScreen putOption(String name, long value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    public long getLongOption(String name) throws JSONException {
        return this.options.getLong(name);
    }

    public RecoverableScreen putOption(String name, String value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    public String getStringOption(String name) throws JSONException {
        return this.options.getString(name);
    }

    public RecoverableScreen putOption(String name, Object value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    public Object getObjectOption(String name) throws JSONException {
        return this.options.get(name);
    }

    public RecoverableScreen putOption(String name, JSONArray value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    public JSONArray getJSONArrayOption(String name) throws JSONException {
        return this.options.getJSONArray(name);
    }

    public RecoverableScreen putOption(String name, JSONObject value) throws JSONException {
        this.options.put(name, value);
        return this;
    }

    public JSONObject getJSONObjectOption(String name) throws JSONException {
        return this.options.getJSONObject(name);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Strictly greater wins: with priorities 5 and 2 this returns true, with 3 and 3 it returns
     * false. Any screen outranks a null one.
     */
    public boolean isOfHigherPriorityThan(RecoverableScreen otherScreen) {
        if (otherScreen == null) {
            return true;
        } else {
            return this.priority > otherScreen.getPriority();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(getOptions());
        dest.writeInt(this.priority);
    }

    /**
     * Rebuilds instances through the Parcel constructor, so it depends on the write order in
     * writeToParcel.
     */
    public static final Creator<RecoverableScreen> CREATOR = new Creator<RecoverableScreen>() {
        @Override
        public RecoverableScreen createFromParcel(Parcel in) {
            return new RecoverableScreen(in);
        }

        @Override
        public RecoverableScreen[] newArray(int size) {
            return new RecoverableScreen[size];
        }
    };
}
