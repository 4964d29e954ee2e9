/*
 * A single instance, created once, holds four strings: two coordinates and two more text values.
 * Plain getters and setters read and write them, and no method here checks or synchronizes them.
 */
package com.elvario.online2.Utils;

// Holds what the activity and its page share: the last position and the barcode callback.
public class Globals {
  /**
   * Created when the class loads, so getInstance returns this same object on every call without a
   * null check.
   */
  private static final Globals instance = new Globals();
  private String savedLatitude = "0000000";
  private String savedLongitude = "0000000";
  private String fonksiyon = "";
  private String params = "";

  public static Globals getInstance() {
    return instance;
  }

  public String getSavedLatitude() {
    return savedLatitude;
  }

  public void setSavedLatitude(String savedLatitude) {
    this.savedLatitude = savedLatitude;
  }

  public String getSavedLongitude() {
    return savedLongitude;
  }

  public void setSavedLongitude(String savedLongitude) {
    this.savedLongitude = savedLongitude;
  }

  public String getFonksiyon() {
    return fonksiyon;
  }

  public void setFonksiyon(String fonksiyon) {
    this.fonksiyon = fonksiyon;
  }

  public String getParams() {
    return params;
  }

  public void setParams(String params) {
    this.params = params;
  }
}
