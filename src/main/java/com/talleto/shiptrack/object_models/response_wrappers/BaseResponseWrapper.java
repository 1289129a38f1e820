package com.talleto.shiptrack.object_models.response_wrappers;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponseWrapper<T> {

    /**
     * Gson fills this from the response's "d" key. Subclasses decide whether T is used as is or
     * parsed further.
     */
    @SerializedName("d")
    protected T data;

    //region Accessors

    /**
     * This method is exposed so the inheriting class can be augmented with a closed accessor method in a variety of ways, depending on the
     * nature of what T actually contains from the WebService (a single class or array) and how it needs to be Deserialized.
     * @return the data T according to the appropriate deserialization.
     */
    public T getData() {
        return data;
    }

    //endregion
}
