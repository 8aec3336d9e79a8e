package com.fenbenor.primo.appstate;

/**
 * Told when the application as a whole comes to the foreground or leaves it.
 */
public interface AppStateListener {

   /**
    * @param awakeFromBackground false on the first foreground of this process, true afterwards
    * @param launchNumber the number of process launches so far, kept across runs
    */
   void onApplicationDidEnterForeground(boolean awakeFromBackground, int launchNumber);

   void onApplicationDidEnterBackground();
}
