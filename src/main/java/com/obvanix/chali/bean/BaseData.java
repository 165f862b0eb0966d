/*
 * Holds the values for one item record: ten come in through the constructor and are stored
 * unchanged, and a checked flag is kept beside them. Every field has a plain setter and getter
 * with no validation, so nulls, negative counts and any price pass straight through. Shelves and
 * stock are kept as strings while the count is an int and the price a double, so callers convert
 * them themselves.
 */
package com.obvanix.chali.bean;

public class BaseData {
    private String car_id;
    private int count_car;
    private String propertiesName;
    private String name;
    private String goodId;
    private String thumbnail;
    private double price;
    private String ifAttribute;
    private String shelves;
    private String stock;
    /**
     * Not set by the constructor, so every new instance starts unchecked until setChecked(true) is
     * called.
     */
    private boolean checked;

    /**
     * Arguments are stored in the order given, with no checks on any of them.
     */
    public BaseData(String car_id, int count_car, String propertiesName, String name, String goodId, String thumbnail, double price, String ifAttribute, String shelves, String stock) {
        this.car_id = car_id;
        this.count_car = count_car;
        this.propertiesName = propertiesName;
        this.name = name;
        this.goodId = goodId;
        this.thumbnail = thumbnail;
        this.price = price;
        this.ifAttribute = ifAttribute;
        this.shelves = shelves;
        this.stock = stock;
    }

    public void setCar_id(String car_id) {
        this.car_id = car_id;
    }

    public void setCount_car(int count_car) {
        this.count_car = count_car;
    }

    public void setPropertiesName(String propertiesName) {
        this.propertiesName = propertiesName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setIfAttribute(String ifAttribute) {
        this.ifAttribute = ifAttribute;
    }

    public void setShelves(String shelves) {
        this.shelves = shelves;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCar_id() {

        return car_id;
    }

    public int getCount_car() {
        return count_car;
    }

    public String getPropertiesName() {
        return propertiesName;
    }

    public String getName() {
        return name;
    }

    public String getGoodId() {
        return goodId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Returned as a raw double, so any rounding for display is left to the caller.
     */
    public double getPrice() {
        return price;
    }

    public String getIfAttribute() {
        return ifAttribute;
    }

    public String getShelves() {
        return shelves;
    }

    public String getStock() {
        return stock;
    }

    public boolean isChecked() {
        return checked;
    }
}
