/*
 * Binds DataResponse to a Receipt payload, and Jackson ignores unknown JSON properties when
 * deserializing.
 */
package com.valdedex.gameon.net.shop;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Receipt;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class POSTReceiptResponse extends DataResponse<Receipt> {}
