// Stand-in for the Chartboost SDK's CBError: only the nested error types this game names.
// The stand-in never fails, so it never hands out a value of them.
package com.chartboost.sdk.Model;

public final class CBError {
    private CBError() {}

    /**
     * No constants here; the SDK's enums list its error kinds.
     */
    public enum CBImpressionError {}

    public enum CBClickError {}
}
