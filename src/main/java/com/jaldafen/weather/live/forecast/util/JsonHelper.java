package com.jaldafen.weather.live.forecast.util;

import com.google.gson.Gson;

/** gson reading. */
public class JsonHelper {

    /** The text read as the class, or null when it is not such JSON. */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return new Gson().fromJson(json, classOfT);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
