package com.fenbenor.primo.session;

/**
 * How a session ended. A session counts as crashed until it is closed normally.
 */
public enum SessionState {
   OK, CRASHED, OK_WITH_LOW_MEMORY, CRASHED_WITH_LOW_MEMORY
}
