/*
 * Runnable that repeats playView.postInvalidate with 100 ms sleeps until stopped becomes true;
 * every exception, including interruption, is ignored.
 */
package com.veltebex.android.pianostarlite;

final class RedrawTask implements Runnable {
   final PlayView playView;
   RedrawTask(final PlayView playView) {
      this.playView = playView;
   }
   
   @Override
   public final void run() {
      while (!playView.stopped) {
         try {
            playView.postInvalidate();
            Thread.sleep(100L);
         } catch (Throwable e) {
         }
      }
   }
}
