/*
 * Holds five public country fields, all set by the constructor, with its count argument stored as
 * numberLength.
 */
package com.welrorel.login.model;

public class CountryParam {
    public String local;
    public String name;
    public String code;
    public String key;
    public int numberLength;

    public CountryParam(String local, String name, String code, String key, int count) {
        this.local = local;
        this.name = name;
        this.code = code;
        this.key = key;
        this.numberLength = count;
    }
}
