package com.crashlytics.android;

final class BitPacker {
   // Places the first value above the three low bits holding the second
   static int pack(int high, int low) {
      return high << 3 | low;
   }
}
