package com.prirebex.auto.model;

/**
 * One contact the page exports: its name and phone number.
 */
public class PhoneModel {
    public String name;
    public String phone;
}
