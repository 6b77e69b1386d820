package com.galdabex.meplayer;

/**
 * The captioned portrait player; all of its work is done by MoviePlayActivity2.
 */
public class MoviePlayActivity extends MoviePlayActivity2 {
}
