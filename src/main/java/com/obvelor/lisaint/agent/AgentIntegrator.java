package com.obvelor.lisaint.agent;

public class AgentIntegrator {
}
