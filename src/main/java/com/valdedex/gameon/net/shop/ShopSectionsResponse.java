/*
 * Binds DataResponse to a list of ShopSection entries, and Jackson ignores unknown JSON properties
 * when deserializing.
 */
package com.valdedex.gameon.net.shop;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.ShopSection;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopSectionsResponse extends DataResponse<List<ShopSection>> {}
