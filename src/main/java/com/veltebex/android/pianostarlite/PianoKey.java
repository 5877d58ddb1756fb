/*
 * Holds a key's index and x/y position along with the PlayView it was made for.
 */
package com.veltebex.android.pianostarlite;

final class PianoKey {
   final PlayView playView;
   int index;
   float positionX;
   float positionY;
   
   PianoKey(PlayView playView, float x, float y) {
      this.playView = playView;
      this.positionX = x;
      this.positionY = y;
   }
}
