/*
 * Holds one person's nine column values between reading a backup database and writing them into
 * the live table, and DatabaseHelperPRO.cursorToRow fills it from a cursor. The fields are plain
 * properties with no validation. The id stays a String as read from the ID column, while the year
 * is an int. A new instance starts with null strings and year 0 until its setters run.
 */
package com.brivotec.checklist;

/**
 * One person's row as read from a backup, written back by BackUpData.copyData.
 */
public class TempBackup {
    private String id, name, roll, contact, status, gender, address, lastPaid;
    private int year;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoll() {
        return roll;
    }

    public void setRoll(String roll) {
        this.roll = roll;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLastPaid() {
        return lastPaid;
    }

    public void setLastPaid(String lastPaid) {
        this.lastPaid = lastPaid;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
