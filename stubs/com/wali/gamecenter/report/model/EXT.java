// Stand-in for the game-center reporting SDK: the extra part of a report.
package com.wali.gamecenter.report.model;

public class EXT {
    public String from;
}
