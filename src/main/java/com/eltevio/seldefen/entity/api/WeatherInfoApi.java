/*
 * Read-only reply that nests today's weather in the static inner class WeatherInfo, so callers
 * read getWeatherinfo().getWeather().
 */
package com.eltevio.seldefen.entity.api;

/**
 * Reply of dgc_weather2_url: today's weather, e.g. weather "多云", temp1 "25℃".
 */
public class WeatherInfoApi {
    private boolean ret;
    private WeatherInfo weatherinfo;

    public boolean isRet() {
        return ret;
    }

    /**
     * May return null, so check it before reading the inner fields.
     */
    public WeatherInfo getWeatherinfo() {
        return weatherinfo;
    }

    public static class WeatherInfo {
        private String weather;
        /**
         * A String, not a number; take the digits out before any arithmetic.
         */
        private String temp1;

        public String getWeather() {
            return weather;
        }

        public String getTemp1() {
            return temp1;
        }
    }
}
