package com.obvelor.lisaint;

public class LoggedSql {
}
