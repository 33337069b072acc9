/*
 * Carries one calendar row's id, paid flag, paid date and amount through a restore as plain
 * properties. The id and paid flag are ints, and the strings stay null until they are set.
 */
package com.brivotec.checklist;

/**
 * One calendar row as read from a backup, written back by BackUpData.copyData.
 */
public class TempBackupCalender {
    private int id, isPaid;
    private String date, amount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(int isPaid) {
        this.isPaid = isPaid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
