package com.veltebex.android.pianostarlite;

import java.util.ArrayList;

public final class ScoreRange {
    protected int start = 0;
    protected int end = 0;
    protected int count = 0;
    protected ArrayList entries = new ArrayList();
}
