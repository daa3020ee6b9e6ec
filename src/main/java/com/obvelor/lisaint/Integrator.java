package com.obvelor.lisaint;

public class Integrator {
}
