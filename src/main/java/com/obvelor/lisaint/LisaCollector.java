package com.obvelor.lisaint;

public class LisaCollector {
}
