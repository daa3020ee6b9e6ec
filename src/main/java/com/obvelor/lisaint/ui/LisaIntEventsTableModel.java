package com.obvelor.lisaint.ui;

public class LisaIntEventsTableModel {
}
