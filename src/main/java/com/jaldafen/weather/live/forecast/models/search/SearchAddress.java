package com.jaldafen.weather.live.forecast.models.search;

import java.io.Serializable;
import java.util.List;

/**
 * results stays null until assigned; key defaults to an empty string.
 */
public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
