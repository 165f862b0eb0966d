/*
 * Holds one delivery address as six strings fixed by the constructor; the default flag is the only
 * one that can be changed afterwards, through setDefau.
 */
package com.obvanix.chali.bean;

import java.io.Serializable;

/**
 * One delivery address of the user, as addrList sends it; defau "1" marks the default one.
 */
public class DiZhi implements Serializable {

    private String name;
    private String phone;
    private String area;
    private String addr;
    private String addr_id;
    private String defau;

    /**
     * Takes the values in field order and stores them unchecked, so a null given here comes back
     * unchanged from its getter.
     */
    public DiZhi(String name, String phone, String area, String addr, String addr_id, String defau) {
        this.name = name;
        this.phone = phone;
        this.area = area;
        this.addr = addr;
        this.addr_id = addr_id;
        this.defau = defau;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getArea() {
        return area;
    }

    public String getAddr() {
        return addr;
    }

    public String getAddr_id() {
        return addr_id;
    }

    public String getDefau() {
        return defau;
    }

    public void setDefau(String defau) {
        this.defau = defau;
    }
}
