package com.obvelor.lisaint;

public class ExceptionInfo {
}
