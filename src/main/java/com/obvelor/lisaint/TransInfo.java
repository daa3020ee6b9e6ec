package com.obvelor.lisaint;

public class TransInfo {
}
