/*
 * Checked exception that adds nothing to Exception's own members.
 */
package com.garridor.sevenhearts.gl.kr.util;

public class Base64DecoderException extends Exception {
}
