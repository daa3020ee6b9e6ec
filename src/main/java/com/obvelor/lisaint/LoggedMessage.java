package com.obvelor.lisaint;

public class LoggedMessage {
}
