// Replacement of the maker's utility library, which cannot be had: conversion of calendars to XML dates.
package com.velvera.jutility.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class CalendarUtility {
    public static XMLGregorianCalendar calendarToXMLGregorianCalendar(Calendar calendar)
            throws DatatypeConfigurationException {
        GregorianCalendar gregorianCalendar = new GregorianCalendar(calendar.getTimeZone());
        gregorianCalendar.setTimeInMillis(calendar.getTimeInMillis());
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
    }
}
