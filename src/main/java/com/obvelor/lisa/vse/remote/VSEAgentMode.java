package com.obvelor.lisa.vse.remote;

/**
 * VSE Agent Mode
 */
public enum VSEAgentMode {
   /** Pass through */
   PASSTHROUGH,
   /** Record mode */
   RECORD,
   /** Playback mode */
   PLAYBACK;
}
