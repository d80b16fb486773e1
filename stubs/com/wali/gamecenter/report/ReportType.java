// Stand-in for the game-center reporting SDK: the kinds of step reports.
package com.wali.gamecenter.report;

public enum ReportType {
    LOGIN, PAY
}
