/*
 * Stand-in for the VAMP SDK's error type (see VAMP): the one failure the stand-in reports.
 */
package jp.obnotia.vamp;

public enum VAMPError {
    NO_AD
}
