/*
 * Background loop that calls postInvalidate on playView every 100 ms until stopped is set,
 * swallowing any exception, including interruption.
 */
package com.veltebex.android.pianostarlite;

final class RedrawLoop implements Runnable {
   final PlayView playView;
   RedrawLoop(PlayView playView) {
      this.playView = playView;
   }
   
   @Override
   public final void run() {
      while(!playView.stopped) {
         try {
            playView.postInvalidate();
            Thread.sleep(100L);
         } catch (Throwable e) {
         }
      }
   }
}
