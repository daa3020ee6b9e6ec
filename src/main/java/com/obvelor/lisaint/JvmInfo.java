package com.obvelor.lisaint;

public class JvmInfo {
}
