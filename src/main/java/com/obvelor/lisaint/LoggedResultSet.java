package com.obvelor.lisaint;

public class LoggedResultSet {
}
