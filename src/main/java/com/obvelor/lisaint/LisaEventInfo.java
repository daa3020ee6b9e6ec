package com.obvelor.lisaint;

public class LisaEventInfo {
}
