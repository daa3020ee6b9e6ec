package com.obvelor.lisaint;

public class UniqueSql {
}
