package com.obvelor.lisaint;

public class LisaProp {
}
