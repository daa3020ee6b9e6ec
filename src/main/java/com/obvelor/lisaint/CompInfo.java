package com.obvelor.lisaint;

public class CompInfo {
}
