/*
 * Generic envelope whose data field holds the payload of a server reply, with unknown keys
 * ignored.
 */
package com.valdedex.gameon.net;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's reply envelope: {"data": ...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataResponse<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
