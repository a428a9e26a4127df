package com.renroza.salesdiary.homedashboard.models;

import java.util.List;

/**
 * One year of the period picker: the year and its period names with their ids, read at the same index.
 */
public class CalendarModel {
    private int year;
    private List<String> months;
    private List<Integer> monthno;

    public CalendarModel(int year, List<String> months, List<Integer> monthno) {
        this.year = year;
        this.months = months;
        this.monthno = monthno;
    }

    public int getYear() {
        return year;
    }

    public List<String> getMonths() {
        return months;
    }

    public List<Integer> getMonthno() {
        return monthno;
    }
}
