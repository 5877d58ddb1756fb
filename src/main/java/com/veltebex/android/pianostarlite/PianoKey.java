package com.veltebex.android.pianostarlite;

final class PianoKey {
   final PlayView playView;
   int index;
   float positionX;
   float positionY;
   
   private PianoKey(PlayView playView, float x, float y) {
      super();
      this.playView = playView;
      this.positionX = x;
      this.positionY = y;
   }
   
   /**
    * The byte argument is unused; it only selects this constructor, which delegates to the private
    * one.
    */
   PianoKey(PlayView playView, float x, float y, byte dummy) {
      this(playView, x, y);
   }
}
